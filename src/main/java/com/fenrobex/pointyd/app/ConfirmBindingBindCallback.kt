/*
 * Handles the bindConfirm reply in the confirmBinding chain: failure rejects the promise, while
 * success hands off to setTime.
 */
package com.fenrobex.pointyd.app

import android.util.Log
import com.facebook.react.bridge.Promise
import com.rallero.ble.Callback
import app.ble.audio.BleOtaClient

/** [ConfirmBindingSsnCallback.onSuccess] 内匿名 Callback：bindConfirm 成功后调用 setTime。 */
internal class ConfirmBindingBindCallback(
    private val manager: BleOtaClient,
    private val module: RecPointModule,
    private val promise: Promise,
    private val sn: String,
) : Callback<Map<String, Any>> {
    override fun onError(t: Throwable) {
        promise.reject("E_CONFIRM_BINDING_FAILED", "确认绑定失败: ${t.message}", t)
    }

    override fun onSuccess(result: Map<String, Any>) {
        Log.i("RecPointModule", "confirmBinding bindConfirm成功，调用manager.setTime")
        // The promise is not settled here; ConfirmBindingSetTimeCallback settles it later with
        // this bindConfirm result, not with the setTime result.
        manager.setTime(
            ConfirmBindingSetTimeCallback(module, promise, result, sn),
        )
    }
}
