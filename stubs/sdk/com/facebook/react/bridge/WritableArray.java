// Stand-in for React Native's WritableArray: the list-backed ReadableArray with its push methods.
package com.facebook.react.bridge;

/**
 * Each push appends to the inherited list, nulls included.
 */
public class WritableArray extends ReadableArray {
    public void pushString(String value) {
        list.add(value);
    }

    public void pushInt(int value) {
        list.add(value);
    }

    public void pushDouble(double value) {
        list.add(value);
    }

    public void pushBoolean(boolean value) {
        list.add(value);
    }

    public void pushNull() {
        list.add(null);
    }

    public void pushMap(ReadableMap value) {
        list.add(value);
    }

    public void pushArray(ReadableArray value) {
        list.add(value);
    }
}
