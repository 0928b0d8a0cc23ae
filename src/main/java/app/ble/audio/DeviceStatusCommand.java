/*
 * Queries a BLE device for a status record and hands the decoded fields to a result callback.
 * doExecute writes a three-byte request to the OTA characteristic through the master, then waits
 * on a frame collector for the matching reply. It decodes bytes 3 to 11 of that reply into a map
 * and posts either the map or an error onto the client's executor. The collector is registered
 * before the write and removed once the wait ends, whether it ends by reply, timeout or interrupt.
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
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Map;

class DeviceStatusCommand extends BleOtaClient.CancellableCommand {

    private final BleOtaClient client;
    private final Callback<Map<String, Object>> resultCallback;

    DeviceStatusCommand(BleOtaClient client, BleMaster master,
                        Callback callback, Callback<Map<String, Object>> resultCallback) {
        // CancellableCommand is an inner class of BleOtaClient, so the client serves as the
        // enclosing instance for the superclass constructor.
        client.super(master, callback);
        this.client = client;
        this.resultCallback = resultCallback;
    }

    @Override
    public void doExecute(CancelToken cancelToken) {
        Logger.log("getDeviceStatus");
        ByteBuffer buffer = ByteBuffer.allocate(3);
        ((Buffer) buffer.put((byte) 0x01).put(Utils.short_to_bb_le((short) 0x03))).position(0);
        byte[] data = new byte[3];
        buffer.get(data);
        // Only frames of at least the 12 bytes read below that echo this header, command 0x01 and
        // code 3 read little-endian, count as the reply.
        FrameCollector<Frame> collector = new FrameCollector<>(new MinLengthFilter(12)
                .and(frame -> {
                    ByteBuffer bb = ByteBuffer.wrap(frame.getData());
                    byte command = bb.get();
                    short code = Utils.bb_to_short_le(new byte[]{bb.get(), bb.get()});
                    return command == (byte) 0x01 && code == 0x03;
                }));

        // Registering before the write lets a reply that arrives right after the write still be
        // collected.
        master.addFrameCollector(collector);
        master.writeData(BleOtaClient.getOtaUuid(), data, true);
        try {
            Frame frame = collector.nextResult();
            // A null result is reported as a timeout.
            if (frame == null) {
                BleOtaClient.executorOf(client).execute(() -> resultCallback.onError(new IOException("Device did not respond in time.")));
            } else {
                ByteBuffer reply = ByteBuffer.wrap(frame.getData());
                ((Buffer) reply).position(3);
                byte brtHighByte = reply.get();
                byte brtLowByte = reply.get();
                // Bytes 5 and 6 are read and discarded so the next reads start at byte 7.
                reply.get();
                reply.get();
                // Bytes 3 and 4 are swapped before conversion, so a reply holding 0x12, 0x34
                // passes {0x34, 0x12}.
                String brtValue = Utils.hexByteToHexString(new byte[]{brtLowByte, brtHighByte});
                // Bytes 7 to 11 are the last five fields, and index 11 is still inside the 12-byte
                // minimum.
                byte uDiskState = reply.get();
                byte privacyState = reply.get();
                byte keyState = reply.get();
                byte micMode = reply.get();
                byte usbmsCtlMode = reply.get();
                Map<String, Object> results = new HashMap<>();
                results.put("state", brtValue);
                results.put("u_disk", uDiskState);
                results.put("privacy", privacyState);
                results.put("key_state", keyState);
                results.put("mic_mode", micMode);
                results.put("usbms_ctl", usbmsCtlMode);
                Logger.log(results.toString());
                // Results are delivered on the client's executor, not on the thread running the
                // command.
                BleOtaClient.executorOf(client).execute(() -> resultCallback.onSuccess(results));
            }
        } catch (InterruptedException e) {
            Logger.logError(e);
            BleOtaClient.executorOf(client).execute(() -> this.resultCallback.onError(e));
            // Restores the interrupt flag after reporting the error, so callers still see the
            // interruption.
            Thread.currentThread().interrupt();
        }
        master.removeFrameCollector(collector);
    }

}
