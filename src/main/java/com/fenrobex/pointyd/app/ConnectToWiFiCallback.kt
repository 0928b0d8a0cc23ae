/*
 * Watches the system's answer to a Wi-Fi network request for one ssid and settles the
 * connectToWiFi promise through the module's resolve-once and reject-once helpers, which receive
 * the shared settled flag. Both outcomes cancel the pending timeout runnable before settling.
 */
package com.fenrobex.pointyd.app

import android.net.ConnectivityManager
import android.net.Network
import android.util.Log
import com.facebook.react.bridge.Promise
import java.util.concurrent.atomic.AtomicBoolean

/** [RecPointModule.connectToWiFi] 内的 NetworkCallback：连接成功时 resolve，不可用时 reject。 */
internal class ConnectToWiFiCallback(
    private val ssid: String,
    private val module: RecPointModule,
    private val connectTimeoutRunnable: Runnable,
    private val settled: AtomicBoolean,
    private val promise: Promise,
    private val normalizedBssid: String?,
) : ConnectivityManager.NetworkCallback() {
    override fun onAvailable(network: Network) {
        super.onAvailable(network)
        Log.i("RecPointModule", "connectToWiFi: onAvailable ssid=$ssid network=$network")
        module.emitNativeBridgeLog("WIFI", "native connectToWiFi onAvailable ssid=$ssid network=$network")
        // Keeps this callback on the module; onUnavailable clears it again along with
        // wifiConnector.
        module.wifiNetworkCallback = this
        Log.i("RecPointModule", "connectToWiFi: WiFi连接成功 ssid=$ssid")
        module.emitNativeBridgeLog("WIFI", "native connectToWiFi success ssid=$ssid")
        module.mainHandler.removeCallbacks(connectTimeoutRunnable)
        module.connectToWiFiResolveOnce(settled, promise, true)
    }

    override fun onUnavailable() {
        super.onUnavailable()
        Log.e("RecPointModule", "connectToWiFi: onUnavailable ssid=$ssid normalizedBssid=${normalizedBssid ?: "null"}")
        module.emitNativeBridgeLog(
            "ERROR",
            "native connectToWiFi onUnavailable ssid=$ssid normalizedBssid=${normalizedBssid ?: "null"}",
        )
        module.wifiNetworkCallback = null
        module.wifiConnector = null
        // The timer is removed before rejecting; the settled flag passed to the helper is the same
        // one the timeout path is given.
        module.mainHandler.removeCallbacks(connectTimeoutRunnable)
        module.connectToWiFiRejectOnce(settled, promise, "E_WIFI_UNAVAILABLE", "无法连接到设备热点")
    }
}
