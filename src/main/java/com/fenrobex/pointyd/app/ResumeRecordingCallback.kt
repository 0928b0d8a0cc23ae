/*
 * Resolves the resume-recording command's reply map for React Native after module conversion.
 */
package com.fenrobex.pointyd.app

import com.facebook.react.bridge.Promise
import com.rallero.ble.Callback

class ResumeRecordingCallback(
    private val promise: Promise,
    private val module: RecPointModule
) : Callback<Map<String, Any>> {
    override fun onSuccess(result: Map<String, Any>) {
        promise.resolve(module.toWritableMap(result))
    }

    override fun onError(t: Throwable) {
        // A failed resume rejects with E_RESUME_RECORD_FAILED and keeps the original throwable
        // attached.
        promise.reject("E_RESUME_RECORD_FAILED", "恢复录音失败: ${t.message}", t)
    }
}
