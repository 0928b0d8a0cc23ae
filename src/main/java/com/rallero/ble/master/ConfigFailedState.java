/*
 * State entered when configuration fails: config, connect and service discovery only log warnings
 * here, and every other operation keeps the behaviour inherited from State.
 */
package com.rallero.ble.master;

import ble.log.BleLog;

class ConfigFailedState extends State {

    private static final String TAG = "BleMaster";

    @Override
    void handleConfig() {
        BleLog.warn(TAG, "ConfigFailedState can not handleConfig");
    }

    @Override
    void handleConnect() {
        BleLog.warn(TAG, "ConfigFailedState can not handleConnect");
    }

    @Override
    void handleDiscoverServices() {
        BleLog.warn(TAG, "ConfigFailedState can not handleDiscoverServices");
    }
}
