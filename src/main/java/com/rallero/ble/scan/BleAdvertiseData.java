/*
 * Mutable holder for one decoded BLE advertisement, filled field by field by
 * BleAdvertiseParser.parse and then read through the getters. Each setter stores the reference it
 * is given as is, so lists, maps and byte arrays are shared with whoever passed them in. Fields
 * for data that was not advertised stay null.
 */
package com.rallero.ble.scan;

import android.os.ParcelUuid;

import com.rallero.ble.Utils;

import java.util.List;
import java.util.Map;

public class BleAdvertiseData {

    private String deviceName;
    private List<ParcelUuid> serviceUuids;
    private Map<ParcelUuid, byte[]> serviceData;
    /**
     * Stays 0 when no manufacturer-specific data was present, so a null manufacturerData, not this
     * value, is what shows that no manufacturer entry existed.
     */
    private int manufacturerId;
    private byte[] manufacturerData;
    private EddystoneData eddystoneData;
    /**
     * Set only when the manufacturer data matched the iBeacon layout, so it can be null even when
     * manufacturerData is set.
     */
    private IBeaconData iBeaconData;
    private byte[] rawData;

    public String getDeviceName() {
        return deviceName;
    }

    public EddystoneData getEddystoneData() {
        return eddystoneData;
    }

    public IBeaconData getIBeaconData() {
        return iBeaconData;
    }

    public byte[] getManufacturerData() {
        return manufacturerData;
    }

    public int getManufacturerId() {
        return manufacturerId;
    }

    public byte[] getRawData() {
        return rawData;
    }

    public Map<ParcelUuid, byte[]> getServiceData() {
        return serviceData;
    }

    public List<ParcelUuid> getServiceUuids() {
        return serviceUuids;
    }

    public void setDeviceName(String deviceName) {
        this.deviceName = deviceName;
    }

    public void setEddystoneData(EddystoneData eddystoneData) {
        this.eddystoneData = eddystoneData;
    }

    public void setIBeaconData(IBeaconData iBeaconData) {
        this.iBeaconData = iBeaconData;
    }

    public void setManufacturerData(byte[] manufacturerData) {
        this.manufacturerData = manufacturerData;
    }

    public void setManufacturerId(int manufacturerId) {
        this.manufacturerId = manufacturerId;
    }

    public void setRawData(byte[] rawData) {
        this.rawData = rawData;
    }

    public void setServiceData(Map<ParcelUuid, byte[]> serviceData) {
        this.serviceData = serviceData;
    }

    public void setServiceUuids(List<ParcelUuid> serviceUuids) {
        this.serviceUuids = serviceUuids;
    }

    @Override
    public String toString() {
        // Byte arrays go through the hex helper so the output shows their contents rather than an
        // array reference; null arrays print as the text null.
        return "BleAdvertiseData{" +
                "deviceName='" + deviceName + '\'' +
                ", serviceUuids=" + serviceUuids +
                ", serviceData=" + serviceData +
                ", eddystoneData=" + eddystoneData +
                ", manufacturerId=" + manufacturerId +
                ", manufacturerData=" + (manufacturerData != null ? Utils.hexByteToHexString(manufacturerData) : "null") +
                ", iBeaconData=" + iBeaconData +
                ", rawData=" + (rawData != null ? Utils.hexByteToHexString(rawData) : "null") +
                '}';
    }
}
