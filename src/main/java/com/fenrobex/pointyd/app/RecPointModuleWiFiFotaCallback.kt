/*
 * Turns a Wi-Fi FOTA result into a promise outcome. Failure rejects with E_WIFI_FOTA_FAILED and
 * the error message; success resolves a map whose json entry holds the result's JSON, or an empty
 * string when that is null.
 */
package com.fenrobex.pointyd.app

import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.rallero.ble.Callback
import com.rallero.business.WsPdu

class RecPointModuleWiFiFotaCallback internal constructor(
    private val promise: Promise
) : Callback<WsPdu> {
    override fun onError(t: Throwable) {
        promise.reject("E_WIFI_FOTA_FAILED", "Wi-Fi FOTA失败: ${t.message}", t)
    }

    override fun onSuccess(result: WsPdu) {
        val resultMap = Arguments.createMap()
        resultMap.putString("json", result.json ?: "")
        promise.resolve(resultMap)
    }
}
