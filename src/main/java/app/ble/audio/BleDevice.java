/*
 * Plain data holder, filled once per scan result and keyed by address.
 */
package app.ble.audio;

/**
 * A recorder found by the scan: its advertised name, address, signal strength and serial.
 */
public class BleDevice {
    public String name;
    public String address;
    public int rssi;
    public String sn;
}
