// Stand-in for the player SDK's log: printf-style messages to android.util.Log.
package com.telvinex.OSMPUtils;

import android.util.Log;

import java.util.Locale;

public final class voLog {
    private voLog() {
    }

    public static boolean enablePrintLog() {
        return true;
    }

    private static String format(String format, Object... args) {
        return args.length == 0 ? format : String.format(Locale.ROOT, format, args);
    }

    public static void d(String tag, String format, Object... args) {
        Log.d(tag, format(format, args));
    }

    public static void w(String tag, String format, Object... args) {
        Log.w(tag, format(format, args));
    }

    public static void e(String tag, String format, Object... args) {
        Log.e(tag, format(format, args));
    }
}
