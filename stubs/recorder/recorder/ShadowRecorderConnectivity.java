// Stand-in for the recorder device and the phone radios that reach it (see the class comment).
package recorder;

import android.net.ConnectivityManager;
import android.net.NetworkRequest;
import android.net.NetworkSpecifier;
import android.net.wifi.WifiNetworkSpecifier;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowNetwork;

/**
 * Stand-in for joining a recorder's hotspot: requestNetwork reports, on the main thread, the
 * network available when a started Recorder has the requested SSID, unavailable otherwise.
 */
@Implements(ConnectivityManager.class)
public class ShadowRecorderConnectivity extends ShadowConnectivityManager {

    @Implementation
    protected void requestNetwork(NetworkRequest request, ConnectivityManager.NetworkCallback callback) {
        super.requestNetwork(request, callback);
        NetworkSpecifier specifier = request.getNetworkSpecifier();
        String ssid = specifier instanceof WifiNetworkSpecifier
                ? ((WifiNetworkSpecifier) specifier).ssidPatternMatcher.getPath() : null;
        Recorder recorder = Recorder.withSsid(ssid);
        // The answer comes without asking the user, while on a phone a WifiNetworkSpecifier
        // request first shows a system dialog for the user to approve.
        new Handler(Looper.getMainLooper()).post(() -> {
            if (recorder == null) {
                callback.onUnavailable();
            } else {
                callback.onAvailable(ShadowNetwork.newInstance(ssid.hashCode()));
                recorder.joined();
            }
        });
    }
}
