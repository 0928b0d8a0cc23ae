/*
 * Handles the outcome of one BLE file sync attempt for a recording session and reports it to JS,
 * through a promise or, when there is none, through module events. An error is handled by the
 * first of these that applies: it is dropped as cancelled when the generation has changed, a
 * single delayed Jie-compatible retry is scheduled for JL devices, or a complete file already on
 * disk is accepted; otherwise the sync is rejected. On success the in-flight state is cleared, the
 * path that worked is recorded, completeness is checked and the file goes to
 * finalizeBleSyncedDiskFile. Progress updates the shared progress value and timestamp.
 */
package com.fenrobex.pointyd.app

import android.util.Log
import app.ble.audio.BleOtaClient
import app.ble.audio.FileChunk
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.rallero.ble.Callback
import java.io.File
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong

/**
 * Callback for one BLE sync attempt. The shared attemptCompleted flag lets only the first of
 * onError/onSuccess act. The generation captured at start lets results from a cancelled or
 * superseded sync be dropped, its promise rejected as cancelled.
 */
class RecPointModuleSyncCallback internal constructor(
    private val attemptCompleted: AtomicBoolean,
    private val sourceTag: String,
    private val sessionId: Int,
    private val useJieCompat: Boolean,
    private val module: RecPointModule,
    private val syncStartedAt: Long,
    private val syncGenAtStart: Int,
    private val initialFileSize: Int,
    private val promise: Promise?,
    private val requireExpectedFileSize: Boolean,
    private val isJLDeviceForBleSync: Boolean,
    private val retriedWithJieCompat: AtomicBoolean,
    private val targetDir: File,
    private val isRecordingAutoSync: Boolean,
    private val item: FileChunk,
    private val manager: BleOtaClient,
    private val lastAttemptProgressValue: AtomicInteger,
    private val lastAttemptProgressAt: AtomicLong,
    private val recordingSyncRestartCount: AtomicInteger,
    private val deviceType: String
) : Callback<File> {
    override fun onError(t: Throwable) {
        if (!attemptCompleted.compareAndSet(false, true)) {
            Log.i(
                "RecPointModule",
                "[${sourceTag}] 忽略已收口的 onError sessionId=$sessionId useJieCompat=$useJieCompat error=${t.message}"
            )
            return
        }
        // Cleared on every settled outcome, on the error path here and on the success path.
        module.lastBleSyncPriorityCommand = null
        Log.e(
            "RecPointModule",
            "[${sourceTag}] 同传失败 sessionId=$sessionId useJieCompat=$useJieCompat",
            t
        )
        Log.i(
            "RecPointModule",
            "[Perf][AutoTransfer][AndroidNative] stage=onError sessionId=${sessionId} costMs=${System.currentTimeMillis() - syncStartedAt} thread=${Thread.currentThread().name} useJieCompat=$useJieCompat error=${t.message}"
        )
        // Checked before any rescue or retry: if the generation has changed since start, the
        // attempt was cancelled or replaced, so in-flight is released and the promise is rejected
        // as cancelled even when a file exists on disk.
        if (syncGenAtStart != module.bleSyncGeneration.get()) {
            module.setBleSyncInFlight(false, "$sourceTag:onError sessionId=$sessionId")
            Log.i(
                "RecPointModule",
                "[${sourceTag}] 同传已取消或已被新任务取代，不按落盘文件补救 sessionId=$sessionId"
            )
            module.mainHandler.post {
                promise?.reject("E_SYNC_CANCELLED", t.message ?: "同步已取消", t)
            }
            return
        }
        // A retry needs a JL device, a non-Jie attempt and the check below. The compareAndSet runs
        // before shouldRetryBleSyncWithJieCompat, so the single retry slot is used up even when
        // that check declines and the error falls through.
        if (isJLDeviceForBleSync && !useJieCompat &&
            retriedWithJieCompat.compareAndSet(false, true) &&
            module.shouldRetryBleSyncWithJieCompat(t)
        ) {
            Log.w(
                "RecPointModule",
                "[${sourceTag}] 统一同传失败，自动回退 syncFileForJieVersion 重试一次 sessionId=$sessionId"
            )
            Log.i("RecPointModule", "[Perf][AutoTransfer][AndroidNative] stage=retryJieCompatScheduled sessionId=${sessionId} costMs=${System.currentTimeMillis() - syncStartedAt} sourceTag=${sourceTag} thread=${Thread.currentThread().name} error=${t.message}")
            // The in-flight flag is left set on this path because the retry continues the same sync;
            // a cancel during the delay releases it and rejects.
            module.preferJieCompatBleSync = true
            module.mainHandler.postDelayed({
                // Rechecked after the 220 ms delay, because the generation can change while the
                // retry waits.
                if (syncGenAtStart != module.bleSyncGeneration.get()) {
                    Log.i(
                        "RecPointModule",
                        "[${sourceTag}] 回退前检测到代际失效，取消 Jie 回退 sessionId=$sessionId"
                    )
                    module.setBleSyncInFlight(false, "$sourceTag:retryCancelled sessionId=$sessionId")
                    promise?.reject("E_SYNC_CANCELLED", t.message ?: "同步已取消", t)
                    return@postDelayed
                }
                Log.i(
                    "RecPointModule",
                    "[${sourceTag}] 直接发起 Jie 兼容回退同传 sessionId=$sessionId"
                )
                Log.i("RecPointModule", "[Perf][AutoTransfer][AndroidNative] stage=retryJieCompatStart sessionId=${sessionId} costMs=${System.currentTimeMillis() - syncStartedAt} sourceTag=${sourceTag} thread=${Thread.currentThread().name}")
                // Passes the original generation, start time, counters, promise and retry flag, so
                // the retry counts as the same sync; because the retry flag is already set, a
                // later failure cannot pass the compareAndSet again. true is passed as the last
                // argument.
                module.startBleSync(
                    targetDir,
                    sessionId,
                    isRecordingAutoSync,
                    sourceTag,
                    item,
                    manager,
                    syncGenAtStart,
                    recordingSyncRestartCount,
                    syncStartedAt,
                    deviceType,
                    promise,
                    requireExpectedFileSize,
                    initialFileSize,
                    isJLDeviceForBleSync,
                    retriedWithJieCompat,
                    true
                )
            }, 220L)
            return
        }
        // From here on the attempt is final, so in-flight is released before the disk is checked.
        module.setBleSyncInFlight(false, "$sourceTag:onError sessionId=$sessionId")
        // The transfer may have written the whole file before the error. A non-empty file that
        // passes isCompleteForCurrentSync is finalized as a success instead of being rejected.
        val nonEmpty = module.findNonEmptyReceivedAudioForSession(targetDir, sessionId)
        if (nonEmpty != null &&
            module.isCompleteForCurrentSync(requireExpectedFileSize, initialFileSize, nonEmpty)
        ) {
            Log.w(
                "RecPointModule",
                "[${sourceTag}] 同传报错但已存在非空文件 size=${nonEmpty.length()} path=${nonEmpty.absolutePath}，按成功处理 sessionId=$sessionId"
            )
            module.finalizeBleSyncedDiskFile(nonEmpty, sessionId, sourceTag, promise)
            return
        }
        module.mainHandler.post {
            // An auto sync started without a promise has no JS caller to reject, so the failure is
            // reported as a FileDownloadFailed event carrying the message and the session id.
            if (promise == null) {
                val params = Arguments.createMap().apply {
                    putString("error", t.message ?: "未知错误")
                    putInt("sessionId", sessionId)
                }
                module.sendEvent("FileDownloadFailed", params)
            }
            Log.i("RecPointModule", "[Perf][AutoTransfer][AndroidNative] stage=rejectToJS sessionId=${sessionId} costMs=${System.currentTimeMillis() - syncStartedAt} sourceTag=${sourceTag} thread=${Thread.currentThread().name} error=${t.message}")
            promise?.reject("E_SYNC_FILE_EXCEPTION", "同步文件异常: ${t.message}", t)
        }
    }

    override fun onProgress(progress: Int) {
        // Late progress from a settled or superseded attempt is dropped, so it cannot move the
        // shared progress state or reach JS.
        if (attemptCompleted.get()) {
            return
        }
        if (syncGenAtStart != module.bleSyncGeneration.get()) {
            return
        }
        // getAndUpdate stores the maximum and returns the previous value, so the timestamp moves
        // only on real forward progress. For example, with 30 stored, 45 stores 45 and sets the
        // time; a later 40 changes neither but is still sent as an event.
        val lastProgress = lastAttemptProgressValue.getAndUpdate { prev ->
            maxOf(prev, progress)
        }
        if (progress > lastProgress) {
            lastAttemptProgressAt.set(System.currentTimeMillis())
        }
        module.sendProgressEvent(progress, sessionId)
    }

    override fun onSuccess(result: File) {
        if (!attemptCompleted.compareAndSet(false, true)) {
            Log.i(
                "RecPointModule",
                "[${sourceTag}] 忽略已收口的 onSuccess sessionId=$sessionId useJieCompat=$useJieCompat"
            )
            return
        }
        module.lastBleSyncPriorityCommand = null
        // Records which path succeeded, so a plain success after an earlier retry sets the
        // preference back off.
        module.preferJieCompatBleSync = useJieCompat
        // Released before the generation check, so a stale success still frees in-flight.
        module.setBleSyncInFlight(false, "$sourceTag:onSuccess sessionId=$sessionId")
        Log.i(
            "RecPointModule",
            "[${sourceTag}] 同传返回值 onSuccess sessionId=$sessionId useJieCompat=$useJieCompat preferJieCompatBleSync=${module.preferJieCompatBleSync} path=${result.absolutePath} exists=${result.exists()} size=${result.length()}"
        )
        Log.i("RecPointModule", "[Perf][AutoTransfer][AndroidNative] stage=onSuccess sessionId=${sessionId} costMs=${System.currentTimeMillis() - syncStartedAt} thread=${Thread.currentThread().name} fileSize=${result.length()} useJieCompat=${useJieCompat}")
        // A stale success is rejected as cancelled and the file is not finalized.
        if (syncGenAtStart != module.bleSyncGeneration.get()) {
            Log.d(
                "RecPointModule",
                "[${sourceTag}] 忽略已过期的 onSuccess sessionId=$sessionId genStart=$syncGenAtStart genNow=${module.bleSyncGeneration.get()}"
            )
            module.mainHandler.post { promise?.reject("E_SYNC_CANCELLED", "同步已取消") }
            return
        }
        // isCompleteForCurrentSync decides completeness from requireExpectedFileSize and
        // initialFileSize. An incomplete file is not finalized and is reported with
        // initialFileSize as the expected size.
        val complete = module.isCompleteForCurrentSync(requireExpectedFileSize, initialFileSize, result)
        if (!complete) {
            val incomplete = IllegalStateException(
                "BLE sync completed with incomplete file expected=$initialFileSize actual=${result.length()}"
            )
            Log.e(
                "RecPointModule",
                "[${sourceTag}] SDK 返回成功但文件不完整 sessionId=$sessionId expected=$initialFileSize actual=${result.length()} path=${result.absolutePath}"
            )
            // As in onError, a sync without a promise learns of the failure through the
            // FileDownloadFailed event.
            if (promise == null) {
                val params = Arguments.createMap().apply {
                    putString("error", incomplete.message ?: "同步文件不完整")
                    putInt("sessionId", sessionId)
                }
                module.sendEvent("FileDownloadFailed", params)
            }
            promise?.reject("E_SYNC_FILE_INCOMPLETE", "同步文件不完整: ${incomplete.message}", incomplete)
            return
        }
        // Only a current, complete file reaches finalizeBleSyncedDiskFile, which is given the
        // promise.
        module.finalizeBleSyncedDiskFile(result, sessionId, sourceTag, promise)
    }
}
