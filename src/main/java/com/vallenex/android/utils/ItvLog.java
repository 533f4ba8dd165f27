/*
 * Thin wrappers over android.util.Log. The varargs overloads format the message with Locale.ROOT
 * only when arguments are given. log() maps a numeric severity to an Android priority and appends
 * any stack trace to the message.
 */
package com.vallenex.android.utils;

import android.util.Log;

import java.util.Locale;

/**
 * Logging through android.util.Log. Messages given with arguments are format strings.
 */
public final class ItvLog {

    private ItvLog() {
    }

    public static void v(String tag, String msg) {
        Log.v(tag, msg);
    }

    /**
     * A Throwable third argument selects the overload below rather than this varargs one.
     */
    public static void d(String tag, String msg, Object... args) {
        Log.d(tag, format(msg, args));
    }

    public static void d(String tag, String msg, Throwable t) {
        Log.d(tag, msg, t);
    }

    public static void i(String tag, String msg, Object... args) {
        Log.i(tag, format(msg, args));
    }

    public static void w(String tag, String msg, Object... args) {
        Log.w(tag, format(msg, args));
    }

    public static void w(String tag, String msg, Throwable t) {
        Log.w(tag, msg, t);
    }

    public static void e(String tag, String msg) {
        Log.e(tag, msg);
    }

    public static void e(String tag, String msg, Throwable t) {
        Log.e(tag, msg, t);
    }

    public static void wtf(String tag, String msg) {
        Log.wtf(tag, msg);
    }

    /**
     * Severity 0 is an error, 1 a warning, 2 info, 3 debug, anything higher verbose.
     */
    public static void log(int severity, String tag, String msg, Throwable t) {
        // Indexed by severity: 0 gives ERROR and 3 gives DEBUG.
        int[] priorities = {Log.ERROR, Log.WARN, Log.INFO, Log.DEBUG};
        // Out-of-range severities fall to VERBOSE: for example, 2 gives Log.INFO, while -1 or 7
        // give Log.VERBOSE.
        int priority = severity >= 0 && severity < priorities.length ? priorities[severity] : Log.VERBOSE;
        // println takes no Throwable, so the trace is joined to the message after a newline.
        Log.println(priority, tag, t == null ? msg : msg + '\n' + Log.getStackTraceString(t));
    }

    private static String format(String msg, Object[] args) {
        // With no arguments the message is used literally, so a '%' in it needs no escaping;
        // Locale.ROOT keeps digits and separators the same on every device.
        return args == null || args.length == 0 ? msg : String.format(Locale.ROOT, msg, args);
    }
}
