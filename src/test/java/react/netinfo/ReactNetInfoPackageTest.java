/*
 * Checks that the application's React host builds NetInfoModule under its JS name RNCNetInfo, with
 * the host's own context. The host must hand back the same instance on a second lookup.
 */
package react.netinfo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.facebook.react.ReactApplication;
import com.facebook.react.ReactNativeHost;
import com.facebook.react.bridge.NativeModule;
import com.reactnativecommunity.netinfo.NetInfoModule;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ReactNetInfoPackageTest {
    @Test
    public void hostMakesNetInfoModuleUnderItsJsName() {
        ReactNativeHost host = ((ReactApplication) RuntimeEnvironment.getApplication()).getReactNativeHost();

        NativeModule module = host.getNativeModule("RNCNetInfo");

        assertTrue(module instanceof NetInfoModule);
        assertSame(host.getReactApplicationContext(), ((NetInfoModule) module).getReactApplicationContext());
        // A second lookup must not build another module.
        assertSame(module, host.getNativeModule("RNCNetInfo"));
    }
}
