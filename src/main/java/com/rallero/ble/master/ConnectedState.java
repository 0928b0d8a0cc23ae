/*
 * Handles a live GATT connection whose services are not yet known. Discovery registers a temporary
 * callback on the shared BleMaster context, starts discovery, blocks the caller for up to 10
 * seconds and turns each found service into a ServiceProfile keyed by service UUID. It then moves
 * to ServicesDiscoveredState or ServicesDiscoverFailedState. Config and connect requests are
 * refused with a warning.
 */
package com.rallero.ble.master;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;

import ble.log.BleLog;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

class ConnectedState extends State {

    private static final String TAG = "BleMaster";

    /**
     * Clearing first keeps profiles from an earlier discovery from surviving. Each characteristic
     * is tested against every property bit independently, so one characteristic can fill several
     * slots.
     */
    private void findUUIDs() {
        mStateContext.mServiceProfiles.clear();
        for (BluetoothGattService service : mStateContext.mBluetoothGatt.getServices()) {
            ServiceProfile serviceProfile = new ServiceProfile(service.getUuid());
            for (BluetoothGattCharacteristic characteristic : service.getCharacteristics()) {
                int prop = characteristic.getProperties();
                if ((prop & BluetoothGattCharacteristic.PROPERTY_READ) > 0) {
                    // Read, write and write-no-response hold one UUID each, so with two readable
                    // characteristics in a service the one visited last wins. Notify and indicate
                    // keep every match.
                    serviceProfile.setReadUuid(characteristic.getUuid());
                }
                if ((prop & BluetoothGattCharacteristic.PROPERTY_WRITE) > 0) {
                    serviceProfile.setWriteUuid(characteristic.getUuid());
                }
                if ((prop & BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE) > 0) {
                    serviceProfile.setWriteNoResponseUuid(characteristic.getUuid());
                }
                if ((prop & BluetoothGattCharacteristic.PROPERTY_NOTIFY) > 0) {
                    serviceProfile.addNotifyUuid(characteristic.getUuid());
                }
                if ((prop & BluetoothGattCharacteristic.PROPERTY_INDICATE) > 0) {
                    serviceProfile.addIndicateUuid(characteristic.getUuid());
                }
            }
            mStateContext.mServiceProfiles.put(service.getUuid(), serviceProfile);
            BleLog.debug(TAG, "discovered " + serviceProfile);
        }
    }

    @Override
    void handleConfig() {
        BleLog.warn(TAG, "ConnectedState can not handleConfig");
    }

    @Override
    void handleConnect() {
        BleLog.warn(TAG, "already connected");
    }

    @SuppressLint("MissingPermission")
    @Override
    public void handleDiscoverServices() {
        BleLog.info(TAG, "handleDiscoverServices");

        CountDownLatch latch = new CountDownLatch(1);
        final boolean[] success = {false};
        // Success needs GATT_SUCCESS and at least one service. The one-element array lets the
        // anonymous callback hand that result back.
        BluetoothGattCallback callback = new BluetoothGattCallback() {
            @Override
            public void onServicesDiscovered(BluetoothGatt gatt, int status) {
                if (status == BluetoothGatt.GATT_SUCCESS) {
                    findUUIDs();
                    success[0] = !mStateContext.mServiceProfiles.isEmpty();
                } else {
                    success[0] = false;
                }
                latch.countDown();
            }
        };
        // Registered before discoverServices starts, so a listener is in place before the result
        // can arrive.
        mStateContext.addGattCallback(callback);
        boolean discoverStarted = mStateContext.mBluetoothGatt.discoverServices();
        if (discoverStarted) {
            try {
                if (!latch.await(10, TimeUnit.SECONDS)) {
                    BleLog.warn(TAG, "handleDiscoverServices timeout");
                }
            } catch (InterruptedException e) {
                BleLog.warn(TAG, "handleDiscoverServices:" + e.getMessage());
                Thread.currentThread().interrupt();
            }
        }
        // Removed on every path. After a false start, timeout or interrupt, success stays false
        // and the failed state follows.
        mStateContext.removeGattCallback(callback);

        if (discoverStarted && success[0]) {
            changeState(new ServicesDiscoveredState());
        } else {
            changeState(new ServicesDiscoverFailedState());
        }
    }
}
