/*
 * Starts a recording in the given scene and reports the session the device opens for it. The
 * 5-byte request is version 1, command id 0x14, a fixed 0x01 byte and the scene. The reply is
 * recognised by version 1 and id 24, with at least 13 bytes. The four fields after the header are
 * read in the order session_id, scene, start, result, which is the same layout the pause and
 * resume commands parse. The map goes to resultCallback on the client's executor, a missing reply
 * or an interrupt goes to onError, and the collector is removed afterwards.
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

class StartRecordCommand extends BleOtaClient.CancellableCommand {

    final BleOtaClient client;
    final byte scene;
    final Callback resultCallback;

    StartRecordCommand(BleOtaClient client, BleMaster master, Callback errorCallback, byte scene, Callback resultCallback) {
        client.super(master, errorCallback);
        this.client = client;
        this.scene = scene;
        this.resultCallback = resultCallback;
    }

    @Override
    public void doExecute(CancelToken cancelToken) {
        Logger.log("startRecord");
        // Request: version byte, little-endian command id, 0x01 and scene
        ByteBuffer buffer = ByteBuffer.allocate(5);
        buffer.put((byte) 0x01)
                .put(Utils.short_to_bb_le((short) 0x14))
                .put((byte) 0x01)
                .put(scene);
        // Rewinds so get copies all five bytes from index 0.
        buffer.position(0);
        byte[] bytes = new byte[5];
        buffer.get(bytes);
        // The device answers with command id 24
        FrameCollector<Frame> collector = new FrameCollector<>(new MinLengthFilter(13).and(frame -> {
            ByteBuffer bb = ByteBuffer.wrap(frame.getData());
            byte version = bb.get();
            short commandId = Utils.bb_to_short_le(new byte[]{bb.get(), bb.get()});
            return version == 1 && commandId == 24;
        }));
        // Registered before writing so that a fast reply is still caught.
        master.addFrameCollector(collector);
        master.writeData(BleOtaClient.getOtaUuid(), bytes, true);
        try {
            Frame frame = collector.nextResult();
            // No matching frame leads to an IOException instead of a session map.
            if (frame == null) {
                BleOtaClient.executorOf(client).execute(() -> resultCallback.onError(new IOException("Device did not respond in time.")));
            } else {
                ByteBuffer bb = ByteBuffer.wrap(frame.getData());
                // Skips the header. The reads need 3 + 4 + 1 + 4 + 1 = 13 bytes, the filter's
                // minimum.
                bb.position(3);
                int session_id = Utils.bb_to_int_le(new byte[]{bb.get(), bb.get(), bb.get(), bb.get()});
                // This local scene shadows the field, so the map gets the scene echoed in the
                // reply rather than the one that was sent.
                byte scene = bb.get();
                // start is a signed int, so a little-endian value above 0x7FFFFFFF shows as
                // negative.
                int start = Utils.bb_to_int_le(new byte[]{bb.get(), bb.get(), bb.get(), bb.get()});
                byte result = bb.get();
                Map<String, Object> map = new HashMap<>();
                map.put("session_id", session_id);
                map.put("scene", scene);
                map.put("start", start);
                map.put("result", result);
                Logger.log(map.toString());
                BleOtaClient.executorOf(client).execute(() -> resultCallback.onSuccess(map));
            }
        } catch (InterruptedException e) {
            Logger.logException(e);
            BleOtaClient.executorOf(client).execute(() -> resultCallback.onError(e));
            // The catch cleared the interrupt flag, so it is set again for callers up the stack.
            Thread.currentThread().interrupt();
        }
        // Reached after success, after a null frame and after an interrupt.
        master.removeFrameCollector(collector);
    }
}
