/*
 * Sends a stop-record command (action 1, command 23) over the OTA characteristic and waits for one
 * matching reply. The reply's session id, stop source, file-exists flag and file size are decoded
 * into a map that is handed to onSuccess. A missing reply, a too-short reply or an interrupt goes
 * to onError instead. Each callback runs on the client's executor, and the collector is registered
 * before the write and removed at the end.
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

class StopRecordTask extends BleOtaClient.CancellableCommand {
    final BleOtaClient client;
    final Callback resultCallback;

    StopRecordTask(BleOtaClient client, BleMaster master, Callback errorCallback, Callback resultCallback) {
        client.super(master, errorCallback);
        this.client = client;
        this.resultCallback = resultCallback;
    }

    @Override
    public void doExecute(CancelToken token) {
        Logger.info("stopRecord");

        // The request is 3 bytes: action byte 1, then command 23 as a little-endian short.
        ByteBuffer request = ByteBuffer.allocate(3);
        request.put((byte) 1)
                .put(Utils.short_to_bb_le((short) 23));
        // Rewinds the buffer so that get copies all of it from the start into data.
        request.position(0);
        byte[] data = new byte[request.limit()];
        request.get(data);

        FrameCollector<Frame> responseCollector = new FrameCollector<>(new MinLengthFilter(3).and(frame -> {
            ByteBuffer frameData = ByteBuffer.wrap(frame.getData());
            byte response_action = frameData.get();
            short command = Utils.bb_to_short_le(new byte[]{frameData.get(), frameData.get()});
            return response_action == 1 && command == 23;
        }));

        // Registering before writeData ensures that a reply arriving immediately is collected.
        master.addFrameCollector(responseCollector);
        master.writeData(BleOtaClient.getOtaUuid(), data, true);

        try {
            Frame resultFrame = responseCollector.nextResult();
            // A null from nextResult is treated as the device not answering in time.
            if (resultFrame == null) {
                BleOtaClient.executorOf(client)
                        .execute(() -> resultCallback.onError(new IOException("Device did not respond in time.")));
            } else if (resultFrame.getData().length < 13) {
                BleOtaClient.executorOf(client)
                        .execute(() -> resultCallback.onError(new IOException("Invalid response from device.")));
            } else {
                ByteBuffer resultData = ByteBuffer.wrap(resultFrame.getData());
                // Skips the action and command bytes that the filter already matched.
                resultData.position(3);
                int session_id = Utils.bb_to_int_le(new byte[]{resultData.get(), resultData.get(), resultData.get(),
                        resultData.get()});
                byte stop_src = resultData.get();
                byte file_exist = resultData.get();
                int file_size = Utils.bb_to_int_le(new byte[]{resultData.get(), resultData.get(), resultData.get(),
                        resultData.get()});
                HashMap<String, Object> result = new HashMap<>();
                result.put("session_id", session_id);
                result.put("stop_src", stop_src);
                result.put("file_exist", file_exist);
                result.put("file_size", file_size);
                Logger.info(result.toString());
                BleOtaClient.executorOf(client)
                        .execute(() -> resultCallback.onSuccess(result));
            }
        } catch (InterruptedException e) {
            Logger.error(e);
            BleOtaClient.executorOf(client)
                    .execute(() -> resultCallback.onError(e));
            Thread.currentThread().interrupt(); // Re-assert the interrupted status
        }

        // Runs after both success and interrupt, since neither branch returns early.
        master.removeFrameCollector(responseCollector);
    }
}
