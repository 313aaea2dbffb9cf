package cn.renrador.utils;

import cn.renrador.pen.utils.BytesHelper;

public class SystemUtil {

    /**
     * Four bytes, most significant first.
     */
    public static int bytesToInteger(byte b0, byte b1, byte b2, byte b3) {
        return BytesHelper.bytesToInteger(b0, b1, b2, b3);
    }

    /**
     * Eight bytes, most significant first, narrowed to int (so the last four bytes decide the
     * result).
     */
    public static int toInt(byte[] bytes) {
        return BytesHelper.bytesToInteger(bytes);
    }
}
