/*
 * Turns the U-disk setting reply into a promise outcome, converting the result map here rather
 * than through the module's toWritableMap.
 */
package com.fenrobex.pointyd.app

import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.rallero.ble.Callback

/** [RecPointModule.enableUDiskAbility] 内 Callback：设置U盘功能回调 */
internal class EnableUDiskAbilityCallback(
    private val promise: Promise,
) : Callback<Map<String, Any>> {
    override fun onError(t: Throwable) {
        promise.reject("E_SET_UDISK_FAILED", "设置U盘功能失败: ${t.message}", t)
    }

    override fun onSuccess(result: Map<String, Any>) {
        val writableMap = Arguments.createMap()
        // Numbers become doubles and numeric strings are parsed, so "5" and 5 both reach JS as
        // 5.0; non-numeric strings stay strings, and any other type is stringified.
        result.forEach { (key, value) ->
            when (value) {
                is Number -> writableMap.putDouble(key, value.toDouble())
                is String -> {
                    val numValue = value.toDoubleOrNull()
                    if (numValue != null) {
                        writableMap.putDouble(key, numValue)
                    } else {
                        writableMap.putString(key, value)
                    }
                }
                is Boolean -> writableMap.putBoolean(key, value)
                null -> writableMap.putNull(key)
                else -> writableMap.putString(key, value.toString())
            }
        }
        promise.resolve(writableMap)
    }
}
