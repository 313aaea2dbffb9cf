package cn.renrador.pen.model.matrix;

/**
 * 点阵纸张类型. A4, A5, DCAMERA and SCAMERA keep the native library's paper codes.
 */
public enum MatrixPaperType {
    UNKNOW(0),
    A4(1),
    A5(2),
    CUSTOM(3),
    DCAMERA(4),
    SCAMERA(5),
    /** 不分页，原始坐标 */
    ORIGINAL(6),
    B5(7),
    A3(8),
    ROBOT_A5(9),
    READ(10);

    private final int value;

    MatrixPaperType(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
