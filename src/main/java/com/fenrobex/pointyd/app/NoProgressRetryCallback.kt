/*
 * Handles the outcome of stopping a stalled Wi-Fi transfer, then schedules a new
 * RecPointModule.doWifiSyncFile attempt on the module's main handler after retryDelayMs. Success
 * and error follow the same path. Each first checks that syncGeneration is still current for
 * item.sessionId, and returns without scheduling if it is not. The retry reuses every constructor
 * value, including the same settled flag and promise, so the new attempt shares one settlement
 * fence with the earlier one. It also passes true as the final argument.
 */
package com.fenrobex.pointyd.app

import com.facebook.react.bridge.Promise
import com.rallero.ble.Callback
import com.rallero.ble.VoidResult
import com.rallero.business.OtaFileService
import app.ble.audio.FileChunk
import java.io.File
import java.util.concurrent.atomic.AtomicBoolean

/**
 * 无进展时停止传输后使用的 VoidResult 回调。
 *
 * 无论 onSuccess 或 onError 均进入重试流程；但回调到来时若同步代次已过期，
 * 说明当前上下文已被新会话接管，只记录日志并丢弃，避免误重试。
 *
 * 若进入重试，再次通过 main handler 延迟调用 [RecPointModule.doWifiSyncFile]。
 */
class NoProgressRetryCallback(
    private val module: RecPointModule,
    private val item: FileChunk,
    private val syncGeneration: Int,
    private val retryDelayMs: Long,
    private val noProgressMs: Long,
    private val manager: OtaFileService,
    private val effectiveToken: String,
    private val targetDir: File,
    private val isJLDevice: Boolean,
    private val settled: AtomicBoolean,
    private val promise: Promise,
) : Callback<VoidResult> {
    override fun onSuccess(result: VoidResult) {
        // The check must come before scheduling. If a newer sync for this sessionId has started,
        // posting here would launch a transfer that competes with it.
        if (!module.isWifiSyncGenerationCurrent(item.sessionId, syncGeneration)) {
            android.util.Log.d("RecPointModule", "wifiSyncFile: 忽略过期 stopSync 成功回调 sessionId=${item.sessionId} gen=$syncGeneration")
            return
        }

        android.util.Log.i("RecPointModule", "已停止无响应传输，开始重试: sessionId=${item.sessionId}")
        // The generation is checked only when the callback arrives. The delayed block does not
        // check it again when it runs retryDelayMs later.
        module.mainHandler.postDelayed({
            RecPointModule.doWifiSyncFile(
                module, noProgressMs, manager, effectiveToken, item, targetDir, isJLDevice,
                syncGeneration, settled, retryDelayMs, promise, true,
            )
        }, retryDelayMs)
    }

    override fun onError(t: Throwable) {
        if (!module.isWifiSyncGenerationCurrent(item.sessionId, syncGeneration)) {
            android.util.Log.d("RecPointModule", "wifiSyncFile: 忽略过期 stopSync 失败回调 sessionId=${item.sessionId} gen=$syncGeneration")
            return
        }

        android.util.Log.w("RecPointModule", "停止无响应传输失败(设备可能无响应)，仍继续重试: ${t.message}")
        // A failed stop is handled exactly like a successful one. The retry is posted with
        // identical arguments and the same delay, so a device that never answers the stop still
        // gets retried.
        module.mainHandler.postDelayed({
            RecPointModule.doWifiSyncFile(
                module, noProgressMs, manager, effectiveToken, item, targetDir, isJLDevice,
                syncGeneration, settled, retryDelayMs, promise, true,
            )
        }, retryDelayMs)
    }
}
