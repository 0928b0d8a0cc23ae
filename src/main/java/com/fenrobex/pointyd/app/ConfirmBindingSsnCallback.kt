/*
 * Second stage of confirmBinding: reads the serial number from the reply and starts bindConfirm
 * with a ConfirmBindingBindCallback, or rejects the promise when no serial number is available.
 */
package com.fenrobex.pointyd.app

import com.facebook.react.bridge.Promise
import com.rallero.ble.Callback
import app.ble.audio.BleOtaClient

/** [RecPointModule.confirmBinding] 内第二段：sn 取值后 `bindConfirmWithUnifiedCallback`。 */
internal class ConfirmBindingSsnCallback(
    private val promise: Promise,
    private val module: RecPointModule,
    private val manager: BleOtaClient,
) : Callback<Map<String, Any>> {
    override fun onError(t: Throwable) {
        promise.reject("E_GET_SSN_FAILED", "获取序列号失败: ${t.message}", t)
    }

    override fun onSuccess(ssnResult: Map<String, Any>) {
        // Prefers the ssn key, then sn; if neither key is present the value is empty and the check
        // below rejects.
        val sn = ssnResult["ssn"]?.toString() ?: ssnResult["sn"]?.toString() ?: ""
        if (sn.isEmpty()) {
            promise.reject("E_SN_EMPTY", "获取到的序列号为空")
            return
        }
        module.bindConfirmWithUnifiedCallback(manager, sn, ConfirmBindingBindCallback(manager, module, promise, sn))
    }
}
