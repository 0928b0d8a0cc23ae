// Stand-in for the OTek AI agent SDK's DeviceConfig (device id, optional screen resolution).
package com.adf.oa.core.init.data;

public class DeviceConfig {
    private final String deviceId;
    private String resolution;

    public DeviceConfig(String deviceId) {
        this.deviceId = deviceId;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public void setResolution(String resolution) {
        this.resolution = resolution;
    }
}
