package cn.renrador.pen.utils;

/**
 * Constants for camera pens, in the pen's coordinate units.
 */
public class Global {
    /** Sensor offset subtracted from X10_B points before the hardware offset is applied. */
    public static int HARDWARE_X_OFFSET = 0;
    public static int HARDWARE_Y_OFFSET = 0;
    /** Paper height used to flip camera pen points. */
    public static int A4_HEIGHT_NORMAL = 29700;
    public static int A5_HEIGHT_NORMAL = 21000;
}
