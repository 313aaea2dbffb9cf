package cn.renrador.utils;

import android.util.Base64;

public class StringUtil {

    /**
     * Upper-case hex bytes separated by spaces, for logs. E.g. {1, -1} gives "01 FF".
     */
    public static String byte2String(byte[] bytes) {
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < bytes.length; i++) {
            if (i > 0) {
                builder.append(' ');
            }
            builder.append(String.format("%02X", bytes[i] & 0xff));
        }
        return builder.toString();
    }

    /**
     * Base64 on one line, so the result can sit inside a JSON string.
     */
    public static String encodeToString(byte[] data) {
        return Base64.encodeToString(data, Base64.NO_WRAP);
    }
}
