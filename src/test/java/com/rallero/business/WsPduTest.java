/*
 * Tests that WsPdu.encode and parse round-trip a PDU with a JSON part and a payload, and that
 * truncated input throws.
 */
package com.rallero.business;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.nio.BufferUnderflowException;
import java.util.Arrays;

import org.junit.Test;

public class WsPduTest {

    private static byte[] sample() {
        WsPdu pdu = new WsPdu();
        pdu.type = 0x05;
        // 300 does not fit in one byte, so a sequence cut to 8 bits would fail the check.
        pdu.sequence = 300;
        pdu.data = new WsPdu.JsonData();
        pdu.data.session = 7;
        pdu.data.stamp = 1700000000000L;
        pdu.payload = new byte[]{1, 2, 3};
        return WsPdu.encode(pdu);
    }

    @Test
    public void parseGivesBackWhatEncodeWrote() {
        byte[] wire = sample();
        WsPdu back = WsPdu.parse(wire);
        assertEquals(wire.length, back.length);
        assertEquals(0x05, back.type);
        assertEquals(300, back.sequence);
        assertEquals(Integer.valueOf(7), back.data.session);
        assertEquals(Long.valueOf(1700000000000L), back.data.stamp);
        assertArrayEquals(new byte[]{1, 2, 3}, back.payload);
    }

    @Test
    public void inputShorterThanHeaderBodyOrPayloadThrowsUnderflow() {
        byte[] wire = sample();
        // Following the test name, the three cuts end the input inside the header, the body and
        // the payload. Each must throw BufferUnderflowException rather than give a partial PDU.
        for (int cut : new int[]{5, 9, wire.length - 1}) {
            assertThrows("cut at " + cut, BufferUnderflowException.class,
                    () -> WsPdu.parse(Arrays.copyOf(wire, cut)));
        }
    }
}
