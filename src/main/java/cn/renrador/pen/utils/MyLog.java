/*
 * Forwards each log call to android.util.Log at the same level with the caller's tag, except the
 * one-argument e, which uses a fixed tag.
 */
package cn.renrador.pen.utils;

import android.util.Log;

/**
 * Thin wrapper over android.util.Log.
 */
public class MyLog {
    private static final String TAG = "RenraDor";

    public static void v(String tag, String msg) {
        Log.v(tag, msg);
    }

    public static void d(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void i(String tag, String msg) {
        Log.i(tag, msg);
    }

    public static void e(String tag, String msg) {
        Log.e(tag, msg);
    }

    public static void e(String msg) {
        Log.e(TAG, msg);
    }
}
