/*
 * A lock-guarded open or closed flag that starts closed; await blocks callers until open is
 * called.
 */
package com.rallero.command;

import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

/**
 * 闸门控制器
 * 关闭时命令等待，打开时放行
 */
public class Gate {
    private final ReentrantLock lock = new ReentrantLock();
    private final Condition condition = lock.newCondition();
    /**
     * volatile lets isOpen read the flag without taking the lock.
     */
    private volatile boolean opened = false;

    public void close() {
        lock.lock();
        try {
            opened = false;
        } finally {
            lock.unlock();
        }
    }

    public void open() {
        lock.lock();
        try {
            opened = true;
            condition.signalAll();
        } finally {
            lock.unlock();
        }
    }

    public boolean isOpen() {
        return opened;
    }

    public void await() throws InterruptedException {
        lock.lock();
        try {
            // The loop rechecks the flag after each wakeup, so a spurious wakeup or a close before
            // the waiter resumes keeps it waiting.
            while (!opened) {
                condition.await();
            }
        } finally {
            lock.unlock();
        }
    }
}
