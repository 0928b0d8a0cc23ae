/*
 * Passes the device's battery-status reply to a React Native promise. A successful map is
 * converted through the module's toWritableMap.
 */
package com.fenrobex.pointyd.app

import com.facebook.react.bridge.Promise
import com.rallero.ble.Callback

class BatteryStatusCallback(
    private val promise: Promise,
    private val module: RecPointModule
) : Callback<Map<String, Any>> {

    override fun onSuccess(result: Map<String, Any>) {
        promise.resolve(module.toWritableMap(result))
    }

    override fun onError(t: Throwable) {
        // A failure rejects with E_GET_BATTERY_FAILED and keeps the throwable as the cause.
        promise.reject("E_GET_BATTERY_FAILED", "获取电池状态失败: ${t.message}", t)
    }
}
