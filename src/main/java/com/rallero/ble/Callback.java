/*
 * Defines the result contract for asynchronous commands and a settle-once wrapper around it. The
 * wrapper's three methods share one AtomicBoolean, so when success and error race, compareAndSet
 * lets exactly one reach the wrapped callback.
 */
package com.rallero.ble;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Result of an asynchronous BLE or Wi-Fi command. A command settles it once, with onSuccess or
 * onError; onProgress may come before that.
 */
public interface Callback<T> {

    void onSuccess(T result);

    void onError(Throwable t);

    default void onProgress(int progress) {
    }

    /**
     * Wraps this callback so that it settles at most once: whichever of onSuccess, onError (a
     * cancellation included) comes first is passed on, later ones are dropped, and so is progress
     * after the result.
     */
    default WrapCallback<T> wrap() {
        return new WrapCallback<>(this);
    }

    class WrapCallback<T> implements Callback<T> {
        private final Callback<T> callback;
        /**
         * Set by the first settling call and never reset, so each WrapCallback settles only once.
         */
        private final AtomicBoolean settled = new AtomicBoolean(false);

        WrapCallback(Callback<T> callback) {
            this.callback = callback;
        }

        @Override
        public void onSuccess(T result) {
            if (settled.compareAndSet(false, true)) {
                callback.onSuccess(result);
            }
        }

        @Override
        public void onError(Throwable t) {
            if (settled.compareAndSet(false, true)) {
                callback.onError(t);
            }
        }

        @Override
        public void onProgress(int progress) {
            // Only reads the flag, so progress that checks just before a result settles can still
            // be passed on.
            if (!settled.get()) {
                callback.onProgress(progress);
            }
        }

        @Override
        public WrapCallback<T> wrap() {
            // Returns itself, so wrapping twice adds no second layer and keeps the same flag.
            return this;
        }
    }
}
