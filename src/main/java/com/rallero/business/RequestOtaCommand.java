/*
 * Pushes a file to a device as an OTA update. doExecute broadcasts a sequence-16 request carrying
 * the uid, the packed channel and offsets, the size and the CRC. It then waits for the device's
 * sequence-18 data request naming a start offset, and streams the file from there through
 * OtaFileService.sendFileChunks at 100 KiB per second. Finally it waits for a closing sequence-16
 * reply with the same uid, whose parsed PDU is the result; errors and that reply reach
 * resultCallback on the main thread.
 */
package com.rallero.business;

import com.rallero.ble.Callback;
import com.rallero.ble.frame.FrameCollector;
import com.rallero.ble.ws.WsServer;
import com.rallero.command.CancelToken;

import logging.Logger;

import java.io.File;
import java.io.IOException;
import java.util.Objects;

class RequestOtaCommand extends OtaFileService.CallbackCommand {

    final OtaFileService outer;
    final int uid;
    final char channel;
    final int fromOffset;
    final int toOffset;
    final int size;
    final File file;
    final Callback<WsPdu> resultCallback;

    RequestOtaCommand(OtaFileService outer,
                      Callback<?> callback,
                      int uid,
                      char channel,
                      int fromOffset,
                      int toOffset,
                      int size,
                      File file,
                      Callback<WsPdu> resultCallback) {
        outer.super(callback);
        this.outer = outer;
        this.uid = uid;
        this.channel = channel;
        this.fromOffset = fromOffset;
        this.toOffset = toOffset;
        this.size = size;
        this.file = file;
        this.resultCallback = resultCallback;
    }

    @Override
    public void doExecute(CancelToken cancelToken) {
        Logger.debug("requestOta");
        WsPdu outbound = new WsPdu();
        outbound.sequence = 16;
        outbound.data = new WsPdu.JsonData();
        outbound.data.uid = uid;
        // The channel takes the top 8 bits and the offset the low 24; channel 1 with offset 0x100
        // packs to 0x01000100.
        outbound.data.from = channel << 24 | fromOffset;
        outbound.data.to = channel << 24 | toOffset;
        outbound.data.size = size;
        outbound.data.crc = OtaFileService.computeFileCrc16(file);
        // Matches the device's data request: sequence 18 with this uid.
        FrameCollector<WsServer.Frame> otaCollector = new FrameCollector<>(frame ->
                WsPdu.parse(frame.getPayload()).sequence == 18
                        && Objects.equals(WsPdu.parse(frame.getPayload()).data.uid,
                        outbound.data.uid));
        // Matches the final answer: sequence 16 with this uid.
        FrameCollector<WsServer.Frame> requestCollector = new FrameCollector<>(frame ->
                WsPdu.parse(frame.getPayload()).sequence == 16
                        && Objects.equals(WsPdu.parse(frame.getPayload()).data.uid,
                        outbound.data.uid));
        // Both collectors are registered before the broadcast so neither reply can arrive
        // unobserved.
        outer.server.addFrameCollector(otaCollector);
        outer.server.addFrameCollector(requestCollector);
        outer.server.broadcast(WsPdu.encode(outbound));
        WsServer.Frame dataRequest = null;
        boolean success = false;
        boolean fail = false;
        try {
            dataRequest = otaCollector.nextResult();
            // If no data request arrives, nothing is sent and the code below waits 1 second for a
            // sequence-16 reply instead.
            if (dataRequest != null) {
                WsPdu inbound = WsPdu.parse(dataRequest.getPayload());
                int start = inbound.data.start;
                // Blocks until the file from start has been sent, cancellation stops it, or an
                // exception is thrown.
                success = outer.sendFileChunks(file, start, 100 * 1024, cancelToken);
                if (!success) {
                    outer.mainExecutor.execute(() -> resultCallback.onError(new IOException("Ota canceled.")));
                }
            }
        } catch (InterruptedException | RuntimeException e) {
            // Also catches the unchecked exceptions sendFileChunks throws for read errors, I/O
            // failures and interrupted throttling.
            Logger.logThrowable(e);
            outer.mainExecutor.execute(() -> resultCallback.onError(e));
            fail = true;
            if (e instanceof InterruptedException) {
                Thread.currentThread().interrupt();
            }
        }
        // Wait briefly when the device never asked for data, long after a completed transfer, not at all otherwise
        int timeout = 0;
        // A canceled transfer (success false) and an error both skip the wait, because their error
        // has already been posted above.
        if (dataRequest == null && !fail) {
            timeout = 1000;
        } else if (!fail && success) {
            timeout = 400 * 1000;
        }
        if (timeout > 0) {
            try {
                WsServer.Frame reply = requestCollector.nextResult(timeout);
                if (reply == null) {
                    outer.mainExecutor.execute(() -> resultCallback.onError(new IOException("Device did not respond in time.")));
                } else {
                    WsPdu inbound = WsPdu.parse(reply.getPayload());
                    Logger.info(inbound.toString());
                    outer.mainExecutor.execute(() -> resultCallback.onSuccess(inbound));
                }
            } catch (InterruptedException e) {
                Logger.logThrowable(e);
                outer.mainExecutor.execute(() -> resultCallback.onError(e));
                Thread.currentThread().interrupt();
            }
        }
        // Both collectors are removed on every path that reaches here.
        outer.server.removeFrameCollector(otaCollector);
        outer.server.removeFrameCollector(requestCollector);
    }

    /**
     * Returns true, as SyncFileCommand does; GetFilesCommand and StopSyncCommand do not override
     * parallel.
     */
    @Override
    public boolean parallel() {
        return true;
    }
}
