/*
 * Pairs a byte payload with an optional service UUID and characteristic UUID. The UUIDs are fixed
 * at construction, while the payload can be replaced.
 */
package com.rallero.ble.frame;

import java.util.UUID;

public class Frame {

    private byte[] data;

    private final UUID serviceUuid;

    private final UUID characteristicUuid;

    /**
     * Leaves both UUIDs null.
     */
    public Frame(byte[] data) {
        this(null, null, data);
    }

    public Frame(UUID serviceUuid, UUID characteristicUuid, byte[] data) {
        this.serviceUuid = serviceUuid;
        this.characteristicUuid = characteristicUuid;
        this.data = data;
    }

    public UUID getCharacteristicUuid() {
        return characteristicUuid;
    }

    /**
     * Returns the stored array itself, so changes made by a caller are seen by every holder of
     * this frame.
     */
    public byte[] getData() {
        return data;
    }

    public UUID getServiceUuid() {
        return serviceUuid;
    }

    public void setData(byte[] data) {
        this.data = data;
    }

}
