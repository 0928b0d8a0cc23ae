/*
 * Base of the connection state machine: each state holds the BleMaster context and moves it on
 * through changeState. The defaults disconnect and close the gatt, and refuse heartbeat, read and
 * write. Subclasses must handle config, connect and service discovery.
 */
package com.rallero.ble.master;

import android.annotation.SuppressLint;

import ble.log.BleLog;

import java.util.UUID;

/**
 * Abstract base of the BLE connection-state machine used by {@link BleMaster}.
 */
abstract class State {

    private static final String TAG = "BleMaster";

    protected BleMaster mStateContext;

    /**
     * Compares the low 64 bits with the Base UUID, and bits 32 to 47 with the short form. For
     * example, 00001801-0000-1000-8000-00805f9b34fb yields 0x1801 and returns true. The other high
     * bits are not checked.
     */
    protected static boolean isStandardService(UUID serviceUuid) {
        long mostSigBits = serviceUuid.getMostSignificantBits();
        long leastSigBits = serviceUuid.getLeastSignificantBits();
        // BT Base UUID suffix must be 0000-1000-8000-00805F9B34FB
        if (leastSigBits != 0x800000805F9B34FBL) {
            return false;
        }
        int shortForm = (int) ((mostSigBits >> 32) & 0xFFFF);
        return shortForm == 0x1800 || shortForm == 0x1801;
    }

    protected void changeState(State newState) {
        mStateContext.changeState(newState);
    }

    @SuppressLint("MissingPermission")
    void handleDisconnect() {
        BleLog.info(TAG, getClass().getSimpleName() + " handleDisconnect");

        // disconnect comes before close, and both need a non-null mBluetoothGatt.
        mStateContext.mBluetoothGatt.disconnect();
        mStateContext.mBluetoothGatt.close();
        changeState(new DisconnectedState());
    }

    boolean handleHeartbeat() {
        BleLog.debug(TAG, getClass().getSimpleName() + " cannot heartbeat");
        return false;
    }

    byte[] handleReadData() {
        BleLog.debug(TAG, getClass().getSimpleName() + " cannot handleReadData");
        return null;
    }

    boolean handleWriteData(UUID serviceUuid, byte[] data, boolean noResponse) {
        BleLog.debug(TAG, getClass().getSimpleName() + " cannot handleWriteData");
        return false;
    }

    protected void setStateContext(BleMaster context) {
        mStateContext = context;
    }

    abstract void handleConfig();

    abstract void handleConnect();

    abstract void handleDiscoverServices();
}
