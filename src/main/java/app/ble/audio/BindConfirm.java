/*
 * Sends a bind-confirm request that carries a pair code, then blocks until a matching reply
 * arrives or the collector gives up. The pair code comes from BleOtaClient.computePairCode, called
 * with "81" and the last two characters of ssn. A frame collector is registered before the write.
 * Its single result is parsed into a map of refuse cause, version, time zone and, when present,
 * microphone settings. The map or an error goes to the listener through the client's executor, and
 * the collector is removed on both the reply and interrupt paths.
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

/**
 * Confirms a bind using a pair code derived from the last two characters of ssn.
 */
class BindConfirm extends BleOtaClient.CancellableCommand {
    final BleOtaClient client;
    final String ssn;
    final Callback listener;

    BindConfirm(BleOtaClient client, BleMaster master, Callback errorListener,
                String ssn, Callback listener) {
        // CancellableCommand is an inner class of BleOtaClient, so its constructor needs the
        // qualified client.super call to bind the enclosing instance.
        client.super(master, errorListener);
        this.client = client;
        this.ssn = ssn;
        this.listener = listener;
    }

    @Override
    public void doExecute(CancelToken token) {
        Logger.log("bindConfirm");
        // ssn must be non-null and at least two characters long; a shorter value makes substring
        // throw before anything is sent.
        String pairCode = BleOtaClient.computePairCode("81", ssn.substring(ssn.length() - 2));
        ByteBuffer request = ByteBuffer.allocate(24);
        // 24 bytes: start 1, command 1, payload 2, 1, 1, a 16-byte fixed string and the pair
        // code. The code must encode to at most 2 bytes, or put overflows; fewer bytes leave
        // trailing zeros.
        request.put((byte) 1) // 起始字符
                .put(Utils.short_to_bb_le((short) 1)) // command
                .put((byte) 2)
                .put((byte) 1)
                .put((byte) 1)
                .put("1234567890000000".getBytes())
                .put(pairCode.getBytes());
        ((Buffer) request).position(0);
        // The buffer was rewound to position 0, so get copies all 24 bytes, including any zero
        // padding after the pair code.
        byte[] confirmBind = new byte[24];
        request.get(confirmBind);

        // A frame is claimed only if it starts with 0x01 and bytes 1..2 decode to command 1; other
        // replies are left for other collectors.
        final FrameFilter<Frame> frameFilter = new MinLengthFilter(7).and(
                frame -> {
                    ByteBuffer byteBuffer = ByteBuffer.wrap(frame.getData());
                    byte startChar = byteBuffer.get();
                    short command = Utils.bb_to_short_le(new byte[]{byteBuffer.get(), byteBuffer.get()});
                    return startChar == 0x01 && command == 1;
                });
        FrameCollector<Frame> frameCollector = new FrameCollector<>(frameFilter);
        // The collector is added before the write so a reply arriving right after the write is not
        // missed.
        master.addFrameCollector(frameCollector);
        master.writeData(BleOtaClient.getOtaUuid(), confirmBind, true);
        try {
            final Frame frame = frameCollector.nextResult();
            // A null result means no matching frame arrived and is reported as a timeout
            // IOException.
            if (frame == null) {
                BleOtaClient.executorOf(client).execute(() -> listener.onError(new IOException("Device did not respond in time.")));
            } else {
                // Position 3 skips the start byte and command; bytes 3..6 then hold refuse cause,
                // a 2-byte version and the time zone.
                final ByteBuffer byteBuffer = ByteBuffer.wrap(frame.getData());
                ((Buffer) byteBuffer).position(3);
                final byte refuseCause = byteBuffer.get();
                final short version = Utils.bb_to_short_le(new byte[]{byteBuffer.get(), byteBuffer.get()});
                final byte timeZone = byteBuffer.get();
                Map<String, Object> map = new HashMap<>();
                map.put("refuse_cause", refuseCause);
                map.put("version", version);
                map.put("time_zone", timeZone);
                // Only a reply longer than 7 bytes carries the microphone fields, read from bytes
                // 7..9; adc gain is kept as a hex string, the others as bytes.
                if (byteBuffer.hasRemaining()) {
                    final byte micMode = byteBuffer.get();
                    final byte micGain = byteBuffer.get();
                    final String adcGain = Utils.hexByteToHexString(new byte[]{byteBuffer.get()});
                    map.put("mic_mode", micMode);
                    map.put("mic_gain", micGain);
                    map.put("adc_gain", adcGain);
                }
                Logger.log(map.toString());
                BleOtaClient.executorOf(client).execute(() -> listener.onSuccess(map));
            }
        } catch (InterruptedException e) {
            Logger.logError(e);
            BleOtaClient.executorOf(client).execute(() -> listener.onError(e));
            // The interrupt flag is restored after the error is handed off, so callers further up
            // still see the interruption.
            Thread.currentThread().interrupt();
        }
        master.removeFrameCollector(frameCollector);
    }
}
