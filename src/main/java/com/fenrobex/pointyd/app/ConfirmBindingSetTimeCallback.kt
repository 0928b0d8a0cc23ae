/*
 * Final step of the confirmBinding chain: reports the setTime outcome to JS as a SetTimeResult
 * event, then resolves the promise with the earlier bindConfirm result. Both branches resolve, so
 * a setTime failure never fails the binding itself.
 */
package com.fenrobex.pointyd.app

import android.util.Log
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.rallero.ble.Callback

/** [ConfirmBindingBindCallback.onSuccess] 内匿名 Callback：setTime 结果后统一 resolve。 */
internal class ConfirmBindingSetTimeCallback(
    private val module: RecPointModule,
    private val promise: Promise,
    private val result: Map<String, Any?>,
    private val sn: String,
) : Callback<Map<String, Any>> {
    /**
     * A failure is only logged and reported in the event; the error text defaults to an empty
     * string when the throwable has no message.
     */
    override fun onError(t: Throwable) {
        Log.w("RecPointModule", "confirmBinding setTime失败，继续: ${t.message}")
        val params = Arguments.createMap()
        params.putBoolean("success", false)
        params.putString("sn", sn)
        params.putString("error", t.message ?: "")
        module.sendEvent("SetTimeResult", params)
        promise.resolve(module.toWritableMap(result))
    }

    override fun onSuccess(setTimeResult: Map<String, Any>) {
        Log.i("RecPointModule", "confirmBinding setTime成功")
        val params = Arguments.createMap()
        params.putBoolean("success", true)
        params.putString("sn", sn)
        module.sendEvent("SetTimeResult", params)
        promise.resolve(module.toWritableMap(result))
    }
}
