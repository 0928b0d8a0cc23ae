/*
 * Runs a firmware transfer in two phases over the same BLE channel. It writes a 21-byte command-50
 * request carrying sequence, action, offset, speed, file length and file CRC, then waits for a
 * command-52 reply that echoes the sequence. The file is then handed to
 * BleOtaClient.sendFileBridge from the offset the device returned, and the outcome is reported
 * through callStartOtaAt. A second wait looks first for a command-50 reply echoing the sequence,
 * otherwise for any command-2 frame, and either one is decoded into a result map for the listener.
 * All three collectors are registered before the write and removed at the end.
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

import java.io.File;
import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Map;

class OtaUpdate extends BleOtaClient.CancellableCommand {
    final BleOtaClient client;
    final int requestedOffset;
    final int sequence;
    final byte otaAction;
    final int speed;
    final int fileLength;
    final File file;
    final Callback listener;

    OtaUpdate(BleOtaClient client, BleMaster master, Callback errorListener,
              int requestedOffset, int sequence, byte otaAction, int speed,
              int fileLength, File file, Callback listener) {
        client.super(master, errorListener);
        this.client = client;
        this.requestedOffset = requestedOffset;
        this.sequence = sequence;
        this.otaAction = otaAction;
        this.speed = speed;
        this.fileLength = fileLength;
        this.file = file;
        this.listener = listener;
    }

    /**
     * Reports this command as parallel; how that flag is used is up to the base command class.
     */
    @Override
    public boolean parallel() {
        return true;
    }

    @Override
    public void doExecute(CancelToken token) {
        // Set only when the first phase throws, which keeps the second wait from running after an
        // interrupt or runtime failure.
        boolean outerFailed;
        Logger.log("requestOta");
        // Only indices 0..2 of this array go into the request, so the fourth byte of
        // requestedOffset is never sent.
        byte[] offsetBytes = Utils.int_to_bb_le(requestedOffset);

        // 请求升级
        ByteBuffer buffer = ByteBuffer.allocate(21);
        // Layout is 21 bytes: start 1, command 2, sequence 4, otaAction 1, three requestedOffset
        // bytes, speed 4, fileLength 4, CRC 2. The short cast keeps only the low 16 bits of the CRC.
        buffer.put((byte) 1) // 起始字符
                .put(Utils.short_to_bb_le((short) 50)) // command
                .put(Utils.int_to_bb_le(sequence))
                .put(otaAction)
                .put(new byte[]{offsetBytes[0], offsetBytes[1], offsetBytes[2]})
                .put(Utils.int_to_bb_le(speed))
                .put(Utils.int_to_bb_le(fileLength))
                .put(Utils.short_to_bb_le((short) BleOtaClient.computeFileCrc(file)));
        ((Buffer) buffer).position(0);
        byte[] requestOta = new byte[21];
        buffer.get(requestOta);

        // A command-52 reply counts only if its bytes 3..6 echo this sequence, so replies to
        // another request are ignored.
        final FrameFilter<Frame> requestOtaRespFrameFilter = new MinLengthFilter(7).and(
                frame -> {
                    ByteBuffer byteBuffer = ByteBuffer.wrap(frame.getData());
                    byte startChar = byteBuffer.get();
                    short command = Utils.bb_to_short_le(new byte[]{byteBuffer.get(), byteBuffer.get()});
                    int echoedSequence = Utils.bb_to_int_le(new byte[]{byteBuffer.get(), byteBuffer.get(), byteBuffer.get(), byteBuffer.get()});
                    return startChar == 0x01 && command == 52 && sequence == echoedSequence;
                });
        FrameCollector<Frame> requestOtaRespReader = new FrameCollector<>(requestOtaRespFrameFilter);
        // Command 50 is the request's own command code, also matched on the echoed sequence.
        final FrameFilter<Frame> startOtaFrameFilter = new MinLengthFilter(7).and(
                frame -> {
                    ByteBuffer byteBuffer = ByteBuffer.wrap(frame.getData());
                    byte startChar = byteBuffer.get();
                    short command = Utils.bb_to_short_le(new byte[]{byteBuffer.get(), byteBuffer.get()});
                    int echoedSequence = Utils.bb_to_int_le(new byte[]{byteBuffer.get(), byteBuffer.get(), byteBuffer.get(), byteBuffer.get()});
                    return startChar == 0x01 && command == 50 && sequence == echoedSequence;
                });
        FrameCollector<Frame> startOtaRespReader = new FrameCollector<>(startOtaFrameFilter);
        // This filter checks only start byte 0x01 and command 2, with no sequence match, so it
        // claims any command-2 frame of the minimum length, the same command the ssn query waits
        // for.
        final FrameFilter<Frame> otaResultFrameFilter = new MinLengthFilter(7).and(
                frame -> {
                    ByteBuffer byteBuffer = ByteBuffer.wrap(frame.getData());
                    byte startChar = byteBuffer.get();
                    short command = Utils.bb_to_short_le(new byte[]{byteBuffer.get(), byteBuffer.get()});
                    return startChar == 0x01 && command == 0x02;
                });
        FrameCollector<Frame> otaResultReader = new FrameCollector<>(otaResultFrameFilter);
        // All three collectors are added before the request is written, so none of the replies can
        // slip past.
        master.addFrameCollector(requestOtaRespReader);
        master.addFrameCollector(startOtaRespReader);
        master.addFrameCollector(otaResultReader);
        master.writeData(BleOtaClient.getOtaUuid(), requestOta, false);
        boolean ack;
        Frame frame = null;
        try {
            // A null result leaves frame null and is not reported here; it selects the no-reply
            // wait in the second phase.
            frame = requestOtaRespReader.nextResult();
            if (frame != null) {
                // The request buffer is reused to read the reply; bytes 7..10 hold the offset the
                // device wants the transfer to start from, which may differ from requestedOffset.
                buffer = ByteBuffer.wrap(frame.getData());
                ((Buffer) buffer).position(7);
                int offset = Utils.bb_to_int_le(new byte[]{buffer.get(),
                        buffer.get(),
                        buffer.get(),
                        buffer.get()});
                outerFailed = false;
                // sendFileBridge gets the file, the device's offset, 102400 and the cancel token;
                // its boolean becomes ack and is passed to callStartOtaAt whether it is true or
                // false.
                ack = BleOtaClient.sendFileBridge(client, file, offset, 102400, token);
                BleOtaClient.callStartOtaAt(client, sequence, ack);
                // A false ack is reported as cancellation here; with a reply frame but no ack,
                // both timeouts stay 0, so no second wait follows.
                if (!ack) {
                    BleOtaClient.executorOf(client).execute(() -> listener.onError(new IOException("Ota canceled.")));
                }
            } else {
                // No reply is not an error yet; an error is reported only if the second phase also
                // finds nothing.
                outerFailed = false;
                ack = false;
            }
        } catch (InterruptedException | RuntimeException e) {
            // Interrupts and runtime failures from the transfer both end in onError, and the
            // interrupt flag is restored for the former.
            outerFailed = true;
            if (e instanceof InterruptedException) {
                Thread.currentThread().interrupt();
            }
            Logger.logError(e);
            ack = false;
            BleOtaClient.executorOf(client).execute(() -> listener.onError(e));
        }
        // Wait 1000 when the request got no reply (and was not interrupted), or 400000 after a
        // successful transfer. In every other case the sum is 0 and nothing more is awaited.
        int noReplyTimeout = 0;
        int transferTimeout = 0;
        if (frame == null && !outerFailed) {
            noReplyTimeout = 1000;
        } else if (!outerFailed && ack) {
            transferTimeout = 400000;
        }
        if (noReplyTimeout + transferTimeout > 0) {
            try {
                // The command-50 reply is always given a fixed 1000, and only when it is absent
                // does the wait for a command-2 result begin.
                Frame startOtaReply = startOtaRespReader.nextResult(1000L);
                if (startOtaReply == null) {
                    // Exactly one of the two timeouts is non-zero at this point, so the sum is
                    // either 1000 or 400000; frame is reused for the result.
                    frame = otaResultReader.nextResult(noReplyTimeout + transferTimeout);
                    if (frame == null) {
                        BleOtaClient.executorOf(client).execute(() -> listener.onError(new IOException("Device did not respond in time.")));
                    } else {
                        // Offset 59 skips the 3 header bytes and the 56 bytes that carry the ssn
                        // in a command-2 frame, so byte 59 is the flag and bytes 60..62 the
                        // version.
                        final ByteBuffer byteBuffer = ByteBuffer.wrap(frame.getData());
                        ((Buffer) byteBuffer).position(59);
                        final String fwVersionFlag = new String(new byte[]{byteBuffer.get()});
                        final int fwVersionValue = Utils.bb_to_int_le(new byte[]{byteBuffer.get(), byteBuffer.get(), byteBuffer.get(), (byte) 0x00});
                        Map<String, Object> map = new HashMap<>();
                        // This path has no result byte, so 0 is stored as an Integer, while the
                        // other path stores the reply's byte.
                        map.put("result", 0);
                        map.put("version_flag", fwVersionFlag);
                        map.put("version_value", fwVersionValue);
                        Logger.log(map.toString());
                        BleOtaClient.executorOf(client).execute(() -> listener.onSuccess(map));
                    }
                } else {
                    // In the command-50 reply, the echoed sequence fills bytes 3..6, byte 7 is the
                    // result, byte 8 the flag and bytes 9..11 the version.
                    final ByteBuffer byteBuffer = ByteBuffer.wrap(startOtaReply.getData());
                    ((Buffer) byteBuffer).position(7);
                    final byte result = byteBuffer.get();
                    final String fwVersionFlag = new String(new byte[]{byteBuffer.get()});
                    final int fwVersionValue = Utils.bb_to_int_le(new byte[]{byteBuffer.get(), byteBuffer.get(), byteBuffer.get(), (byte) 0x00});
                    Map<String, Object> map = new HashMap<>();
                    map.put("result", result);
                    map.put("version_flag", fwVersionFlag);
                    map.put("version_value", fwVersionValue);
                    Logger.log(map.toString());
                    BleOtaClient.executorOf(client).execute(() -> listener.onSuccess(map));
                }
            } catch (InterruptedException e) {
                Logger.logError(e);
                BleOtaClient.executorOf(client).execute(() -> listener.onError(e));
                // The interrupt flag is restored so the interruption is not lost after the error
                // is reported.
                Thread.currentThread().interrupt();
            }
        }
        // Removal runs after both phases, so all three collectors stay registered for the whole
        // transfer.
        master.removeFrameCollector(requestOtaRespReader);
        master.removeFrameCollector(startOtaRespReader);
        master.removeFrameCollector(otaResultReader);
    }
}
