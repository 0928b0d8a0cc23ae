/*
 * Asks the device for its battery state and reports it through resultCallback. doExecute builds a
 * 3-byte request and registers a frame collector that takes the first reply with version 1 and id
 * 9. It then writes the request to the OTA characteristic and blocks on the collector. The two
 * bytes after the reply header become a map with the keys charging and volume, which is passed to
 * onSuccess on the client's executor. A missing reply or an interrupt goes to onError instead, and
 * the collector is removed once waiting ends.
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

class BatteryStatusCommand extends BleOtaClient.CancellableCommand {

    final BleOtaClient client;
    final Callback resultCallback;

    /**
     * The qualified client.super call is required because CancellableCommand is an inner class of
     * BleOtaClient. The same client is kept so that its executor can be reached later.
     */
    BatteryStatusCommand(BleOtaClient client, BleMaster master, Callback errorCallback, Callback resultCallback) {
        client.super(master, errorCallback);
        this.client = client;
        this.resultCallback = resultCallback;
    }

    @Override
    public void doExecute(CancelToken cancelToken) {
        Logger.log("getBatteryStatus");
        // Request: version byte and little-endian command id
        ByteBuffer buffer = ByteBuffer.allocate(3);
        buffer.put((byte) 0x01)
                .put(Utils.short_to_bb_le((short) 0x09));
        // The puts left the position at 3, so it is rewound before get copies from index 0. With
        // id 9 the array reads 01 09 00.
        buffer.position(0);
        byte[] bytes = new byte[3];
        buffer.get(bytes);
        // The 5-byte minimum covers the three reads below and the reply's two. Only replies with
        // version 1 and id 9 match.
        FrameCollector<Frame> collector = new FrameCollector<>(new MinLengthFilter(5).and(frame -> {
            ByteBuffer bb = ByteBuffer.wrap(frame.getData());
            byte version = bb.get();
            short commandId = Utils.bb_to_short_le(new byte[]{bb.get(), bb.get()});
            return version == 1 && commandId == 9;
        }));
        // The collector is registered before the write, so a reply that comes back at once can
        // still be matched.
        master.addFrameCollector(collector);
        master.writeData(BleOtaClient.getOtaUuid(), bytes, true);
        try {
            Frame frame = collector.nextResult();
            // A null from nextResult means no matching frame was delivered. It reaches the caller
            // as an IOException rather than as a result map.
            if (frame == null) {
                BleOtaClient.executorOf(client).execute(() -> resultCallback.onError(new IOException("Device did not respond in time.")));
            } else {
                ByteBuffer bb = ByteBuffer.wrap(frame.getData());
                // Skips the header. The reads need 3 + 2 = 5 bytes, the filter's minimum.
                bb.position(3);
                // Both values are signed Java bytes stored boxed as Byte, so a raw 0xFF appears in
                // the map as -1.
                byte charging = bb.get();
                byte volume = bb.get();
                Map<String, Object> map = new HashMap<>();
                map.put("charging", charging);
                map.put("volume", volume);
                Logger.log(map.toString());
                BleOtaClient.executorOf(client).execute(() -> resultCallback.onSuccess(map));
            }
        } catch (InterruptedException e) {
            Logger.logException(e);
            BleOtaClient.executorOf(client).execute(() -> resultCallback.onError(e));
            // Catching InterruptedException clears the thread's interrupt flag, so it is set again
            // here for code further up the stack.
            Thread.currentThread().interrupt();
        }
        master.removeFrameCollector(collector);
    }
}
