package com.fenrobex.pointyd.app

import android.net.ConnectivityManager

/** [RecPointModule.connectToWiFi] 内的空 [ConnectivityManager.NetworkCallback]。 */
internal class ConnectToWiFiNetworkCallback : ConnectivityManager.NetworkCallback()
