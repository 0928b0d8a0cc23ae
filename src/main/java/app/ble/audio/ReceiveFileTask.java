/*
 * Downloads one audio chunk from the BLE device into a file named from the tag and chunk id,
 * resuming from the file's current length. doExecute registers a start-frame collector, a
 * data-frame collector and a size listener on the master. It then repeatedly writes a 15-byte
 * range request and drains data frames, writing each contiguous block at its offset through
 * RandomAccessFile. The expected size lives in a one-element array handed to the size listener,
 * and the loop reads it again at each check. Afterwards the collectors and listener are removed,
 * and the outcome is posted to fileCallback through the client's executor.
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

class ReceiveFileTask extends BleOtaClient.CancellableCommand {

    private final BleOtaClient client;
    private final File directory;
    private final String tag;
    /**
     * Its id selects frames in every filter and names the file. Its size seeds the expected
     * length, and a size of 0 is handled as not yet known: no early success, no progress, and the
     * first block is taken at any offset.
     */
    private final FileChunk chunk;
    private final Callback fileCallback;

    ReceiveFileTask(BleOtaClient client, BleMaster master, Callback callback, File directory, String tag, FileChunk chunk, Callback fileCallback) {
        client.super(master, callback);
        this.client = client;
        this.directory = directory;
        this.tag = tag;
        this.chunk = chunk;
        this.fileCallback = fileCallback;
    }

    @Override
    public boolean parallel() {
        return true;
    }

    @Override
    public void doExecute(CancelToken cancelToken) {
        Logger.info("syncFileForJieVersion");
        // With tag "a" and chunk id 5 the file is received_audio_a_5.mp3 inside directory.
        File outputFile = new File(directory, "received_audio_" + tag + "_" + chunk.id + ".mp3");
        // A one-element array, so the size listener built below holds the same mutable slot as
        // this method.
        final int[] totalLength = {chunk.size};
        int totalBytesRead;
        // The length of an existing file becomes the resume offset. Math.toIntExact throws
        // ArithmeticException for a file larger than Integer.MAX_VALUE bytes.
        if (outputFile.exists()) {
            totalBytesRead = Math.toIntExact(outputFile.length());
        } else {
            totalBytesRead = 0;
        }
        // 如果文件已经存在且大小匹配预期，则直接返回
        if (totalLength[0] != 0 && totalBytesRead >= totalLength[0]) {
            // No request is sent in this case: with a size of 1000 and a 1000-byte file, success
            // is posted at once.
            BleOtaClient.executorOf(client).execute(() -> fileCallback.onSuccess(outputFile));
            return;
        }
        // Matches replies with byte 0 equal to 1, a little-endian short of 28 in bytes 1-2 and
        // this chunk's id in bytes 3-6; MinLengthFilter(7) guarantees those seven bytes.
        FrameCollector<Frame> startFrameCollector =
                new FrameCollector<>(new MinLengthFilter(7)
                        .and(response -> {
                            ByteBuffer bb = ByteBuffer.wrap(response.getData());
                            return bb.get() == 1
                                    && Utils.bb_to_short_le(new byte[]{bb.get(), bb.get()}) == 28
                                    && Utils.bb_to_int_le(new byte[]{bb.get(), bb.get(), bb.get(), bb.get()}) == this.chunk.id;
                        }));
        // Matches data frames with byte 0 equal to 2 and this chunk's id in bytes 1-4; the offset
        // and length read later sit in bytes 5-10.
        FrameCollector<Frame> dataFrameCollector =
                new FrameCollector<>(new MinLengthFilter(5)
                        .and(response -> {
                            ByteBuffer bb = ByteBuffer.wrap(response.getData());
                            return bb.get() == 2
                                    && Utils.bb_to_int_le(new byte[]{bb.get(), bb.get(), bb.get(), bb.get()}) == this.chunk.id;
                        }));
        // Same layout as the start filter but with 23 in bytes 1-2; the listener is given the
        // shared totalLength array.
        ReceiveFileSizeListener receiveFrameListener = new ReceiveFileSizeListener(this, new MinLengthFilter(7)
                .and(response -> {
                    ByteBuffer bb = ByteBuffer.wrap(response.getData());
                    return bb.get() == 1
                            && Utils.bb_to_short_le(new byte[]{bb.get(), bb.get()}) == 23
                            && Utils.bb_to_int_le(new byte[]{bb.get(), bb.get(), bb.get(), bb.get()}) == this.chunk.id;
                }), totalLength);
        // 添加协作者和监听器
        master.addFrameCollector(startFrameCollector);
        // All three are registered before the first request is written, so they are in place for
        // its replies.
        master.addFrameCollector(dataFrameCollector);
        master.addFrameListener(receiveFrameListener);
        // 写入音频文件（使用 RandomAccessFile 以便断点续传）
        try (RandomAccessFile raf = new RandomAccessFile(outputFile, "rw")) {
            // Offsets already handled in this run; a duplicate block is skipped instead of being
            // written twice.
            Set<Integer> processedOffsets = new HashSet<>();
            while (true) {
                try {
                    cancelToken.throwIfCanceled();
                    // The request is 1, short 28, chunk id, start, end, all little-endian:
                    // resuming at 4500 asks for 4500 to 13500.
                    ByteBuffer buffer = ByteBuffer.allocate(15);
                    buffer
                            .put((byte) 1)
                            .put(Utils.short_to_bb_le((short) 28))
                            .put(Utils.int_to_bb_le(chunk.id))
                            .put(Utils.int_to_bb_le(totalBytesRead))
                            .put(Utils.int_to_bb_le(totalBytesRead + 9000));
                    // Rewinds so that get copies all 15 bytes from the start.
                    buffer.position(0);
                    byte[] data = new byte[15];
                    buffer.get(data);
                    master.writeData(BleOtaClient.getOtaUuid(), data, true);
                    cancelToken.throwIfCanceled();
                    // A missing start frame is only logged; the task still waits for data frames.
                    Frame firstFrame = startFrameCollector.nextResult();
                    if (firstFrame == null) {
                        Logger.warn("Start frame for file sync not received.");
                    }
                    cancelToken.throwIfCanceled();
                    Frame frame = dataFrameCollector.nextResult();
                    // No block at all within the wait: the device has stopped sending.
                    if (frame == null) {
                        break;
                    }
                    while (frame != null) {
                        cancelToken.throwIfCanceled();
                        ByteBuffer bb = ByteBuffer.wrap(frame.getData());
                        // Skips the type byte and chunk id: bytes 5-8 hold the block offset, bytes
                        // 9-10 the length, and the payload starts at byte 11.
                        bb.position(5);
                        int blockOffset = Utils.bb_to_int_le(new byte[]{bb.get(), bb.get(), bb.get(), bb.get()});
                        int length = Utils.bb_to_short_le(new byte[]{bb.get(), bb.get()});
                        if (processedOffsets.add(blockOffset)) {
                            // An offset of -1 is below any count and is taken as the end marker;
                            // any other older block was already written and is skipped.
                            if (blockOffset < totalBytesRead) {
                                if (blockOffset == -1) {
                                    break;
                                } else {
                                    frame = dataFrameCollector.nextResult();
                                    continue;
                                }
                            }

                            // Accepted when the block continues exactly at the current count, or
                            // as the first block while the size is still unknown.
                            if (blockOffset == totalBytesRead || (totalBytesRead == 0 && totalLength[0] == 0)) {
                                if (length > 0) {
                                    // A file deleted mid-transfer aborts through the IOException
                                    // handler below.
                                    if (!outputFile.exists()) {
                                        throw new IOException("File was deleted during sync.");
                                    }
                                    byte[] payload = new byte[length];
                                    bb.get(payload);
                                    // With offset 4500 and length 180, bytes 4500 to 4679 are
                                    // written and totalBytesRead becomes 4680.
                                    raf.seek(blockOffset);
                                    raf.write(payload);
                                    totalBytesRead = blockOffset + length;
                                    //添加一个每接收到一段就进行回调
                                    if (totalLength[0] != 0) {
                                        // Multiplying as long keeps totalBytesRead * 100 from
                                        // overflowing: 4680 of 9000 gives 52.
                                        int percentage = (int) (totalBytesRead * 100L / totalLength[0]);
                                        BleOtaClient.executorOf(client).execute(() -> fileCallback.onProgress(percentage));
                                    }
                                }
                                // With an unknown size, reading goes on until the collector
                                // returns null; with a known size, the inner loop stops once it is
                                // reached.
                                if (totalLength[0] == 0) {
                                    frame = dataFrameCollector.nextResult();
                                } else {
                                    if (totalBytesRead < totalLength[0]) {
                                        frame = dataFrameCollector.nextResult();
                                    } else {
                                        break;
                                    }
                                }

                                continue;
                            } else {
                                //文件块有空洞,则从当前偏移重新请求
                                // Not written: its resend must still be taken.
                                processedOffsets.remove(blockOffset);
                                break;
                            }
                        } else {
                            // A repeated -1 still ends the batch; any other repeated offset is
                            // ignored.
                            if (blockOffset == -1) {
                                break;
                            } else {
                                frame = dataFrameCollector.nextResult();
                            }
                        }
                    }
                    // A known size ends the loop once reached or passed; size 0 ends it only
                    // with nothing read.
                    if (totalLength[0] != 0 ? totalBytesRead >= totalLength[0] : totalBytesRead == 0) {
                        break;
                    }
                } catch (InterruptedException e) {
                    // Interruption ends the transfer, and the success check below decides which
                    // callback is posted.
                    Logger.logException(e);
                    Thread.currentThread().interrupt(); // 恢复中断状态
                    break;
                } catch (CancellationException e) {
                    Logger.info("File sync canceled by user.");
                    break;
                }
            }
            // Trims the file to the accepted contiguous count, so a later run resumes exactly
            // there.
            raf.setLength(totalBytesRead);
        } catch (IOException e) {
            // The error is only logged; cleanup, the success check and the error callback still
            // run.
            Logger.errorWithCause(e, "Error writing to RandomAccessFile");
        }
        // 同步完成后清理监听器
        master.removeFrameCollector(startFrameCollector);
        master.removeFrameCollector(dataFrameCollector);
        master.removeFrameListener(receiveFrameListener);
        boolean fileExists = outputFile.exists();
        long fileSize = outputFile.length();
        // Success needs a non-empty file and a known size that was reached, so a transfer whose
        // size stays 0 is reported as failed.
        final boolean success = fileExists && fileSize != 0 && totalLength[0] != 0 && totalBytesRead >= totalLength[0];

        if (success) {
            Logger.info("File received successfully.");
            BleOtaClient.executorOf(client).execute(() -> fileCallback.onSuccess(outputFile));
        } else {
            Logger.error("File receiving failed. File exists: %s, File length:%d, Total bytes read: %d", fileExists, fileSize, totalBytesRead);
            // The stop-sync call is sent only on cancel or a deleted file; other failures only
            // report the error.
            if (cancelToken.isCanceled() || !outputFile.exists()) {
                BleOtaClient.callStopFileSync(client);
            }
            BleOtaClient.executorOf(client).execute(() -> fileCallback.onError(new IOException("File receiving failed.")));
        }
    }

}
