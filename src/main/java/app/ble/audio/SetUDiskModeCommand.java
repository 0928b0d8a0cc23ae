/*
 * Sends a one-byte mode to the device under command id 0x0C and reports the three status bytes it
 * answers with. The 4-byte request is version 1, the two id bytes and the mode. The collector
 * accepts a reply of at least 6 bytes whose header has version 1 and id 12. The bytes after the
 * header are stored under result, usb_config and usbms_ctl and delivered on the client's executor.
 * A missing reply or an interrupt is delivered through onError, and the collector is deregistered
 * once waiting ends.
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

class SetUDiskModeCommand extends BleOtaClient.CancellableCommand {

    final BleOtaClient client;
    final byte mode;
    final Callback resultCallback;

    SetUDiskModeCommand(BleOtaClient client, BleMaster master, Callback errorCallback, byte mode, Callback resultCallback) {
        client.super(master, errorCallback);
        this.client = client;
        this.mode = mode;
        this.resultCallback = resultCallback;
    }

    @Override
    public void doExecute(CancelToken cancelToken) {
        Logger.log("setUDiskMode");
        // Request: version byte, little-endian command id and mode
        ByteBuffer buffer = ByteBuffer.allocate(4);
        buffer.put((byte) 0x01)
                .put(Utils.short_to_bb_le((short) 0x0C))
                .put(mode);
        // Rewinds past the four puts so get copies from the start of the buffer.
        buffer.position(0);
        byte[] bytes = new byte[4];
        buffer.get(bytes);
        // 6 is the 3-byte header plus one byte each for result, usb_config and usbms_ctl.
        FrameCollector<Frame> collector = new FrameCollector<>(new MinLengthFilter(6).and(frame -> {
            ByteBuffer bb = ByteBuffer.wrap(frame.getData());
            byte version = bb.get();
            short commandId = Utils.bb_to_short_le(new byte[]{bb.get(), bb.get()});
            return version == 1 && commandId == 12;
        }));
        // Registered ahead of the write so an immediate reply can still be collected.
        master.addFrameCollector(collector);
        master.writeData(BleOtaClient.getOtaUuid(), bytes, true);
        try {
            Frame frame = collector.nextResult();
            // When no frame matches, the caller gets an IOException instead of a map.
            if (frame == null) {
                BleOtaClient.executorOf(client).execute(() -> resultCallback.onError(new IOException("Device did not respond in time.")));
            } else {
                ByteBuffer bb = ByteBuffer.wrap(frame.getData());
                // Skips the header. The reads need 3 + 3 = 6 bytes, the filter's minimum.
                bb.position(3);
                byte result = bb.get();
                // The bytes are read in the order result, usb_config, usbms_ctl, and the map keys
                // use the same names. Each value is stored as a signed Byte.
                byte usb_config = bb.get();
                byte usbms_ctl = bb.get();
                Map<String, Object> map = new HashMap<>();
                map.put("result", result);
                map.put("usb_config", usb_config);
                map.put("usbms_ctl", usbms_ctl);
                Logger.log(map.toString());
                BleOtaClient.executorOf(client).execute(() -> resultCallback.onSuccess(map));
            }
        } catch (InterruptedException e) {
            Logger.logException(e);
            BleOtaClient.executorOf(client).execute(() -> resultCallback.onError(e));
            // Re-asserts the interrupt that catching the exception cleared.
            Thread.currentThread().interrupt();
        }
        // Reached on success, on a null frame and after an interrupt.
        master.removeFrameCollector(collector);
    }
}
