/*
 * Frame listener that reads a little-endian 32-bit size from bytes 9–12 of each accepted frame and
 * stores it in a one-element array it shares with the sync task that creates it.
 */
package app.ble.audio;

import com.rallero.ble.Utils;
import com.rallero.ble.frame.Frame;
import com.rallero.ble.frame.FrameFilter;
import com.rallero.ble.frame.FrameListener;

import java.nio.ByteBuffer;

class FileSizeListener extends FrameListener<Frame> {
    final int[] sizeRef;
    final SyncFileTask syncTask;

    FileSizeListener(SyncFileTask task, FrameFilter filter, int[] size) {
        super(filter);
        syncTask = task;
        this.sizeRef = size;
    }

    @Override
    public void onFrame(Frame frame) {
        ByteBuffer data = ByteBuffer.wrap(frame.getData());
        // Frames under 13 bytes cannot hold bytes 9–12, so they are ignored and the stored size
        // stays unchanged.
        if (data.limit() < 13) {
            return;
        }
        data.position(9);
        sizeRef[0] = Utils.bb_to_int_le(new byte[]{data.get(), data.get(), data.get(), data.get()});
    }
}
