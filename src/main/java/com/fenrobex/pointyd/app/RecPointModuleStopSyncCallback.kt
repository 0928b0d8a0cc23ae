/*
 * Logs the outcome of stopping Wi-Fi sync for one session; success and failure each write a single
 * log line with the session id and notify nothing else.
 */
package com.fenrobex.pointyd.app

import android.util.Log
import com.rallero.ble.Callback
import com.rallero.ble.VoidResult

class RecPointModuleStopSyncCallback internal constructor(
    private val sessionId: Int
) : Callback<VoidResult> {
    override fun onError(t: Throwable) {
        Log.w("RecPointModule", "停止 Wi-Fi 同步失败: sessionId=$sessionId msg=${t.message}", t)
    }

    override fun onSuccess(result: VoidResult) {
        Log.i("RecPointModule", "停止 Wi-Fi 同步成功: sessionId=$sessionId")
    }
}
