/*
 * Tests FrameCollector. processFrame offers a frame to the collector's filter, and nextResult(ms)
 * waits up to ms for an accepted frame, giving null on timeout. A null filter accepts every frame,
 * and filters joined with and() must all accept.
 */
package com.rallero.ble.frame;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class FrameCollectorTest {

    @Test
    public void nextResultWaitsForAFrameThatArrivesLaterFromAnotherThread() throws Exception {
        FrameCollector<Frame> collector = new FrameCollector<>(null);
        Frame frame = new Frame(new byte[]{1});
        ScheduledExecutorService other = Executors.newSingleThreadScheduledExecutor();
        // The frame arrives 200 ms later from another thread, so nextResult must block and wake on
        // it rather than return at once.
        other.schedule(() -> collector.processFrame(frame), 200, TimeUnit.MILLISECONDS);
        assertSame(frame, collector.nextResult(5000));
        other.shutdown();
    }

    @Test
    public void keepsOnlyFramesEveryChainedFilterAccepts() throws Exception {
        // The order of and() matters: MinLengthFilter(2) runs first, so the byte checks never see
        // a one-byte frame.
        FrameCollector<Frame> collector = new FrameCollector<>(new MinLengthFilter(2)
                .and(f -> f.getData()[0] == 1)
                .and(f -> f.getData()[1] == 2));
        Frame wanted = new Frame(new byte[]{1, 2});
        // too short (the later filters would throw on it), wrong first byte, wrong second byte
        collector.processFrame(new Frame(new byte[]{1}));
        collector.processFrame(new Frame(new byte[]{2, 2}));
        collector.processFrame(new Frame(new byte[]{1, 3}));
        collector.processFrame(wanted);
        assertSame(wanted, collector.nextResult(100));
        // The wanted frame was the only one queued and it has been taken, so a zero wait gives
        // null at once.
        assertNull(collector.nextResult(0));
    }

    @Test
    public void nextResultGivesNullWhenNoFrameComesInTime() throws Exception {
        FrameCollector<Frame> collector = new FrameCollector<>(null);
        long start = System.nanoTime();
        assertNull(collector.nextResult(150));
        assertTrue(System.nanoTime() - start >= TimeUnit.MILLISECONDS.toNanos(150));
    }
}
