/*
 * Reports the result of a start-recording request to a React Native promise and, on success,
 * starts automatic BLE sync for the new session. Both outcomes first clear the module's
 * isStartRecordingInProgress flag and then settle the promise on the main handler.
 */
package com.fenrobex.pointyd.app

import android.util.Log
import com.facebook.react.bridge.Promise
import com.rallero.ble.Callback

class RecPointModuleStartRecordingCallback internal constructor(
    private val module: RecPointModule,
    private val promise: Promise
) : Callback<Map<String, Any>> {
    override fun onError(t: Throwable) {
        module.isStartRecordingInProgress = false
        Log.e("RecPointModule", "❌ 开始录音失败", t)
        Log.e("RecPointModule", "错误信息: ${t.message}")
        module.mainHandler.post {
            promise.reject("E_START_RECORD_FAILED", "开始录音失败: ${t.message}", t)
        }
    }

    override fun onSuccess(result: Map<String, Any>) {
        module.isStartRecordingInProgress = false
        Log.d("RecPointModule", "录制开始成功，返回结果: $result")
        val resultMap = module.toWritableMap(result)
        val sessionId = (result["session_id"] as? Number)?.toInt()
        // Missing or non-numeric fields fall back to scene 1 and result -1, so sync starts only
        // when result is 0 and a session id is present; for example, {result=0, session_id=7}
        // gives scene 1 and starts sync for session 7.
        val scene = (result["scene"] as? Number)?.toInt() ?: 1
        val resultCode = (result["result"] as? Number)?.toInt() ?: -1

        // 主线程投递
        module.mainHandler.post {
            Log.d("RecPointModule", "录制开始 -> mainHandler.post，尽快 resolve JS")
            // The promise is resolved before sync is set up, so JS gets the start result without
            // waiting for it.
            promise.resolve(resultMap)
            if (resultCode == 0 && sessionId != null) {
                module.rememberRecordingSession(sessionId, scene)
                module.startBleSyncFileForRecordingSession(
                    sessionId = sessionId,
                    scene = scene,
                    attempt = 0,
                    sourceTag = "AppStartRecording",
                    promise = null
                )
            }
        }
    }
}
