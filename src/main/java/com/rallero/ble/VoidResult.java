/*
 * The private constructor makes INSTANCE the only VoidResult ever created.
 */
package com.rallero.ble;

/**
 * The result of a command that reports success with no data.
 */
public final class VoidResult {
    public static final VoidResult INSTANCE = new VoidResult();

    private VoidResult() {
    }
}
