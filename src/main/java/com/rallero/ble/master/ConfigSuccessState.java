/*
 * State in which configuration has succeeded and data can flow. Heartbeat, read and write each
 * find a ServiceProfile, register a one-shot callback with the controller, start the GATT
 * operation and block for up to 10 seconds on a latch until the callback reports a status. The
 * callback is removed afterwards whether the operation finished, timed out or was interrupted. A
 * result counts only when the platform accepted the request and the callback reported
 * GATT_SUCCESS. Connect, discovery and a repeated config only log warnings.
 */
package com.rallero.ble.master;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;

import ble.log.BleLog;

import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

class ConfigSuccessState extends State {

    private static final String TAG = "BleMaster";

    @Override
    void handleConfig() {
        BleLog.warn(TAG, "already config");
    }

    @Override
    void handleConnect() {
        BleLog.warn(TAG, "ConfigSuccessState can not handleConnect");
    }

    @Override
    void handleDiscoverServices() {
        BleLog.warn(TAG, "ConfigSuccessState can not handleDiscoverServices");
    }

    @SuppressLint("MissingPermission")
    @Override
    boolean handleHeartbeat() {
        BleLog.info(TAG, "handleHeartbeat");
        // A provider, when set, replaces the built-in heartbeat entirely and its result is
        // returned as is.
        if (mStateContext.mHeartbeatProvider != null) {
            return mStateContext.mHeartbeatProvider.performHeartbeat(mStateContext);
        }
        // Picks the first profile, in map insertion order, that isStandardService rejects and that
        // has either kind of write characteristic.
        ServiceProfile profile = mStateContext.mServiceProfiles.values().stream()
                .filter(service -> !isStandardService(service.getServiceUuid())
                        && (service.getWriteNoResponseUuid() != null || service.getWriteUuid() != null))
                .findFirst()
                .orElse(null);
        if (profile == null) {
            BleLog.warn(TAG, "no write characteristic for heartbeat");
            return false;
        }
        // Writes one zero byte without response; handleWriteData falls back to the plain write
        // characteristic when the profile has no no-response one.
        return handleWriteData(profile.getServiceUuid(), new byte[]{0x00}, true);
    }

    @SuppressLint("MissingPermission")
    @Override
    byte[] handleReadData() {
        BleLog.info(TAG, "handleReadData");
        // Unlike the heartbeat, this does not skip standard services: the first profile with any
        // read characteristic is used.
        ServiceProfile profile = mStateContext.mServiceProfiles.values().stream()
                .filter(service -> service.getReadUuid() != null)
                .findFirst()
                .orElse(null);
        if (profile == null) {
            BleLog.warn(TAG, "no read characteristic available");
            return null;
        }

        CountDownLatch countDownLatch = new CountDownLatch(1);
        // Single-element arrays let the anonymous callback set results, since it can capture only
        // effectively final locals; the latch's countDown/await pair makes those writes visible to
        // this thread.
        boolean[] success = {false};
        byte[][] value = {new byte[0]};
        BluetoothGattCallback callback = new BluetoothGattCallback() {

            @Override
            public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
                success[0] = status == BluetoothGatt.GATT_SUCCESS;
                if (success[0]) {
                    value[0] = characteristic.getValue();
                }
                countDownLatch.countDown();
            }
        };
        // Registered before the read starts so that a reply arriving quickly is not missed.
        mStateContext.addGattCallback(callback);

        BluetoothGattCharacteristic characteristic = mStateContext.mBluetoothGatt
                .getService(profile.getServiceUuid()).getCharacteristic(profile.getReadUuid());
        boolean result = mStateContext.mBluetoothGatt.readCharacteristic(characteristic);
        if (result) {
            try {
                // On timeout success[0] stays false, so the method returns null even if the reply
                // arrives later.
                if (!countDownLatch.await(10, TimeUnit.SECONDS)) {
                    BleLog.warn(TAG, "handleReadData timeout");
                }
            } catch (InterruptedException e) {
                BleLog.warn(TAG, "handleReadData:" + e.getMessage());
                // Restores the interrupt flag so callers further up can still see the
                // interruption.
                Thread.currentThread().interrupt();
            }
        }
        mStateContext.removeGattCallback(callback);
        // Example: the read is accepted but reports a non-success status, so success[0] is false
        // and null is returned rather than the empty placeholder array.
        return result && success[0] ? value[0] : null;
    }

    @SuppressLint("MissingPermission")
    @Override
    boolean handleWriteData(UUID serviceUuid, byte[] data, boolean noResponse) {
        BleLog.info(TAG, "handleWriteData service=" + serviceUuid + " len=" + data.length
                + " noResponse=" + noResponse);
        ServiceProfile profile = mStateContext.mServiceProfiles.get(serviceUuid);
        if (profile == null) {
            BleLog.warn(TAG, "no profile for service " + serviceUuid);
            return false;
        }

        UUID targetUuid;
        int writeType;
        // With noResponse the no-response characteristic is preferred and the write characteristic
        // is the fallback; without it, only the write characteristic is accepted.
        if (noResponse) {
            if (profile.getWriteNoResponseUuid() != null) {
                targetUuid = profile.getWriteNoResponseUuid();
            } else if (profile.getWriteUuid() != null) {
                targetUuid = profile.getWriteUuid();
            } else {
                BleLog.warn(TAG, "no write characteristic for service " + serviceUuid);
                return false;
            }
            // Applies even on the fallback, so the write characteristic is then written without
            // response.
            writeType = BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE;
        } else {
            if (profile.getWriteUuid() == null) {
                BleLog.warn(TAG, "no write characteristic for service " + serviceUuid);
                return false;
            }
            targetUuid = profile.getWriteUuid();
            writeType = BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT;
        }

        CountDownLatch countDownLatch = new CountDownLatch(1);
        boolean[] success = {false};
        BluetoothGattCallback callback = new BluetoothGattCallback() {

            @Override
            public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
                success[0] = status == BluetoothGatt.GATT_SUCCESS;
                countDownLatch.countDown();
            }
        };
        // Registered before writeCharacteristic so that a quick onCharacteristicWrite is not
        // missed.
        mStateContext.addGattCallback(callback);

        BluetoothGattCharacteristic characteristic = mStateContext.mBluetoothGatt
                .getService(serviceUuid).getCharacteristic(targetUuid);
        // Type and value are set on the characteristic before the write, since writeCharacteristic
        // sends what the characteristic holds.
        characteristic.setWriteType(writeType);
        characteristic.setValue(data);
        boolean result = mStateContext.mBluetoothGatt.writeCharacteristic(characteristic);
        if (result) {
            try {
                if (!countDownLatch.await(10, TimeUnit.SECONDS)) {
                    BleLog.warn(TAG, "handleWriteData timeout");
                }
            } catch (InterruptedException e) {
                BleLog.warn(TAG, "handleWriteData:" + e.getMessage());
                Thread.currentThread().interrupt();
            }
        }
        mStateContext.removeGattCallback(callback);
        // True only when the platform accepted the write and the callback reported GATT_SUCCESS
        // within 10 seconds; a timeout or interruption leaves success[0] false.
        return result && success[0];
    }
}
