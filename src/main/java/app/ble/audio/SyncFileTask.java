/*
 * Downloads one file chunk from the device into a local .opus file, resuming from whatever bytes
 * are already on disk. It sends a start request (command 28) with the chunk id, resume offset and
 * expected size, then takes data frames (action 2) in order and writes each at its offset through
 * a RandomAccessFile. Three collectors and a size listener, all filtered on the chunk id, are
 * registered before the request and removed afterwards; the listener may replace the expected size
 * in the shared sizeRef mid-transfer. The file is truncated to the last contiguous byte, and
 * anything short of a non-empty file with every expected byte is reported through onError.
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

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.CancellationException;

class SyncFileTask extends BleOtaClient.CancellableCommand {
    final BleOtaClient client;
    final FileChunk chunk;
    final File directory;
    final String tag;
    final Callback resultCallback;

    SyncFileTask(BleOtaClient client, BleMaster master, Callback errorCallback, File directory, String tag, FileChunk chunk, Callback resultCallback) {
        client.super(master, errorCallback);
        this.client = client;
        this.directory = directory;
        this.tag = tag;
        this.chunk = chunk;
        this.resultCallback = resultCallback;
    }

    @Override
    public boolean parallel() {
        return true;
    }

    @Override
    public void doExecute(CancelToken token) {
        Logger.info("syncFile");
        String suffix = ".opus";
        // The name joins the tag and the chunk id, so a partial earlier download of the same chunk
        // is found again and resumed.
        File file = new File(directory, "received_audio_" + tag + "_" + chunk.id + suffix);
        // Expected total size; fileSizeListener overwrites it when the device reports one
        final int[] sizeRef = {chunk.size};

        int readOffset = 0;
        if (file.exists()) {
            // The existing length becomes the resume offset; toIntExact throws ArithmeticException
            // if the file is longer than Integer.MAX_VALUE bytes.
            readOffset = Math.toIntExact(file.length());
        }
        // A zero expected size never counts as already downloaded, so such a chunk is always
        // requested.
        if (sizeRef[0] != 0 && readOffset >= sizeRef[0]) {
            // 如果已经下载过指定的文件，直接回调成功
            BleOtaClient.executorOf(client).execute(() -> resultCallback.onSuccess(file));
        } else {
            // 发起请求
            ByteBuffer request = ByteBuffer.allocate(15);
            // 15 bytes: action 1, command 28 (2 bytes), then chunk id, resume offset and expected
            // size (4 bytes each), all little-endian.
            request.put((byte) 1).put(Utils.short_to_bb_le((short) 28)).put(Utils.int_to_bb_le(chunk.id))
                    .put(Utils.int_to_bb_le(readOffset)).put(Utils.int_to_bb_le(sizeRef[0]));
            request.position(0);
            byte[] data = new byte[request.limit()];
            request.get(data);


            // The start acknowledgement carries action 1, command 28 and this chunk id; 7 bytes
            // are enough to reach the id.
            FrameCollector<Frame> startSyncFileCollector = new FrameCollector<>(new MinLengthFilter(7).and(frame -> {
                ByteBuffer frameData = ByteBuffer.wrap(frame.getData());
                byte response_action = frameData.get();
                short command = Utils.bb_to_short_le(new byte[]{frameData.get(), frameData.get()});
                int file_id = Utils.bb_to_int_le(new byte[]{frameData.get(), frameData.get(), frameData.get(),
                        frameData.get()});
                return response_action == 1 && command == 28
                        && file_id == chunk.id;
            }));


            // Data frames have action 2 followed directly by the chunk id, with no command field,
            // hence the 5-byte minimum.
            FrameCollector<Frame> syncFileCollector = new FrameCollector<>(new MinLengthFilter(5).and(frame -> {
                ByteBuffer frameData = ByteBuffer.wrap(frame.getData());
                byte response_action = frameData.get();
                int file_id = Utils.bb_to_int_le(new byte[]{frameData.get(), frameData.get(), frameData.get(),
                        frameData.get()});
                return response_action == 2 && file_id == chunk.id;
            }));

            // The end frame uses command 29 with this chunk id.
            FrameCollector<Frame> endSyncFileCollector = new FrameCollector<>(new MinLengthFilter(7).and(frame -> {
                ByteBuffer frameData = ByteBuffer.wrap(frame.getData());
                byte response_action = frameData.get();
                short command = Utils.bb_to_short_le(new byte[]{frameData.get(), frameData.get()});
                int file_id = Utils.bb_to_int_le(new byte[]{frameData.get(), frameData.get(), frameData.get(),
                        frameData.get()});
                return response_action == 1 && command == 29
                        && file_id == chunk.id;
            }));

            // Frames with command 23 and this chunk id carry a total size, which the listener
            // writes into sizeRef while the loop below reads it.
            FileSizeListener fileSizeListener = new FileSizeListener(this,
                    new MinLengthFilter(7).and(frame -> {
                        ByteBuffer frameData = ByteBuffer.wrap(frame.getData());
                        byte response_action = frameData.get();
                        short command = Utils.bb_to_short_le(new byte[]{frameData.get(), frameData.get()});
                        int file_id = Utils.bb_to_int_le(new byte[]{frameData.get(), frameData.get(),
                                frameData.get(), frameData.get()});
                        return response_action == 1 && command == 23
                                && file_id == chunk.id;
                    }), sizeRef);

            // Every collector and the listener are registered before writeData so that replies
            // sent right after the request are not lost.
            master.addFrameCollector(startSyncFileCollector);
            master.addFrameCollector(syncFileCollector);
            master.addFrameCollector(endSyncFileCollector);
            master.addFrameListener(fileSizeListener);
            master.writeData(BleOtaClient.getOtaUuid(), data, true);

            // Mode "rw" creates the file if it is absent, so the later exists() check fails only
            // if the file is deleted during the transfer.
            try (RandomAccessFile raf = new RandomAccessFile(file, "rw")) {
                try {
                    token.throwIfCanceled();
                    Frame resultFrame = startSyncFileCollector.nextResult();
                    // A missing start acknowledgement is only logged; data frames are still
                    // awaited.
                    if (resultFrame == null) {
                        Logger.warn("Start frame for file sync not received.");
                    }
                    token.throwIfCanceled();
                    resultFrame = syncFileCollector.nextResult();
                    Set<Integer> blockSet = new HashSet<>();
                    while (resultFrame != null) {
                        token.throwIfCanceled();
                        ByteBuffer resultData = ByteBuffer.wrap(resultFrame.getData());
                        // The payload after the 5-byte header is a 4-byte offset, a 1-byte length
                        // and then the data, so at least 5 bytes must remain.
                        resultData.position(5);
                        if (resultData.remaining() < 5) {
                            resultFrame = syncFileCollector.nextResult();
                            continue;
                        }
                        int offset = Utils.bb_to_int_le(new byte[]{resultData.get(), resultData.get(),
                                resultData.get(), resultData.get()});
                        // Masking makes the length unsigned, in the range 0–255.
                        int length = resultData.get() & 0xFF;
                        // A frame that claims more bytes than it carries is dropped.
                        if (length > resultData.remaining()) {
                            resultFrame = syncFileCollector.nextResult();
                            continue;
                        }
                        // An offset already seen is skipped, so a resent block is never written
                        // twice.
                        if (!blockSet.add(offset)) {
                            resultFrame = syncFileCollector.nextResult();
                            continue;
                        }
                        // Blocks before the resume point are already on disk.
                        if (offset < readOffset) {
                            resultFrame = syncFileCollector.nextResult();
                            continue;
                        }
                        // Only a block starting exactly at readOffset is written. For example,
                        // with readOffset 400, a block at 400 of length 200 moves readOffset to
                        // 600, while a block at 800 ends the loop.
                        if (offset == readOffset) {
                            if (length > 0) {
                                if (file.exists()) {
                                    byte[] resultBytes = new byte[length];
                                    resultData.get(resultBytes);
                                    raf.seek(offset);
                                    raf.write(resultBytes);
                                    readOffset += length;
                                    if (sizeRef[0] != 0) {
                                        // Multiplying as a long avoids int overflow on large
                                        // files; for example, 600 of 1000 bytes gives 60000 / 1000
                                        // = 60.
                                        int progress = (int) ((readOffset * 100L) / sizeRef[0]);
                                        BleOtaClient.executorOf(client).execute(() -> resultCallback.onProgress(progress));
                                    }
                                } else {
                                    throw new IOException("File was deleted during sync.");
                                }
                            }
                            // With no known size, reading continues until the collector returns
                            // null.
                            if (sizeRef[0] == 0) {
                                resultFrame = syncFileCollector.nextResult();
                                continue;
                            }
                            if (readOffset < sizeRef[0]) {
                                resultFrame = syncFileCollector.nextResult();
                                continue;
                            }
                            // Every expected byte has arrived, so the loop ends and the end frame
                            // is awaited.
                            resultFrame = null;
                        } else {
                            // A gap in the received offsets ends the transfer
                            break;
                        }
                    }
                    token.throwIfCanceled();
                    // The end frame is awaited only when the bytes written equal the expected size
                    // exactly.
                    if (readOffset == sizeRef[0]) {
                        resultFrame = endSyncFileCollector.nextResult();
                        if (resultFrame == null) {
                            Logger.warn("End frame was not received.");
                        } else {
                            Logger.info("End frame received.");
                        }
                    }
                } catch (InterruptedException e) {
                    Logger.error(e);
                    Thread.currentThread().interrupt(); // Re-assert the interrupted status
                } catch (CancellationException e) {
                    Logger.info("File sync canceled by user.");
                }
                // Drop anything beyond the last contiguous byte written
                raf.setLength(readOffset);
            } catch (IOException e) {
                Logger.error(e, "Error writing to RandomAccessFile");
            }
            // 释放条件
            master.removeFrameCollector(startSyncFileCollector);
            // Runs whether the transfer finished, was cancelled, was interrupted or hit an
            // IOException.
            master.removeFrameCollector(syncFileCollector);
            master.removeFrameCollector(endSyncFileCollector);
            master.removeFrameListener(fileSizeListener);

            // 成功的条件
            // 1. 是否存在
            // 2. 文件的大小
            // 3. 写入的大小
            boolean exist = file.exists();
            long length = file.length();
            // Read after the listener is removed, so this holds the last size the device reported.
            int total = sizeRef[0];
            // A zero total fails even if bytes were written, since completion cannot be checked
            // against it.
            if (!exist
                    || length == 0
                    || total == 0
                    || readOffset < total) {
                Logger.error("File receiving failed. File exists: %s, File length:%d, Total bytes read: %d", exist, length, readOffset);
                // A stop-sync request is sent only when the user cancelled or the file
                // disappeared; other failures just report the error.
                if (token.isCanceled() || !file.exists()) {
                    BleOtaClient.callStopFileSync(client);
                }
                BleOtaClient.executorOf(client).execute(() -> resultCallback.onError(new IOException("File receiving failed.")));
            } else {
                Logger.info("File received successfully.");
                BleOtaClient.executorOf(client).execute(() -> resultCallback.onSuccess(file));
            }
        }
    }
}
