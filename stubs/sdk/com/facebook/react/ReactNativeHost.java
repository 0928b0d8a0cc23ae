// Stand-in for React Native's ReactNativeHost: in place of the JavaScript runtime it makes every
// package's modules for one context and calls a module's @ReactMethod by its JS name.
package com.facebook.react;

import android.app.Application;

import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactMethod;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public abstract class ReactNativeHost {
    private final Application application;
    private ReactApplicationContext reactContext;
    private Map<String, NativeModule> modules;

    protected ReactNativeHost(Application application) {
        this.application = application;
    }

    protected abstract List<ReactPackage> getPackages();

    public synchronized ReactApplicationContext getReactApplicationContext() {
        if (reactContext == null) reactContext = new ReactApplicationContext(application);
        return reactContext;
    }

    /** Every package's modules, made once, keyed by their JS name. */
    public synchronized Map<String, NativeModule> getNativeModules() {
        if (modules == null) {
            modules = new LinkedHashMap<>();
            for (ReactPackage reactPackage : getPackages()) {
                for (NativeModule module : reactPackage.createNativeModules(getReactApplicationContext())) {
                    modules.put(module.getName(), module);
                }
            }
        }
        return modules;
    }

    public NativeModule getNativeModule(String jsName) {
        return getNativeModules().get(jsName);
    }

    /** Calls the module's @ReactMethod named method; JS numbers are converted to the parameter's type. */
    public Object invoke(String jsName, String method, Object... args) {
        NativeModule module = getNativeModule(jsName);
        if (module == null) throw new IllegalArgumentException("no native module " + jsName);
        for (Method m : module.getClass().getMethods()) {
            if (!m.isAnnotationPresent(ReactMethod.class) || !m.getName().equals(method)) continue;
            Class<?>[] types = m.getParameterTypes();
            if (types.length != args.length) {
                throw new IllegalArgumentException(jsName + "." + method + " takes " + types.length + " arguments");
            }
            Object[] converted = new Object[args.length];
            for (int i = 0; i < args.length; i++) converted[i] = jsArg(types[i], args[i]);
            try {
                // The method runs on the calling thread and its result returns here, where React
                // Native runs a @ReactMethod on its native-modules thread.
                return m.invoke(module, converted);
            } catch (InvocationTargetException e) {
                if (e.getCause() instanceof RuntimeException) throw (RuntimeException) e.getCause();
                if (e.getCause() instanceof Error) throw (Error) e.getCause();
                throw new RuntimeException(e.getCause());
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
        throw new IllegalArgumentException("no @ReactMethod " + jsName + "." + method);
    }

    private static Object jsArg(Class<?> type, Object arg) {
        if (!(arg instanceof Number)) return arg;
        Number n = (Number) arg;
        if (type == int.class || type == Integer.class) return n.intValue();
        if (type == long.class || type == Long.class) return n.longValue();
        if (type == float.class || type == Float.class) return n.floatValue();
        if (type == double.class || type == Double.class) return n.doubleValue();
        return arg;
    }
}
