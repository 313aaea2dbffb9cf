/*
 * Holds one pen point: its position, state, stroke width, speed and time, each set through its own
 * setter.
 */
package cn.renrador.model.entity.note;

/**
 * 笔迹点
 */
public class PointEntity {
    private double x;
    private double y;
    private int state;
    private float width;
    private float speed;
    private int time;

    public double getX() {
        return x;
    }

    public void setX(double x) {
        this.x = x;
    }

    public double getY() {
        return y;
    }

    public void setY(double y) {
        this.y = y;
    }

    public int getState() {
        return state;
    }

    public void setState(int state) {
        this.state = state;
    }

    public float getWidth() {
        return width;
    }

    public void setWidth(float width) {
        this.width = width;
    }

    /**
     * speed and time have setters only; nothing in this class reads them back.
     */
    public void setSpeed(float speed) {
        this.speed = speed;
    }

    public void setTime(int time) {
        this.time = time;
    }
}
