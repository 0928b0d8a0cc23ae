/*
 * Groups one GATT service's characteristic UUIDs by property flag, as filled in by ConnectedState
 * during discovery. Read, write and write-no-response each keep a single UUID, and the last setter
 * call wins. Notify and indicate lists keep every added UUID in order, duplicates included.
 * Getters return the live lists, so changes made through them alter this profile.
 */
package com.rallero.ble.master;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Captures the UUIDs of interest for a single GATT service on the remote peripheral,
 * grouped by each characteristic's property flags.
 */
public class ServiceProfile {

    private final UUID serviceUuid;
    /**
     * Null until a characteristic with the matching property is set; the same holds for the two
     * write slots below.
     */
    private UUID readUuid;
    private UUID writeUuid;
    private UUID writeNoResponseUuid;
    /**
     * A UUID flagged for both notify and indicate appears in both lists.
     */
    private final List<UUID> notifyUuids = new ArrayList<>();
    private final List<UUID> indicateUuids = new ArrayList<>();

    public ServiceProfile(UUID serviceUuid) {
        this.serviceUuid = serviceUuid;
    }

    public void addIndicateUuid(UUID indicateUuid) {
        indicateUuids.add(indicateUuid);
    }

    public void addNotifyUuid(UUID notifyUuid) {
        notifyUuids.add(notifyUuid);
    }

    public List<UUID> getIndicateUuids() {
        return indicateUuids;
    }

    public List<UUID> getNotifyUuids() {
        return notifyUuids;
    }

    public UUID getReadUuid() {
        return readUuid;
    }

    public UUID getServiceUuid() {
        return serviceUuid;
    }

    public UUID getWriteNoResponseUuid() {
        return writeNoResponseUuid;
    }

    public UUID getWriteUuid() {
        return writeUuid;
    }

    public void setReadUuid(UUID readUuid) {
        this.readUuid = readUuid;
    }

    public void setWriteNoResponseUuid(UUID writeNoResponseUuid) {
        this.writeNoResponseUuid = writeNoResponseUuid;
    }

    public void setWriteUuid(UUID writeUuid) {
        this.writeUuid = writeUuid;
    }

    @Override
    public String toString() {
        return "ServiceProfile{" +
                "service=" + serviceUuid +
                ", read=" + readUuid +
                ", write=" + writeUuid +
                ", writeNoResponse=" + writeNoResponseUuid +
                ", notify=" + notifyUuids +
                ", indicate=" + indicateUuids +
                '}';
    }
}
