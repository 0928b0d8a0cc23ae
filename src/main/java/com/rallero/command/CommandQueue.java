/*
 * Wraps a priority blocking queue ordered by CommandTask.compareTo; takeNext blocks until a task
 * is available.
 */
package com.rallero.command;

import java.util.ArrayList;
import java.util.concurrent.PriorityBlockingQueue;

/**
 * 命令队列
 * 优先级队列
 */
public class CommandQueue {
    private final PriorityBlockingQueue<CommandTask> queue = new PriorityBlockingQueue<>();

    public void offer(CommandTask task) {
        queue.offer(task);
    }

    public CommandTask takeNext() throws InterruptedException {
        return queue.take();
    }

    public int size() {
        return queue.size();
    }

    public void clear() {
        queue.clear();
    }

    public Iterable<CommandTask> snapshot() {
        // Copies the contents so callers can iterate while the queue changes; the copy's order is
        // not guaranteed to be priority order.
        return new ArrayList<>(queue);
    }
}
