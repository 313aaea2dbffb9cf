package cn.renrador.pen.model.matrix;

import cn.renrador.pen.utils.BytesHelper;

/**
 * 硬件偏移（CMD 0x90）. From offset on, little-endian 2-byte fields: hardware x, y (unsigned),
 * then offset x, y and angle (signed). The byte after them is not read.
 */
public class HardwareOffset {
    private OriginalPosition hardwareInfo;
    private OffsetInfo hardOffset;

    public HardwareOffset(byte[] packet, int offset) {
        hardwareInfo = new OriginalPosition();
        hardwareInfo.setX(BytesHelper.bytesToInteger(packet[offset + 1], packet[offset]));
        hardwareInfo.setY(BytesHelper.bytesToInteger(packet[offset + 3], packet[offset + 2]));
        short x = (short) BytesHelper.bytesToInteger(packet[offset + 5], packet[offset + 4]);
        short y = (short) BytesHelper.bytesToInteger(packet[offset + 7], packet[offset + 6]);
        short angle = (short) BytesHelper.bytesToInteger(packet[offset + 9], packet[offset + 8]);
        // Zoom 1: the pen reports no scale.
        hardOffset = new OffsetInfo(x, y, angle, 1);
    }

    public OriginalPosition getHardwareInfo() {
        return hardwareInfo;
    }

    public OffsetInfo getHardOffset() {
        return hardOffset;
    }
}
