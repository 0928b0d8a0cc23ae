/*
 * Network callback used when disabling Wi-Fi; its only behaviour is logging when the system
 * reports a network as lost.
 */
package com.fenrobex.pointyd.app

import android.net.ConnectivityManager
import android.net.Network
import android.util.Log

/** [RecPointModule.disableWiFi] 内的 NetworkCallback：WiFi 断开时记录日志。 */
internal class DisableWiFiCallback : ConnectivityManager.NetworkCallback() {
    override fun onLost(network: Network) {
        super.onLost(network)
        Log.i("RecPointModule", "WiFi连接已断开")
    }
}
