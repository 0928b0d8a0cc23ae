/*
 * Handles the serial-number reply during device binding. A non-empty serial goes to the module's
 * final bind confirmation. Otherwise the module cleans up the master and state listener and
 * rejects. Both paths first check module.isConnecting, so a reply that arrives after disconnect is
 * dropped. The bleMaster, stateListener, promise and earlier result are only carried through to
 * the module's next step.
 */
package com.fenrobex.pointyd.app

import android.util.Log
import com.facebook.react.bridge.Promise
import com.rallero.ble.Callback
import com.rallero.ble.master.BleMaster
import com.rallero.ble.master.StateListener
import app.ble.audio.BleOtaClient

class BindSsnCallback(
    private val module: RecPointModule,
    private val manager: BleOtaClient,
    private val bleMaster: BleMaster,
    private val stateListener: StateListener,
    private val promise: Promise,
    private val result: Map<String, Any>
) : Callback<Map<String, Any>> {

    override fun onSuccess(ssnResult: Map<String, Any>) {
        Log.i("RecPointModule", "getSSN成功: ssnResult=$ssnResult")

        // Returning here leaves the promise unsettled by this callback.
        if (!module.isConnecting) {
            Log.w("RecPointModule", "连接已断开，忽略getSSN结果")
            return
        }

        // The key "ssn" is tried before "sn". For example, {sn=ABC} yields "ABC", while a map with
        // neither key yields an empty string and so takes the E_SN_EMPTY branch.
        val sn = ssnResult["ssn"]?.toString() ?: ssnResult["sn"]?.toString() ?: ""
        Log.i("RecPointModule", "解析到的设备SN: $sn")

        if (sn.isNotEmpty()) {
            Log.i("RecPointModule", "使用获取的SN执行绑定确认: sn=$sn")
            // 执行最终绑定确认方案
            module.executeFinalBindConfirm(
                manager,
                sn,
                bleMaster,
                stateListener,
                promise,
                result
            )
        } else {
            Log.e("RecPointModule", "获取到的序列号为空")
            module.cleanupAndReject(
                bleMaster,
                stateListener,
                "E_SN_EMPTY",
                "获取到的序列号为空",
                promise
            )
        }
    }

    override fun onError(t: Throwable) {
        // A late error is ignored like a late success, so cleanupAndReject is not run on a
        // connection that is already gone.
        if (!module.isConnecting) {
            Log.w("RecPointModule", "连接已断开，忽略getSSN错误")
            return
        }

        Log.e("RecPointModule", "自动获取 SN 失败", t)

        module.cleanupAndReject(
            bleMaster,
            stateListener,
            "E_GET_SN_FAILED",
            "自动获取序列号失败: ${t.message}",
            promise
        )
    }
}
