/*
 * Asks the device to delete the file whose int id was given to the constructor, and reports the
 * device's result byte. The 7-byte request carries version 1, command id 0x1E and the file id. The
 * collector accepts only a reply with version 1, id 31 and the same file id, so answers about
 * other files are ignored. The byte that follows that 7-byte header is stored under result and
 * passed to resultCallback on the client's executor. No reply or an interrupt goes to onError, and
 * the collector is deregistered after waiting.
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

class DeleteFileCommand extends BleOtaClient.CancellableCommand {

    final BleOtaClient client;
    final int fileId;
    final Callback resultCallback;

    DeleteFileCommand(BleOtaClient client, BleMaster master, Callback errorCallback, int fileId, Callback resultCallback) {
        client.super(master, errorCallback);
        this.client = client;
        this.fileId = fileId;
        this.resultCallback = resultCallback;
    }

    @Override
    public void doExecute(CancelToken cancelToken) {
        Logger.log("deleteFile");
        // Request: version byte, little-endian command id and little-endian file id
        ByteBuffer buffer = ByteBuffer.allocate(7);
        buffer.put((byte) 0x01)
                .put(Utils.short_to_bb_le((short) 0x1E))
                .put(Utils.int_to_bb_le(fileId));
        buffer.position(0);
        byte[] bytes = new byte[7];
        // The puts left the position at 7, so the rewind above lets this get copy all seven bytes
        // from index 0.
        buffer.get(bytes);
        // The device answers with command id 31 followed by the same file id
        FrameCollector<Frame> collector = new FrameCollector<>(new MinLengthFilter(7).and(frame -> {
            ByteBuffer bb = ByteBuffer.wrap(frame.getData());
            byte version = bb.get();
            short commandId = Utils.bb_to_short_le(new byte[]{bb.get(), bb.get()});
            // This local fileId shadows the field, which is why the comparison below uses
            // this.fileId to reach the requested id.
            int fileId = Utils.bb_to_int_le(new byte[]{bb.get(), bb.get(), bb.get(), bb.get()});
            return version == 1 && commandId == 31 && fileId == this.fileId;
        }));
        // Registered before the write so that an immediate reply is not missed.
        master.addFrameCollector(collector);
        master.writeData(BleOtaClient.getOtaUuid(), bytes, true);
        try {
            Frame frame = collector.nextResult();
            // Null means no matching frame arrived. The caller receives an IOException instead of
            // a map.
            if (frame == null) {
                BleOtaClient.executorOf(client).execute(() -> resultCallback.onError(new IOException("Device did not respond in time.")));
            } else {
                ByteBuffer bb = ByteBuffer.wrap(frame.getData());
                bb.position(7);
                // The byte is not interpreted here. It is forwarded as a signed Byte, so 0x80
                // would appear as -128.
                byte result = bb.get();
                Map<String, Object> map = new HashMap<>();
                map.put("result", result);
                Logger.log(map.toString());
                BleOtaClient.executorOf(client).execute(() -> resultCallback.onSuccess(map));
            }
        } catch (InterruptedException e) {
            Logger.logException(e);
            BleOtaClient.executorOf(client).execute(() -> resultCallback.onError(e));
            // Re-sets the interrupt flag that catching InterruptedException cleared.
            Thread.currentThread().interrupt();
        }
        // Reached after the success branch, the null branch and the interrupt handler alike.
        master.removeFrameCollector(collector);
    }
}
