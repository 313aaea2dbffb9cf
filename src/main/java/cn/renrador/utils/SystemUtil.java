package cn.renrador.utils;

public class SystemUtil {

    /**
     * Four bytes, most significant first.
     */
    public static int bytesToInteger(byte b0, byte b1, byte b2, byte b3) {
        return ((b0 & 0xff) << 24) | ((b1 & 0xff) << 16) | ((b2 & 0xff) << 8) | (b3 & 0xff);
    }

    /**
     * Eight bytes, most significant first, read as a long and narrowed to int (so the last four
     * bytes decide the result).
     */
    public static int toInt(byte[] bytes) {
        long value = 0;
        for (int i = 0; i < 8; i++) {
            value = (value << 8) | (bytes[i] & 0xff);
        }
        return (int) value;
    }
}
