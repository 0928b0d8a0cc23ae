/*
 * Requests a reply under code 0x0006 and turns its three ints and one flag byte into a map keyed
 * total_kb, free_kb, rec_size_ps and no_free_size. doExecute registers the filter before writing,
 * blocks in nextResult, parses from offset 3 and then removes the filter. The result, or an error
 * on timeout or interrupt, is posted to the main thread through the client's executor.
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

class StorageCapacityTask extends BleOtaClient.CancellableCommand {
    final BleOtaClient client;
    final Callback wrapped;

    StorageCapacityTask(BleOtaClient client, BleMaster master, Callback callback, Callback wrapCallback) {
        client.super(master, callback);
        this.client = client;
        this.wrapped = wrapCallback;
    }

    @Override
    public void doExecute(CancelToken cancelToken) {
        Logger.info("getStorageCapacity");
        // Three bytes: command 0x01 followed by the 2-byte code; the request carries no payload.
        ByteBuffer request = ByteBuffer.allocate(3);
        request.put((byte) 0x01) // command
                .put(Utils.short_to_bb_le((short) 0x0006)); // 指令码
        request.position(0);
        byte[] data = new byte[request.remaining()];
        request.get(data);
        // The parsing below reads 16 bytes, the filter's minimum: the header, three little-endian
        // ints and one flag byte.
        FrameCollector<Frame> frameCollector = new FrameCollector<>(
                new MinLengthFilter(16).and(frame -> {
                    ByteBuffer reply = ByteBuffer.wrap(frame.getData());
                    byte command = reply.get();
                    short code = Utils.bb_to_short_le(new byte[]{reply.get(), reply.get()});
                    return command == (byte) 0x01
                            && code == (short) 0x0006;
                })
        );
        // The collector is added before the write so that an immediate reply is captured.
        master.addFrameCollector(frameCollector);
        master.writeData(BleOtaClient.getOtaUuid(), data, true);

        try {
            Frame result = frameCollector.nextResult();
            if (result == null) {
                // A null result means no matching frame arrived in time; the error goes to the
                // main thread just as a success would.
                BleOtaClient.executorOf(client).execute(() -> wrapped.onError(new IOException("Device did not respond in time.")));
            } else {
                ByteBuffer reply = ByteBuffer.wrap(result.getData());
                // Position 3 skips the command byte and code that the filter already matched, so
                // the reads start at the first int.
                reply.position(3);
                long total_kb = Utils.bb_to_int_le(new byte[]{reply.get(), reply.get(), reply.get(), reply.get()});
                long free_kb = Utils.bb_to_int_le(new byte[]{reply.get(), reply.get(), reply.get(), reply.get()});
                int rec_size_ps = Utils.bb_to_int_le(new byte[]{reply.get(), reply.get(), reply.get(), reply.get()});
                byte no_free_size = reply.get();
                // Values are boxed as Long, Long, Integer and Byte. The first two are int results
                // widened to long, so consumers must cast them to Long, not Integer.
                Map<String, Object> map = new HashMap<>();
                map.put("total_kb", total_kb);
                map.put("free_kb", free_kb);
                map.put("rec_size_ps", rec_size_ps);
                map.put("no_free_size", no_free_size);
                Logger.info(map.toString());
                BleOtaClient.executorOf(client).execute(() -> wrapped.onSuccess(map));
            }
        } catch (InterruptedException e) {
            // On interrupt, the error is posted first and the flag restored after. The collector
            // below is still removed because this catch does not rethrow.
            Logger.error(e);
            BleOtaClient.executorOf(client).execute(() -> wrapped.onError(e));
            Thread.currentThread().interrupt();
        }

        master.removeFrameCollector(frameCollector);
    }

}
