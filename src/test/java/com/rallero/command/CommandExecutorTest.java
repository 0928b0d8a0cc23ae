/*
 * Tests CommandExecutor's gate, priority order and cancellation. A new executor holds work until
 * openGate. Its worker thread, named command-worker- plus the executor name, then takes commands
 * by priority. workerIn finds that thread by its name and stack to tell when it is blocked, so a
 * test can act at that moment.
 */
package com.rallero.command;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class CommandExecutorTest {

    @Test
    public void closedGateHoldsCommandsThenHigherPriorityRunsFirstAndEqualOnesInOrder() throws Exception {
        CommandExecutor executor = new CommandExecutor("test");
        List<String> ran = Collections.synchronizedList(new ArrayList<>());
        CountDownLatch done = new CountDownLatch(4);
        // "high" outranks the rest, so it comes first whether or not the worker took it before they came
        executor.submitWithPriority(record("high", ran, done), 9);
        executor.submitWithPriority(record("low", ran, done), 0);
        executor.submitWithPriority(record("mid1", ran, done), 5);
        executor.submitWithPriority(record("mid2", ran, done), 5);

        // Nothing may run within 300 ms while the gate is still closed.
        assertFalse(done.await(300, TimeUnit.MILLISECONDS));
        assertTrue(ran.isEmpty());

        executor.openGate();
        assertTrue(done.await(5, TimeUnit.SECONDS));
        // Higher priority runs first, and equal priorities run in submission order, so mid1 comes
        // before mid2.
        assertEquals(Arrays.asList("high", "mid1", "mid2", "low"), ran);
        executor.shutdown();
    }

    @Test
    public void aTaskHeldAtTheClosedGateIsCanceledByCancelAll() throws Exception {
        CommandExecutor executor = new CommandExecutor("held");
        List<String> ran = Collections.synchronizedList(new ArrayList<>());
        CountDownLatch done = new CountDownLatch(1);
        executor.submit(record("held", ran, new CountDownLatch(1)));
        // Waits until the worker has taken held and is blocked at the gate, so cancelAll hits a
        // task already in hand rather than one still queued.
        workerIn("held", "Gate.await");
        executor.cancelAll();
        executor.openGate();
        executor.submit(record("next", ran, done));

        assertTrue(done.await(5, TimeUnit.SECONDS));
        assertEquals(Collections.singletonList("next"), ran);
        executor.shutdown();
    }

    @Test
    public void aStrayInterruptOfTheWorkerDoesNotStopLaterTasks() throws Exception {
        CommandExecutor executor = new CommandExecutor("stray");
        executor.openGate();
        Thread worker = workerIn("stray", "CommandQueue.takeNext");
        worker.interrupt();
        // the task comes once the worker has taken the interrupt, so it is not taken with it
        for (int i = 0; i < 100 && worker.isInterrupted(); i++) {
            Thread.sleep(10);
        }
        CountDownLatch done = new CountDownLatch(1);
        executor.submit(record("after", new ArrayList<>(), done));

        assertTrue(done.await(5, TimeUnit.SECONDS));
        executor.shutdown();
    }

    /** The executor's worker thread, once it waits in the given method. */
    private static Thread workerIn(String executor, String method) throws InterruptedException {
        // Matches the thread by name and by the method appearing anywhere in its stack, checking
        // again every 10 ms until it is found.
        while (true) {
            for (Map.Entry<Thread, StackTraceElement[]> e : Thread.getAllStackTraces().entrySet()) {
                if (e.getKey().getName().equals("command-worker-" + executor)
                        && Arrays.toString(e.getValue()).contains(method)) {
                    return e.getKey();
                }
            }
            Thread.sleep(10);
        }
    }

    private static Command record(String name, List<String> ran, CountDownLatch done) {
        // doExecute records the name and counts down the latch, which lets a test wait for
        // completion.
        return new AbstractCommand() {
            @Override
            protected void doExecute(CancelToken token) {
                ran.add(name);
                done.countDown();
            }
        };
    }
}
