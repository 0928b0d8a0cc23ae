/*
 * Disconnects the BLE master once, skipping the call when the cancel token is already canceled as
 * it runs.
 */
package com.rallero.ble.command;

import com.rallero.ble.master.BleMaster;
import com.rallero.command.CancelToken;

public class DisconnectCommand extends ConnectionCommand {

    public DisconnectCommand(BleMaster bleMaster) {
        super(bleMaster);
    }

    @Override
    protected void doExecute(CancelToken cancelToken) {
        if (!cancelToken.isCanceled()) {
            bleMaster.disconnect();
        }
    }
}
