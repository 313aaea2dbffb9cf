package cn.renrador.pen.utils;

/**
 * Byte conversions for the pen protocol. Values are little-endian on the wire; bytesToInteger
 * takes the most significant byte first, so callers pass the highest index first.
 */
public class BytesHelper {

    /**
     * Joins unsigned bytes, most significant first. E.g. (0x01, 0x02) gives 0x0102.
     */
    public static int bytesToInteger(byte... bytes) {
        int value = 0;
        for (byte b : bytes) {
            value = (value << 8) | (b & 0xff);
        }
        return value;
    }

    /**
     * Four bytes, most significant first, as a signed int.
     */
    public static int getIntFromBytes(byte b0, byte b1, byte b2, byte b3) {
        return bytesToInteger(b0, b1, b2, b3);
    }

    /**
     * Four bytes, little-endian.
     */
    public static byte[] integerTobytes(int value) {
        byte[] bytes = new byte[4];
        for (int i = 0; i < 4; i++) {
            bytes[i] = (byte) (value >> (8 * i));
        }
        return bytes;
    }

    /**
     * Upper-case hex, two digits a byte, no separator.
     */
    public String bytes2Str(byte[] bytes) {
        StringBuilder builder = new StringBuilder();
        for (byte b : bytes) {
            builder.append(String.format("%02X", b & 0xff));
        }
        return builder.toString();
    }

    /**
     * Two unsigned bytes, most significant first.
     */
    public int bytesToInteger16(byte high, byte low) {
        return bytesToInteger(high, low);
    }

    /**
     * Eight bytes, little-endian.
     */
    public byte[] longToBytes(long value) {
        byte[] bytes = new byte[8];
        for (int i = 0; i < 8; i++) {
            bytes[i] = (byte) (value >> (8 * i));
        }
        return bytes;
    }
}
