/*
 * Runs the connect sequence on the BLE master: connect, then service discovery, then
 * configuration, rechecking the cancel token before each step so a cancel skips every step after
 * it.
 */
package com.rallero.ble.command;

import com.rallero.ble.master.BleMaster;
import com.rallero.command.CancelToken;

public class ConnectCommand extends ConnectionCommand {

    ConnectCommand(BleMaster bleMaster) {
        super(bleMaster);
    }

    @Override
    protected void doExecute(CancelToken cancelToken) {
        if (!cancelToken.isCanceled()) {
            bleMaster.connect();
        }
        if (!cancelToken.isCanceled()) {
            bleMaster.discoverServices();
        }
        if (!cancelToken.isCanceled()) {
            bleMaster.config();
        }
    }
}
