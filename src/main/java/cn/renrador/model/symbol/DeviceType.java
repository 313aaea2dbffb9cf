package cn.renrador.model.symbol;

/**
 * 设备类型. The value is the device version a pen reports (RobotDevice.getDeviceVersion()) and the
 * fifth octet of its address. Codes without a constant, such as the USB T7E pair 51 and 53, map
 * to UNKNOW.
 */
public enum DeviceType {
    UNKNOW(0),
    T7P(1), T7P_NEW(2), J0_A5(3), J0_A4(4), J0_A4_P(5), T9_J0(6), J0_T9(7), T9B_YD(8), T8A(9),
    T8B(10), T9E(11), T9A(12), T9A_EN(13), T9W_WX(14),
    T9B_YD2(15), T9W_TY(16), T9W_H(17), T9W_H_TAL(18), T9W_ZHL(19), T9W_YJ(20), W9_XF(21),
    T9W_A_XF(22), T9W_A_TY(23),
    T9W_B(24), T9B_ZXB(25), T9W_TAL(26), X9_TAL(27), L10(28), T9W_B_KZ(29),
    T9W(30), T9W_TW(31), X9(32), T9W_QX(33), W7(34),
    K7_C5(35), K7W(36),
    D7(37), DM6(38),
    T8X(39), T8Pro(40), X10_B(41), A10(42);

    private final int value;

    DeviceType(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    /**
     * 点阵笔
     */
    public boolean isMatrixPen() {
        return this == D7;
    }

    public static boolean isMatrixPen(int value) {
        return toDeviceType(value).isMatrixPen();
    }

    /**
     * The pen reports its own state, so the state of each point follows its pressure.
     */
    public boolean isPenStateDevice() {
        return this == L10;
    }

    public boolean isElite() {
        return this == T9W_B || this == T9B_ZXB || this == T9W_B_KZ;
    }

    /**
     * An elite pen whose coordinates run the other way, like the plain pens.
     */
    public boolean isReverse() {
        return this == T9W_B_KZ;
    }

    public static DeviceType toDeviceType(int value) {
        for (DeviceType type : values()) {
            if (type.value == value) return type;
        }
        return UNKNOW;
    }

    public static DeviceType getBleType(int value) {
        return toDeviceType(value);
    }
}
