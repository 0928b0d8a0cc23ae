/*
 * Returns the result of a stop-sync request to JavaScript. Success resolves the promise with null.
 * Failure is logged with its stack trace, then rejected with code E_STOP_SYNC_FAILED, keeping the
 * throwable as the cause.
 */
package com.fenrobex.pointyd.app

import android.util.Log
import com.facebook.react.bridge.Promise
import com.rallero.ble.Callback
import com.rallero.ble.VoidResult

/**
 * 停止同步 Callback，用于接收停止同步操作的结果回调。
 *
 * @property promise 用于向 JS 层返回操作结果
 */
class StopSyncCallback(private val promise: Promise) : Callback<VoidResult> {
    /**
     * 停止同步成功回调
     */
    override fun onSuccess(result: VoidResult) {
        Log.i("RecPointModule", "停止同步成功")
        promise.resolve(null)
    }

    /**
     * 停止同步失败回调，向 JS 层返回错误信息
     */
    override fun onError(t: Throwable) {
        Log.e("RecPointModule", "停止同步失败: ${t.message}", t)
        promise.reject("E_STOP_SYNC_FAILED", "停止同步失败: ${t.message}", t)
    }
}
