/*
 * Adapts the device's delete-file reply to the JS promise: errors reject with E_DELETE_FILE_FAILED
 * and the original throwable, and success resolves with the result map converted by the module's
 * toWritableMap.
 */
package com.fenrobex.pointyd.app

import com.facebook.react.bridge.Promise
import com.rallero.ble.Callback

/** [RecPointModule.deleteFile] 内 Callback：删除文件回调 */
internal class DeleteFileCallback(
    private val promise: Promise,
    private val module: RecPointModule,
) : Callback<Map<String, Any>> {
    override fun onError(t: Throwable) {
        promise.reject("E_DELETE_FILE_FAILED", "删除文件失败: ${t.message}", t)
    }

    override fun onSuccess(result: Map<String, Any>) {
        promise.resolve(module.toWritableMap(result))
    }
}
