/*
 * Sends a 3-byte frame with start byte 1 and command 10, without collecting any reply. The
 * listener learns only whether writeData returned true: VoidResult.INSTANCE on success, an
 * IOException otherwise.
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

class SetWifiMode extends BleOtaClient.CancellableCommand {
    final BleOtaClient client;
    final Callback listener;

    SetWifiMode(BleOtaClient client, BleMaster master, Callback errorListener, Callback listener) {
        client.super(master, errorListener);
        this.client = client;
        this.listener = listener;
    }

    @Override
    public void doExecute(CancelToken token) {
        Logger.log("setWifiMode");
        ByteBuffer request = ByteBuffer.allocate(3);
        request.put((byte) 1) // 起始字符
                .put(Utils.short_to_bb_le((short) 10)); // command
        ((Buffer) request).position(0);
        byte[] setWifiMode = new byte[3];
        request.get(setWifiMode);
        // No frame collector is registered, so any answer from the device is ignored by this
        // command; both outcomes are posted through the client's executor.
        if (master.writeData(BleOtaClient.getOtaUuid(), setWifiMode, true)) {
            BleOtaClient.executorOf(client).execute(() -> listener.onSuccess(VoidResult.INSTANCE));
        } else {
            BleOtaClient.executorOf(client).execute(() -> listener.onError(new IOException("Write data failed.")));
        }
    }
}
