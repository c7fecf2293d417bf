/*
 * Static logging helpers under the tag "ANE" that build messages with String.format. Debug output
 * depends on a process-wide flag that starts as true, warnings always log, and fail logs an error
 * and then throws.
 */
package com.mivofen.ane;

import android.util.Log;

public class Extension {
    private static boolean debug = true;
    private static final String TAG = "ANE";

    public static boolean isDebug() {
        return debug;
    }

    public static void setDebug(boolean debug) {
        Extension.debug = debug;
    }

    public static void debug(String format, Object... args) {
        if (debug)
            Log.d(TAG, String.format(format, args));
    }

    public static void warn(String format, Object... args) {
        Log.w(TAG, String.format(format, args));
    }

    public static void warn(Throwable throwable, String format, Object... args) {
        Log.w(TAG, String.format(format, args), throwable);
    }

    /**
     * Generic so a caller can write return fail(...) in any method; it never returns and always
     * throws a RuntimeException carrying the formatted message.
     */
    public static <T> T fail(String format, Object... args) {
        String message = String.format(format, args);
        Log.e(TAG, message);
        throw new RuntimeException(message);
    }

    public static <T> T fail(Throwable throwable, String format, Object... args) {
        String message = String.format(format, args);
        Log.e(TAG, message, throwable);
        throw new RuntimeException(message, throwable);
    }
}
