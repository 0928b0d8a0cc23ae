/*
 * Returns the result of writing common settings to JavaScript. On success the map is converted
 * through module.toWritableMap; on error the promise is rejected with E_WRITE_SETTINGS_FAILED and
 * the throwable.
 */
package com.fenrobex.pointyd.app

import com.facebook.react.bridge.Promise
import com.rallero.ble.Callback

class WriteCommonSettingsCallback(
    private val promise: Promise,
    private val module: RecPointModule,
) : Callback<Map<String, Any?>> {

    override fun onSuccess(result: Map<String, Any?>) {
        promise.resolve(module.toWritableMap(result))
    }

    override fun onError(t: Throwable) {
        promise.reject("E_WRITE_SETTINGS_FAILED", "写入通用设置失败: ${t.message}", t)
    }
}
