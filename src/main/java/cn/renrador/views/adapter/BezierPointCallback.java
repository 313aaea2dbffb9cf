package cn.renrador.views.adapter;

/**
 * Receives the points RbtBezierAdapter puts out.
 */
public interface BezierPointCallback {

    /**
     * A smoothed point.
     */
    void onOutputPoint(double x, double y, double widthOrPressure, double speedOrWidth, int state);

    /**
     * An input point passed on unchanged, when the origin point callback is open.
     */
    void onOutputOriginPoint(double x, double y, double pressure, int state, int angleOrBattery, int timeDiff);

    /**
     * The number of repeated points dropped, when the repeated point count callback is open.
     */
    void onRepeatedPointCount(int count);
}
