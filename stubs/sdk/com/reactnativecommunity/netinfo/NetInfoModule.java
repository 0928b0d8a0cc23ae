// Stand-in for React Native NetInfo's NetInfoModule (the community package): only the native
// module itself, registered under NetInfo's JS name.
package com.reactnativecommunity.netinfo;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;

/**
 * Unlike the real module, this stub exposes no React methods, so JavaScript cannot query network
 * state through it.
 */
public class NetInfoModule extends ReactContextBaseJavaModule {
    public NetInfoModule(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @Override
    public String getName() {
        return "RNCNetInfo";
    }
}
