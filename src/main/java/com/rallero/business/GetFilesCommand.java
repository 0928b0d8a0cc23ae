/*
 * Asks every connected device for its file list and assembles the paged replies into one
 * FileGroup. doExecute broadcasts a sequence-11 request tagged with a fresh uid from the service's
 * shared requestCounter. A FrameCollector keeps only replies with that sequence and uid, and pages
 * are read until the announced record count is reached or the collector yields null. The pages are
 * ordered by offset and merged into the first, and the outcome is posted to resultCallback through
 * the service's main-thread executor.
 */
package com.rallero.business;

import com.rallero.ble.Callback;
import com.rallero.ble.Utils;
import com.rallero.ble.frame.FrameCollector;
import com.rallero.ble.ws.WsServer;
import com.rallero.command.CancelToken;

import app.ble.audio.FileChunk;
import app.ble.audio.FileGroup;
import logging.Logger;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;

class GetFilesCommand extends OtaFileService.CallbackCommand {

    final OtaFileService outer;
    final Callback<FileGroup> resultCallback;

    GetFilesCommand(OtaFileService outer,
                    Callback<?> callback,
                    Callback<FileGroup> resultCallback) {
        outer.super(callback);
        this.outer = outer;
        this.resultCallback = resultCallback;
    }

    @Override
    public void doExecute(CancelToken cancelToken) {
        Logger.debug("getFiles");
        WsPdu outbound = new WsPdu();
        outbound.sequence = 11;
        outbound.data = new WsPdu.JsonData();
        // The uid ties replies to this request; the counter is shared with requestOta, so requests
        // from the same service get distinct values.
        outbound.data.uid = outer.requestCounter++;
        outbound.data.start = 0;
        outbound.data.single = 0;
        // The predicate parses each frame and accepts only sequence-11 replies whose uid equals
        // the one just sent, so answers to other requests are not taken here.
        FrameCollector<WsServer.Frame> collector = new FrameCollector<>(frame ->
                WsPdu.parse(frame.getPayload()).sequence == 11
                        && Objects.equals(WsPdu.parse(frame.getPayload()).data.uid,
                        outbound.data.uid));
        // Registered before the broadcast so that a reply arriving at once is still collected.
        outer.server.addFrameCollector(collector);
        outer.server.broadcast(WsPdu.encode(outbound));
        try {
            List<FileGroup> pages = new ArrayList<>();
            int chunksRead = 0;
            WsServer.Frame page = collector.nextResult();
            // A null page means the collector gave no further frame, which ends the loop.
            while (page != null) {
                WsPdu inbound = WsPdu.parse(page.getPayload());
                FileGroup fileGroup = new FileGroup();
                fileGroup.chunkCount = inbound.data.count;
                fileGroup.index = inbound.data.offset;
                // A page equal, by FileGroup's equals, to one already kept is skipped so its
                // records are not counted twice.
                if (pages.contains(fileGroup)) {
                    // nothing to do
                } else {
                    fileGroup.chunks = new ArrayList<>();
                    pages.add(fileGroup);
                    if (inbound.payload != null) {
                        // 10-byte records: session (4), size (4), scene (2), little-endian
                        ByteBuffer bb = ByteBuffer.wrap(inbound.payload);
                        // Bytes after the last whole 10-byte record are ignored; a 25-byte payload
                        // yields two records and drops 5 bytes.
                        int numFiles = bb.limit() / 10;
                        for (int i = 0; i < numFiles; i++) {
                            // Positioning at i * 10 starts each record on its own boundary.
                            bb.position(i * 10);
                            int session = Utils.bb_to_int_le(new byte[]{
                                    bb.get(), bb.get(), bb.get(), bb.get()
                            });
                            int size = Utils.bb_to_int_le(new byte[]{
                                    bb.get(), bb.get(), bb.get(), bb.get()
                            });
                            short scene = Utils.bb_to_short_le(new byte[]{
                                    bb.get(), bb.get()
                            });
                            FileChunk fileChunk = new FileChunk();
                            fileChunk.id = session;
                            fileChunk.size = size;
                            fileChunk.scene = scene;
                            fileGroup.chunks.add(fileChunk);
                            chunksRead++;
                        }
                    }
                }
                // Compares the running total over all pages with the count stated by the page just
                // handled; with count 12, pages of 8 and 4 records finish after the second page.
                if (chunksRead < fileGroup.chunkCount) {
                    page = collector.nextResult();
                } else {
                    page = null;
                }
            }
            // Sorting by index puts the lowest-offset page first, since its chunk list receives
            // the records of the others.
            pages.sort(Comparator.comparingInt(fg -> fg.index));
            // No records at all: with no page the device is treated as silent, while pages without
            // records report the first, empty group as success.
            if (chunksRead == 0) {
                if (pages.isEmpty()) {
                    outer.mainExecutor.execute(() -> resultCallback.onError(new IOException("Device did not respond in time.")));
                } else {
                    FileGroup fileGroup = pages.get(0);
                    Logger.debug(fileGroup.toString());
                    outer.mainExecutor.execute(() -> resultCallback.onSuccess(fileGroup));
                }
            } else {
                FileGroup fileGroup = pages.get(0);
                for (int i = 1; i < pages.size(); i++) {
                    fileGroup.chunks.addAll(pages.get(i).chunks);
                }
                // Fewer records than announced still reports success and only logs a warning.
                if (chunksRead < fileGroup.chunkCount) {
                    Logger.warn("not all files");
                }
                Logger.debug(fileGroup.toString());
                outer.mainExecutor.execute(() -> resultCallback.onSuccess(fileGroup));
            }
        } catch (InterruptedException e) {
            Logger.logThrowable(e);
            outer.mainExecutor.execute(() -> resultCallback.onError(e));
            // Restores the interrupt flag that the interrupted wait cleared.
            Thread.currentThread().interrupt();
        }
        // Unregistered on both the normal and the interrupted path so the collector stops
        // receiving frames.
        outer.server.removeFrameCollector(collector);
    }
}
