/*
 * Asks the device for its bind information with a 6-byte command-1 request, then waits for a
 * command-2 reply of at least 64 bytes. The reply is decoded into ssn, firmware version flag,
 * firmware version value and the bind byte, put in a map and passed to the listener through the
 * client's executor. A missing reply or an interrupt goes to onError instead. The frame collector
 * is registered before the write and removed once the wait ends.
 */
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

class BindDevice extends BleOtaClient.CancellableCommand {
    final BleOtaClient client;
    final Callback listener;

    BindDevice(BleOtaClient client, BleMaster master, Callback errorListener,
               Callback listener) {
        // The qualified super call is needed because the base class is an inner class of
        // BleOtaClient.
        client.super(master, errorListener);
        this.client = client;
        this.listener = listener;
    }

    @Override
    public void doExecute(CancelToken token) {
        Logger.log("requestBind");
        ByteBuffer request = ByteBuffer.allocate(6);
        request.put((byte) 1) // 起始字符
                .put(Utils.short_to_bb_le((short) 1)) // command
                .put((byte) 2)
                .put((byte) 1)
                .put((byte) 0);
        ((Buffer) request).position(0);
        byte[] requestBind = new byte[6];
        request.get(requestBind);

        // The minimum of 64 matches the bytes decoded below: 3 header bytes, 56 ssn bytes, 1 flag
        // byte, 3 version bytes and 1 bind byte.
        final FrameFilter<Frame> frameFilter = new MinLengthFilter(64).and(
                frame -> {
                    ByteBuffer byteBuffer = ByteBuffer.wrap(frame.getData());
                    byte startChar = byteBuffer.get();
                    short command = Utils.bb_to_short_le(new byte[]{byteBuffer.get(), byteBuffer.get()});
                    return startChar == 0x01 && command == 2;
                });
        FrameCollector<Frame> frameCollector = new FrameCollector<>(frameFilter);
        master.addFrameCollector(frameCollector);
        master.writeData(BleOtaClient.getOtaUuid(), requestBind, true);
        try {
            final Frame frame = frameCollector.nextResult();
            if (frame == null) {
                BleOtaClient.executorOf(client).execute(() -> listener.onError(new IOException("Device did not respond in time.")));
            } else {
                // Skipping the 3-byte header puts the ssn field at bytes 3..58.
                final ByteBuffer byteBuffer = ByteBuffer.wrap(frame.getData());
                ((Buffer) byteBuffer).position(3);
                final byte[] ssnBytes = new byte[56];
                byteBuffer.get(ssnBytes);
                // Decoded with the platform default charset. The zero bytes padding the 56-byte
                // field are trimmed.
                final String ssn = new String(ssnBytes).trim();
                // The flag at byte 59 becomes a one-character string in the default charset.
                final String fwVersionFlag = new String(new byte[]{byteBuffer.get()});
                // Bytes 60..62 are joined with a zero fourth input, so only three reply bytes
                // contribute to the value.
                final int fwVersionValue = Utils.bb_to_int_le(new byte[]{byteBuffer.get(), byteBuffer.get(), byteBuffer.get(), (byte) 0x00});
                // The bind byte is the last decoded byte, at offset 63.
                final byte bind = byteBuffer.get();
                Map<String, Object> map = new HashMap<>();
                map.put("ssn", ssn);
                map.put("fw_version_flag", fwVersionFlag);
                map.put("fw_version_value", fwVersionValue);
                map.put("bind", bind);
                Logger.log(map.toString());
                BleOtaClient.executorOf(client).execute(() -> listener.onSuccess(map));
            }
        } catch (InterruptedException e) {
            Logger.logError(e);
            BleOtaClient.executorOf(client).execute(() -> listener.onError(e));
            // The interrupt flag is set again once the error has been handed to the executor.
            Thread.currentThread().interrupt();
        }
        master.removeFrameCollector(frameCollector);
    }
}
