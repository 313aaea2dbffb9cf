package cn.renrador.model.symbol;

/**
 * 缩放模式 of the points into the output size, named as in ImageView.ScaleType.
 */
public enum RenraDorPointScaleMode {
    FIT_CENTER(0), CENTER_CROP(1), FIT_XY(2), FIT_START(3), FIT_END(4);

    private final int value;

    RenraDorPointScaleMode(int value) {
        this.value = value;
    }

    /**
     * Unknown values give FIT_CENTER.
     */
    public static RenraDorPointScaleMode toRenraDorPointScaleMode(int value) {
        for (RenraDorPointScaleMode mode : values()) {
            if (mode.value == value) return mode;
        }
        return FIT_CENTER;
    }
}
