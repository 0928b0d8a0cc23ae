/*
 * Asks the device to pause the recording session whose id was given, then reports the session
 * fields the device returns. The 7-byte request is version 1, command id 0x15 and the session id.
 * The collector accepts the first frame of at least 13 bytes with version 1 and id 21. Matching
 * uses the header only, so the session_id in the map is whatever the reply carries. The map
 * reaches resultCallback on the client's executor, failures reach its onError, and the collector
 * is removed afterwards.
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

class PauseRecordCommand extends BleOtaClient.CancellableCommand {

    final BleOtaClient client;
    final int sessionId;
    final Callback resultCallback;

    PauseRecordCommand(BleOtaClient client, BleMaster master, Callback errorCallback, int sessionId, Callback resultCallback) {
        client.super(master, errorCallback);
        this.client = client;
        this.sessionId = sessionId;
        this.resultCallback = resultCallback;
    }

    @Override
    public void doExecute(CancelToken cancelToken) {
        Logger.log("pauseRecord");
        // Request: version byte, little-endian command id and little-endian session id
        ByteBuffer buffer = ByteBuffer.allocate(7);
        buffer.put((byte) 0x01)
                .put(Utils.short_to_bb_le((short) 0x15))
                .put(Utils.int_to_bb_le(sessionId));
        buffer.position(0);
        byte[] bytes = new byte[7];
        buffer.get(bytes);
        // 13 is 3 header bytes, plus 4 for the session id, 1 for scene, 4 for start and 1 for
        // result.
        FrameCollector<Frame> collector = new FrameCollector<>(new MinLengthFilter(13).and(frame -> {
            ByteBuffer bb = ByteBuffer.wrap(frame.getData());
            byte version = bb.get();
            short commandId = Utils.bb_to_short_le(new byte[]{bb.get(), bb.get()});
            return version == 1 && commandId == 21;
        }));
        // Added before writeData so that a reply arriving immediately can be matched.
        master.addFrameCollector(collector);
        master.writeData(BleOtaClient.getOtaUuid(), bytes, true);
        try {
            Frame frame = collector.nextResult();
            // No matching frame is turned into an IOException for the caller.
            if (frame == null) {
                BleOtaClient.executorOf(client).execute(() -> resultCallback.onError(new IOException("Device did not respond in time.")));
            } else {
                ByteBuffer bb = ByteBuffer.wrap(frame.getData());
                // Skips the header. The reads need 13 bytes, the filter's minimum.
                bb.position(3);
                // This local holds the id from the reply and is separate from the sessionId field
                // that was sent.
                int session_id = Utils.bb_to_int_le(new byte[]{bb.get(), bb.get(), bb.get(), bb.get()});
                byte scene = bb.get();
                // start is a signed int, so a little-endian value above 0x7FFFFFFF appears
                // negative in the map.
                int start = Utils.bb_to_int_le(new byte[]{bb.get(), bb.get(), bb.get(), bb.get()});
                // result is the last of the 13 bytes, at offset 12.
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
            // Puts back the interrupt flag that was cleared when InterruptedException was caught.
            Thread.currentThread().interrupt();
        }
        master.removeFrameCollector(collector);
    }
}
