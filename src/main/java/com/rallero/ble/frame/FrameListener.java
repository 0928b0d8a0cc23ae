/*
 * Passes a frame to onFrame only when the filter accepts it, and a null filter lets every frame
 * through.
 */
package com.rallero.ble.frame;

public abstract class FrameListener<T> {

    private final FrameFilter<T> frameFilter;

    public FrameListener(FrameFilter<T> frameFilter) {
        this.frameFilter = frameFilter;
    }

    public final void processFrame(T frame) {
        if (frameFilter != null) {
            if (!frameFilter.accept(frame)) {
                return;
            }
        }
        onFrame(frame);
    }

    public abstract void onFrame(T frame);
}
