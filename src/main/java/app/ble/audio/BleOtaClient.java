/*
 * Drives a BLE device over a single characteristic UUID. Each public method wraps the caller's
 * Callback and submits a command object to the BleMaster queue. Commands such as SetTimeTask
 * extend CancellableCommand and reach this class's private protocol helpers through the static
 * bridge methods. startOtaAt and sendOtaFile are the two OTA steps: the first sends an offset
 * request and blocks until the device echoes it, and the second streams the file in MTU-sized,
 * offset-tagged chunks with optional pacing. Results go through callbackExecutor, and pure helpers
 * compute a file CRC16 and a two-character pairing code.
 */
package app.ble.audio;

import logging.Logger;

import android.os.Handler;
import android.os.Looper;

import com.rallero.ble.Callback;
import com.rallero.ble.Utils;
import com.rallero.ble.VoidResult;
import com.rallero.ble.frame.Frame;
import com.rallero.ble.frame.FrameCollector;
import com.rallero.ble.frame.MinLengthFilter;
import com.rallero.ble.master.BleMaster;
import com.rallero.command.AbstractCommand;
import com.rallero.command.CancelToken;
import com.rallero.command.CommandTask;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.util.UUID;
import java.util.concurrent.CancellationException;
import java.util.concurrent.Executor;

public class BleOtaClient {
    /**
     * This counter is shared by every instance. requestOta and getFiles each take the
     * current value and then increment it.
     */
    private static int sequence = 0;
    /**
     * Every write in this class and in the shown commands goes to this one UUID. Replies are told
     * apart only by the command byte and 2-byte code at the start of their frames, which is what
     * each frame filter checks.
     */
    private static final UUID otaUuid = UUID.fromString("00001910-0000-1000-8000-00805f9b34fb");

    private final BleMaster master;
    /**
     * Built from a main-looper Handler's post, so every result, error and cancellation delivered
     * through it runs on the Android main thread, not on the worker thread running the command.
     */
    private final Executor callbackExecutor;

    public BleOtaClient(BleMaster master) {
        this.master = master;
        this.callbackExecutor = new Handler(Looper.getMainLooper())::post;
    }

    /**
     * Streams otaFile from startOffset to its end, one write per chunk, blocking the calling
     * thread throughout. It returns true only when the last byte was written and false when
     * cancelToken stops the loop early. It throws RuntimeException on a failed read or write, on
     * an interrupt while pacing, or on an IOException. Math.toIntExact throws ArithmeticException
     * for files of 2 GiB or more.
     */
    private boolean sendOtaFile(File otaFile, int startOffset, int speed, CancelToken cancelToken) {
        final int fileLength = Math.toIntExact(otaFile.length());
        // The MTU is read once, so a change in MTU during the transfer does not resize later
        // chunks.
        final int mtu = master.getMtu();

        try {
            // The packet header is 6 bytes. With an MTU of 247, for example, each chunk carries
            // 238 data bytes and each packet is 244 bytes. The 1-byte length caps a chunk at 255.
            final int maxChunkSize = Math.min(mtu - 9, 255); // 预留帧头等开销

            try (RandomAccessFile raf = new RandomAccessFile(otaFile, "r")) {
                // Offsets in the packets are absolute file positions, because bytesSent starts at
                // startOffset. A resumed transfer therefore tags its chunks exactly as an
                // uninterrupted run would.
                raf.seek(startOffset);

                // Pacing is measured from this single start time, so a chunk that was slow to
                // write shortens the following sleeps instead of adding to them.
                final long startTime = System.currentTimeMillis();
                int bytesSent = startOffset;

                // Cancellation is checked only between chunks, so a chunk already being written
                // always finishes first.
                while (bytesSent < fileLength && !cancelToken.isCanceled()) {
                    // 确定当前块大小（不超过MTU限制）
                    final int chunkSize = Math.min(maxChunkSize, fileLength - bytesSent);
                    // A fresh array per chunk, sized to what remains, makes the last chunk
                    // shorter. For example, 1000 bytes with 238-byte chunks gives four full chunks
                    // and a final chunk of 48.
                    final byte[] chunk = new byte[chunkSize];

                    // 读取文件块
                    final int bytesRead = raf.read(chunk);
                    // The loop bound uses the length captured before opening. If the file shrank
                    // since then, read returns -1 and the transfer stops here rather than looping.
                    if (bytesRead <= 0) {
                        throw new RuntimeException(String.format("OTA file read returned %d. Breaking transfer at offset %d.", bytesRead, bytesSent));
                    }

                    // 实际读取的字节数（可能小于chunkSize）
                    final int actualChunkSize = bytesRead;

                    // 构建数据报文
                    ByteBuffer dataChunk = ByteBuffer.allocate(actualChunkSize + 6);
                    dataChunk.put((byte) 0x03); // 命令码
                    dataChunk.put(Utils.int_to_bb_le(bytesSent)); // 偏移量
                    // The cast keeps the low 8 bits. Chunk sizes up to 255 fit because
                    // maxChunkSize is capped there, but sizes of 128 and up read as negative if
                    // taken as a signed byte.
                    dataChunk.put((byte) actualChunkSize); // 数据长度 (使用实际读取的字节数)
                    dataChunk.put(chunk, 0, actualChunkSize); // 数据
                    // Rewinding is required: after the puts, position equals capacity and
                    // remaining() would be 0, so data would come out empty.
                    dataChunk.position(0);
                    byte[] data = new byte[dataChunk.remaining()];
                    dataChunk.get(data);

                    // 发送数据块
                    boolean isWriteSuccess = master.writeData(otaUuid, data, false);
                    if (!isWriteSuccess) {
                        throw new RuntimeException("Ota file sending failed.");
                    }

                    bytesSent += actualChunkSize;

                    // 传输速度控制（可选）
                    if (speed > 0) {
                        // Pacing only runs for a positive speed, treated as bytes per second; zero
                        // or negative sends as fast as writes allow.
                        long elapsed = System.currentTimeMillis() - startTime;
                        // The 1000L keeps the arithmetic in long so large byte counts cannot
                        // overflow int. Example: speed 10000 with 5000 bytes sent gives 500 ms, so
                        // if 300 ms have elapsed the thread sleeps 200 ms.
                        long expectedTime = (bytesSent - startOffset) * 1000L / speed;
                        if (elapsed < expectedTime) {
                            try {
                                Thread.sleep(expectedTime - elapsed);
                            } catch (InterruptedException e) {
                                // The interrupt flag is restored before the interruption becomes a
                                // RuntimeException, so code further up can still see it.
                                Thread.currentThread().interrupt();
                                throw new RuntimeException("OTA file transfer interrupted during speed control.");
                            }
                        }
                    }
                }

                // Reached either at the end of the file or when cancellation ended the loop; only
                // the first case counts as success.
                if (bytesSent >= fileLength) {
                    Logger.info("Finished sending OTA file. Total bytes sent: %d", bytesSent - startOffset);
                    return true;
                } else {
                    Logger.warn("OTA file sending incomplete. Sent %d bytes from offset %d.", bytesSent - startOffset, startOffset);
                    return false;
                }
            }
        } catch (IOException e) {
            // Errors from opening, seeking or reading surface as unchecked exceptions, the same
            // type the write failures throw.
            throw new RuntimeException(e);
        }
    }

    /**
     * Asks the device to start OTA at startOffset and blocks until it echoes that offset back. The
     * last byte is 0x00 once the whole file was sent and 0x01 otherwise. A timeout throws.
     */
    private void startOtaAt(int startOffset, boolean isFileSent) {
        // Eight bytes hold the command byte, the 2-byte code, the 4-byte offset and the completion
        // flag. A wider field would overflow this buffer.
        ByteBuffer request = ByteBuffer.allocate(8);
        request.put((byte) 0x01) // command
                .put(Utils.short_to_bb_le((short) 0x0033)) // 指令码
                .put(Utils.int_to_bb_le(startOffset)) // 开始偏移值
                .put(isFileSent ? (byte) 0x00 : (byte) 0x01);
        request.position(0);
        byte[] data = new byte[request.remaining()];
        request.get(data);

        // The minimum of 7 guarantees that the seven bytes read in the predicate exist. Matching
        // the echoed offset skips any reply to a request for a different offset.
        FrameCollector<Frame> frameCollector = new FrameCollector<>(
                new MinLengthFilter(7).and(frame -> {
                    ByteBuffer reply = ByteBuffer.wrap(frame.getData());
                    byte command = reply.get();
                    short code = Utils.bb_to_short_le(new byte[]{reply.get(), reply.get()});
                    int replyOffset = Utils.bb_to_int_le(new byte[]{reply.get(), reply.get(), reply.get(), reply.get()});
                    return command == (byte) 0x01
                            && code == (short) 0x0033
                            && startOffset == replyOffset;
                })
        );
        // The collector is registered before the write, so a reply that arrives at once cannot be
        // missed.
        master.addFrameCollector(frameCollector);

        // The write's return value is not used, so a lost request shows up only as the timeout
        // below.
        master.writeData(otaUuid, data, false);

        try {
            Frame result = frameCollector.nextResult();
            // A null result from nextResult means no matching frame arrived in time, and it
            // becomes a RuntimeException for the caller.
            if (result == null) {
                throw new RuntimeException("Device did not respond in time.");
            } else {
                Logger.debug("Ota file sent successfully.");
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            Logger.error(e);
            throw new RuntimeException(e);
        } finally {
            // The finally block removes the collector on every exit, including the timeout and
            // interrupt throws, so the filter cannot match later frames.
            master.removeFrameCollector(frameCollector);
        }
    }

    /**
     * Sends the stop request without waiting for or observing its acknowledgement.
     */
    private void stopFileSync() {
        stopFileSyncNotify(null);
    }

    /**
     * Sends code 0x001d. When callback is non-null, it blocks until a reply with code 0x001e
     * arrives or nextResult gives null, then posts success or an IOException to the main thread.
     * With a null callback, the collector is added and removed around the write and the reply is
     * never read.
     */
    private void stopFileSyncNotify(Callback callback) {
        ByteBuffer request = ByteBuffer.allocate(3);
        request.put((byte) 0x01) // command
                .put(Utils.short_to_bb_le((short) 0x001d)); // 指令码
        request.position(0);
        byte[] data = new byte[request.remaining()];
        request.get(data);

        FrameCollector<Frame> frameCollector = new FrameCollector<>(
                new MinLengthFilter(3).and(frame -> {
                    ByteBuffer reply = ByteBuffer.wrap(frame.getData());
                    byte command = reply.get();
                    short code = Utils.bb_to_short_le(new byte[]{reply.get(), reply.get()});
                    return command == (byte) 0x01
                            && code == (short) 0x001e;
                })
        );
        master.addFrameCollector(frameCollector);

        master.writeData(otaUuid, data, true);

        if (callback != null) {
            try {
                Frame result = frameCollector.nextResult();
                if (result == null) {
                    callbackExecutor.execute(() -> callback.onError(new IOException("Device did not respond in time.")));
                } else {
                    callbackExecutor.execute(() -> callback.onSuccess(VoidResult.INSTANCE));
                }
            } catch (InterruptedException e) {
                Logger.error(e);
                callbackExecutor.execute(() -> callback.onError(e));
                Thread.currentThread().interrupt();
            }
        }
        // Reached after either branch and after an interrupt, because the catch does not rethrow.
        master.removeFrameCollector(frameCollector);
        Logger.debug("File sync stopped");
    }

    /**
     * CRC16 单字节计算步骤
     */
    private static int crc16Step(int crc, int b) {
        // The two bytes of the 16-bit register are swapped and the data byte is XORed in. Three
        // shift-XOR folds follow, each masked so that crc stays within 0..0xFFFF as the next call
        // expects.
        crc = (((crc << 8) & 0xFF00) | ((crc >> 8) & 0xFF)) ^ b;
        crc ^= ((crc & 0xFF) >> 4);
        crc ^= (crc << 12) & 0xFFFF;
        crc ^= ((crc & 0xFF) << 5) & 0xFFFF;
        return crc & 0xFFFF;
    }

    // ========== 供同包命令类访问的桥接方法 ==========
    static Executor executorOf(BleOtaClient client) {
        return client.callbackExecutor;
    }

    static boolean sendFileBridge(BleOtaClient client, File file, int startOffset, int speed, CancelToken token) {
        return client.sendOtaFile(file, startOffset, speed, token);
    }

    static void callStartOtaAt(BleOtaClient client, int startOffset, boolean isFileSent) {
        client.startOtaAt(startOffset, isFileSent);
    }

    static void callStopFileSync(BleOtaClient client) {
        client.stopFileSync();
    }

    static void callStopFileSyncNotify(BleOtaClient client, Callback callback) {
        client.stopFileSyncNotify(callback);
    }

    static UUID getOtaUuid() {
        return otaUuid;
    }

    /**
     * 计算文件的 CRC16（初始值 0xFFFF，逐字节累积）
     */
    static int computeFileCrc(File file) {
        return readFileCrc(file);
    }

    static String computePairCode(String companyCode, String deviceCode) {
        return buildPairCode(companyCode, deviceCode);
    }

    /**
     * Reads the file in 4096-byte blocks and feeds each byte through crc16Step, starting from
     * 0xFFFF. An empty file returns 0xFFFF. On an IOException the value accumulated so far is
     * returned, so a file that cannot be opened also yields 0xFFFF.
     */
    private static int readFileCrc(File file) {
        int crc = 0xFFFF;
        try (FileInputStream fis = new FileInputStream(file)) {
            byte[] buffer = new byte[4096];
            int bytesRead;
            while ((bytesRead = fis.read(buffer)) != -1) {
                for (int i = 0; i < bytesRead; i++) {
                    // Masking turns the signed byte into 0..255. Without it, bytes 0x80 and up
                    // would enter as negative ints and set the register's high bits.
                    int b = buffer[i] & 0xFF;
                    crc = crc16Step(crc, b);
                }
            }
        } catch (IOException e) {
            // 出错时直接返回当前 crc
        }
        return crc & 0xFFFF;
    }

    /**
     * 根据 companyCode 与 deviceCode 计算 2 位 Base62 码：
     * 1) 取 companyCode / deviceCode 的前两个字节：c0、c1、d0、d1
     * 2) v = ((c0 ^ d1) * 0x0011 + (c1 ^ d0) * 0x0007) & 0xFFFF
     * 3) hi = (v >>> 8) & 0xFF；lo = v & 0xFF
     * 4) 用 Base62 字符表编码 hi/lo 为 2 位字符串
     */
    private static String buildPairCode(String companyCode, String deviceCode) {
        if (companyCode == null || deviceCode == null || companyCode.length() < 2 || deviceCode.length() < 2) {
            throw new IllegalArgumentException("companyCode 与 deviceCode 长度至少为 2");
        }
        // charAt returns a UTF-16 unit, and & 0xFF keeps only its low 8 bits; characters after
        // index 1 never affect the code.
        int c0 = companyCode.charAt(0) & 0xFF;
        int c1 = companyCode.charAt(1) & 0xFF;
        int d0 = deviceCode.charAt(0) & 0xFF;
        int d1 = deviceCode.charAt(1) & 0xFF;

        // Each XOR is at most 255, so v is at most 255*17 + 255*7 = 6120; the mask never changes
        // it and hi is at most 23. Example: "AB" and "CD" give 65^68 = 5 and 66^67 = 1, so v =
        // 5*17 + 1*7 = 92, hi is 0 and lo is 92, encoded as "0U".
        int pairValue = ((c0 ^ d1) * 0x0011 + (c1 ^ d0) * 0x0007) & 0xFFFF;
        int hi = (pairValue >>> 8) & 0xFF;
        int lo = pairValue & 0xFF;

        char hiChar = toBase62Char(hi);
        char loChar = toBase62Char(lo);
        return "" + hiChar + loChar;
    }

    /**
     * Maps value mod 62 to 0-9, then A-Z for 10..35, then a-z for 36..61. For example, 92 gives
     * 30, which is 'U', and 255 gives 7, which is '7'. Inputs here are 0..255, so the remainder is
     * never negative.
     */
    private static char toBase62Char(int value) {
        int v = value % 62;
        if (v < 10) {
            return (char) ('0' + v);
        } else if (v < 36) {
            return (char) ('A' + (v - 10));
        } else {
            return (char) ('a' + (v - 36));
        }
    }

    /**
     * Every public command method below follows this pattern. It wraps the callback once, passes
     * that same wrapper both as the cancellation callback and as the result callback, and returns
     * the task handle from master.submit. A null callback throws NullPointerException at wrap().
     */
    public CommandTask pauseRecord(int sessionId, Callback callback) {
        Callback.WrapCallback wrapCallback = callback.wrap();
        return master.submit(new PauseRecordCommand(this, master, wrapCallback, sessionId, wrapCallback));
    }

    public CommandTask getDeviceStatus(Callback callback) {
        Callback.WrapCallback wrapCallback = callback.wrap();
        // This method, unbind and bindConfirm pass an extra argument of 1 to submit; the others
        // use the single-argument form.
        return master.submit(new DeviceStatusCommand(this, master, wrapCallback, wrapCallback), 1);
    }

    public CommandTask requestOta(byte otaAction, int offset, int speed, File otaFile, Callback callback) {
        Callback.WrapCallback wrapCallback = callback.wrap();
        // The sequence value is fixed on the caller's thread when the request is built, not when
        // the queued command later runs.
        int sequence = BleOtaClient.sequence++;
        // The length is read once here. Because File.length() is 0 for a missing file, such a file
        // is submitted with length 0, while 2 GiB or more throws ArithmeticException before
        // anything is submitted.
        int otaFileLength = Math.toIntExact(otaFile.length());
        return master.submit(new OtaUpdate(this, master, wrapCallback, offset, sequence, otaAction, speed, otaFileLength, otaFile, wrapCallback));
    }

    public CommandTask resetFactory(Callback callback) {
        Callback.WrapCallback wrapCallback = callback.wrap();
        return master.submit(new ResetFactory(this, master, wrapCallback, wrapCallback));
    }

    public CommandTask deleteFile(int fileId, Callback callback) {
        Callback.WrapCallback wrapCallback = callback.wrap();
        return master.submit(new DeleteFileCommand(this, master, wrapCallback, fileId, wrapCallback));
    }

    public CommandTask setTime(Callback callback) {
        Callback.WrapCallback wrapCallback = callback.wrap();
        return master.submit(new SetTimeTask(this, master, wrapCallback, wrapCallback));
    }

    public CommandTask setUDiskMode(byte udiskMode, Callback callback) {
        Callback.WrapCallback wrapCallback = callback.wrap();
        return master.submit(new SetUDiskModeCommand(this, master, wrapCallback, udiskMode, wrapCallback));
    }

    public CommandTask setWifiMode(Callback callback) {
        Callback.WrapCallback wrapCallback = callback.wrap();
        return master.submit(new SetWifiMode(this, master, wrapCallback, wrapCallback));
    }

    public CommandTask startRecord(byte scene, Callback callback) {
        Callback.WrapCallback wrapCallback = callback.wrap();
        return master.submit(new StartRecordCommand(this, master, wrapCallback, scene, wrapCallback));
    }

    public CommandTask stopRecord(Callback callback) {
        Callback.WrapCallback wrapCallback = callback.wrap();
        return master.submit(new StopRecordTask(this, master, wrapCallback, wrapCallback));
    }

    public CommandTask requestBind(Callback callback) {
        Callback.WrapCallback wrapCallback = callback.wrap();
        return master.submit(new BindDevice(this, master, wrapCallback, wrapCallback));
    }

    /**
     * Receives the data that StreamFileTask streams, one chunk per call; an implementation may
     * throw IOException from each call.
     */
    public interface StreamListener {
        void onStream(byte[] chunk) throws IOException;
    }

    public CommandTask streamForJieVersion(FileChunk file, StreamListener listener, Callback callback) {
        Callback.WrapCallback wrapCallback = callback.wrap();
        return master.submit(new StreamFileTask(this, master, wrapCallback, file, listener, wrapCallback));
    }

    public CommandTask syncFileForJieVersion(String targetPath, FileChunk file, File sourceFile, Callback callback) {
        Callback.WrapCallback wrapCallback = callback.wrap();
        return master.submit(new ReceiveFileTask(this, master, wrapCallback, sourceFile, targetPath, file, wrapCallback));
    }

    public CommandTask syncFile(String code, FileChunk file, File targetFile, Callback callback) {
        Callback.WrapCallback wrapCallback = callback.wrap();
        return master.submit(new SyncFileTask(this, master, wrapCallback, targetFile, code, file, wrapCallback));
    }

    public CommandTask unbind(Callback callback) {
        Callback.WrapCallback wrapCallback = callback.wrap();
        return master.submit(new UnbindDevice(this, master, wrapCallback, wrapCallback), 1);
    }

    public CommandTask bindConfirm(String ssn, Callback callback) {
        Callback.WrapCallback wrapCallback = callback.wrap();
        return master.submit(new BindConfirm(this, master, wrapCallback, ssn, wrapCallback), 1);
    }

    public CommandTask closeAPForJL(Callback callback) {
        Callback.WrapCallback wrapCallback = callback.wrap();
        return master.submit(new CloseApForJl(this, master, wrapCallback, wrapCallback));
    }

    public CommandTask resumeRecord(int sessionId, Callback callback) {
        Callback.WrapCallback wrapCallback = callback.wrap();
        return master.submit(new ResumeRecordCommand(this, master, wrapCallback, sessionId, wrapCallback));
    }

    public CommandTask getBatteryStatus(Callback callback) {
        Callback.WrapCallback wrapCallback = callback.wrap();
        return master.submit(new BatteryStatusCommand(this, master, wrapCallback, wrapCallback));
    }

    public CommandTask getGeneralInfo(Callback callback) {
        Callback.WrapCallback wrapCallback = callback.wrap();
        return master.submit(new GeneralInfoCommand(this, master, wrapCallback, wrapCallback));
    }

    public CommandTask getFiles(Callback callback) {
        Callback.WrapCallback wrapCallback = callback.wrap();
        int sequence = BleOtaClient.sequence++;
        return master.submit(new GetFilesTask(this, master, wrapCallback, sequence, wrapCallback));
    }

    public CommandTask stopSync(Callback callback) {
        Callback.WrapCallback wrapCallback = callback.wrap();
        return master.submit(new SimpleSyncTask(this, master, wrapCallback, wrapCallback));
    }

    public CommandTask getSSN(Callback callback) {
        Callback.WrapCallback wrapCallback = callback.wrap();
        return master.submit(new GetSsn(this, master, wrapCallback, wrapCallback));
    }

    public CommandTask getStorageCapacity(Callback callback) {
        Callback.WrapCallback wrapCallback = callback.wrap();
        return master.submit(new StorageCapacityTask(this, master, wrapCallback, wrapCallback));
    }

    public CommandTask handleSettings(byte mode, byte recSecret, byte recScene, byte recMode, byte micGain, byte adcGain, short autoShutdown, Callback callback) {
        Callback.WrapCallback wrapCallback = callback.wrap();
        return master.submit(new SettingsCommand(this, master, wrapCallback, mode, recSecret, recScene, recMode, micGain, adcGain, autoShutdown, wrapCallback));
    }


    /**
     * A non-static inner class, so each instance is bound to one BleOtaClient and uses its
     * callbackExecutor. Subclasses in separate files construct it with client.super(master,
     * callback). It keeps master for subclasses and the callback used only on cancellation.
     */
    abstract class CancellableCommand extends AbstractCommand {
        protected final BleMaster master;
        private final Callback callback;

        public CancellableCommand(BleMaster master, Callback callback) {
            this.master = master;
            this.callback = callback;
        }

        @Override
        public void onCanceled() {
            // Cancellation is reported as onError with a CancellationException, posted through the
            // same main-thread executor as normal results.
            callbackExecutor.execute(() -> callback.onError(new CancellationException("Canceled")));
        }
    }
}
