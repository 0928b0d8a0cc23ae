/*
 * Reads the ssn and firmware details by sending a 3-byte command-2 request. It then waits for a
 * command-2 reply of at least 64 bytes, the same reply layout that BindDevice decodes. Bytes 3..58
 * give the ssn, byte 59 the version flag, bytes 60..62 the version value and byte 63 the bind
 * byte. These go into a map passed to the listener on the client's executor. No reply or an
 * interrupt leads to onError, and the collector is removed afterwards.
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

class GetSsn extends BleOtaClient.CancellableCommand {
    final BleOtaClient client;
    final Callback listener;

    GetSsn(BleOtaClient client, BleMaster master, Callback errorListener, Callback listener) {
        client.super(master, errorListener);
        this.client = client;
        this.listener = listener;
    }

    @Override
    public void doExecute(CancelToken token) {
        Logger.log("getSSN");
        // Only the start byte and the command are sent; this request has no payload.
        ByteBuffer request = ByteBuffer.allocate(3);
        request.put((byte) 1) // 起始字符
                .put(Utils.short_to_bb_le((short) 2)); // command
        ((Buffer) request).position(0);
        byte[] getSsn = new byte[3];
        request.get(getSsn);
        // The 64-byte minimum equals the span decoded below, so none of the reads past offset 3
        // runs beyond the frame.
        final FrameFilter<Frame> frameFilter = new MinLengthFilter(64).and(
                frame -> {
                    ByteBuffer byteBuffer = ByteBuffer.wrap(frame.getData());
                    byte startChar = byteBuffer.get();
                    short command = Utils.bb_to_short_le(new byte[]{byteBuffer.get(), byteBuffer.get()});
                    return startChar == 0x01 && command == 2;
                });
        FrameCollector<Frame> frameCollector = new FrameCollector<>(frameFilter);
        // Registered before writing so the reply cannot arrive unobserved.
        master.addFrameCollector(frameCollector);
        master.writeData(BleOtaClient.getOtaUuid(), getSsn, true);
        try {
            final Frame frame = frameCollector.nextResult();
            // A null result from nextResult is treated as the device not answering in time.
            if (frame == null) {
                BleOtaClient.executorOf(client).execute(() -> listener.onError(new IOException("Device did not respond in time.")));
            } else {
                final ByteBuffer byteBuffer = ByteBuffer.wrap(frame.getData());
                ((Buffer) byteBuffer).position(3);
                final byte[] ssnBytes = new byte[56];
                byteBuffer.get(ssnBytes);
                // Default charset. The zero bytes padding the 56-byte field are trimmed.
                final String ssn = new String(ssnBytes).trim();
                final String fwVersionFlag = new String(new byte[]{byteBuffer.get()});
                // Three version bytes plus a zero fourth input, leaving byte 63 for bind.
                final int fwVersionValue = Utils.bb_to_int_le(new byte[]{byteBuffer.get(), byteBuffer.get(), byteBuffer.get(), (byte) 0x00});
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
            // The interrupt flag is restored after the error is reported.
            Thread.currentThread().interrupt();
        }
        master.removeFrameCollector(frameCollector);
    }
}
