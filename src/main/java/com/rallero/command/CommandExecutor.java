/*
 * Runs submitted commands from a priority queue on a dedicated worker thread, holding each at the
 * gate while it is closed. Serial commands run on the worker itself, so the next one waits for
 * them; parallel commands go to a cached pool and are tracked until they end. cancelAll cancels
 * queued tasks, the task held at the gate and tracked parallel tasks, and shutdown also stops the
 * worker and the pool.
 */
package com.rallero.command;

import ble.log.BleLog;

import java.util.Map;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;

/**
 * 命令执行器
 * 核心组件，协调各模块工作
 */
public class CommandExecutor {
    private final Gate gate = new Gate();
    private final CommandQueue queue = new CommandQueue();
    /**
     * Holds parallel tasks between their start and their end, keyed by task, so cancelRunning can
     * interrupt them.
     */
    private final Map<CommandTask, Future<?>> runningTasks = new ConcurrentHashMap<>();
    private final ExecutorService pool = Executors.newCachedThreadPool();
    private final Thread worker;
    private final String name;
    private volatile boolean alive = true;
    /**
     * The task taken from the queue and waiting at the gate, if any. cancelAll cancels it too.
     */
    private volatile CommandTask taken;

    public CommandExecutor(String name) {
        this.name = name;
        log("executor started");
        worker = new Thread(this::workerLoop, "command-worker-" + name);
        worker.start();
    }

    private void workerLoop() {
        while (alive) {
            try {
                CommandTask task = queue.takeNext();
                // Tasks canceled while queued are dropped without waiting at the gate.
                if (task.getToken().isCanceled()) continue;
                taken = task;

                // Blocks while the gate is closed; the gate starts closed, so nothing runs until
                // openGate is first called.
                gate.await();
                taken = null;

                if (task.getCommand().parallel()) {
                    log("run parallel cmd");
                    FutureTask<?> future = new FutureTask<>(() -> runTask(task), null);
                    // Only parallel tasks are tracked, so cancelRunning cannot reach a serial task
                    // that is already executing. Tracking comes before the start, so that the
                    // task's own remove always comes after it.
                    runningTasks.put(task, future);
                    pool.execute(future);
                } else {
                    log("run serial cmd");
                    // Runs on the worker thread, so later tasks stay queued until this one
                    // returns.
                    runTask(task);
                }
            } catch (InterruptedException e) {
                // A stray interrupt (a late cancel) is dropped so later tasks still run; only
                // shutdown() ends the loop, by clearing alive.
            }
        }
    }

    private void runTask(CommandTask task) {
        try {
            task.getToken().throwIfCanceled();
            // The gate may have closed between await and this point, for example for a parallel
            // task that starts later on a pool thread; such a task is canceled rather than run.
            if (!gate.isOpen()) {
                task.getToken().cancel();
                throw new CancellationException();
            }

            task.getCommand().execute(task.getToken());
        } catch (CancellationException e) {
            // 取消时静默
        } catch (Exception e) {
            logError("command error: " + e.getMessage(), e);
        } finally {
            // Marks the token finished so later cancels neither run onCanceled nor interrupt this
            // thread.
            task.getToken().finish();
            runningTasks.remove(task);
            // Clears any interrupt left by a cancel, so the worker or pool thread does not carry
            // it into its next task.
            Thread.interrupted();
        }
    }

    private void cancelRunning() {
        log("cancelRunning size=" + runningTasks.size());
        for (Map.Entry<CommandTask, Future<?>> entry : runningTasks.entrySet()) {
            entry.getKey().getToken().cancel();
            // Interrupts the pool thread as well, in case the command blocks without checking its
            // token.
            entry.getValue().cancel(true);
        }
        runningTasks.clear();
    }

    public CommandTask submit(Command command) {
        return submitWithPriority(command, 0);
    }

    public CommandTask submitWithPriority(Command command, int priority) {
        CommandTask task = new CommandTask(command, priority);
        queue.offer(task);
        log("enqueue cmd priority=" + priority + " parallel=" + command.parallel());
        return task;
    }

    /**
     * 紧急取消
     * 取消所有队列中和正在执行的命令
     */
    public void cancelAll() {
        log("cancelAll");
        // The copy is taken before clear so each queued task's onCanceled runs.
        for (CommandTask t : queue.snapshot()) {
            t.getToken().cancel();
        }
        queue.clear();
        CommandTask held = taken;
        if (held != null) held.getToken().cancel();
        cancelRunning();
    }

    public void closeGate() {
        log("closeGate queueSize=" + queue.size());
        gate.close();
    }

    public void openGate() {
        log("openGate");
        gate.open();
    }

    public void shutdown() {
        log("executor shutdown");
        cancelAll();
        // alive is cleared before the interrupt, so the worker's catch falls through to a loop
        // test that ends it.
        alive = false;
        worker.interrupt();
        pool.shutdownNow();
    }

    private void log(String msg) {
        BleLog.debug("CmdExecutor", "[" + name + "] " + msg);
    }

    private void logError(String msg, Throwable t) {
        BleLog.error("CmdExecutor", "[" + name + "] " + msg, t);
    }
}
