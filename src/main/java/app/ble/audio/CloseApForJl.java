package app.ble.audio;

import logging.Logger;

import com.rallero.ble.Callback;
import com.rallero.ble.Utils;
import com.rallero.ble.frame.Frame;
import com.rallero.ble.frame.FrameCollector;
import com.rallero.ble.frame.FrameFilter;
import com.rallero.ble.frame.MinLengthFilter;
import com.rallero.ble.master.BleMaster;
import com.rallero.command.CancelToken;

import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Map;

/**
 * Sends command 16 and reports the status byte from the device's reply.
 */
class CloseApForJl extends BleOtaClient.CancellableCommand {
    final BleOtaClient client;
    final Callback listener;

    CloseApForJl(BleOtaClient client, BleMaster master, Callback errorListener,
                 Callback listener) {
        client.super(master, errorListener);
        this.client = client;
        this.listener = listener;
    }

    @Override
    public void doExecute(CancelToken token) {
        Logger.log("closeAPForJL");
        ByteBuffer request = ByteBuffer.allocate(3);
        // 3 bytes: start 1 and command 16, with no payload.
        request.put((byte) 1) // 起始字符
                .put(Utils.short_to_bb_le((short) 16)); // command
        ((Buffer) request).position(0);
        byte[] closeApForJl = new byte[3];
        request.get(closeApForJl);
        // The reply echoes command 16.
        final FrameFilter<Frame> frameFilter = new MinLengthFilter(4).and(
                frame -> {
                    ByteBuffer byteBuffer = ByteBuffer.wrap(frame.getData());
                    byte startChar = byteBuffer.get();
                    short command = Utils.bb_to_short_le(new byte[]{byteBuffer.get(), byteBuffer.get()});
                    return startChar == 0x01 && command == 16;
                });
        FrameCollector<Frame> frameCollector = new FrameCollector<>(frameFilter);
        master.addFrameCollector(frameCollector);
        // The write result is ignored, so a failed write surfaces only as the timeout error below.
        master.writeData(BleOtaClient.getOtaUuid(), closeApForJl, true);
        try {
            final Frame frame = frameCollector.nextResult();
            if (frame == null) {
                BleOtaClient.executorOf(client).execute(() -> listener.onError(new IOException("Device did not respond in time.")));
            } else {
                final ByteBuffer byteBuffer = ByteBuffer.wrap(frame.getData());
                ((Buffer) byteBuffer).position(3);
                final byte status = byteBuffer.get();
                Map<String, Object> map = new HashMap<>();
                map.put("status", status);
                Logger.log(map.toString());
                BleOtaClient.executorOf(client).execute(() -> listener.onSuccess(map));
            }
        } catch (InterruptedException e) {
            Logger.logError(e);
            BleOtaClient.executorOf(client).execute(() -> listener.onError(e));
            // Keeps the interrupt visible to the calling thread.
            Thread.currentThread().interrupt();
        }
        // Removing the collector stops it from catching later command-16 frames.
        master.removeFrameCollector(frameCollector);
    }
}
