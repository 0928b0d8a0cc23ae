/*
 * Final step of enabling Wi-Fi mode: whichever way setWifiMode ends, the timeout is cancelled and
 * the in-progress flag cleared before the promise settles.
 */
package com.fenrobex.pointyd.app

import android.util.Log
import com.facebook.react.bridge.Promise
import com.rallero.ble.Callback
import com.rallero.ble.VoidResult

/** [RecPointModule.enableWiFiModeSetWifiModeWithResult] 内 `setWifiMode` 回调。 */
internal class SetWifiModeResultCallback(
    private val module: RecPointModule,
    private val timeoutRunnable: Runnable,
    private val wifiMac: String,
    private val promise: Promise,
) : Callback<VoidResult> {
    override fun onError(t: Throwable) {
        module.mainHandler.removeCallbacks(timeoutRunnable)
        module.isEnableWiFiModeInProgress = false
        Log.e("RecPointModule", "enableWiFiMode: setWifiMode 失败", t)
        promise.reject("E_WIFI_MODE_FAILED", "启用Wi-Fi模式失败: ${t.message}", t)
    }

    override fun onSuccess(result: VoidResult) {
        module.mainHandler.removeCallbacks(timeoutRunnable)
        module.isEnableWiFiModeInProgress = false
        Log.i("RecPointModule", "enableWiFiMode: setWifiMode 成功, 返回 wifiMac=$wifiMac")
        // Only the success path marks the device's Wi-Fi mode as enabled; the promise resolves
        // with the MAC formatted in the earlier getGeneralInfo step, not with the setWifiMode
        // result.
        module.isDeviceWiFiModeEnabled = true
        promise.resolve(wifiMac)
    }
}
