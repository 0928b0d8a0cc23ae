/*
 * Settles the factory-reset promise from the BLE reply and logs each outcome under the
 * RecPointModule tag.
 */
package com.fenrobex.pointyd.app

import android.util.Log
import com.facebook.react.bridge.Promise
import com.rallero.ble.Callback
import com.rallero.ble.VoidResult

class FactoryResetCallback(
    private val promise: Promise
) : Callback<VoidResult> {
    override fun onSuccess(result: VoidResult) {
        Log.i("RecPointModule", "factoryReset: resetFactory 成功")
        // VoidResult carries no data, so JavaScript receives null on success.
        promise.resolve(null)
    }

    override fun onError(t: Throwable) {
        Log.e("RecPointModule", "factoryReset: resetFactory 失败", t)
        promise.reject("E_FACTORY_RESET_FAILED", "恢复出厂设置失败: ${t.message}", t)
    }
}
