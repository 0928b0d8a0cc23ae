/*
 * Handles setTime at the end of the connect-and-bind flow in executeFinalBindConfirm. Whatever
 * setTime returns, it emits a SetTimeResult event (success flag, sn, and an error message on
 * failure) and then calls handleConnectSuccess with the original requestBind result, so a
 * clock-sync failure never aborts the connection.
 */
package com.fenrobex.pointyd.app

import android.util.Log
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.rallero.ble.Callback
import com.rallero.ble.master.BleMaster
import com.rallero.ble.master.StateListener
import app.ble.audio.BleOtaClient

/** [RecPointModule.executeFinalBindConfirm] 内对 `bindConfirm` 成功后 `setTime` 的回调。 */
internal class FinalBindConfirmSetTimeCallback(
    private val module: RecPointModule,
    private val sn: String,
    private val bleMaster: BleMaster,
    private val manager: BleOtaClient,
    private val listener: StateListener,
    private val promise: Promise,
    private val requestBindResult: Map<String, Any?>,
) : Callback<Map<String, Any>> {
    override fun onError(t: Throwable) {
        Log.w("RecPointModule", "setTime失败，继续连接流程: ${t.message}")
        module.compatLog("setTime failed sn=$sn error=${t.message}")
        val failParams = Arguments.createMap()
        failParams.putBoolean("success", false)
        failParams.putString("sn", sn)
        failParams.putString("error", t.message ?: "")
        module.sendEvent("SetTimeResult", failParams)
        // The setTime error is not passed on; the connection still completes through
        // handleConnectSuccess with the same arguments as the success path.
        module.handleConnectSuccess(bleMaster, manager, listener, promise, requestBindResult)
    }

    override fun onSuccess(setTimeResult: Map<String, Any>) {
        Log.i("RecPointModule", "setTime成功")
        module.compatLog("setTime success sn=$sn")
        val successParams = Arguments.createMap()
        successParams.putBoolean("success", true)
        successParams.putString("sn", sn)
        module.sendEvent("SetTimeResult", successParams)
        module.handleConnectSuccess(bleMaster, manager, listener, promise, requestBindResult)
    }
}
