package cn.renrador.pen.model.matrix;

/**
 * A point corrected by libRobotPoint_lib's CorrectPoint, which builds it.
 */
public class PointResult {
    private int x;
    private int y;
    private int press;

    public PointResult(int x, int y, int press) {
        this.x = x;
        this.y = y;
        this.press = press;
    }

    public int getX() {
        return x;
    }

    public int getY() {
        return y;
    }

    public int getPress() {
        return press;
    }
}
