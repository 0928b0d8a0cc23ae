/*
 * Marks failed service discovery. Config, connect and discovery are refused with a warning, while
 * the inherited handleDisconnect closes the link and returns to DisconnectedState.
 */
package com.rallero.ble.master;

import ble.log.BleLog;

class ServicesDiscoverFailedState extends State {
    private static final String TAG = "BleMaster";

    @Override
    void handleConfig() {
        BleLog.warn(TAG, "ServicesDiscoverFailedState can not handleConfig");
    }

    @Override
    void handleConnect() {
        BleLog.warn(TAG, "ServicesDiscoverFailedState can not handleConnect");
    }

    @Override
    void handleDiscoverServices() {
        BleLog.warn(TAG, "ServicesDiscoverFailedState can not handleDiscoverServices");
    }
}
