/*
 * Robolectric tests feed raw advertisement bytes through ScanRecord.parseFromBytes into
 * BleAdvertiseParser. They check the iBeacon, Eddystone TLM and Eddystone URL fields it extracts,
 * including unsigned, signed and multi-byte values.
 */
package com.rallero.ble.scan;

import static org.junit.Assert.assertEquals;

import android.bluetooth.le.ScanRecord;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BleAdvertiseParserTest {

    /**
     * Takes ints so that bytes above 0x7F need no casts; the cast keeps the low 8 bits.
     */
    private static BleAdvertiseData parse(int... bytes) {
        byte[] raw = new byte[bytes.length];
        for (int i = 0; i < bytes.length; i++) {
            raw[i] = (byte) bytes[i];
        }
        return BleAdvertiseParser.parse(ScanRecord.parseFromBytes(raw));
    }

    @Test
    public void iBeaconFrame() {
        BleAdvertiseData data = parse(0x02, 0x01, 0x06,
                // manufacturer data: company 0x004C, prefix 02 15, UUID, major, minor, TX power
                0x1A, 0xFF, 0x4C, 0x00, 0x02, 0x15,
                0x00, 0x01, 0x02, 0x03, 0x04, 0x05, 0x06, 0x07, 0x08, 0x09, 0x0A, 0x0B, 0x0C, 0x0D, 0x0E, 0x0F,
                0x12, 0x34, 0xFF, 0xFE, 0xC5);
        assertEquals(0x004C, data.getManufacturerId());
        IBeaconData beacon = data.getIBeaconData();
        assertEquals("000102030405060708090A0B0C0D0E0F", beacon.uuid);
        // The company id 4C 00 is little-endian, giving 0x004C. Major and minor are big-endian and
        // unsigned, so FF FE reads as 65534. The TX power byte C5 is signed, giving -59.
        assertEquals(0x1234, beacon.major);
        assertEquals(65534, beacon.minor);
        assertEquals(-59, beacon.txPower);
    }

    @Test
    public void eddystoneTelemetryFrame() {
        BleAdvertiseData data = parse(0x03, 0x03, 0xAA, 0xFE,
                // service data FEAA: TLM, version, battery mV, temperature (signed 8.8), adv count, uptime
                0x11, 0x16, 0xAA, 0xFE, 0x20, 0x00, 0x0B, 0xB8, 0xFE, 0x80,
                0x00, 0x00, 0x01, 0x00, 0xFF, 0xFF, 0xFF, 0xFF);
        EddystoneData tlm = data.getEddystoneData();
        assertEquals(EddystoneData.FrameType.TLM, tlm.getFrameType());
        // 0x0BB8 is 3000 mV, reported as 3.0 volts. 0xFE80 as signed 8.8 is -384/256 = -1.5. The
        // uptime FFFFFFFF must stay unsigned, giving 4294967295.
        assertEquals(3.0f, tlm.getBatteryVoltage(), 0f);
        assertEquals(-1.5f, tlm.getTemperature(), 0f);
        assertEquals(256L, tlm.getAdvCount());
        assertEquals(4294967295L, tlm.getUptime());
    }

    @Test
    public void eddystoneUrlFrameWithASuffixWithoutSlash() {
        BleAdvertiseData data = parse(0x03, 0x03, 0xAA, 0xFE,
                // service data FEAA: URL, TX power, "http://www.", "ex", ".org"
                0x09, 0x16, 0xAA, 0xFE, 0x10, 0xEB, 0x00, 'e', 'x', 0x08);
        assertEquals("http://www.ex.org", data.getEddystoneData().getUrl());
    }
}
