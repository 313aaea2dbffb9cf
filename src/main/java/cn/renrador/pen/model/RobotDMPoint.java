/*
 * Holds one pen point of a dot-matrix pen in one of two shapes: a raw point with pressure, or an
 * optimized point with width and speed. All fields are public and mutable, and page and
 * latticeType are not set by either constructor.
 */
package cn.renrador.pen.model;

/**
 * 点阵笔坐标点. page and latticeType are filled in by CalcMatrixPageUtil.
 */
public class RobotDMPoint {
    public double dx;
    public double dy;
    public double pressure;
    public double width;
    public double speed;
    public byte state;
    public int angle;
    public int timeDiff;
    public long page;
    public int latticeType;

    /**
     * 原始点
     */
    public RobotDMPoint(double x, double y, double pressure, byte state, int angle, int timeDiff) {
        // The raw shape leaves width and speed at 0; the optimized shape leaves pressure at 0.
        this.dx = x;
        this.dy = y;
        this.pressure = pressure;
        this.state = state;
        this.angle = angle;
        this.timeDiff = timeDiff;
    }

    /**
     * 优化点
     */
    public RobotDMPoint(double x, double y, double width, double speed, byte state, int angle, int timeDiff) {
        this.dx = x;
        this.dy = y;
        this.width = width;
        this.speed = speed;
        this.state = state;
        this.angle = angle;
        this.timeDiff = timeDiff;
    }
}
