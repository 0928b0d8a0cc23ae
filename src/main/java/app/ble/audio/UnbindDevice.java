/*
 * Sends a 4-byte unbind frame: start byte 1, command 5 in two bytes, and a trailing 0 byte.
 * Success or a write-failure IOException is reported as soon as writeData returns, without waiting
 * for the device.
 */
package app.ble.audio;

import logging.Logger;

import com.rallero.ble.Callback;
import com.rallero.ble.Utils;
import com.rallero.ble.VoidResult;
import com.rallero.ble.master.BleMaster;
import com.rallero.command.CancelToken;

import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;

class UnbindDevice extends BleOtaClient.CancellableCommand {
    final BleOtaClient client;
    final Callback listener;

    UnbindDevice(BleOtaClient client, BleMaster master, Callback errorListener, Callback listener) {
        client.super(master, errorListener);
        this.client = client;
        this.listener = listener;
    }

    @Override
    public void doExecute(CancelToken token) {
        Logger.log("unbind");
        ByteBuffer request = ByteBuffer.allocate(4);
        request.put((byte) 1) // 起始字符
                .put(Utils.short_to_bb_le((short) 5)) // command
                .put((byte) 0);
        ((Buffer) request).position(0);
        byte[] unbind = new byte[4];
        request.get(unbind);
        // The result depends only on writeData's boolean; any answer from the device is not
        // awaited, and the callback runs on the client's executor.
        if (master.writeData(BleOtaClient.getOtaUuid(), unbind, true)) {
            BleOtaClient.executorOf(client).execute(() -> listener.onSuccess(VoidResult.INSTANCE));
        } else {
            BleOtaClient.executorOf(client).execute(() -> listener.onError(new IOException("Write data failed.")));
        }
    }
}
