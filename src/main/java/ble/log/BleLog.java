/*
 * Gates android.util.Log behind a static flag. Each level method logs only while enabled is true,
 * and enabled starts as false. withTag joins the shared tag and the caller's tag with a slash.
 */
package ble.log;

import android.util.Log;

/**
 * BLE SDK 统一日志工具类。
 */
public abstract class BleLog {

    private static String tag = "BLE";
    private static boolean enabled;

    public static boolean isEnabled() {
        return enabled;
    }

    public static void debug(String tag, String message) {
        if (enabled) {
            Log.d(withTag(tag), message);
        }
    }

    public static void info(String tag, String message) {
        if (enabled) {
            Log.i(withTag(tag), message);
        }
    }

    public static void warn(String tag, String message) {
        if (enabled) {
            Log.w(withTag(tag), message);
        }
    }

    public static void error(String tag, String message, Throwable throwable) {
        if (enabled) {
            Log.e(withTag(tag), message, throwable);
        }
    }

    private static String withTag(String tag) {
        // With a shared tag of "BLE", "Scan" becomes "BLE/Scan", while "BLE/Scan" is kept as it is
        // and a null tag becomes "BLE". A null or empty shared tag leaves the caller's tag
        // unchanged.
        if (BleLog.tag == null || BleLog.tag.isEmpty()) {
            return tag;
        }
        String prefix = BleLog.tag + "/";
        if (tag != null && tag.startsWith(prefix)) {
            return tag;
        }
        if (tag == null) {
            return BleLog.tag;
        }
        return prefix + tag;
    }
}
