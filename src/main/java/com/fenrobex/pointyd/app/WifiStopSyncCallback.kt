package com.fenrobex.pointyd.app

import android.util.Log
import com.facebook.react.bridge.Promise
import com.rallero.ble.Callback
import com.rallero.ble.VoidResult

/**
 * Wi-Fi 停止同步 Callback，用于接收停止 Wi-Fi 文件同步操作的结果回调。
 *
 * @property promise 用于向 JS 层返回操作结果
 */
class WifiStopSyncCallback(private val promise: Promise) : Callback<VoidResult> {
    /**
     * 停止 Wi-Fi 同步成功回调
     */
    override fun onSuccess(result: VoidResult) {
        Log.i("RecPointModule", "Wi-Fi 停止同步成功")
        // Stopping returns no data, so the promise resolves with null.
        promise.resolve(null)
    }

    /**
     * 停止 Wi-Fi 同步失败回调，向 JS 层返回错误信息
     */
    override fun onError(t: Throwable) {
        Log.e("RecPointModule", "Wi-Fi 停止同步失败: ${t.message}")
        // The throwable is passed to reject, so JS still gets the cause even though the log line
        // records only its message.
        promise.reject("E_WIFI_STOP_SYNC_FAILED", "Wi-Fi停止同步失败: ${t.message}", t)
    }
}
