/*
 * Drives file exchange with devices over a WsServer: listing files, downloading recordings,
 * stopping a download and pushing an OTA image. The constructor registers standing listeners that
 * answer handshake and heartbeat frames on a cached worker pool. The public request methods wrap
 * the caller's callback and submit a command object to one CommandExecutor whose gate is opened at
 * once. Those commands call back into this service for the server, the main-thread executor, the
 * shared requestCounter, sendFileChunks, computeFileCrc16 and stopSyncFile, and close undoes the
 * constructor's registrations and shuts both executors down.
 */
package com.rallero.business;

import android.os.Handler;
import android.os.Looper;

import com.rallero.ble.Callback;
import com.rallero.ble.VoidResult;
import com.rallero.ble.frame.FrameCollector;
import com.rallero.ble.frame.FrameListener;
import com.rallero.ble.ws.WsServer;
import com.rallero.command.CancelToken;
import com.rallero.command.CommandExecutor;
import com.rallero.command.CommandTask;

import app.ble.audio.FileChunk;
import app.ble.audio.FileGroup;
import logging.Logger;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.concurrent.CancellationException;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class OtaFileService {
    /**
     * Runs the submitted commands; its gate is opened in the constructor and closed again in
     * close.
     */
    private final CommandExecutor commandQueue;
    /**
     * Runs the short handshake, heartbeat and ping sends off the thread that delivered the frame
     * or made the call.
     */
    private final ExecutorService workerPool;
    /**
     * Posts runnables to the main looper; every callback delivery in these commands goes through
     * it.
     */
    final Executor mainExecutor;

    final WsServer server;

    private final FrameListener<WsServer.Frame> logListener;
    private final FrameListener<WsServer.Frame> handshakeListener;
    private final FrameListener<WsServer.Frame> heartbeatListener;
    private final FrameListener<WsServer.Frame> ignoredListener;

    /**
     * Source of request uids, incremented by requestOta and by GetFilesCommand; package-private so
     * the commands can read and advance it.
     */
    int requestCounter;

    public OtaFileService(WsServer server) {
        this.server = server;
        this.commandQueue = new CommandExecutor("ws");
        this.commandQueue.openGate();
        this.workerPool = Executors.newCachedThreadPool();
        final Handler handler = new Handler(Looper.getMainLooper());
        this.mainExecutor = handler::post;

        // Accepts every frame and logs only those whose parsed PDU has no binary payload, so
        // data-bearing frames such as file slices stay out of the log.
        this.logListener = new FrameListener<WsServer.Frame>(frame -> true) {
            @Override
            public void onFrame(WsServer.Frame frame) {
                WsPdu inbound = WsPdu.parse(frame.getPayload());
                if (inbound.payload == null) {
                    Logger.debug(inbound.toString());
                }
            }
        };

        // A sequence-2 frame from a device starts a handshake back to that device's address.
        this.handshakeListener = new FrameListener<WsServer.Frame>(frame ->
                WsPdu.readSequence(frame.getPayload()) == 2) {
            @Override
            public void onFrame(WsServer.Frame frame) {
                handshake(frame.getRemoteIp());
            }
        };

        // A sequence-3 frame is answered with a sequence-3 frame to the same address.
        this.heartbeatListener = new FrameListener<WsServer.Frame>(frame ->
                WsPdu.readSequence(frame.getPayload()) == 3) {
            @Override
            public void onFrame(WsServer.Frame frame) {
                sendHeartResponse(frame.getRemoteIp());
            }
        };

        // Matches sequence-5 frames and takes no action on them.
        this.ignoredListener = new FrameListener<WsServer.Frame>(frame ->
                WsPdu.readSequence(frame.getPayload()) == 5) {
            @Override
            public void onFrame(WsServer.Frame frame) {
            }
        };

        this.server.addFrameListener(logListener);
        this.server.addFrameListener(handshakeListener);
        this.server.addFrameListener(heartbeatListener);
        this.server.addFrameListener(ignoredListener);
    }

    private void sendHeartResponse(String remoteIp) {
        // Sent on the worker pool so the frame listener returns without waiting on the send.
        workerPool.execute(() -> {
            Logger.debug("sendHeartResponse");
            WsPdu outbound = new WsPdu();
            outbound.sequence = 3;
            server.send(remoteIp, WsPdu.encode(outbound));
        });
    }

    /**
     * Sends file data from a given offset with speed control.
     *
     * @param file  The file to send.
     * @param start The starting offset.
     * @return true if all data was sent successfully, false otherwise.
     */
    boolean sendFileChunks(File file, int start, int bytePerSecond, CancelToken cancelToken) {
        // Math.toIntExact throws ArithmeticException for files of 2 GiB or more, so every offset
        // below fits in an int.
        final int totalSize = Math.toIntExact(file.length());
        try (RandomAccessFile raf = new RandomAccessFile(file, "r")) {
            // Starts from the offset the device asked for; if start is at or past the end the loop
            // never runs and true is returned with zero bytes sent.
            raf.seek(start);
            int offset = start;
            long startTime = System.currentTimeMillis();
            while (offset < totalSize) {
                // Cancellation leaves offset short of totalSize, which makes the method return
                // false below.
                if (cancelToken.isCanceled()) {
                    break;
                }
                // Each frame carries at most 4096 bytes; a 10000-byte file sent from offset 0 goes
                // out as 4096, 4096 and 1808 bytes.
                byte[] buffer = new byte[Math.min(4096, totalSize - offset)];
                int read = raf.read(buffer);
                if (read > 0) {
                    WsPdu outbound = new WsPdu();
                    // Each data frame is sequence 18 and states its absolute offset and length so
                    // the receiver can place it.
                    outbound.sequence = 18;
                    outbound.data = new WsPdu.JsonData();
                    outbound.data.offset = offset;
                    outbound.data.length = read;
                    outbound.payload = buffer;
                    server.broadcast(WsPdu.encode(outbound));
                    offset += read;
                    if (bytePerSecond > 0) {
                        long elapsedMillis = System.currentTimeMillis() - startTime;
                        // Rate limit: the time the bytes sent so far should take at bytePerSecond;
                        // at 102400 bytes per second, 8192 bytes gives 80 ms, so if 30 ms have
                        // passed the thread sleeps 50 ms.
                        long targetMillis = ((long) (offset - start)) * 1000 / bytePerSecond;
                        if (elapsedMillis < targetMillis) {
                            try {
                                Thread.sleep(targetMillis - elapsedMillis);
                            } catch (InterruptedException e) {
                                Thread.currentThread().interrupt();
                                // The interrupt flag is restored and the interruption turned into
                                // a RuntimeException, which RequestOtaCommand catches and reports.
                                throw new RuntimeException("OTA file transfer interrupted during speed control.");
                            }
                        }
                    }
                } else {
                    // A zero or negative read before totalSize means the file gave fewer bytes
                    // than its length reported, so the transfer stops with an exception.
                    throw new RuntimeException(String.format("OTA file read returned %d. Breaking transfer at offset %d.", read, offset));
                }
            }
            if (offset >= totalSize) {
                Logger.info("Finished sending OTA file. Total bytes sent: %d", offset - start);
                return true;
            } else {
                Logger.error("OTA file sending incomplete. Sent %d bytes from offset %d.", offset - start, start);
                return false;
            }
        } catch (IOException e) {
            // I/O failures are rethrown unchecked; RequestOtaCommand's RuntimeException handler
            // reports them.
            throw new RuntimeException(e);
        }
    }

    /**
     * One byte step of a table-free CRC-16 with polynomial 0x1021: swap the two bytes of crc, xor
     * in the data byte, then fold shifted copies back in, masking to 16 bits after each step. From
     * 0xFFFF with byte 0x00 the successive values are 0xFFFF, 0xFFFF, 0xFFF0, 0xFFF0 and 0xE1F0.
     */
    private static int crc16Update(int crc, int byteValue) {
        crc = ((crc << 8) & 0xFFFF) | ((crc >> 8) & 0xFF);
        crc = (crc ^ byteValue) & 0xFFFF;
        crc = (crc ^ (((crc & 0xFF) >> 4) & 0xFFFF)) & 0xFFFF;
        crc = (crc ^ ((crc << 12) & 0xFFFF)) & 0xFFFF;
        crc = (crc ^ (((crc & 0xFF) << 5) & 0xFFFF)) & 0xFFFF;
        return crc;
    }

    /**
     * Runs every byte of the file through crc16Update from an initial 0xFFFF; RequestOtaCommand
     * puts the result in the request's crc field.
     */
    static int computeFileCrc16(File file) {
        int crc = 0xFFFF;
        try (FileInputStream fis = new FileInputStream(file)) {
            byte[] buffer = new byte[4096];
            int read;
            while ((read = fis.read(buffer)) != -1) {
                for (int i = 0; i < read; i++) {
                    // The & 0xFF turns the signed byte into 0..255 before it is mixed in.
                    crc = crc16Update(crc, buffer[i] & 0xFF);
                }
            }
        } catch (IOException ignored) {
        }
        // An IOException is swallowed, so the CRC covers only the bytes read before it; a file
        // that cannot be opened yields 0xFFFF.
        return crc & 0xFFFF;
    }

    /**
     * Answers a device's sequence-2 frame with a sequence-1 frame carrying a token and the current
     * time in seconds, then waits for a sequence-1 reply and only logs a status of 0; nothing else
     * uses the result.
     */
    private void handshake(String remoteIp) {
        workerPool.execute(() -> {
            Logger.debug("handshake");
            WsPdu outbound = new WsPdu();
            outbound.sequence = 1;
            outbound.data = new WsPdu.JsonData();
            outbound.data.token = "1234567890000000";
            outbound.data.stamp = System.currentTimeMillis() / 1000;
            // This collector matches any sequence-1 frame, not only those from remoteIp.
            FrameCollector<WsServer.Frame> collector = new FrameCollector<>(frame ->
                    WsPdu.readSequence(frame.getPayload()) == 1);
            server.addFrameCollector(collector);
            server.send(remoteIp, WsPdu.encode(outbound));
            try {
                WsServer.Frame reply = collector.nextResult();
                if (reply != null) {
                    WsPdu inbound = WsPdu.parse(reply.getPayload());
                    Integer status = inbound.data.status;
                    if (status == 0) {
                        Logger.debug("handshake success");
                    }
                }
            } catch (InterruptedException e) {
                Logger.logThrowable(e);
                Thread.currentThread().interrupt();
            }
            server.removeFrameCollector(collector);
        });
    }

    /**
     * Removing the listeners first stops inbound frames from handing handshake or heartbeat work
     * to the pool after it shuts down, where execute would be rejected.
     */
    public void close() {
        this.server.removeFrameListener(logListener);
        this.server.removeFrameListener(handshakeListener);
        this.server.removeFrameListener(heartbeatListener);
        this.server.removeFrameListener(ignoredListener);
        this.commandQueue.closeGate();
        this.commandQueue.shutdown();
        this.workerPool.shutdown();
    }

    /**
     * The uid is taken here on the caller's thread, and the file length is read now for the
     * request's size field. As in every public request method, the one wrapped callback is passed
     * twice: to CallbackCommand for cancellation and to the command for results.
     */
    public CommandTask requestOta(char channel, int offsetBegin, int offsetEnd, File file, Callback<WsPdu> callback) {
        final Callback.WrapCallback<WsPdu> wrapCallback = callback.wrap();
        final int uid = requestCounter++;
        final int fileSize = Math.toIntExact(file.length());
        return commandQueue.submit(new RequestOtaCommand(this,
                wrapCallback,
                uid,
                channel,
                offsetBegin,
                offsetEnd,
                fileSize,
                file,
                wrapCallback));
    }

    public CommandTask stopSync(FileChunk fileChunk, Callback<VoidResult> callback) {
        final Callback.WrapCallback<VoidResult> wrapCallback = callback.wrap();
        return commandQueue.submit(new StopSyncCommand(this,
                wrapCallback,
                fileChunk,
                wrapCallback));
    }

    /**
     * Variant without a callback: sends the stop request and returns without waiting for the
     * device's answer.
     */
    void stopSyncFile(FileChunk fileChunk) {
        stopSyncFile(fileChunk, null);
    }

    void stopSyncFile(FileChunk fileChunk, Callback<VoidResult> callback) {
        Logger.debug("stopSyncFile");
        WsPdu outbound = new WsPdu();
        outbound.sequence = 15;
        outbound.data = new WsPdu.JsonData();
        outbound.data.session = fileChunk.id;
        outbound.data.scene = (int) fileChunk.scene;
        // Matches any sequence-15 frame, so any stop acknowledgement completes the wait.
        FrameCollector<WsServer.Frame> collector = new FrameCollector<>(frame ->
                WsPdu.readSequence(frame.getPayload()) == 15);
        server.addFrameCollector(collector);
        server.broadcast(WsPdu.encode(outbound));
        // Without a callback there is nothing to report, so no reply is awaited; the collector is
        // still added and removed.
        if (callback != null) {
            try {
                WsServer.Frame reply = collector.nextResult();
                // A null result means no matching frame arrived before the collector's wait ended.
                if (reply == null) {
                    mainExecutor.execute(() -> callback.onError(new IOException("Device did not respond in time.")));
                } else {
                    mainExecutor.execute(() -> callback.onSuccess(VoidResult.INSTANCE));
                }
            } catch (InterruptedException e) {
                Logger.logThrowable(e);
                mainExecutor.execute(() -> callback.onError(e));
                Thread.currentThread().interrupt();
            }
        }
        server.removeFrameCollector(collector);
        Logger.debug("File sync stopped");
    }

    public CommandTask syncFile(String tag, FileChunk fileChunk, File dir, boolean mp3, Callback<File> callback) {
        final Callback.WrapCallback<File> wrapCallback = callback.wrap();
        return commandQueue.submit(new SyncFileCommand(this,
                wrapCallback,
                dir,
                tag,
                fileChunk,
                mp3,
                wrapCallback));
    }

    /**
     * Fire-and-forget sequence-4 broadcast on the worker pool; no reply is collected.
     */
    public void broadcastPing() {
        workerPool.execute(() -> {
            WsPdu outbound = new WsPdu();
            outbound.sequence = 4;
            server.broadcast(WsPdu.encode(outbound));
        });
    }

    public CommandTask getFiles(Callback<FileGroup> callback) {
        final Callback.WrapCallback<FileGroup> wrapCallback = callback.wrap();
        return commandQueue.submit(new GetFilesCommand(this,
                wrapCallback,
                wrapCallback));
    }

    /**
     * Base for the queued commands: holds the callback that hears of cancellation, and onCanceled
     * fails it with a CancellationException on the main thread. Being an inner class, each
     * subclass is constructed with outer.super(...).
     */
    abstract class CallbackCommand extends com.rallero.command.AbstractCommand {

        private final Callback<?> callback;

        public CallbackCommand(Callback<?> callback) {
            this.callback = callback;
        }

        @Override
        public void onCanceled() {
            mainExecutor.execute(() -> callback.onError(new CancellationException("Canceled")));
        }
    }
}
