/*
 * Accepts a frame whose payload has at least the minimum length. With a minimum of 4, length 4
 * passes and length 3 fails.
 */
package com.rallero.ble.frame;

public class MinLengthFilter implements FrameFilter<Frame> {

    private final int mMinLength;

    public MinLengthFilter(int minLength) {
        mMinLength = minLength;
    }

    @Override
    public boolean accept(Frame frame) {
        return frame.getData().length >= mMinLength;
    }
}
