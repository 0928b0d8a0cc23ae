/*
 * Queued form of a stop-download request: doExecute calls OtaFileService.stopSyncFile with the
 * result callback. The command therefore waits for the device's sequence-15 acknowledgement and
 * reports it on the main thread.
 */
package com.rallero.business;

import com.rallero.ble.Callback;
import com.rallero.ble.VoidResult;
import com.rallero.command.CancelToken;

import app.ble.audio.FileChunk;

final class StopSyncCommand extends OtaFileService.CallbackCommand {

    final OtaFileService outer;
    final FileChunk chunk;
    final Callback<VoidResult> resultCallback;

    StopSyncCommand(OtaFileService outer,
                    Callback<?> callback,
                    FileChunk chunk,
                    Callback<VoidResult> resultCallback) {
        outer.super(callback);
        this.outer = outer;
        this.chunk = chunk;
        this.resultCallback = resultCallback;
    }

    @Override
    public void doExecute(CancelToken cancelToken) {
        outer.stopSyncFile(chunk, resultCallback);
    }
}
