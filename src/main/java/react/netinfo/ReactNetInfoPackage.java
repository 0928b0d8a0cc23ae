/*
 * Registers NetInfoModule, bound to the React application context, as this package's only native
 * module, and contributes no view managers.
 */
package react.netinfo;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.reactnativecommunity.netinfo.NetInfoModule;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class ReactNetInfoPackage implements ReactPackage {
    @Override
    public List createNativeModules(ReactApplicationContext reactContext) {
        // Each call creates a new module instance.
        return Arrays.asList(new NativeModule[]{new NetInfoModule(reactContext)});
    }

    @Override
    public List createViewManagers(ReactApplicationContext reactContext) {
        return Collections.emptyList();
    }
}
