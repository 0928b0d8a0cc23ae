/*
 * Passes the general-settings reply to a React Native promise, converted by the module's
 * toWritableMap.
 */
package com.fenrobex.pointyd.app

import com.facebook.react.bridge.Promise
import com.rallero.ble.Callback

class ReadSettingsCallback(
    private val promise: Promise,
    private val module: RecPointModule
) : Callback<Map<String, Any>> {
    override fun onSuccess(result: Map<String, Any>) {
        promise.resolve(module.toWritableMap(result))
    }

    override fun onError(t: Throwable) {
        // A read failure rejects with E_READ_SETTINGS_FAILED, including the message and cause.
        promise.reject("E_READ_SETTINGS_FAILED", "读取通用设置失败: ${t.message}", t)
    }
}
