package cn.renrador.pen.model;

/**
 * Point states reported by pen-state devices.
 */
public enum PerformAction {
    /** 笔离开纸面 */
    DRAGON_POINT_SATE_NOPEN(-1),
    /** 书写中，状态不稳定 */
    DRAGON_POINT_SATE_RIGHT_ATYPIA(16),
    /** 书写中 */
    DRAGON_POINT_SATE_RIGHT(17);

    private final int value;

    PerformAction(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
