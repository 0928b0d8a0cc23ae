/*
 * Base for commands that act on a single BLE master, which subclasses reach through the protected
 * field.
 */
package com.rallero.ble.command;

import com.rallero.ble.master.BleMaster;
import com.rallero.command.AbstractCommand;

public abstract class ConnectionCommand extends AbstractCommand {

    protected final BleMaster bleMaster;

    public ConnectionCommand(BleMaster bleMaster) {
        this.bleMaster = bleMaster;
    }
}
