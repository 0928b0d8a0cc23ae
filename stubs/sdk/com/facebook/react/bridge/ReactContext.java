// Stand-in for React Native's ReactContext: events emitted through the device event emitter go to
// the listeners of whoever drives the host, in place of JavaScript.
package com.facebook.react.bridge;

import android.content.Context;
import android.content.ContextWrapper;

import com.facebook.react.modules.core.DeviceEventManagerModule.RCTDeviceEventEmitter;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class ReactContext extends ContextWrapper {
    public interface EventListener {
        void onEvent(String name, Object data);
    }

    private final List<EventListener> listeners = new CopyOnWriteArrayList<>();

    public ReactContext(Context base) {
        super(base);
    }

    public void addEventListener(EventListener listener) {
        listeners.add(listener);
    }

    public <T> T getJSModule(Class<T> jsModule) {
        if (jsModule != RCTDeviceEventEmitter.class) {
            throw new IllegalArgumentException("no JS module " + jsModule.getName());
        }
        // Listeners run synchronously on the emitting thread; React Native instead queues the
        // event for the JavaScript thread.
        RCTDeviceEventEmitter emitter = (name, data) -> {
            for (EventListener listener : listeners) listener.onEvent(name, data);
        };
        return jsModule.cast(emitter);
    }
}
