/*
 * Asks the device for its file list with a 12-byte query and gathers every reply frame tagged with
 * the same query id. Each reply holds a total file count, a group index and a run of 10-byte
 * entries (id, size, CRC), which become FileChunk objects in a FileGroup. Collection stops once
 * the chunks read reach the count in the latest frame, or when the collector yields null. Groups
 * are sorted by index and their chunks merged into the first group, which is passed to onSuccess
 * on the client's executor. No groups at all, or an interrupt, goes to onError instead.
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
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

class GetFilesTask extends BleOtaClient.CancellableCommand {
    final BleOtaClient client;
    final int queryId;
    final Callback resultCallback;

    GetFilesTask(BleOtaClient client, BleMaster master, Callback errorCallback, int queryId, Callback resultCallback) {
        client.super(master, errorCallback);
        this.client = client;
        this.queryId = queryId;
        this.resultCallback = resultCallback;
    }

    @Override
    public void doExecute(CancelToken token) {
        Logger.info("getFiles");

        // The layout is action 1, command 26, query id, a fixed 2020 field and a zero byte: 1 + 2
        // + 4 + 4 + 1 = 12 bytes, little-endian.
        ByteBuffer request = ByteBuffer.allocate(12);
        request.put((byte) 1)
                .put(Utils.short_to_bb_le((short) 26))
                .put(Utils.int_to_bb_le(queryId))
                .put(Utils.int_to_bb_le(2020))
                .put((byte) 0);
        request.position(0);
        byte[] data = new byte[request.limit()];
        request.get(data);

        // The 7-byte minimum covers action, command and query id. Replies carrying another
        // queryId are ignored, so a stale query cannot feed this one.
        FrameCollector<Frame> responseCollector = new FrameCollector<>(new MinLengthFilter(7).and(frame -> {
            ByteBuffer frameData = ByteBuffer.wrap(frame.getData());
            byte response_action = frameData.get();
            short command = Utils.bb_to_short_le(new byte[]{frameData.get(), frameData.get()});
            int replyQueryId = Utils.bb_to_int_le(new byte[]{frameData.get(), frameData.get(), frameData.get(),
                    frameData.get()});
            return response_action == 1 && command == 26 && replyQueryId == queryId;
        }));

        // The collector is registered before the write so that a reply arriving right away is
        // still caught.
        master.addFrameCollector(responseCollector);
        master.writeData(BleOtaClient.getOtaUuid(), data, true);

        try {
            List<FileGroup> fileGroups = new ArrayList<>();
            Frame resultFrame = responseCollector.nextResult();
            int fileCount = 0;
            while (resultFrame != null) {
                ByteBuffer resultData = ByteBuffer.wrap(resultFrame.getData());
                // Skips the 7-byte header that the filter already checked; the file count and the
                // index follow it.
                resultData.position(7);
                // A reply too short to hold the count is dropped, and the next reply is awaited.
                if (resultData.remaining() < 2) {
                    resultFrame = responseCollector.nextResult();
                    continue;
                }
                short file_cnt = Utils.bb_to_short_le(new byte[]{resultData.get(), resultData.get()});
                short index = 0;
                // A zero count carries no index field, so the index stays 0 and the entries start
                // at byte 9.
                if (file_cnt != 0) {
                    if (resultData.remaining() < 2) {
                        resultFrame = responseCollector.nextResult();
                        continue;
                    }
                    index = Utils.bb_to_short_le(new byte[]{resultData.get(), resultData.get()});
                }
                FileGroup fileGroup = new FileGroup();
                fileGroup.chunkCount = file_cnt;
                fileGroup.index = index;
                // A group already collected, as judged by FileGroup's equals, is not parsed again,
                // so its chunks are not counted twice.
                if (!fileGroups.contains(fileGroup)) {
                    fileGroup.chunks = new ArrayList<>();
                    fileGroups.add(fileGroup);
                    // Entry count is (limit - 11) / 10: 7 header bytes plus 2 count and 2 index
                    // bytes, then 4 id + 4 size + 2 CRC per entry. For example, a 41-byte frame
                    // gives (41 - 11) / 10 = 3 entries.
                    for (int i = 0, count = (resultData.limit() - 11) / 10; i < count; i++) {
                        int file_id = Utils.bb_to_int_le(new byte[]{resultData.get(), resultData.get(),
                                resultData.get(), resultData.get()});
                        int size = Utils.bb_to_int_le(new byte[]{resultData.get(), resultData.get(),
                                resultData.get(), resultData.get()});
                        short crc = Utils.bb_to_short_le(new byte[]{resultData.get(), resultData.get()});
                        FileChunk chunk = new FileChunk();
                        chunk.id = file_id;
                        chunk.size = size;
                        chunk.crc = crc;
                        fileGroup.chunks.add(chunk);
                        fileCount++;
                    }
                }
                // Waits for another frame only while fewer chunks have been read than this frame's
                // file_cnt. For example, a count of 5 with 3 chunks read waits for one more frame.
                resultFrame = fileCount < file_cnt ? responseCollector.nextResult() : null;
            }
            // Sorting by index puts the lowest-index group first, so the merged chunks follow
            // group order.
            fileGroups.sort(Comparator.comparingInt(o -> o.index));
            if (fileCount == 0) {
                // 如果返回的列表空，直接返回失败
                if (fileGroups.isEmpty()) {
                    BleOtaClient.executorOf(client)
                            .execute(() -> resultCallback.onError(new IOException("Device did not respond in time.")));
                } else { // 如果返回的列表有数据，则返回第一个组给应用去处理
                    FileGroup fileGroup = fileGroups.get(0);
                    Logger.debug(fileGroup.toString());
                    BleOtaClient.executorOf(client).execute(() -> resultCallback.onSuccess(fileGroup));
                }
            } else {
                // Chunks of every later group are appended to the first group, whose chunkCount is
                // then compared with the total read.
                FileGroup fileGroup = fileGroups.get(0);
                for (int i = 1; i < fileGroups.size(); i++) {
                    fileGroup.chunks.addAll(fileGroups.get(i).chunks);
                }
                // 文件的总数没有达到通知数量
                if (fileCount < fileGroup.chunkCount) {
                    Logger.warn("not all files");
                }
                Logger.debug(fileGroup.toString());
                BleOtaClient.executorOf(client).execute(() -> resultCallback.onSuccess(fileGroup));
            }
        } catch (InterruptedException e) {
            Logger.error(e);
            BleOtaClient.executorOf(client).execute(() -> resultCallback.onError(e));
            Thread.currentThread().interrupt(); // Re-assert the interrupted status
        }

        // Reached on both the normal path and the interrupted path, because the catch does not
        // return.
        master.removeFrameCollector(responseCollector);
    }
}
