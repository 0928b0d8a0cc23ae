/*
 * Reacts to BleMaster state changes while one peripheral connects and binds, forwarding most
 * states to JS through the module. It shares two flags with its creator: connectSettled marks that
 * the connect phase has ended and its timeout was cleared, and isHandled keeps binding from
 * starting twice. A config or service-discovery failure rejects the promise through
 * cleanupAndReject; CONFIG_SUCCESS starts the binding sequence, passing this listener along so
 * later steps can refer to it.
 */
package com.fenrobex.pointyd.app

import android.util.Log
import com.facebook.react.bridge.Promise
import com.rallero.ble.master.BleMaster
import com.rallero.ble.master.StateListener
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference

/** [RecPointModule.executeActualConnect] 内的连接/绑定 StateListener。 */
internal class ConnectAndBindStateListener(
    private val peripheralUUID: String,
    private val module: RecPointModule,
    private val connectSettled: AtomicBoolean,
    private val connectTimeoutRunnable: AtomicReference<Runnable?>,
    private val bleMaster: BleMaster,
    private val promise: Promise,
    private val isHandled: AtomicBoolean,
) : StateListener {
    override fun onStateChanged(state: BleMaster.StateName) {
        Log.i("RecPointModule", "设备状态变化(连接/绑定): peripheralUUID=$peripheralUUID, state=$state")
        when (state) {
            BleMaster.StateName.DISCONNECTED -> {
                val device = module.discoveredDevicesMap[peripheralUUID]
                // Falls back to the module's cached sn when the device is not in
                // discoveredDevicesMap.
                val sn = device?.sn ?: module.cachedDeviceSn
                module.sendBluetoothDisconnected(peripheralUUID, sn)
                Log.i("RecPointModule", "设备已断开连接: $peripheralUUID")
            }
            BleMaster.StateName.SERVICES_DISCOVER_FAILED,
            BleMaster.StateName.CONFIG_FAILED,
            -> {
                module.sendBluetoothConnectionFailed(peripheralUUID, state.name)
                Log.w("RecPointModule", "设备 $peripheralUUID 连接异常: $state")
                // Only the first caller to flip connectSettled cancels the timer and rejects, so a
                // repeated failure state does nothing more; get()!! throws if the timeout
                // reference is still null.
                if (connectSettled.compareAndSet(false, true)) {
                    module.mainHandler.removeCallbacks(connectTimeoutRunnable.get()!!)
                    module.cleanupAndReject(
                        bleMaster,
                        this,
                        "E_CONNECTION_FAILED",
                        "设备连接失败: $state",
                        promise,
                    )
                }
            }
            BleMaster.StateName.CONFIG_SUCCESS -> {
                module.sendBluetoothStateChanged(peripheralUUID, state)
                module.sendState(peripheralUUID, state)
                Log.i("RecPointModule", "CONFIG_SUCCESS：在监听器内开始绑定流程")
                module.compatLog("state=CONFIG_SUCCESS uuid=$peripheralUUID, begin requestBind")
                // isHandled stops a repeated CONFIG_SUCCESS from starting a second binding;
                // connectSettled is checked separately because it may already be true, in which
                // case the timer is left alone.
                if (isHandled.compareAndSet(false, true)) {
                    if (connectSettled.compareAndSet(false, true)) {
                        module.mainHandler.removeCallbacks(connectTimeoutRunnable.get()!!)
                    }
                    module.startBindingSequenceInStateListener(
                        bleMaster,
                        peripheralUUID,
                        promise,
                        this,
                    )
                } else {
                    Log.w("RecPointModule", "isHandled 已为 true，忽略重复的 CONFIG_SUCCESS 绑定")
                }
            }
            else -> {
                module.sendBluetoothStateChanged(peripheralUUID, state)
                module.sendState(peripheralUUID, state)
            }
        }
    }
}
