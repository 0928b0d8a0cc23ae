/*
 * Buffers frames passed to onFrame in an unbounded queue and hands them out oldest first to a
 * reader that waits up to a timeout.
 */
package com.rallero.ble.frame;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Keeps the frames its filter accepts until a reader takes them with nextResult.
 */
public class FrameCollector<T> extends FrameListener<T> {

    /**
     * How long nextResult() waits for a frame.
     */
    public static final long DEFAULT_TIMEOUT_MS = 3000L;

    private final LinkedBlockingQueue<T> frames = new LinkedBlockingQueue<>();

    public FrameCollector(FrameFilter<T> frameFilter) {
        super(frameFilter);
    }

    @Override
    public void onFrame(T frame) {
        // add never blocks on this unbounded queue, so a slow reader doesn't hold up the frame
        // source.
        frames.add(frame);
    }

    public T nextResult() throws InterruptedException {
        return nextResult(DEFAULT_TIMEOUT_MS);
    }

    /**
     * The oldest frame not yet taken, waiting up to timeoutMs for one; null when none came.
     */
    public T nextResult(long timeoutMs) throws InterruptedException {
        // A frame that arrives during the wait is returned at once; interrupting the wait throws
        // InterruptedException.
        return frames.poll(timeoutMs, TimeUnit.MILLISECONDS);
    }
}
