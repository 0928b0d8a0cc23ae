/*
 * Keeps a BLE link up by reacting to connection events. A GATT callback and a state listener on
 * the master submit disconnect or connect commands, a broadcast receiver forces a disconnect when
 * the adapter turns off, and a main-thread heartbeat repeats after configuration succeeds. The
 * constructor registers all three. The callback, listener and heartbeat act only while start has
 * set the active flag, but the receiver does not check that flag. release clears the flag,
 * unregisters the receiver, waits for a final disconnect to run, and only then removes the
 * callback and listener.
 */
package com.rallero.ble.command;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;

import ble.log.BleLog;

import com.rallero.ble.master.BleMaster;
import com.rallero.ble.master.StateListener;
import com.rallero.command.CancelToken;

import java.util.concurrent.CountDownLatch;

public class ConnectionWatchDog {

    private static final String TAG = "ConnWatchDog";
    /**
     * 60 000 ms, so a heartbeat goes out once a minute while the state stays CONFIG_SUCCESS.
     */
    private static final long HEARTBEAT_INTERVAL = 60_000L;

    private final BleMaster bleMaster;
    private final BluetoothGattCallback stateCallback;
    private final StateListener stateListener;

    /**
     * Volatile because start, stop and release may write it from a different thread than the
     * callbacks that read it.
     */
    private volatile boolean active = false;
    private final Handler handler = new Handler(Looper.getMainLooper());

    private final Runnable heartbeatTask = new Runnable() {
        @Override
        public void run() {
            if (!active) {
                return;
            }
            // The task reposts itself only while the state is CONFIG_SUCCESS. After any other
            // state the chain ends until the next CONFIG_SUCCESS posts it again.
            if (bleMaster.getCurrentState() == BleMaster.StateName.CONFIG_SUCCESS) {
                bleMaster.heartbeat();
                handler.postDelayed(this, HEARTBEAT_INTERVAL);
            }
        }
    };

    public ConnectionWatchDog(BleMaster bleMaster) {
        this.bleMaster = bleMaster;

        stateCallback = new BluetoothGattCallback() {
            @Override
            public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
                if (!active) {
                    return;
                }
                // Any new state other than connected submits a disconnect. If the master then
                // reports DISCONNECTED, the listener below submits a connect.
                if (newState != BluetoothGatt.STATE_CONNECTED) {
                    BleLog.warn(TAG, "state=" + newState + " trigger disconnect");
                    bleMaster.submit(new DisconnectCommand(bleMaster));
                }
            }
        };

        stateListener = name -> {
            if (!active) {
                return;
            }
            // States not listed here are ignored.
            switch (name) {
                case DISCONNECTED:
                    BleLog.warn(TAG, "state=" + name + " trigger connect");
                    bleMaster.submit(new ConnectCommand(bleMaster));
                    break;
                case SERVICES_DISCOVER_FAILED:
                case CONFIG_FAILED:
                    BleLog.warn(TAG, "state=" + name + " trigger disconnect");
                    bleMaster.submit(new DisconnectCommand(bleMaster));
                    break;
                case CONFIG_SUCCESS:
                    // Removing before posting keeps one pending heartbeat even when CONFIG_SUCCESS
                    // repeats. The first beat comes one interval after the latest success.
                    handler.removeCallbacks(heartbeatTask);
                    handler.postDelayed(heartbeatTask, HEARTBEAT_INTERVAL);
                    break;
            }
        };

        bleMaster.addGattCallback(stateCallback);
        bleMaster.addStateListener(stateListener);
        // The receiver is unregistered only in release, and unregistering twice throws, so release
        // must run at most once.
        bleMaster.mContext.registerReceiver(bluetoothStateReceiver,
                new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));
    }

    /**
     * Field initializers run before the constructor body, so this receiver already exists when the
     * constructor registers it.
     */
    private final BroadcastReceiver bluetoothStateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(intent.getAction())) {
                int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE,
                        BluetoothAdapter.ERROR);
                // Only STATE_OFF acts. Turning on, turning off, and the ERROR default for a
                // missing extra are all ignored.
                if (state == BluetoothAdapter.STATE_OFF) {
                    BleLog.warn(TAG, "Bluetooth is off, force disconnect");
                    bleMaster.submit(new DisconnectCommand(bleMaster));
                }
            }
        }
    };

    public void release() {
        BleLog.debug(TAG, "release");
        active = false;
        handler.removeCallbacks(heartbeatTask);
        bleMaster.mContext.unregisterReceiver(bluetoothStateReceiver);
        // Block until the final disconnect command has run
        CountDownLatch latch = new CountDownLatch(1);
        // The count-down follows the parent's doExecute even when a cancel skipped the disconnect,
        // so the wait below still ends in that case.
        bleMaster.submit(new DisconnectCommand(bleMaster) {
            @Override
            protected void doExecute(CancelToken cancelToken) {
                super.doExecute(cancelToken);
                latch.countDown();
            }
        });
        try {
            // The wait has no timeout. If the thread is interrupted, the error is logged and the
            // listeners are removed anyway.
            latch.await();
        } catch (InterruptedException e) {
            BleLog.error(TAG, "release interrupted", e);
        }
        // Listeners are removed only after the final disconnect. The flag cleared above keeps the
        // state changes it causes from submitting a reconnect.
        bleMaster.removeStateListener(stateListener);
        bleMaster.removeGattCallback(stateCallback);
    }

    /**
     * Setting the flag only enables reactions. No connect is submitted here.
     */
    public void start() {
        BleLog.debug(TAG, "start");
        active = true;
    }

    /**
     * Registrations stay in place. A pending heartbeat returns on its next run without posting
     * itself again.
     */
    public void stop() {
        BleLog.debug(TAG, "stop");
        active = false;
    }
}
