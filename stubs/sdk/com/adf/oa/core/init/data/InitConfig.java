// Stand-in for the OTek AI agent SDK's InitConfig (app key, provider payload, device).
package com.adf.oa.core.init.data;

public class InitConfig {
    private final String appKey;
    private final String payload;
    private final DeviceConfig deviceConfig;

    public InitConfig(String appKey, String payload, DeviceConfig deviceConfig) {
        this.appKey = appKey;
        this.payload = payload;
        this.deviceConfig = deviceConfig;
    }

    public String getAppKey() {
        return appKey;
    }

    public String getPayload() {
        return payload;
    }

    public DeviceConfig getDeviceConfig() {
        return deviceConfig;
    }
}
