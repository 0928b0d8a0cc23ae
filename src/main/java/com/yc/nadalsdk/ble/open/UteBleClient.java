/*
 * One shared instance, made when the class loads, holds the address that other code reads through
 * getDeviceAddress; each set replaces the previous value.
 */
package com.yc.nadalsdk.ble.open;

/**
 * The SDK's BLE client: holds the address of the connected device (null when none is).
 */
public class UteBleClient {
    private static final UteBleClient client = new UteBleClient();
    private String deviceAddress;

    public static UteBleClient getUteBleClient() {
        return client;
    }

    public String getDeviceAddress() {
        return deviceAddress;
    }

    public void setDeviceAddress(String deviceAddress) {
        this.deviceAddress = deviceAddress;
    }
}
