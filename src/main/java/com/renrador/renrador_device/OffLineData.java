package com.renrador.renrador_device;

/**
 * One point of an offline note, as RenradorManage.parseOfflineData sends it to Flutter inside the
 * getSyncNoteTrail JSON array.
 */
public class OffLineData {
    private float x;
    private float y;
    private int p;
    private int s;
    private double w;

    public void setX(float x) {
        this.x = x;
    }

    public void setY(float y) {
        this.y = y;
    }

    public void setP(int p) {
        this.p = p;
    }

    public void setS(int s) {
        this.s = s;
    }

    public void setW(double w) {
        this.w = w;
    }

    /** The point as a JSON object, e.g. {"x":12.5,"y":30.0,"p":512,"s":17,"w":0.0}. */
    public String toJsonString() {
        return "{\"x\":" + x + ",\"y\":" + y + ",\"p\":" + p + ",\"s\":" + s + ",\"w\":" + w + "}";
    }
}
