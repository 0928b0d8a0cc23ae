/*
 * Encodes and decodes a binary frame made of a three-byte length, a one-byte type, a two-byte
 * sequence, and an optional two-byte body length with a JSON body, followed by an optional raw
 * payload. parse reads these fields in order and maps the JSON body into JsonData through the
 * shared Gson codec. encode writes the same fields back, first turning data into json when no json
 * text is set. A static lastType carries the type of the most recently parsed frame into every
 * newly constructed WsPdu.
 */
package com.rallero.business;

import com.google.gson.ExclusionStrategy;
import com.google.gson.FieldAttributes;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import com.google.gson.annotations.SerializedName;

import com.rallero.ble.Utils;

import java.nio.Buffer;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;

public class WsPdu {
    /**
     * Skips any field named json in any class, so toString and the data-to-json step never embed
     * the raw body text a second time.
     */
    private static final Gson codec = new GsonBuilder()
            .setExclusionStrategies(new ExclusionStrategy() {
                @Override
                public boolean shouldSkipClass(Class f) {
                    return false;
                }

                @Override
                public boolean shouldSkipField(FieldAttributes field) {
                    return field.getName().equals("json");
                }
            })
            .create();
    /**
     * Shared by all instances; each completed parse overwrites it, so a new WsPdu takes the last
     * parsed type, or 0x02 before any parse.
     */
    private static byte lastType = 0x02;
    public int length;
    public byte type = lastType;
    public short sequence;
    public short bodyLength;
    public String json;
    public WsPdu.JsonData data;
    public byte[] payload;

    public static WsPdu parse(byte[] protocol) {
        ByteBuffer byteBuffer = ByteBuffer.wrap(protocol);

        WsPdu ret = new WsPdu();

        // The fourth byte is zero so the three-byte length field fills a four-byte int.
        byte[] length = new byte[]{byteBuffer.get(), byteBuffer.get(), byteBuffer.get(), 0};
        ret.length = Utils.bb_to_int_le(length);

        ret.type = byteBuffer.get();

        byte[] sequence = new byte[]{byteBuffer.get(), byteBuffer.get()};
        ret.sequence = Utils.bb_to_short_le(sequence);

        byte[] bodyLength = new byte[]{byteBuffer.get(), byteBuffer.get()};
        ret.bodyLength = Utils.bb_to_short_le(bodyLength);
        if (ret.bodyLength > 0) {
            // Rejects a declared body longer than the bytes left instead of reading past the end.
            if (ret.bodyLength > byteBuffer.remaining()) {
                throw new BufferUnderflowException();
            }
            byte[] json = new byte[ret.bodyLength];
            byteBuffer.get(json);
            ret.json = new String(json);
            ret.data = codec.fromJson(ret.json, WsPdu.JsonData.class);
        }
        // The length counts the eight header bytes and the body, so anything beyond them is
        // payload: for length 20 and body 5 the payload is 20 - 8 - 5 = 7 bytes.
        if (ret.length > (ret.bodyLength + 8)) {
            int payloadLength = ret.length - 8 - ret.bodyLength;
            if (payloadLength > byteBuffer.remaining()) {
                throw new BufferUnderflowException();
            }
            byte[] payload = new byte[payloadLength];
            byteBuffer.get(payload);
            ret.payload = payload;
        }
        lastType = ret.type;
        return ret;
    }

    public static short readSequence(byte[] protocol) {
        // Frames shorter than six bytes hold no full sequence field and yield 0.
        if (protocol.length < 6) {
            return 0;
        }
        ByteBuffer byteBuffer = ByteBuffer.wrap(protocol);
        ((Buffer) byteBuffer).position(4);
        byte[] sequence = new byte[]{byteBuffer.get(), byteBuffer.get()};
        return Utils.bb_to_short_le(sequence);
    }

    public static byte[] encode(WsPdu wsPdu) {
        if (wsPdu.json == null && wsPdu.data != null) {
            wsPdu.json = codec.toJson(wsPdu.data);
        }
        // Six bytes cover the length, type and sequence fields; a body adds its own size plus two
        // bytes for the body length field.
        int capacity = 6;
        int bodyLength = 0;
        if (wsPdu.json != null) {
            bodyLength = (short) wsPdu.json.getBytes().length;
            // For a 5-byte body and a 7-byte payload the capacity is 6 + 5 + 2 + 7 = 20, which is
            // also the value written as the length.
            capacity += bodyLength + 2;
        }
        if (wsPdu.payload != null) {
            capacity += wsPdu.payload.length;
        }
        ByteBuffer byteBuffer = ByteBuffer.allocate(capacity);

        byte[] lengthBytes = Utils.int_to_bb_le(capacity);
        // Only the first three bytes of the converted length are written, matching the three-byte
        // field that parse reads.
        byteBuffer.put(lengthBytes[0]);

        byteBuffer.put(lengthBytes[1]);

        byteBuffer.put(lengthBytes[2]);

        byteBuffer.put(wsPdu.type);

        byteBuffer.put(Utils.short_to_bb_le(wsPdu.sequence));
        if (wsPdu.json != null) {
            byteBuffer.put(Utils.short_to_bb_le((short) bodyLength));

            byteBuffer.put(wsPdu.json.getBytes());
        }
        if (wsPdu.payload != null) {
            byteBuffer.put(wsPdu.payload);
        }

        return byteBuffer.array();
    }

    @Override
    public String toString() {
        return codec.toJson(this);
    }

    public static class JsonData {
        /**
         * Reads either status or Status from incoming JSON and always writes status.
         */
        @SerializedName(alternate = "Status", value = "status")
        public Integer status;

        public Integer single;
        public Integer session;
        public Integer uid;
        public Integer to;
        public Integer from;
        public Integer start;
        public Integer end;
        public Integer count;
        public Integer size;
        public Integer voltage;
        public Integer charging;
        public Integer scene;
        public Integer volume;
        public Integer result;
        public String token;
        public Integer crc;
        public Long stamp;
        public Integer tips;
        public Integer length;
        public Integer offset;


        @Override
        public String toString() {
            return codec.toJson(this);
        }
    }

}
