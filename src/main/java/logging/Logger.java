/*
 * Static helpers that write to android.util.Log under one fixed tag at info, debug, warn and error
 * level. Calls with arguments go through String.format, and calls without them pass the message
 * unchanged, so info("50%") logs 50% while info("%d ms", 5) logs 5 ms. All the Throwable overloads
 * end in Log.e with the throwable attached.
 */
package logging;

import android.util.Log;

/**
 * Log output of the device commands, under one tag. Messages with arguments are String.format
 * patterns.
 */
public class Logger {
    private static final String TAG = "BleOtaClient";

    private static String format(String message, Object... args) {
        return args.length == 0 ? message : String.format(message, args);
    }

    public static void log(String message) {
        Log.i(TAG, message);
    }

    public static void info(String message, Object... args) {
        Log.i(TAG, format(message, args));
    }

    public static void debug(String message, Object... args) {
        Log.d(TAG, format(message, args));
    }

    public static void warn(String message, Object... args) {
        Log.w(TAG, format(message, args));
    }

    public static void error(String message, Object... args) {
        Log.e(TAG, format(message, args));
    }

    public static void error(Throwable throwable) {
        // String.valueOf turns a missing message into the text null, so Log.e always gets a
        // string.
        Log.e(TAG, String.valueOf(throwable.getMessage()), throwable);
    }

    public static void error(Throwable throwable, String message) {
        Log.e(TAG, message, throwable);
    }

    public static void errorWithCause(Throwable throwable, String message) {
        error(throwable, message);
    }

    public static void logException(Throwable throwable) {
        error(throwable);
    }

    public static void logError(Throwable throwable) {
        error(throwable);
    }

    public static void logThrowable(Throwable throwable) {
        error(throwable);
    }
}
