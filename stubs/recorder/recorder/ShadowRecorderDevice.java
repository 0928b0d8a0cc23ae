// Stand-in for the recorder device and the phone radios that reach it (see the class comment).
package recorder;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.content.Context;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowBluetoothDevice;

/**
 * Stand-in for the radio link to the recorder: connectGatt to the address of a started Recorder
 * gives a GATT that connects to it (unless it refuses) and discovers its service (see Recorder.attach).
 */
@Implements(BluetoothDevice.class)
public class ShadowRecorderDevice extends ShadowBluetoothDevice {
    @RealObject
    private BluetoothDevice device;

    @Implementation
    protected BluetoothGatt connectGatt(Context context, boolean autoConnect, BluetoothGattCallback callback) {
        BluetoothGatt gatt = super.connectGatt(context, autoConnect, callback);
        Recorder recorder = Recorder.at(device.getAddress());
        if (recorder != null) {
            recorder.attach(gatt);
        }
        return gatt;
    }
}
