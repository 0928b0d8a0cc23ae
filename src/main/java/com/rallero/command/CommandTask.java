/*
 * Pairs a command with its priority and cancel token, and orders tasks by higher priority first,
 * then by creation order.
 */
package com.rallero.command;

import java.util.concurrent.atomic.AtomicLong;

/**
 * 命令任务
 * 封装命令、优先级、取消令牌
 */
public class CommandTask implements Comparable<CommandTask> {
    /**
     * Shared by all tasks, so sequence numbers rise across every executor.
     */
    private static final AtomicLong idCounter = new AtomicLong(0);

    private final Command command;
    private final int priority;
    private final CancelToken token;
    private final long sequence = idCounter.getAndIncrement();

    public CommandTask(Command command, int priority) {
        this(command, priority, new CancelToken());
    }

    public CommandTask(Command command, int priority, CancelToken token) {
        this.command = command;
        this.priority = priority;
        this.token = token;
        // Cancelling the token therefore calls the command's onCanceled.
        this.token.setCancelAction(command::onCanceled);
    }

    public Command getCommand() {
        return command;
    }

    public CancelToken getToken() {
        return token;
    }

    public void cancel() {
        token.cancel();  // 取消并自动调用 command.onCanceled()
    }

    @Override
    public int compareTo(CommandTask other) {
        // The arguments are swapped so higher priority sorts first: priority 5 comes before 0, and
        // with equal priorities the lower sequence, the earlier task, comes first.
        int priorityDiff = Integer.compare(other.priority, this.priority);
        if (priorityDiff != 0) {
            return priorityDiff;
        }
        return Long.compare(this.sequence, other.sequence);
    }
}
