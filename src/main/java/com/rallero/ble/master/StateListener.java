package com.rallero.ble.master;

/**
 * Listener for BLE connection state changes reported by {@link BleMaster}.
 */
public interface StateListener {

    /**
     * Called when the BLE connection state changes.
     *
     * @param state the new state name
     */
    void onStateChanged(BleMaster.StateName state);
}
