package cn.renrador.views.adapter;

import cn.renrador.model.RbtBezierSetting;

/**
 * Smooths pen points with Bezier curves and puts them out through a BezierPointCallback.
 * Compile-level for now: points pass straight through and the settings are not used yet; a later
 * issue gives it the smoothing.
 */
public class RbtBezierAdapter {
    public static final int BEZIER_MODE_DEFAULT = 0;
    public static final int BEZIER_MODE_DOUBLE_OPT = 1;

    private final BezierPointCallback callback;
    private RbtBezierSetting bezierSetting = new RbtBezierSetting();
    private float penWidth;

    public RbtBezierAdapter(BezierPointCallback callback) {
        this.callback = callback;
    }

    public void setBezierMode(int bezierMode) {
    }

    public void setPointMaxPressure(int pointMaxPressure) {
    }

    public void setPenWidth(float penWidth) {
        this.penWidth = penWidth;
    }

    public void setEndWidth(float endWidth) {
    }

    public void setPointRate(int pointRate) {
    }

    public void inOriginPoint(double x, double y, int pressure, int state, int angleOrBattery, int time) {
        callback.onOutputPoint(x, y, pressure, penWidth, state);
    }

    public void outAllPoints() {
    }

    public void destroy() {
    }

    public void openOriginPointCallback(boolean open) {
    }

    public void openRepeatedPointCountCallback(boolean open) {
    }

    public void setPointSimilarDensity(double pointSimilarDensity) {
    }

    public RbtBezierSetting getBezierSetting() {
        return bezierSetting;
    }

    public void setBezierSetting(RbtBezierSetting bezierSetting) {
        this.bezierSetting = bezierSetting;
    }
}
