// Stand-in for the recorder device and the phone radios that reach it (see the class comment).
package recorder;

import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBluetoothLeScanner;

import java.util.List;

/**
 * Stand-in for the recorders' advertising: a scan reports, on the main thread, every started
 * Recorder its filters match, while the scan runs.
 */
@Implements(BluetoothLeScanner.class)
public class ShadowRecorderScanner extends ShadowBluetoothLeScanner {

    @Implementation
    protected void startScan(List<ScanFilter> filters, ScanSettings settings, ScanCallback callback) {
        super.startScan(filters, settings, callback);
        for (Recorder recorder : Recorder.onAir()) {
            ScanResult result = recorder.advertisement();
            if (filters == null || filters.isEmpty() || filters.stream().anyMatch(f -> f.matches(result))) {
                new Handler(Looper.getMainLooper()).post(() -> {
                    if (getScanCallbacks().contains(callback)) {
                        callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
                    }
                });
            }
        }
    }
}
