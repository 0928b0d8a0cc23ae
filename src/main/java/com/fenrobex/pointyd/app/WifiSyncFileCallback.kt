/*
 * Receives progress and the final file from a Wi-Fi transfer of one FileChunk and forwards them to
 * RecPointModule. Every callback first checks that syncGeneration is still current for
 * item.sessionId and returns if it is not. Because of this, events from an abandoned run neither
 * report progress nor settle the promise. Progress sets the shared hasProgress flag. On success or
 * error, the noProgressRunnable is removed from the main handler. Settlement is then posted to the
 * main thread through resolveOnce or rejectOnce with the shared settled flag.
 */
package com.fenrobex.pointyd.app

import com.facebook.react.bridge.Promise
import com.rallero.ble.Callback
import app.ble.audio.FileChunk
import java.io.File
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Wi-Fi 同步文件 Callback 实现类，用于接收同步结果回调。
 *
 * 该类将回调处理逻辑（进度上报、成功/失败处理）集中管理。
 *
 * @property module RecPointModule 实例引用，用于访问内部状态和发送事件
 * @property item 当前正在同步的文件项
 * @property syncGeneration 本次同步的代次，用于丢弃过期回调
 * @property noProgressRunnable 无进展监控的 Runnable，用于在成功/失败时清理
 * @property settled 同步生命周期单次结算栅栏，防止成功与失败回调竞态
 * @property promise 用于向 JS 层返回操作结果
 * @property hasProgress 是否已收到过进度回调
 */
class WifiSyncFileCallback(
    private val module: RecPointModule,
    private val item: FileChunk,
    private val syncGeneration: Int,
    private val noProgressRunnable: Runnable,
    private val settled: AtomicBoolean,
    private val promise: Promise,
    private val hasProgress: AtomicBoolean,
) : Callback<File> {
    override fun onProgress(progress: Int) {
        // Stale progress is dropped without logging, unlike the success and error paths, which log
        // what they discard.
        if (!module.isWifiSyncGenerationCurrent(item.sessionId, syncGeneration)) {
            return
        }
        // This class only ever sets the flag to true, and does so before sending the event. The
        // first progress callback from the current generation marks it permanently here.
        hasProgress.set(true)
        module.sendProgressEvent(progress, item.sessionId)
    }

    override fun onSuccess(result: File) {
        if (!module.isWifiSyncGenerationCurrent(item.sessionId, syncGeneration)) {
            android.util.Log.i("RecPointModule", "wifiSyncFile: 丢弃过期成功回调 sessionId=${item.sessionId} gen=$syncGeneration")
            return
        }

        // 移除无进展监控，同步已完成
        module.mainHandler.removeCallbacks(noProgressRunnable)

        android.util.Log.i("RecPointModule", "manager.syncFile onSuccess rawResult=$result")
        // exists() and length() are read on the callback's own thread before settlement is posted.
        // The log shows the file's state at the moment the transfer reports success.
        android.util.Log.i(
            "RecPointModule",
            "Wi-Fi 同步返回值 onSuccess: sessionId=${item.sessionId} path=${result.absolutePath} exists=${result.exists()} size=${result.length()}"
        )

        // 在主线程中解析成功结果，确保 settled 单次结算
        module.mainHandler.post {
            RecPointModule.resolveOnce(settled, module, item, promise, result.absolutePath)
        }
    }

    override fun onError(t: Throwable) {
        if (!module.isWifiSyncGenerationCurrent(item.sessionId, syncGeneration)) {
            android.util.Log.i("RecPointModule", "wifiSyncFile: 丢弃过期失败回调 sessionId=${item.sessionId} gen=$syncGeneration msg=${t.message}")
            return
        }

        // 移除无进展监控
        module.mainHandler.removeCallbacks(noProgressRunnable)
        android.util.Log.e("RecPointModule", "Wi-Fi 同步文件失败: ${t.message}")

        // 在主线程中拒绝失败结果，确保 settled 单次结算
        module.mainHandler.post {
            RecPointModule.rejectOnce(settled, module, item, promise, "E_WIFI_SYNC_FAILED", "Wi-Fi同步文件失败: ${t.message}", t)
        }
    }
}
