/*
 * Reads or writes the device's recording settings and reports the values the device sends back.
 * The mode is the byte after the command id, and the setting fields follow it in the request only
 * when the mode is 2. For every mode the collector waits for a frame of at least 10 bytes with
 * version 1 and id 8. The collector parses that frame into six map entries. The map goes to
 * resultCallback on the client's executor, while a missing reply or an interrupt goes to onError.
 * The collector is removed from the master once waiting is over.
 */
package app.ble.audio;

import logging.Logger;

import com.rallero.ble.Callback;
import com.rallero.ble.Utils;
import com.rallero.ble.frame.Frame;
import com.rallero.ble.frame.FrameCollector;
import com.rallero.ble.frame.MinLengthFilter;
import com.rallero.ble.master.BleMaster;
import com.rallero.command.CancelToken;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Map;

class SettingsCommand extends BleOtaClient.CancellableCommand {

    final BleOtaClient client;
    final byte mode;
    final byte recSecret;
    final byte recScene;
    final byte recMode;
    final byte micGain;
    final byte adcGain;
    /**
     * This is written as two little-endian bytes, which are the last two of the 11-byte request.
     */
    final short autoShutdown;
    final Callback resultCallback;

    SettingsCommand(BleOtaClient client, BleMaster master, Callback errorCallback, byte mode, byte recSecret, byte recScene, byte recMode, byte micGain, byte adcGain, short autoShutdown, Callback resultCallback) {
        client.super(master, errorCallback);
        this.client = client;
        this.mode = mode;
        this.recSecret = recSecret;
        this.recScene = recScene;
        this.recMode = recMode;
        this.micGain = micGain;
        this.adcGain = adcGain;
        this.autoShutdown = autoShutdown;
        this.resultCallback = resultCallback;
    }

    @Override
    public void doExecute(CancelToken cancelToken) {
        Logger.log("handleSettings");
        // 4 is the version byte, two id bytes and the mode. 11 adds five single-byte settings and
        // the 2-byte autoShutdown.
        int length = mode == 1 ? 4 : 11;
        // Request: version byte, little-endian command id, mode, then the settings when mode is 2
        ByteBuffer buffer = ByteBuffer.allocate(length);
        buffer.put((byte) 0x01)
                .put(Utils.short_to_bb_le((short) 0x08))
                .put(mode);
        // With mode 2, micGain 3 and autoShutdown 300 (0x012C), byte 7 holds 03 and bytes 9 and 10
        // hold 2C 01.
        if (mode == 2) {
            buffer.put(recSecret)
                    .put(recScene)
                    .put(recMode)
                    .put(micGain)
                    .put(adcGain)
                    .put(Utils.short_to_bb_le(autoShutdown));
        }
        // Rewinds after the puts so get copies from index 0, using length bytes.
        buffer.position(0);
        byte[] bytes = new byte[length];
        buffer.get(bytes);
        // The 10-byte minimum covers the three reads in the match lambda and the reply's reads.
        FrameCollector<Frame> collector = new FrameCollector<>(new MinLengthFilter(10).and(frame -> {
            ByteBuffer bb = ByteBuffer.wrap(frame.getData());
            byte version = bb.get();
            short commandId = Utils.bb_to_short_le(new byte[]{bb.get(), bb.get()});
            return version == 1 && commandId == 8;
        }));
        // The collector is added before the write so that a prompt reply can be matched.
        master.addFrameCollector(collector);
        master.writeData(BleOtaClient.getOtaUuid(), bytes, true);
        try {
            Frame frame = collector.nextResult();
            // A null frame reaches the caller as an IOException.
            if (frame == null) {
                BleOtaClient.executorOf(client).execute(() -> resultCallback.onError(new IOException("Device did not respond in time.")));
            } else {
                ByteBuffer bb = ByteBuffer.wrap(frame.getData());
                // Skips the 3-byte header. The reads need 3 + 5 + 2 = 10 bytes, the filter's
                // minimum.
                bb.position(3);
                byte rec_secret = bb.get();
                byte rec_scene = bb.get();
                byte rec_mode = bb.get();
                byte mic_gain = bb.get();
                // Only adc_gain is stored as a String from Utils.byteToHexString. The other
                // single-byte fields stay as Byte.
                String adc_gain = Utils.byteToHexString(bb.get());
                // Offsets 8 and 9 form this value. Read as a signed short, FF FF would give -1.
                short auto_shutdown = Utils.bb_to_short_le(new byte[]{bb.get(), bb.get()});
                Map<String, Object> map = new HashMap<>();
                map.put("rec_secret", rec_secret);
                map.put("rec_scene", rec_scene);
                map.put("rec_mode", rec_mode);
                map.put("mic_gain", mic_gain);
                map.put("adc_gain", adc_gain);
                map.put("auto_shutdown", auto_shutdown);
                Logger.log(map.toString());
                BleOtaClient.executorOf(client).execute(() -> resultCallback.onSuccess(map));
            }
        } catch (InterruptedException e) {
            Logger.logException(e);
            BleOtaClient.executorOf(client).execute(() -> resultCallback.onError(e));
            // Sets the interrupt flag again after the catch cleared it.
            Thread.currentThread().interrupt();
        }
        // Runs on all three paths: success, no reply and interrupt.
        master.removeFrameCollector(collector);
    }
}
