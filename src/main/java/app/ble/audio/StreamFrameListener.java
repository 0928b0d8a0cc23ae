/*
 * Keeps a stream task's expected size current: each frame that passes its filter has the
 * little-endian int in bytes 9-12 written into the one-element array shared with StreamFileTask.
 */
package app.ble.audio;

import com.rallero.ble.Utils;
import com.rallero.ble.frame.Frame;
import com.rallero.ble.frame.FrameFilter;
import com.rallero.ble.frame.FrameListener;

import java.nio.ByteBuffer;

class StreamFrameListener extends FrameListener<Frame> {

    private final StreamFileTask task;
    private final int[] totalLength;

    StreamFrameListener(StreamFileTask task, FrameFilter frameFilter, int[] totalLength) {
        super(frameFilter);
        this.task = task;
        this.totalLength = totalLength;
    }

    @Override
    public void onFrame(Frame frame) {
        ByteBuffer bb = ByteBuffer.wrap(frame.getData());
        // Bytes 0-8 come before the size field and are skipped.
        bb.position(9);
        this.totalLength[0] = Utils.bb_to_int_le(new byte[]{bb.get(), bb.get(), bb.get(), bb.get()});
    }

}
