/*
 * Immutable holder for iBeacon fields. major and minor are ints, so the unsigned 16-bit range 0 to
 * 65535 fits without going negative.
 */
package com.rallero.ble.scan;

/**
 * The iBeacon fields of an advertisement: proximity UUID as hex, major and minor as unsigned
 * values, and the calibrated TX power.
 */
public class IBeaconData {
    public final String uuid;
    public final int major;
    public final int minor;
    public final byte txPower;

    public IBeaconData(String uuid, int major, int minor, byte txPower) {
        this.uuid = uuid;
        this.major = major;
        this.minor = minor;
        this.txPower = txPower;
    }
}
