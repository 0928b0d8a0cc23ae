/*
 * Sends a 3-byte frame with start byte 1 and command 102, without waiting for any reply from the
 * device. Success is reported as soon as writeData returns true, and a false return is reported as
 * a write failure.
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

class ResetFactory extends BleOtaClient.CancellableCommand {
    final BleOtaClient client;
    final Callback listener;

    ResetFactory(BleOtaClient client, BleMaster master, Callback errorListener, Callback listener) {
        client.super(master, errorListener);
        this.client = client;
        this.listener = listener;
    }

    @Override
    public void doExecute(CancelToken token) {
        Logger.log("resetFactory");
        ByteBuffer request = ByteBuffer.allocate(3);
        request.put((byte) 1) // 起始字符
                .put(Utils.short_to_bb_le((short) 102)); // command
        ((Buffer) request).position(0);
        byte[] resetFactory = new byte[3];
        request.get(resetFactory);
        // Success means only that writeData accepted the bytes; the listener receives
        // VoidResult.INSTANCE on the client's executor, and nothing the device sends back is
        // checked.
        if (master.writeData(BleOtaClient.getOtaUuid(), resetFactory, true)) {
            BleOtaClient.executorOf(client).execute(() -> listener.onSuccess(VoidResult.INSTANCE));
        } else {
            BleOtaClient.executorOf(client).execute(() -> listener.onError(new IOException("Write data failed.")));
        }
    }
}
