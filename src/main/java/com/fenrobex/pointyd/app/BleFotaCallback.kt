/*
 * Settles the promise for a BLE firmware-update request and detaches that update's state listener
 * on either outcome. The listener is read from a shared AtomicReference when the reply arrives. A
 * null master or a null listener skips the removal. Both paths write a line through
 * module.emitNativeBridgeLog before resolving or rejecting.
 */
package com.fenrobex.pointyd.app

import com.facebook.react.bridge.Promise
import com.rallero.ble.Callback
import com.rallero.ble.master.BleMaster
import com.rallero.ble.master.StateListener
import java.util.concurrent.atomic.AtomicReference

class BleFotaCallback(
    private val otaBleMaster: BleMaster?,
    private val module: RecPointModule,
    private val promise: Promise,
    private val otaStateListener: AtomicReference<StateListener?>
) : Callback<Map<String, Any>> {
    override fun onSuccess(result: Map<String, Any>) {
        otaBleMaster?.let { master ->
            otaStateListener.get()?.let { listener ->
                try {
                    // Removal errors are swallowed so they cannot stop the promise from being
                    // settled.
                    master.removeStateListener(listener)
                } catch (_: Exception) {
                }
            }
        }
        module.emitNativeBridgeLog("BLE", "native startBleFota requestOta success result=$result")
        promise.resolve(module.toWritableMap(result))
    }

    override fun onError(t: Throwable) {
        otaBleMaster?.let { master ->
            otaStateListener.get()?.let { listener ->
                try {
                    master.removeStateListener(listener)
                } catch (_: Exception) {
                }
            }
        }
        // The master's current state is logged before the error line, and only when a master
        // exists.
        otaBleMaster?.let { module.emitNativeBridgeLog("BLE", "native startBleFota error_state=${it.currentState}") }
        module.emitNativeBridgeLog(
            "ERROR",
            "native startBleFota requestOta failed message=${t.message ?: "unknown"} type=${t::class.java.simpleName}"
        )
        promise.reject("E_BLE_FOTA_FAILED", "BLE FOTA失败: ${t.message}", t)
    }
}
