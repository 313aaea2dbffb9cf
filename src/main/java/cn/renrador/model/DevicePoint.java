package cn.renrador.model;

import cn.renrador.model.symbol.DeviceType;
import cn.renrador.model.symbol.RenraDorCoordinateSystem;
import cn.renrador.pen.utils.BytesHelper;

/**
 * 设备坐标点: a point in a pen's own coordinates, with the writing area of its device type, and
 * its mapping by rotation and into another coordinate system.
 */
public class DevicePoint {
    /** Writing area in device units (0.01 mm), portrait: A5 for most pens, A4 for the A4 pens. */
    private static final float A5_WIDTH = 14800f;
    private static final float A5_HEIGHT = 21000f;
    private static final float A4_WIDTH = 21000f;
    private static final float A4_HEIGHT = 29700f;

    private DeviceType deviceType;
    private boolean isHorizontal = false;
    private float width;
    private float height;
    private int degree = 0;
    private RenraDorCoordinateSystem coordinateSystem = RenraDorCoordinateSystem.NULL;
    private float originalX;
    private float originalY;
    private int pressureValue;
    private int stateValue;

    public DevicePoint() {
        setDeviceType(0);
    }

    /**
     * Reads one 5-byte offline record at offset: a header byte, then x and y, 2 bytes each, low
     * byte first. The header's top three bits are 111, bit 4 is 1 while the pen is down, and its
     * low four bits are the pressure in steps of 64. The layout is the same for every version.
     */
    public DevicePoint(DeviceType deviceType, byte[] data, int offset, String bleVersion) {
        setDeviceType(deviceType.getValue());
        pressureValue = (data[offset] & 0x0F) * 64;
        stateValue = (data[offset] & 0x10) != 0 ? 17 : 16;
        originalX = BytesHelper.bytesToInteger(data[offset + 2], data[offset + 1]);
        originalY = BytesHelper.bytesToInteger(data[offset + 4], data[offset + 3]);
    }

    /**
     * The 5-byte offline record that the constructor above reads, e.g. (300, 2, 512, 17) gives
     * F8 2C 01 02 00.
     */
    public static byte[] toOfflineRecord(int x, int y, int pressureValue, int stateValue) {
        byte header = (byte) (0xE0 | (stateValue == 17 ? 0x10 : 0) | (pressureValue / 64 & 0x0F));
        return new byte[]{header, (byte) x, (byte) (x >> 8), (byte) y, (byte) (y >> 8)};
    }

    public static float getWidth(DeviceType type, boolean horizontal) {
        boolean a4 = type == DeviceType.J0_A4 || type == DeviceType.J0_A4_P;
        if (horizontal) return a4 ? A4_HEIGHT : A5_HEIGHT;
        return a4 ? A4_WIDTH : A5_WIDTH;
    }

    public static float getHeight(DeviceType type, boolean horizontal) {
        return getWidth(type, !horizontal);
    }

    /**
     * Sets the point and the area it lies in.
     */
    public void init(int x, int y, float width, float height) {
        this.originalX = x;
        this.originalY = y;
        this.width = width;
        this.height = height;
    }

    public float getWidth() {
        return width;
    }

    public float getHeight() {
        return height;
    }

    public DeviceType getDeviceType() {
        return deviceType;
    }

    public void setDeviceType(int value) {
        deviceType = DeviceType.toDeviceType(value);
        width = getWidth(deviceType, isHorizontal);
        height = getHeight(deviceType, isHorizontal);
    }

    /**
     * Horizontal swaps width and height, as a rotation by 90 or 270 degrees does.
     */
    public void setIsHorizontal(boolean isHorizontal) {
        this.isHorizontal = isHorizontal;
        width = getWidth(deviceType, isHorizontal);
        height = getHeight(deviceType, isHorizontal);
    }

    public int getDegree() {
        return degree;
    }

    public void setDegree(int degree) {
        this.degree = degree;
    }

    public RenraDorCoordinateSystem getCoordinateSystem() {
        return coordinateSystem;
    }

    /**
     * The system getCoordinateX/Y map into; NULL maps nothing.
     */
    public void setCoordinateSystem(RenraDorCoordinateSystem coordinateSystem) {
        this.coordinateSystem = coordinateSystem;
    }

    public float getOriginalX() {
        return originalX;
    }

    public void setOriginalX(float originalX) {
        this.originalX = originalX;
    }

    public float getOriginalY() {
        return originalY;
    }

    public void setOriginalY(float originalY) {
        this.originalY = originalY;
    }

    /**
     * The original point after turning the portrait area clockwise by degree. For example, at 90
     * degrees the top left corner goes to the top right one.
     */
    public float getRotateX() {
        switch (degree) {
            case 90:
                return getHeight(deviceType, false) - originalY;
            case 180:
                return getWidth(deviceType, false) - originalX;
            case 270:
                return originalY;
            default:
                return originalX;
        }
    }

    public float getRotateY() {
        switch (degree) {
            case 90:
                return originalX;
            case 180:
                return getHeight(deviceType, false) - originalY;
            case 270:
                return getWidth(deviceType, false) - originalX;
            default:
                return originalY;
        }
    }

    /**
     * The original point moved from the pen's own coordinate system into coordinateSystem, within
     * the current width and height. A system on the other side flips that axis.
     */
    public float getCoordinateX() {
        RenraDorCoordinateSystem own = getOwnCoordinateSystem();
        if (own == RenraDorCoordinateSystem.NULL || coordinateSystem == RenraDorCoordinateSystem.NULL) return originalX;
        boolean flip = (own == RenraDorCoordinateSystem.TOP_RIGHT) != (coordinateSystem == RenraDorCoordinateSystem.TOP_RIGHT);
        return flip ? width - originalX : originalX;
    }

    public float getCoordinateY() {
        RenraDorCoordinateSystem own = getOwnCoordinateSystem();
        if (own == RenraDorCoordinateSystem.NULL || coordinateSystem == RenraDorCoordinateSystem.NULL) return originalY;
        boolean flip = (own == RenraDorCoordinateSystem.BOTTOM_LEFT) != (coordinateSystem == RenraDorCoordinateSystem.BOTTOM_LEFT);
        return flip ? height - originalY : originalY;
    }

    public int getPressureValue() {
        return pressureValue;
    }

    public int getStateValue() {
        return stateValue;
    }

    /**
     * The system the pen reports in, by the rule RenradorManage gives Flutter.
     */
    private RenraDorCoordinateSystem getOwnCoordinateSystem() {
        if (deviceType.getValue() == 0) return RenraDorCoordinateSystem.NULL;
        if (deviceType.isMatrixPen()) return RenraDorCoordinateSystem.TOP_LEFT;
        if (deviceType.isElite() && !deviceType.isReverse()) return RenraDorCoordinateSystem.TOP_RIGHT;
        return RenraDorCoordinateSystem.BOTTOM_LEFT;
    }
}
