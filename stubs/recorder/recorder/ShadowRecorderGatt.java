// Stand-in for the recorder device and the phone radios that reach it (see the class comment).
package recorder;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowBluetoothGatt;

/**
 * Stand-in for the air between phone and recorder: each characteristic write that succeeds
 * reaches the Recorder at the GATT's address.
 */
@Implements(BluetoothGatt.class)
public class ShadowRecorderGatt extends ShadowBluetoothGatt {
    @RealObject
    private BluetoothGatt gatt;

    @Implementation
    protected boolean writeCharacteristic(BluetoothGattCharacteristic characteristic) {
        byte[] value = characteristic.getValue();
        boolean written = super.writeCharacteristic(characteristic);
        Recorder recorder = Recorder.at(gatt.getDevice().getAddress());
        // The value reaches the Recorder before this call returns, while on a phone true only
        // means the write was queued to go over the air.
        if (written && recorder != null) {
            recorder.receive(value);
        }
        return written;
    }
}
