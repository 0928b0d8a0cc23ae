/*
 * Downloads one recording from a device into a local file, resuming from whatever is already on
 * disk. doExecute names the file from tag, chunk id and format, then requests the missing range
 * with a sequence-12 frame. Sequence-13 slices for the same session are written in offset order
 * through a RandomAccessFile, with percentage progress reported. Afterwards the file is cut to the
 * bytes written in order and the file or an error is reported; a canceled download also tells the
 * device to stop through stopSyncFile.
 */
package com.rallero.business;

import com.rallero.ble.Callback;
import com.rallero.ble.frame.FrameCollector;
import com.rallero.ble.ws.WsServer;
import com.rallero.command.CancelToken;

import app.ble.audio.FileChunk;
import logging.Logger;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.HashSet;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.CancellationException;

class SyncFileCommand extends OtaFileService.CallbackCommand {

    final OtaFileService outer;
    final File directory;
    final String tag;
    final FileChunk chunk;
    final boolean mp3;
    final Callback<File> resultCallback;

    SyncFileCommand(OtaFileService outer,
                    Callback<?> callback,
                    File directory,
                    String tag,
                    FileChunk chunk,
                    boolean mp3,
                    Callback<File> resultCallback) {
        outer.super(callback);
        this.outer = outer;
        this.directory = directory;
        this.tag = tag;
        this.chunk = chunk;
        this.mp3 = mp3;
        this.resultCallback = resultCallback;
    }

    @Override
    public void doExecute(CancelToken cancelToken) {
        Logger.debug("syncFile");
        // The same tag, id and format always give the same file name, which is what lets a later
        // call resume.
        File file = new File(directory, "received_audio_" + tag + "_" + chunk.id + (mp3 ? ".mp3" : ".opus"));
        int offset = 0;
        // offset is assigned only when the file exists. A file already as long as the chunk is
        // reported at once without contacting the device; a shorter one sets the resume point, so
        // 30000 of 50000 bytes requests 30000 to 50000.
        if (file.exists() && ((offset = Math.toIntExact(file.length())) >= chunk.size)) {
            outer.mainExecutor.execute(() -> resultCallback.onSuccess(file));
            return;
        }
        WsPdu outbound = new WsPdu();
        outbound.sequence = 12;
        outbound.data = new WsPdu.JsonData();
        outbound.data.session = chunk.id;
        outbound.data.scene = (int) chunk.scene;
        outbound.data.start = offset;
        outbound.data.end = chunk.size;
        // Start acknowledgement: sequence 12 with this session.
        FrameCollector<WsServer.Frame> startCollector = new FrameCollector<>(frame -> {
            WsPdu inbound = WsPdu.parse(frame.getPayload());
            return inbound.sequence == 12
                    && Objects.equals(inbound.data.session, outbound.data.session);
        });
        // Data slices: sequence 13 with this session.
        FrameCollector<WsServer.Frame> sliceCollector = new FrameCollector<>(frame -> {
            WsPdu inbound = WsPdu.parse(frame.getPayload());
            return inbound.sequence == 13
                    && Objects.equals(inbound.data.session, outbound.data.session);
        });
        outer.server.addFrameCollector(startCollector);
        outer.server.addFrameCollector(sliceCollector);
        outer.server.broadcast(WsPdu.encode(outbound));
        // Mode "rw" creates the file when it is absent, so file.exists() holds from here on unless
        // the file is deleted meanwhile.
        try (RandomAccessFile raf = new RandomAccessFile(file, "rw")) {
            try {
                cancelToken.throwIfCanceled();
                WsServer.Frame startReply = startCollector.nextResult();
                // A missing acknowledgement is only logged; slices are still awaited.
                if (startReply == null) {
                    Logger.warn("Start frame for file sync not received.");
                }
                // Offsets already handled; a repeated slice is dropped without touching the file.
                Set<Integer> seenOffsets = new HashSet<>();
                cancelToken.throwIfCanceled();
                WsServer.Frame slice = sliceCollector.nextResult();
                while (slice != null) {
                    cancelToken.throwIfCanceled();
                    WsPdu inbound = WsPdu.parse(slice.getPayload());
                    if (seenOffsets.add(inbound.data.offset)) {
                        // A slice for bytes already written, such as one from before the resume
                        // point, is skipped.
                        if (inbound.data.offset < offset) {
                            slice = sliceCollector.nextResult();
                            continue;
                        }
                        // A slice past the current offset means a gap, so the loop stops and the
                        // download counts as incomplete.
                        if (inbound.data.offset != offset) {
                            break;
                        }
                        if (inbound.payload != null && inbound.payload.length > 0) {
                            if (!file.exists()) {
                                throw new IOException("File was deleted during sync.");
                            }
                            raf.seek(inbound.data.offset);
                            raf.write(inbound.payload);
                            offset += inbound.payload.length;
                            // Computed in long so large offsets do not overflow; 25000 of 50000
                            // bytes gives 50.
                            int progress = (int) (offset * 100L / chunk.size);
                            outer.mainExecutor.execute(() -> resultCallback.onProgress(progress));
                        }
                        // Stops reading once the chunk's full size has been written.
                        if (offset < chunk.size) {
                            slice = sliceCollector.nextResult();
                        } else {
                            slice = null;
                        }
                    } else {
                        slice = sliceCollector.nextResult();
                    }
                }
            } catch (InterruptedException e) {
                Logger.logThrowable(e);
                Thread.currentThread().interrupt();
            } catch (CancellationException ignored) {
                // throwIfCanceled ends the loop by exception, and the partial data is kept by the
                // truncation below.
                Logger.info("File sync canceled by user.");
            }
            // Truncates to the contiguous prefix actually received so the next sync resumes at the
            // right offset; it also runs after cancellation or interruption, but not when an
            // IOException such as the deletion check escapes first.
            raf.setLength(offset);
        } catch (IOException e) {
            Logger.errorWithCause(e, "Error writing to RandomAccessFile");
        }
        outer.server.removeFrameCollector(startCollector);
        outer.server.removeFrameCollector(sliceCollector);
        boolean exists = file.exists();
        long fileLen = file.length();
        // Success needs an existing, non-empty file with all chunk.size bytes written.
        if (!exists || fileLen == 0 || offset < chunk.size) {
            Logger.error("File receiving failed. File exists: %s, File length:%d, Total bytes read: %d",
                    exists, fileLen, offset);
            if (cancelToken.isCanceled()) {
                // Only a canceled download tells the device to stop, and no reply is awaited.
                outer.stopSyncFile(chunk);
            }
            outer.mainExecutor.execute(() -> resultCallback.onError(new IOException("File receiving failed.")));
        } else {
            Logger.info("File received successfully.");
            outer.mainExecutor.execute(() -> resultCallback.onSuccess(file));
        }
    }

    @Override
    public boolean parallel() {
        return true;
    }
}
