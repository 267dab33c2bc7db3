/*
 * Static logging front that hands every call on to android.util.Log.
 */
package com.example.android.common.logger;

public final class Log {
    private Log() {}

    public static void d(String tag, String msg) { android.util.Log.d(tag, msg); }
    public static void i(String tag, String msg) { android.util.Log.i(tag, msg); }
    public static void w(String tag, String msg) { android.util.Log.w(tag, msg); }
    public static void e(String tag, String msg, Throwable tr) { android.util.Log.e(tag, msg, tr); }
}
