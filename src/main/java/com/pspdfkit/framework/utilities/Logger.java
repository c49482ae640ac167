/*
 * Routes all logging through one method. It filters by the global switch, clamps the level to
 * Android's range and formats only when arguments are given. The convenience methods just pick a
 * level, and the throwable variants append the stack trace on a new line.
 */
package com.pspdfkit.framework.utilities;

import android.util.Log;

import java.util.Locale;

/**
 * The viewer's log. Levels are those of {@link Log}; while logging is disabled only warnings and
 * errors are written.
 */
public final class Logger {
    /**
     * volatile, so a switch made on one thread applies to log calls on every thread.
     */
    private static volatile boolean loggingEnabled = true;

    public static void setLoggingEnabled(boolean enabled) {
        loggingEnabled = enabled;
    }

    /** Writes the message; with arguments it is a format string. */
    public static void log(int level, String tag, String message, Object... args) {
        // VERBOSE, DEBUG and INFO are below WARN, so they are dropped while logging is disabled.
        if (!loggingEnabled && level < Log.WARN) {
            return;
        }
        // Clamped to VERBOSE..ASSERT (2..7), so 10 is written as ASSERT and 0 as VERBOSE. Without
        // arguments the message is written as is and a '%' in it is never parsed. Locale.US fixes
        // number formatting, such as the decimal point.
        Log.println(Math.max(Log.VERBOSE, Math.min(level, Log.ASSERT)), tag,
                args == null || args.length == 0 ? message : String.format(Locale.US, message, args));
    }

    private static void log(int level, String tag, Throwable throwable, String message) {
        // Calls the varargs overload with no arguments, so the combined text is not formatted.
        log(level, tag, message + '\n' + Log.getStackTraceString(throwable));
    }

    public static void debug(String tag, String message) {
        log(Log.DEBUG, tag, message);
    }

    /** The leading number is the caller's category; it does not change the level. */
    public static void debug(int category, String tag, String message) {
        log(Log.DEBUG, tag, message);
    }

    public static void info(String tag, String message, Object... args) {
        log(Log.INFO, tag, message, args);
    }

    public static void warn(String tag, String message) {
        log(Log.WARN, tag, message);
    }

    public static void warn(int category, String tag, String message) {
        log(Log.WARN, tag, message);
    }

    public static void warn(String tag, Throwable throwable, String message) {
        log(Log.WARN, tag, throwable, message);
    }

    /**
     * Same as error(tag, message).
     */
    public static void e(String tag, String message) {
        log(Log.ERROR, tag, message);
    }

    public static void error(String tag, String message) {
        log(Log.ERROR, tag, message);
    }

    public static void error(String tag, Throwable throwable, String message) {
        log(Log.ERROR, tag, throwable, message);
    }
}
