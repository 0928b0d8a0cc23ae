/*
 * Configures a link whose services are known. handleConfig enables indications, then
 * notifications, for each non-standard service, and then asks for the context's MTU. Each GATT
 * step registers a temporary callback, starts the operation, waits up to 10 seconds on a latch and
 * removes the callback. The first failing step moves to ConfigFailedState and stops the sequence.
 * A completed sequence moves to ConfigSuccessState.
 */
package com.rallero.ble.master;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;

import ble.log.BleLog;

import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

class ServicesDiscoveredState extends State {

    private static final String TAG = "BleMaster";

    /**
     * Client Characteristic Configuration Descriptor; writing it tells the peripheral to start
     * sending notifications or indications.
     */
    private static final UUID CCCD_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    /**
     * Returns false when the characteristic is missing, or when the CCCD write fails to start,
     * times out or reports a non-success status. Notification is enabled locally only after the
     * remote write succeeds, and that local call's result is returned.
     */
    @SuppressLint("MissingPermission")
    private boolean enableCharNotification(BluetoothGattService service, UUID charUuid, byte[] descriptorValue) {
        BluetoothGattCharacteristic characteristic = service.getCharacteristic(charUuid);
        if (characteristic == null) {
            return false;
        }
        BleLog.debug(TAG, "enableCharNotification service=" + service.getUuid() + " char=" + charUuid);
        BluetoothGattDescriptor descriptor = characteristic.getDescriptor(CCCD_UUID);
        if (descriptor == null) {
            // No CCCD descriptor: still enable the notification locally
            BleLog.warn(TAG, "CCCD not found for char=" + charUuid);
        } else {
            CountDownLatch latch = new CountDownLatch(1);
            final boolean[] success = {false};
            BluetoothGattCallback callback = new BluetoothGattCallback() {
                @Override
                public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
                    success[0] = (status == BluetoothGatt.GATT_SUCCESS);
                    latch.countDown();
                }
            };
            mStateContext.addGattCallback(callback);
            // The value is set on the descriptor object first, since writeDescriptor sends
            // whatever value the descriptor holds.
            descriptor.setValue(descriptorValue);
            boolean writeSuccess = mStateContext.mBluetoothGatt.writeDescriptor(descriptor);
            if (writeSuccess) {
                try {
                    if (!latch.await(10, TimeUnit.SECONDS)) {
                        BleLog.warn(TAG, "enableCharNotification timeout char=" + charUuid);
                    }
                } catch (InterruptedException e) {
                    BleLog.warn(TAG, "enableCharNotification:" + e.getMessage());
                    Thread.currentThread().interrupt();
                }
            }
            mStateContext.removeGattCallback(callback);
            if (!writeSuccess || !success[0]) {
                return false;
            }
        }
        return mStateContext.mBluetoothGatt.setCharacteristicNotification(characteristic, true);
    }

    /**
     * Returns true only when every targeted characteristic was enabled. On the first failure it
     * has already switched to ConfigFailedState, so the caller must not change state again.
     */
    @SuppressLint("MissingPermission")
    private boolean enableNotification() {
        BleLog.info(TAG, "enableNotification");

        for (ServiceProfile serviceProfile : mStateContext.mServiceProfiles.values()) {
            // Generic Access (0x1800) and Generic Attribute (0x1801) services are left alone.
            if (isStandardService(serviceProfile.getServiceUuid())) {
                BleLog.info(TAG, "skip standard service " + serviceProfile.getServiceUuid());
                continue;
            }
            BluetoothGattService gattService = mStateContext.mBluetoothGatt.getService(serviceProfile.getServiceUuid());
            if (gattService == null) {
                continue;
            }
            for (UUID indicateUuid : serviceProfile.getIndicateUuids()) {
                if (!enableCharNotification(gattService, indicateUuid, BluetoothGattDescriptor.ENABLE_INDICATION_VALUE)) {
                    changeState(new ConfigFailedState());
                    return false;
                }
            }
            // Example: a characteristic flagged both notify and indicate gets
            // ENABLE_INDICATION_VALUE written once above. It is passed over here, so its CCCD is
            // not overwritten with the notification value.
            for (UUID notifyUuid : serviceProfile.getNotifyUuids()) {
                // Skip notify UUIDs that are already enabled via indicate
                if (serviceProfile.getIndicateUuids().contains(notifyUuid)) {
                    continue;
                }
                if (!enableCharNotification(gattService, notifyUuid, BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)) {
                    changeState(new ConfigFailedState());
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Sends the current mMtu as the requested size, and the callback overwrites it with the
     * reported size even on a non-success status. For example, asking for 247 and receiving 185
     * leaves mMtu at 185.
     */
    @SuppressLint("MissingPermission")
    private void requestMtu() {
        BleLog.info(TAG, "requestMtu");

        CountDownLatch latch = new CountDownLatch(1);
        final boolean[] success = {false};
        BluetoothGattCallback callback = new BluetoothGattCallback() {
            @Override
            public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
                success[0] = (status == BluetoothGatt.GATT_SUCCESS);
                mStateContext.mMtu = mtu;
                latch.countDown();
            }
        };
        mStateContext.addGattCallback(callback);
        boolean reqStarted = mStateContext.mBluetoothGatt.requestMtu(mStateContext.mMtu);
        if (reqStarted) {
            try {
                if (!latch.await(10, TimeUnit.SECONDS)) {
                    BleLog.warn(TAG, "requestMtu timeout");
                }
            } catch (InterruptedException e) {
                BleLog.warn(TAG, "requestMtu:" + e.getMessage());
                Thread.currentThread().interrupt();
            }
        }
        mStateContext.removeGattCallback(callback);
        // A request that never started leaves success false, so it also ends in ConfigFailedState.
        if (!reqStarted || !success[0]) {
            changeState(new ConfigFailedState());
            return;
        }

        changeState(new ConfigSuccessState());
    }

    @Override
    public void handleConfig() {
        BleLog.info(TAG, "handleConfig");

        // requestMtu runs only after all notifications are enabled, so one GATT operation is in
        // flight at a time.
        if (enableNotification()) {
            requestMtu();
        }
    }

    @Override
    void handleConnect() {
        BleLog.warn(TAG, "ServicesDiscoveredState can not handleConnect");
    }

    @Override
    void handleDiscoverServices() {
        BleLog.warn(TAG, "already discovered");
    }
}
