/*
 * Value object for one decoded Eddystone frame. The frame type is fixed at construction, and
 * BleAdvertiseParser fills only the group of fields belonging to that type. The other groups keep
 * their defaults: null strings and zero numbers.
 */
package com.rallero.ble.scan;

public class EddystoneData {

    public enum FrameType {UID, URL, TLM, UNKNOWN}

    /**
     * Final, so an object never changes type after construction; check it before deciding which
     * getters carry data.
     */
    private final FrameType frameType;

    // -------- UID --------
    private String namespaceId;

    private String instanceId;

    // -------- URL --------
    private String url;

    // -------- TLM --------
    private float batteryVoltage;
    private float temperature;
    /**
     * Unsigned 32-bit counts are held in long so that values above 2147483647 stay positive.
     */
    private long advCount;
    private long uptime;

    public EddystoneData(FrameType type) {
        this.frameType = type;
    }

    public long getAdvCount() {
        return advCount;
    }

    public float getBatteryVoltage() {
        return batteryVoltage;
    }

    public FrameType getFrameType() {
        return frameType;
    }

    public String getInstanceId() {
        return instanceId;
    }

    public String getNamespaceId() {
        return namespaceId;
    }

    public float getTemperature() {
        return temperature;
    }

    public long getUptime() {
        return uptime;
    }

    public String getUrl() {
        return url;
    }

    public void setAdvCount(long advCount) {
        this.advCount = advCount;
    }

    public void setBatteryVoltage(float batteryVoltage) {
        this.batteryVoltage = batteryVoltage;
    }

    public void setInstanceId(String instanceId) {
        this.instanceId = instanceId;
    }

    public void setNamespaceId(String namespaceId) {
        this.namespaceId = namespaceId;
    }

    public void setTemperature(float temperature) {
        this.temperature = temperature;
    }

    public void setUptime(long uptime) {
        this.uptime = uptime;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    @Override
    public String toString() {
        // Prints every field whatever the frame type, so a UID frame still shows zero battery,
        // temperature and counts next to a null url.
        return "EddystoneData{" +
                "frameType=" + frameType +
                ", namespaceId='" + namespaceId + '\'' +
                ", instanceId='" + instanceId + '\'' +
                ", url='" + url + '\'' +
                ", batteryVoltage=" + batteryVoltage +
                ", temperature=" + temperature +
                ", advCount=" + advCount +
                ", uptime=" + uptime +
                '}';
    }
}
