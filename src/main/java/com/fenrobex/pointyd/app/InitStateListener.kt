/*
 * Watches BLE state changes for one target device and settles the promise on the first terminal
 * state. The shared settled flag is claimed with compareAndSet, so only one terminal state acts.
 * The winner cancels the timeout on module.mainHandler and removes this listener. On
 * CONFIG_SUCCESS it installs a new BleOtaClient as module.bleCmdManager and then enables WiFi
 * mode, passing skipGeneralInfo through.
 */
package com.fenrobex.pointyd.app

import android.util.Log
import com.facebook.react.bridge.Promise
import com.rallero.ble.master.BleMaster
import com.rallero.ble.master.StateListener
import app.ble.audio.BleOtaClient
import java.util.concurrent.atomic.AtomicBoolean

class InitStateListener(
    private val targetAddress: String,
    private val settled: AtomicBoolean,
    private val module: RecPointModule,
    private val timeoutRunnable: Runnable,
    private val bleMaster: BleMaster,
    private val promise: Promise,
    private val skipGeneralInfo: Boolean
) : StateListener {
    override fun onStateChanged(state: BleMaster.StateName) {
        Log.i("RecPointModule", "initializeRyBleStackAndEnableWiFiMode: state=$state target=$targetAddress")
        when (state) {
            BleMaster.StateName.CONFIG_SUCCESS -> {
                if (settled.compareAndSet(false, true)) {
                    module.mainHandler.removeCallbacks(timeoutRunnable)
                    bleMaster.removeStateListener(this)
                    // The client is built here only after configuration has succeeded on this
                    // master.
                    module.bleCmdManager = BleOtaClient(bleMaster)
                    Log.i("RecPointModule", "initializeRyBleStackAndEnableWiFiMode: BleCmdManager ready after CONFIG_SUCCESS")
                    module.enableWiFiModeWithInitializedBleManager(promise, skipGeneralInfo)
                }
            }
            // Either failure state rejects with the state name in the message. Every other state
            // is ignored, and the listener stays attached.
            BleMaster.StateName.CONFIG_FAILED, BleMaster.StateName.SERVICES_DISCOVER_FAILED -> {
                if (settled.compareAndSet(false, true)) {
                    module.mainHandler.removeCallbacks(timeoutRunnable)
                    bleMaster.removeStateListener(this)
                    Log.e("RecPointModule", "initializeRyBleStackAndEnableWiFiMode: failed state=$state target=$targetAddress")
                    promise.reject("E_RY_BLE_STACK_INIT_FAILED", "初始化RY BLE命令栈失败: state=$state")
                }
            }
            else -> Unit
        }
    }
}
