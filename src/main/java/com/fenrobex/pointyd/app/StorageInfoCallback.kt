/*
 * Forwards the storage-information reply to a React Native promise after converting it with the
 * module.
 */
package com.fenrobex.pointyd.app

import com.facebook.react.bridge.Promise
import com.rallero.ble.Callback

class StorageInfoCallback(
    private val promise: Promise,
    private val module: RecPointModule
) : Callback<Map<String, Any>> {

    override fun onSuccess(result: Map<String, Any>) {
        promise.resolve(module.toWritableMap(result))
    }

    override fun onError(t: Throwable) {
        // Errors reject with E_GET_STORAGE_FAILED, carrying the throwable's message and cause.
        promise.reject("E_GET_STORAGE_FAILED", "获取存储信息失败: ${t.message}", t)
    }
}
