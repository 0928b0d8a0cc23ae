/*
 * Turns an Android ScanRecord into a BleAdvertiseData: name, service UUIDs, service data and raw
 * bytes are copied across, the first manufacturer entry is tested for the iBeacon layout, and
 * service-data entries under the Eddystone UUID are decoded. Each private helper reads one byte
 * layout into a new value object and returns null when its length check fails. No state is kept
 * between calls.
 */
package com.rallero.ble.scan;

import android.bluetooth.le.ScanRecord;
import android.os.ParcelUuid;
import android.util.SparseArray;

import com.rallero.ble.Utils;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.Map;

public class BleAdvertiseParser {

    /**
     * 解析 ScanRecord
     */
    public static BleAdvertiseData parse(ScanRecord scanRecord) {
        if (scanRecord == null) return null;

        BleAdvertiseData data = new BleAdvertiseData();
        data.setDeviceName(scanRecord.getDeviceName());
        data.setServiceUuids(scanRecord.getServiceUuids());
        data.setServiceData(scanRecord.getServiceData());
        data.setRawData(scanRecord.getBytes());

        // iBeacon
        SparseArray<byte[]> mfr = scanRecord.getManufacturerSpecificData();
        if (mfr != null && mfr.size() > 0) {
            // Only the entry at index 0 is read; any further manufacturer IDs in the record are
            // ignored.
            int manufacturerId = mfr.keyAt(0);
            byte[] manufacturerData = mfr.valueAt(0);
            data.setManufacturerId(manufacturerId);
            data.setManufacturerData(manufacturerData);
            // iBeacon 的 manufacturerData 长度一般为 23
            if (manufacturerData != null
                    && manufacturerData.length >= 23) {
                // 前2字节为 iBeacon 前缀：0x02 0x15
                if (isIBeacon(manufacturerData)) {
                    // 23 bytes is exactly what parseIBeacon reads: 2 prefix + 16 UUID + 2 major +
                    // 2 minor + 1 TX power, so the length check above keeps every buffer read in
                    // bounds.
                    IBeaconData iBeaconData = parseIBeacon(manufacturerData);
                    data.setIBeaconData(iBeaconData);
                }
            }
        }

        // Eddystone
        Map<ParcelUuid, byte[]> serviceData = scanRecord.getServiceData();
        if (serviceData != null) {
            for (Map.Entry<ParcelUuid, byte[]> entry : serviceData.entrySet()) {
                // Matches the 16-bit FEAA service in Bluetooth base UUID form. If several entries
                // match, the last one wins, and a null from parseEddystone still overwrites an
                // earlier result.
                if (entry.getKey().getUuid().toString().startsWith("0000feaa")) {
                    byte[] serviceBytes = entry.getValue();
                    EddystoneData eddystoneData = parseEddystone(serviceBytes);
                    data.setEddystoneData(eddystoneData);
                }
            }
        }

        return data;
    }

    /* ---------------------- iBeacon ---------------------- */

    private static boolean isIBeacon(byte[] manufacturerData) {
        return manufacturerData[0] == 0x02 && manufacturerData[1] == 0x15;
    }

    private static IBeaconData parseIBeacon(byte[] manufacturerData) {
        ByteBuffer buffer = ByteBuffer.wrap(manufacturerData)
                .order(ByteOrder.BIG_ENDIAN);

        // skip 0x02, 0x15
        buffer.get();
        buffer.get();

        // UUID (16 bytes)
        byte[] uuidBytes = new byte[16];
        buffer.get(uuidBytes);
        String uuid = Utils.hexByteToHexString(uuidBytes);

        // Major (2 bytes)
        int major = buffer.getShort() & 0xFFFF;

        // Minor (2 bytes)
        int minor = buffer.getShort() & 0xFFFF;

        // TX Power (1 byte, -128~127)
        byte txPower = buffer.get();

        // getShort is signed, so major and minor are masked: bytes 0xFF 0xFF read as -1 and become
        // 65535. TX power stays a signed byte, so 0xC5 is returned as -59.
        return new IBeaconData(uuid, major, minor, txPower);
    }

    /* ---------------------- Eddystone ---------------------- */

    // URL 解码工具
    private static String decodeUrl(byte[] data) {
        String[] schemes = {
                "http://www.", "https://www.",
                "http://", "https://"
        };
        String[] expansions = {
                ".com/", ".org/", ".edu/", ".net/",
                ".info/", ".biz/", ".gov/", ".com",
                ".org", ".edu", ".net", ".info", ".biz", ".gov"
        };

        if (data.length == 0) return null;
        int schemeIndex = data[0] & 0xFF;

        StringBuilder sb = new StringBuilder();
        // A scheme code of 4 or above adds no prefix, but the remaining bytes are still decoded.
        if (schemeIndex < schemes.length) {
            sb.append(schemes[schemeIndex]);
        }

        for (int i = 1; i < data.length; i++) {
            int b = data[i] & 0xFF;
            if (b < expansions.length) {
                sb.append(expansions[b]);
            } else {
                sb.append((char) b);
            }
        }
        return sb.toString();
    }

    private static EddystoneData parseEddystone(byte[] data) {
        // Byte 0 is the frame type; every branch skips byte 1 and starts reading at index 2.
        if (data == null || data.length < 2) return null;
        int frameType = data[0] & 0xFF;

        switch (frameType) {
            case 0x00: { // UID
                EddystoneData eddystoneData = new EddystoneData(EddystoneData.FrameType.UID);
                byte[] namespaceBytes = Arrays.copyOfRange(data, 2, 12);
                byte[] instanceBytes = Arrays.copyOfRange(data, 12, 18);
                eddystoneData.setNamespaceId(Utils.hexByteToHexString(namespaceBytes));
                eddystoneData.setInstanceId(Utils.hexByteToHexString(instanceBytes));
                return eddystoneData;
            }
            case 0x10: { // URL
                EddystoneData eddystoneData = new EddystoneData(EddystoneData.FrameType.URL);
                String url = decodeUrl(Arrays.copyOfRange(data, 2, data.length));
                eddystoneData.setUrl(url);
                return eddystoneData;
            }
            case 0x20: { // TLM
                // data[13] is the last byte read, so shorter TLM frames return null instead of
                // failing on an index.
                if (data.length < 14) return null;
                EddystoneData eddystoneData = new EddystoneData(EddystoneData.FrameType.TLM);
                int batteryVoltage = ((data[2] & 0xFF) << 8) | (data[3] & 0xFF);
                // data[4] is the signed whole part and data[5] counts 1/256ths: 0x19 0x80 gives
                // 25.5, and 0xFE 0x80 gives -2 + 0.5 = -1.5.
                float temperature = (data[4] + ((data[5] & 0xFF) / 256.0f));
                // Each byte is widened to long before shifting so a top byte of 0x80 or more stays
                // positive: four 0xFF bytes give 4294967295.
                long advCount = ((long) (data[6] & 0xFF) << 24)
                        | ((long) (data[7] & 0xFF) << 16)
                        | ((long) (data[8] & 0xFF) << 8)
                        | (data[9] & 0xFF);
                long uptime = ((long) (data[10] & 0xFF) << 24)
                        | ((long) (data[11] & 0xFF) << 16)
                        | ((long) (data[12] & 0xFF) << 8)
                        | (data[13] & 0xFF);
                // The raw reading is divided by 1000, so 0x0B 0xB8 = 3000 is stored as 3.0.
                eddystoneData.setBatteryVoltage(batteryVoltage / 1000.0f);
                eddystoneData.setTemperature(temperature);
                eddystoneData.setAdvCount(advCount);
                eddystoneData.setUptime(uptime);
                return eddystoneData;
            }
            default:
                // Unknown frame types still yield an object with only the frame type set, rather
                // than null.
                return new EddystoneData(EddystoneData.FrameType.UNKNOWN);
        }
    }
}
