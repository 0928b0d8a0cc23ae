/*
 * Passes the general-information reply to a React Native promise. The result map is converted by
 * the module before it is resolved.
 */
package com.fenrobex.pointyd.app

import com.facebook.react.bridge.Promise
import com.rallero.ble.Callback

class CommonInfoCallback(
    private val promise: Promise,
    private val module: RecPointModule
) : Callback<Map<String, Any>> {

    override fun onSuccess(result: Map<String, Any>) {
        promise.resolve(module.toWritableMap(result))
    }

    override fun onError(t: Throwable) {
        // A failure rejects with E_GET_INFO_FAILED and includes the throwable's message and cause.
        promise.reject("E_GET_INFO_FAILED", "获取通用信息失败: ${t.message}", t)
    }
}
