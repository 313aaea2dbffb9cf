package cn.renrador.model.symbol;

/**
 * 配对类型: PAIRED for a pen whose address was paired before.
 */
public enum DevicePairType {
    NO_PAIR(0), PAIRED(1);

    private final int value;

    DevicePairType(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
