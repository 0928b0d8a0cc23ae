/*
 * Streams one chunk from the BLE device to a StreamListener instead of a file, using the same
 * requests and frame layout as the file download but starting at offset 0 on each run. Each
 * contiguous block's payload goes to onStream in offset order, and progress goes to
 * streamCallback. The expected size sits in a one-element array that StreamFrameListener
 * overwrites when a size frame for this chunk arrives. The loop re-requests from the current count
 * after a gap, and stops when the size is reached, the device goes quiet, or on cancel or
 * interrupt. Afterwards the collectors and listener are removed and the result is posted through
 * the client's executor.
 */
package app.ble.audio;

import logging.Logger;

import com.rallero.ble.Callback;
import com.rallero.ble.Utils;
import com.rallero.ble.VoidResult;
import com.rallero.ble.frame.Frame;
import com.rallero.ble.frame.FrameCollector;
import com.rallero.ble.frame.MinLengthFilter;
import com.rallero.ble.master.BleMaster;
import com.rallero.command.CancelToken;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.CancellationException;

class StreamFileTask extends BleOtaClient.CancellableCommand {

    private final BleOtaClient client;
    private final FileChunk chunk;
    private final BleOtaClient.StreamListener streamListener;
    private final Callback streamCallback;

    StreamFileTask(BleOtaClient client, BleMaster master, Callback callback, FileChunk chunk, BleOtaClient.StreamListener streamListener, Callback streamCallback) {
        client.super(master, callback);
        this.client = client;
        this.chunk = chunk;
        this.streamListener = streamListener;
        this.streamCallback = streamCallback;
    }

    @Override
    public boolean parallel() {
        return true;
    }

    @Override
    public void doExecute(CancelToken cancelToken) throws IOException {
        Logger.info("streamForJieVersion");
        final int[] totalLength = {chunk.size};
        // No resume here: each run streams from offset 0.
        int totalBytesRead = 0;

        // Matches type 1, short 28 and this chunk's id in bytes 0-6, the reply to each range
        // request.
        FrameCollector<Frame> startFrameCollector =
                new FrameCollector<>(new MinLengthFilter(7)
                        .and(response -> {
                            ByteBuffer bb = ByteBuffer.wrap(response.getData());
                            return bb.get() == 1
                                    && Utils.bb_to_short_le(new byte[]{bb.get(), bb.get()}) == 28
                                    && Utils.bb_to_int_le(new byte[]{bb.get(), bb.get(), bb.get(), bb.get()}) == this.chunk.id;
                        }));
        // Data frames: type 2 and the chunk id in bytes 1-4; offset, length and payload follow
        // from byte 5.
        FrameCollector<Frame> dataFrameCollector =
                new FrameCollector<>(new MinLengthFilter(5)
                        .and(response -> {
                            ByteBuffer bb = ByteBuffer.wrap(response.getData());
                            return bb.get() == 2
                                    && Utils.bb_to_int_le(new byte[]{bb.get(), bb.get(), bb.get(), bb.get()}) == this.chunk.id;
                        }));

        // Size frames carry 23 instead of 28, and StreamFrameListener writes their size into
        // totalLength.
        StreamFrameListener streamFrameListener = new StreamFrameListener(this, new MinLengthFilter(7)
                .and(response -> {
                    ByteBuffer bb = ByteBuffer.wrap(response.getData());
                    return bb.get() == 1
                            && Utils.bb_to_short_le(new byte[]{bb.get(), bb.get()}) == 23
                            && Utils.bb_to_int_le(new byte[]{bb.get(), bb.get(), bb.get(), bb.get()}) == this.chunk.id;
                }), totalLength);

        // 添加协作者和监听器
        master.addFrameCollector(startFrameCollector);
        master.addFrameCollector(dataFrameCollector);
        master.addFrameListener(streamFrameListener);
        // Keeps a block that arrives twice across re-requests from being passed to onStream twice.
        Set<Integer> processedOffsets = new HashSet<>();
        while (true) {
            try {
                cancelToken.throwIfCanceled();
                // Asks for the range from totalBytesRead to 9000 beyond it; the first request
                // covers 0 to 9000.
                ByteBuffer buffer = ByteBuffer.allocate(15);
                buffer
                        .put((byte) 1)
                        .put(Utils.short_to_bb_le((short) 28))
                        .put(Utils.int_to_bb_le(chunk.id))
                        .put(Utils.int_to_bb_le(totalBytesRead))
                        .put(Utils.int_to_bb_le(totalBytesRead + 9000));
                buffer.position(0);
                byte[] data = new byte[15];
                buffer.get(data);
                master.writeData(BleOtaClient.getOtaUuid(), data, true);
                cancelToken.throwIfCanceled();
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
                    // Offset in bytes 5-8, length in bytes 9-10, payload from byte 11.
                    bb.position(5);
                    int blockOffset = Utils.bb_to_int_le(new byte[]{bb.get(), bb.get(), bb.get(), bb.get()});
                    int length = Utils.bb_to_short_le(new byte[]{bb.get(), bb.get()});
                    if (processedOffsets.add(blockOffset)) {
                        // A new offset of -1 ends the batch; other blocks below the count were
                        // already streamed and are skipped.
                        if (blockOffset < totalBytesRead) {
                            if (blockOffset == -1) {
                                break;
                            } else {
                                frame = dataFrameCollector.nextResult();
                                continue;
                            }
                        }
                        // Only a block that continues the stream exactly is delivered, except the
                        // first block while the size is unknown.
                        if (blockOffset == totalBytesRead || (totalBytesRead == 0 && totalLength[0] == 0)) {
                            if (length > 0) {
                                byte[] payload = new byte[length];
                                bb.get(payload);
                                // onStream runs on this task's thread before the count advances,
                                // so the listener sees payloads in order.
                                streamListener.onStream(payload);
                                totalBytesRead = blockOffset + length;
                                //添加一个每接收到一段就进行回调
                                if (totalLength[0] != 0) {
                                    // For example, 4680 of 9000 bytes reports 52; the long
                                    // multiplication avoids overflow.
                                    int percentage = (int) (totalBytesRead * 100L / totalLength[0]);
                                    BleOtaClient.executorOf(client).execute(() -> streamCallback.onProgress(percentage));
                                }
                            }
                            // A known size stops the batch once reached; an unknown size keeps
                            // reading until no frame comes.
                            if (totalLength[0] == 0) {
                                frame = dataFrameCollector.nextResult();
                            } else {
                                if (totalBytesRead < totalLength[0]) {
                                    frame = dataFrameCollector.nextResult();
                                } else {
                                    break;
                                }
                            }
                        } else {
                            //文件块有空洞,则从当前偏移重新请求
                            // Not streamed: its resend must still be taken.
                            processedOffsets.remove(blockOffset);
                            break;
                        }
                    } else {
                        // A repeated -1 still ends the batch; other repeats are dropped.
                        if (blockOffset == -1) {
                            break;
                        } else {
                            frame = dataFrameCollector.nextResult();
                        }
                    }
                }
                // A known size ends the loop once reached or passed; 0 of 0 ends it too.
                if (totalLength[0] != 0 ? totalBytesRead >= totalLength[0] : totalBytesRead == 0) {
                    break;
                }
            } catch (InterruptedException e) {
                Logger.logException(e);
                Thread.currentThread().interrupt(); // 恢复中断状态
                break;
            } catch (CancellationException e) {
                Logger.info("File sync canceled by user.");
                break;
            }
        }
        // 同步完成后清理监听器
        master.removeFrameCollector(startFrameCollector);
        master.removeFrameCollector(dataFrameCollector);
        master.removeFrameListener(streamFrameListener);
        // A size that was never learned (still 0) counts as failure, however many bytes were
        // streamed.
        final boolean success = totalLength[0] != 0 && totalBytesRead >= totalLength[0];
        if (success) {
            Logger.info("File received successfully.");
            BleOtaClient.executorOf(client).execute(() -> streamCallback.onSuccess(VoidResult.INSTANCE));
        } else {
            Logger.error("File receiving failed. Total bytes read: %d", totalBytesRead);
            // Only a cancelled run sends the stop-sync call; every failure reports onError.
            if (cancelToken.isCanceled()) {
                BleOtaClient.callStopFileSync(client);
            }
            BleOtaClient.executorOf(client).execute(() -> streamCallback.onError(new IOException("File receiving failed.")));
        }
    }

}
