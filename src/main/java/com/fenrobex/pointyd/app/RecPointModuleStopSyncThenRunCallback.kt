/*
 * Runs a follow-up action after a preliminary stop-sync request, whichever way that request ends.
 * Both onError and onSuccess log with the source tag and pass the shared continued flag, the
 * module and onDone to RecPointModule.continueOnce, differing only in the reason label.
 */
package com.fenrobex.pointyd.app

import android.util.Log
import com.rallero.ble.Callback
import com.rallero.ble.VoidResult
import java.util.concurrent.atomic.AtomicBoolean

class RecPointModuleStopSyncThenRunCallback internal constructor(
    private val sourceTag: String,
    private val continued: AtomicBoolean,
    private val module: RecPointModule,
    private val onDone: () -> Unit
) : Callback<VoidResult> {
    override fun onError(t: Throwable) {
        Log.w("RecPointModule", "[${sourceTag}] 前置停止同步失败，仍继续: ${t.message}", t)
        RecPointModule.continueOnce(continued, sourceTag, module, onDone, "stopSync 回调失败")
    }

    override fun onSuccess(result: VoidResult) {
        Log.i("RecPointModule", "[${sourceTag}] 前置停止同步成功")
        RecPointModule.continueOnce(continued, sourceTag, module, onDone, "stopSync 回调成功")
    }
}
