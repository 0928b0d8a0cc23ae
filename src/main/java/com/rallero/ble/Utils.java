/*
 * Static helpers that pack ints and shorts into little-endian byte arrays and read them back, plus
 * hex and MAC address formatting.
 */
package com.rallero.ble;

/**
 * Little-endian conversions and hex formatting for the device protocol.
 */
public class Utils {

    public static byte[] int_to_bb_le(int value) {
        // Lowest byte first: 0x12345678 gives {0x78, 0x56, 0x34, 0x12}, because each cast keeps
        // only the low 8 bits of its shift.
        return new byte[]{(byte) value, (byte) (value >> 8), (byte) (value >> 16), (byte) (value >> 24)};
    }

    public static byte[] short_to_bb_le(short value) {
        return new byte[]{(byte) value, (byte) (value >> 8)};
    }

    public static int bb_to_int_le(byte[] bytes) {
        // Reads only the first four bytes, and a shorter array throws. Masking with 0xFF stops
        // sign extension, so {0xFF, 0, 0, 0} gives 255, not -1.
        return (bytes[0] & 0xFF) | (bytes[1] & 0xFF) << 8 | (bytes[2] & 0xFF) << 16 | (bytes[3] & 0xFF) << 24;
    }

    public static short bb_to_short_le(byte[] bytes) {
        return (short) ((bytes[0] & 0xFF) | (bytes[1] & 0xFF) << 8);
    }

    /**
     * Upper-case hex of every byte in order, with no separator: {0x0A, 0xFF} gives "0AFF".
     */
    public static String hexByteToHexString(byte[] bytes) {
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            sb.append(byteToHexString(b));
        }
        return sb.toString();
    }

    public static String byteToHexString(byte b) {
        // The mask makes negative bytes print as two digits, so -1 gives FF.
        return String.format("%02X", b & 0xFF);
    }

    /**
     * Puts a colon between every two characters: "AABBCCDDEEFF" gives "AA:BB:CC:DD:EE:FF".
     */
    public static String formatMacAddress(String mac) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < mac.length(); i += 2) {
            if (i > 0) {
                sb.append(':');
            }
            // An odd-length input leaves one character at the end: "ABC" gives "AB:C".
            sb.append(mac, i, Math.min(i + 2, mac.length()));
        }
        return sb.toString();
    }
}
