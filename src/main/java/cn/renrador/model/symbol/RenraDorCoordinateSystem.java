package cn.renrador.model.symbol;

/**
 * 坐标系: the corner of the page the origin sits in; x and y grow away from it. NULL keeps the
 * coordinates as the pen reports them. Matrix pens report in TOP_LEFT, elite pens that are not
 * reversed in TOP_RIGHT, all others in BOTTOM_LEFT.
 */
public enum RenraDorCoordinateSystem {
    NULL(0), TOP_LEFT(1), BOTTOM_LEFT(2), TOP_RIGHT(3);

    private final int value;

    RenraDorCoordinateSystem(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    public static RenraDorCoordinateSystem toRenraDorCoordinateSystem(int value) {
        for (RenraDorCoordinateSystem system : values()) {
            if (system.value == value) return system;
        }
        return NULL;
    }
}
