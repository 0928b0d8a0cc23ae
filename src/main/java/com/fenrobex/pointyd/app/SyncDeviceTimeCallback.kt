/*
 * Returns a device-time sync result to JavaScript. On success the result map is converted through
 * module.toWritableMap; on error the promise is rejected with E_SYNC_TIME_FAILED and the
 * throwable.
 */
package com.fenrobex.pointyd.app

import com.facebook.react.bridge.Promise
import com.rallero.ble.Callback

class SyncDeviceTimeCallback(
    private val promise: Promise,
    private val module: RecPointModule,
) : Callback<Map<String, Any?>> {

    override fun onSuccess(result: Map<String, Any?>) {
        promise.resolve(module.toWritableMap(result))
    }

    override fun onError(t: Throwable) {
        promise.reject("E_SYNC_TIME_FAILED", "同步设备时间失败: ${t.message}", t)
    }
}
