/*
 * Handles the state with no GATT link. Connecting looks up the device by the context's MAC,
 * registers a temporary callback, calls connectGatt without auto-connect and waits up to 10
 * seconds for a connection-state event. The outcome moves the context to ConnectedState, or to a
 * fresh DisconnectedState so that another connect can be tried.
 */
package com.rallero.ble.master;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothProfile;

import ble.log.BleLog;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

class DisconnectedState extends State {

    private static final String TAG = "BleMaster";

    @Override
    void handleConfig() {
        BleLog.warn(TAG, "DisconnectedState can not handleConfig");
    }

    @SuppressLint("MissingPermission")
    @Override
    public void handleConnect() {
        BleLog.info(TAG, "handleConnect");

        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        BluetoothDevice remoteDevice = bluetoothAdapter.getRemoteDevice(mStateContext.mMac);
        CountDownLatch latch = new CountDownLatch(1);
        // Success means only that the reported new state is STATE_CONNECTED. A disconnected or
        // error event counts as failure and ends the wait at once.
        final boolean[] success = {false};
        BluetoothGattCallback callback = new BluetoothGattCallback() {
            @Override
            public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
                success[0] = (newState == BluetoothProfile.STATE_CONNECTED);
                latch.countDown();
            }
        };
        mStateContext.addGattCallback(callback);
        // The returned gatt is stored in the context before waiting, since the cleanup below and
        // later states use it.
        mStateContext.mBluetoothGatt = remoteDevice.connectGatt(mStateContext.mContext, false, mStateContext.mGattCallback);
        if (mStateContext.mBluetoothGatt == null) {
            BleLog.warn(TAG, "handleConnect: connectGatt returned null (Bluetooth may be off)");
        } else {
            try {
                if (!latch.await(10, TimeUnit.SECONDS)) {
                    BleLog.warn(TAG, "handleConnect timeout");
                }
            } catch (InterruptedException e) {
                BleLog.warn(TAG, "handleConnect:" + e.getMessage());
                Thread.currentThread().interrupt();
            }
            // An attempt that did not connect (timeout, error event or interrupt) is disconnected
            // and closed. With autoConnect false it would not retry on its own.
            if (!success[0]) {
                mStateContext.mBluetoothGatt.disconnect();
                mStateContext.mBluetoothGatt.close();
            }
        }
        // Removed whether the connect succeeded, failed, timed out or got null back.
        mStateContext.removeGattCallback(callback);

        if (success[0]) {
            changeState(new ConnectedState());
        } else {
            changeState(new DisconnectedState());
        }
    }

    @Override
    void handleDisconnect() {
        BleLog.warn(TAG, "already disconnected");
    }

    @Override
    void handleDiscoverServices() {
        BleLog.warn(TAG, "DisconnectedState can not handleDiscoverServices");
    }
}
