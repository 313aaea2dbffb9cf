package cn.renrador.pen.model;

/**
 * A pen point in device units.
 */
public class RobotPoint {
    private int x;
    private int y;

    public RobotPoint(int x, int y) {
        this.x = x;
        this.y = y;
    }

    public int getX() {
        return x;
    }

    public int getY() {
        return y;
    }
}
