/*
 * First step of enabling Wi-Fi mode: reads the device's general info, formats its wifi_mac, and
 * passes it on to enableWiFiModeSetWifiModeWithResult, which continues with the same timeout and
 * promise.
 */
package com.fenrobex.pointyd.app

import android.util.Log
import com.facebook.react.bridge.Promise
import com.rallero.ble.Callback
import com.rallero.ble.Utils
import app.ble.audio.BleOtaClient

/** [RecPointModule.enableWiFiModeWithInitializedBleManager] 内传入 `getGeneralInfo` 的 Callback。 */
internal class EnableWiFiModeCallback(
    private val manager: BleOtaClient,
    private val module: RecPointModule,
    private val timeoutRunnable: Runnable,
    private val promise: Promise,
) : Callback<Map<String, Any>> {
    override fun onError(t: Throwable) {
        // On failure this callback ends the operation itself: it cancels the timeout and clears
        // the in-progress flag before rejecting.
        module.mainHandler.removeCallbacks(timeoutRunnable)
        module.isEnableWiFiModeInProgress = false
        Log.e("RecPointModule", "enableWiFiMode: getGeneralInfo 失败", t)
        promise.reject("E_GET_GENERAL_INFO_FAILED", "获取通用信息失败: ${t.message}", t)
    }

    override fun onSuccess(result: Map<String, Any>) {
        // A missing or non-string wifi_mac is formatted from an empty string instead of failing.
        val wifiMac = result["wifi_mac"] as? String
        val formattedMac = Utils.formatMacAddress(wifiMac ?: "")
        Log.i("RecPointModule", "enableWiFiMode: getGeneralInfo 成功, wifi_mac=$formattedMac")
        module.enableWiFiModeSetWifiModeWithResult(manager, timeoutRunnable, promise, formattedMac)
    }
}
