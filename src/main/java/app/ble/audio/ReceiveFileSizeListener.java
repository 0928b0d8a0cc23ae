/*
 * Frame listener that reads a little-endian 32-bit size from bytes 9–12 of each frame its filter
 * accepts, and writes it into a one-element array shared with the receive task that created it.
 */
package app.ble.audio;

import com.rallero.ble.Utils;
import com.rallero.ble.frame.Frame;
import com.rallero.ble.frame.FrameFilter;
import com.rallero.ble.frame.FrameListener;

import java.nio.ByteBuffer;

class ReceiveFileSizeListener extends FrameListener<Frame> {
    final int[] sizeRef;
    final ReceiveFileTask receiveTask;

    ReceiveFileSizeListener(ReceiveFileTask task, FrameFilter filter, int[] size) {
        super(filter);
        receiveTask = task;
        this.sizeRef = size;
    }

    @Override
    public void onFrame(Frame frame) {
        ByteBuffer data = ByteBuffer.wrap(frame.getData());
        // Frames shorter than 13 bytes lack bytes 9–12, so they are skipped and the shared size is
        // left as it was.
        if (data.limit() < 13) {
            return;
        }
        data.position(9);
        sizeRef[0] = Utils.bb_to_int_le(new byte[]{data.get(), data.get(), data.get(), data.get()});
    }
}
