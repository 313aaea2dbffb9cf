/*
 * Maps degree values onto the four right-angle rotations.
 */
package cn.renrador.model.symbol;

/**
 * 旋转角度, clockwise, in degrees.
 */
public enum RenraDorDeviceRotationAngle {
    ANGLE_0(0), ANGLE_90(90), ANGLE_180(180), ANGLE_270(270);

    private final int value;

    RenraDorDeviceRotationAngle(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    /**
     * 360 and any other unknown value give ANGLE_0.
     */
    public static RenraDorDeviceRotationAngle toRenraDorDeviceRotationAngle(int value) {
        // Only an exact match counts, so values such as 450 or -90 also fall back to ANGLE_0.
        for (RenraDorDeviceRotationAngle angle : values()) {
            if (angle.value == value) return angle;
        }
        return ANGLE_0;
    }
}
