/*
 * Sends the phone's current Unix time in seconds to the device under code 0x0004 and reports the
 * reply. doExecute registers a reply filter, writes the request and blocks in nextResult. It then
 * posts a map of time_stamp, time_zone and, when a ninth byte is present, has_stat to the main
 * thread. A timeout or an interrupt is posted as an error instead.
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

class SetTimeTask extends BleOtaClient.CancellableCommand {
    final BleOtaClient client;
    final Callback wrapped;

    SetTimeTask(BleOtaClient client, BleMaster master, Callback callback, Callback wrapCallback) {
        client.super(master, callback);
        this.client = client;
        this.wrapped = wrapCallback;
    }

    @Override
    public void doExecute(CancelToken cancelToken) {
        Logger.info("setTime");
        // Eight bytes: command, 2-byte code, four bytes of seconds and a trailing zero byte.
        // Dividing by 1000 turns milliseconds into seconds, and the int cast keeps the low 32
        // bits.
        final ByteBuffer request = ByteBuffer.allocate(8);
        request.put((byte) 0x01) // command
                .put(Utils.short_to_bb_le((short) 0x0004)) // 指令码
                .put(Utils.int_to_bb_le((int) (System.currentTimeMillis() / 1_000L)))
                .put((byte) 0x00);
        request.position(0);
        byte[] data = new byte[request.remaining()];
        request.get(data);
        final FrameCollector<Frame> frameCollector = new FrameCollector<>(
                new MinLengthFilter(8).and(frame -> {
                    ByteBuffer reply = ByteBuffer.wrap(frame.getData());
                    byte command = reply.get();
                    short code = Utils.bb_to_short_le(new byte[]{reply.get(), reply.get()});
                    return command == (byte) 0x01
                            && code == (short) 0x0004;
                })
        );
        master.addFrameCollector(frameCollector);

        master.writeData(BleOtaClient.getOtaUuid(), data, true);

        try {
            final Frame frame = frameCollector.nextResult();

            if (frame == null) {
                BleOtaClient.executorOf(client).execute(() -> wrapped.onError(new IOException("Device did not respond in time.")));
            } else {
                ByteBuffer timeBb = ByteBuffer.wrap(frame.getData());
                // Position 3 skips the command byte and code that the filter already matched.
                timeBb.position(3);
                int timestamp = Utils.bb_to_int_le(new byte[]{timeBb.get(), timeBb.get(), timeBb.get(), timeBb.get()});
                byte timezone = timeBb.get();
                // Values are boxed as Integer for time_stamp and Byte for time_zone and has_stat,
                // so consumers must cast to those types.
                Map<String, Object> resultMap = new HashMap<>();
                resultMap.put("time_stamp", timestamp);
                resultMap.put("time_zone", timezone);
                if (timeBb.hasRemaining())
                    resultMap.put("has_stat", timeBb.get());
                Logger.info(resultMap.toString());
                BleOtaClient.executorOf(client).execute(() -> wrapped.onSuccess(resultMap));
            }
        } catch (InterruptedException e) {
            Logger.error(e);
            BleOtaClient.executorOf(client).execute(() -> wrapped.onError(e));
            Thread.currentThread().interrupt();
        }
        // Reached on success, timeout and interrupt alike, since the catch posts the error without
        // rethrowing.
        master.removeFrameCollector(frameCollector);
    }
}
