/*
 * Maps an int decode code to one of two constants, and back again through getValue.
 */
package cn.renrador.pen.model.matrix;

/**
 * 点阵解码方式. Values other than 1 read as TypeA.
 */
public enum MatrixDecodeType {
    TypeA(0),
    TypeB(1);

    private final int value;

    MatrixDecodeType(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    /**
     * Never throws and never returns null.
     */
    public static MatrixDecodeType fromValue(int value) {
        if (value == TypeB.value) {
            return TypeB;
        }
        return TypeA;
    }
}
