package com.rallero.ble.master;

/**
 * Heartbeat / keep-alive strategy for {@link BleMaster}.
 */
public interface HeartbeatProvider {

    /**
     * Perform one heartbeat / keep-alive action.
     *
     * @param master the {@code BleMaster} instance
     * @return {@code true} if the heartbeat succeeded, {@code false} otherwise
     */
    boolean performHeartbeat(BleMaster master);
}
