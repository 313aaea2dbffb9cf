package cn.renrador.pen.model;

/**
 * Hardware state byte of the pen (0..255). Codes not listed here read as UNKNOW.
 */
public enum DeviceHardwareState {
    NORMAL(0),
    CHARGING(1),
    LOW_POWER(2),
    STORAGE_FULL(3),
    UNKNOW(255);

    private final int value;

    DeviceHardwareState(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    public static DeviceHardwareState fromValue(int value) {
        for (DeviceHardwareState state : values()) {
            if (state.value == value) {
                return state;
            }
        }
        return UNKNOW;
    }
}
