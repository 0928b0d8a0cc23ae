/*
 * Forwards the device SSN query result to a React Native promise. It converts the map with the
 * module's toWritableMap.
 */
package com.fenrobex.pointyd.app

import com.facebook.react.bridge.Promise
import com.rallero.ble.Callback

class DeviceSsnCallback(
    private val promise: Promise,
    private val module: RecPointModule
) : Callback<Map<String, Any>> {

    override fun onSuccess(result: Map<String, Any>) {
        promise.resolve(module.toWritableMap(result))
    }

    override fun onError(t: Throwable) {
        // Errors become an E_GET_SSN_FAILED rejection that carries the original throwable.
        promise.reject("E_GET_SSN_FAILED", "获取设备SSN失败: ${t.message}", t)
    }
}
