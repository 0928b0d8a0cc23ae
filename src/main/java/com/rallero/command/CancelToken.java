/*
 * Holds one command's cancel state: cancel fires the registered action and interrupts the bound
 * thread, and finish makes later cancels and checks do nothing.
 */
package com.rallero.command;

import java.util.concurrent.CancellationException;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * 取消令牌
 * 控制命令取消，支持合作式和强制中断
 */
public class CancelToken {
    private final AtomicBoolean canceled = new AtomicBoolean(false);
    private final AtomicBoolean finished = new AtomicBoolean(false);
    private volatile Thread thread;
    private Runnable cancelAction;

    public void cancel() {
        // The compare-and-set lets only the first cancel run the action and the interrupt; after
        // finish, cancel returns without marking anything.
        if (finished.get() || !canceled.compareAndSet(false, true)) return;

        if (cancelAction != null) {
            cancelAction.run();
        }

        Thread t = thread;
        if (t != null) {
            t.interrupt();  // 强制中断阻塞操作
        }
    }

    public boolean isCanceled() {
        return canceled.get();
    }

    public void finish() {
        finished.set(true);
    }

    public void setThread(Thread t) {
        this.thread = t;
    }

    public void setCancelAction(Runnable action) {
        this.cancelAction = action;
    }

    /**
     * 检查取消状态，已取消则抛异常
     */
    public void throwIfCanceled() {
        // Also throws when the current thread was interrupted without a cancel, but never once
        // finish has been called.
        if (!finished.get() && (canceled.get() || Thread.currentThread().isInterrupted())) {
            throw new CancellationException("Canceled");
        }
    }
}
