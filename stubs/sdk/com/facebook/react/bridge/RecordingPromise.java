// Stand-in for React Native's promise implementation: keeps the first outcome (later settles are
// ignored as in React Native) and counts every settle.
package com.facebook.react.bridge;

/**
 * Records only the first resolve or reject; getSettleCount counts every call, ignored ones
 * included, so a value above one shows a promise settled twice.
 */
public class RecordingPromise implements Promise {
    private int settleCount;
    private boolean resolved;
    private Object value;
    private String code;
    private String message;

    @Override
    public synchronized void resolve(Object value) {
        if (settleCount++ == 0) {
            resolved = true;
            this.value = value;
        }
    }

    @Override
    public void reject(String code, String message) {
        reject(code, message, null);
    }

    @Override
    public void reject(String code, Throwable e) {
        reject(code, e.getMessage(), e);
    }

    @Override
    public void reject(Throwable e) {
        reject("EUNSPECIFIED", e.getMessage(), e);
    }

    @Override
    public synchronized void reject(String code, String message, Throwable e) {
        if (settleCount++ == 0) {
            this.code = code;
            this.message = message;
        }
    }

    public synchronized boolean isSettled() {
        return settleCount > 0;
    }

    public synchronized boolean isResolved() {
        return resolved;
    }

    public synchronized Object getValue() {
        return value;
    }

    public synchronized String getCode() {
        return code;
    }

    public synchronized int getSettleCount() {
        return settleCount;
    }

    @Override
    public synchronized String toString() {
        if (settleCount == 0) return "pending";
        return resolved ? "resolved " + value : "rejected " + code + ": " + message;
    }
}
