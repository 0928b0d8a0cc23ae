/*
 * Builds one ReactNativeHost when the application object is created and returns it on every
 * request. Its package list registers RecPointPackage, SparkChainPackage and ReactNetInfoPackage,
 * so the host exposes their native modules to JavaScript.
 */
package com.fenrobex.pointyd.app

import android.app.Application
import com.facebook.react.ReactApplication
import com.facebook.react.ReactNativeHost
import com.facebook.react.ReactPackage
import react.netinfo.ReactNetInfoPackage

/** The React Native application: hands the app's packages to the host. */
class MainApplication : Application(), ReactApplication {

    private val reactNativeHost = object : ReactNativeHost(this) {
        override fun getPackages(): List<ReactPackage> = listOf(
            RecPointPackage(),
            SparkChainPackage(),
            ReactNetInfoPackage(),
        )
    }

    override fun getReactNativeHost(): ReactNativeHost = reactNativeHost
}
