package cn.renrador.views.adapter;

import cn.renrador.model.RbtBezierSetting;

/**
 * Smooths pen points with Bezier curves and puts them out through a BezierPointCallback.
 * <p>
 * Points with state 17 (pen down) make up a stroke. A down point closer than the similar density
 * to the last one is a repeat: it is dropped and counted. Each kept point gets a width between the
 * end width and the pen width, from its pressure (on the max pressure scale) and its speed
 * (distance to the last point times the point rate, points a second). The stroke is drawn as
 * quadratic curves from midpoint to midpoint of consecutive points, each point being the control
 * of its curve; BEZIER_MODE_DOUBLE_OPT first smooths the points once more with weights 1, 2, 1.
 * Each curve gives OUTPUT_RATE / point rate output points, so output comes at about OUTPUT_RATE
 * points a second, and every output point is given once. Any other state ends the stroke: the
 * rest of it comes out, then the point itself with width 0.
 */
public class RbtBezierAdapter {
    public static final int BEZIER_MODE_DEFAULT = 0;
    public static final int BEZIER_MODE_DOUBLE_OPT = 1;
    private static final int STATE_DOWN = 17;
    private static final int OUTPUT_RATE = 400;

    private final BezierPointCallback callback;
    private RbtBezierSetting bezierSetting = new RbtBezierSetting();
    private int bezierMode = BEZIER_MODE_DEFAULT;
    private int pointMaxPressure = 1023;
    private float penWidth = 30;
    private float endWidth = 15;
    private int pointRate = 80;
    private double pointSimilarDensity = 0;
    private boolean originPointCallback = false;
    private boolean repeatedPointCountCallback = false;
    private int repeatedCount = 0;

    /** Points are {x, y, width, speed}. last: last kept input point; prev, cur: input points
     * waiting for the second smoothing; start: end of the last curve; ctrl: last smoothed point. */
    private double[] last;
    private double[] prev;
    private double[] cur;
    private double[] start;
    private double[] ctrl;

    public RbtBezierAdapter(BezierPointCallback callback) {
        this.callback = callback;
    }

    public void setBezierMode(int bezierMode) {
        this.bezierMode = bezierMode;
    }

    public void setPointMaxPressure(int pointMaxPressure) {
        this.pointMaxPressure = pointMaxPressure;
    }

    public void setPenWidth(float penWidth) {
        this.penWidth = penWidth;
    }

    public void setEndWidth(float endWidth) {
        this.endWidth = endWidth;
    }

    public void setPointRate(int pointRate) {
        this.pointRate = pointRate;
    }

    public void inOriginPoint(double x, double y, int pressure, int state, int angleOrBattery, int time) {
        if (originPointCallback) {
            callback.onOutputOriginPoint(x, y, pressure, state, angleOrBattery, time);
        }
        if (state != STATE_DOWN) {
            outAllPoints();
            callback.onOutputPoint(x, y, 0, 0, state);
            return;
        }
        double speed = 0;
        if (last != null) {
            double distance = Math.hypot(x - last[0], y - last[1]);
            if (distance <= pointSimilarDensity) {
                repeatedCount++;
                return;
            }
            speed = distance * pointRate;
        }
        RbtBezierSetting s = bezierSetting;
        double minWidth = Math.min(endWidth, penWidth);
        double share = s.getPressureWeight() * Math.min(1, Math.max(0, (double) pressure / pointMaxPressure))
                + (1 - s.getPressureWeight()) * (1 - Math.min(1, speed / s.getMaxSpeed()));
        double width = minWidth + (penWidth - minWidth) * share;
        if (last != null) {
            width = last[2] + (width - last[2]) * s.getWidthFilter();
        }
        last = new double[]{x, y, width, speed};
        if (bezierMode != BEZIER_MODE_DOUBLE_OPT) {
            addPoint(last);
            return;
        }
        if (cur == null) {
            addPoint(last);
        } else if (prev != null) {
            double[] p = new double[4];
            for (int i = 0; i < 4; i++) {
                p[i] = (prev[i] + 2 * cur[i] + last[i]) / 4;
            }
            addPoint(p);
        }
        prev = cur;
        cur = last;
    }

    /**
     * Puts out the rest of the stroke up to its last point, and the number of repeats dropped in
     * it when that callback is open. The next down point starts a new stroke.
     */
    public void outAllPoints() {
        if (prev != null) {
            addPoint(cur);
        }
        if (start != ctrl) {
            curve(start, ctrl, ctrl);
        }
        if (repeatedPointCountCallback && repeatedCount > 0) {
            callback.onRepeatedPointCount(repeatedCount);
        }
        destroy();
    }

    /**
     * Drops the stroke in progress without putting it out.
     */
    public void destroy() {
        last = prev = cur = start = ctrl = null;
        repeatedCount = 0;
    }

    public void openOriginPointCallback(boolean open) {
        originPointCallback = open;
    }

    public void openRepeatedPointCountCallback(boolean open) {
        repeatedPointCountCallback = open;
    }

    public void setPointSimilarDensity(double pointSimilarDensity) {
        this.pointSimilarDensity = pointSimilarDensity;
    }

    public RbtBezierSetting getBezierSetting() {
        return bezierSetting;
    }

    public void setBezierSetting(RbtBezierSetting bezierSetting) {
        this.bezierSetting = bezierSetting;
    }

    private void addPoint(double[] p) {
        if (ctrl == null) {
            callback.onOutputPoint(p[0], p[1], p[2], p[3], STATE_DOWN);
            start = ctrl = p;
            return;
        }
        double[] mid = new double[4];
        for (int i = 0; i < 4; i++) {
            mid[i] = (ctrl[i] + p[i]) / 2;
        }
        curve(start, ctrl, mid);
        start = mid;
        ctrl = p;
    }

    /**
     * Puts out the curve from a (already out) to b with control c; width and speed go linearly.
     */
    private void curve(double[] a, double[] c, double[] b) {
        int n = Math.max(1, Math.round((float) OUTPUT_RATE / pointRate));
        for (int i = 1; i <= n; i++) {
            double t = (double) i / n;
            double u = 1 - t;
            callback.onOutputPoint(u * u * a[0] + 2 * u * t * c[0] + t * t * b[0],
                    u * u * a[1] + 2 * u * t * c[1] + t * t * b[1],
                    a[2] + (b[2] - a[2]) * t, a[3] + (b[3] - a[3]) * t, STATE_DOWN);
        }
    }
}
