/*
 * Runs a single call to BleOtaClient.callStopFileSyncNotify with finishCallback as a cancellable
 * command; the cancel token is not consulted.
 */
package app.ble.audio;

import com.rallero.ble.Callback;
import com.rallero.ble.master.BleMaster;
import com.rallero.command.CancelToken;

class SimpleSyncTask extends BleOtaClient.CancellableCommand {

    private final BleOtaClient client;
    private final Callback finishCallback;

    SimpleSyncTask(BleOtaClient client, BleMaster master, Callback callback, Callback finishCallback) {
        client.super(master, callback);
        this.client = client;
        this.finishCallback = finishCallback;
    }

    @Override
    public void doExecute(CancelToken cancelToken) {
        BleOtaClient.callStopFileSyncNotify(client, finishCallback);
    }

}
