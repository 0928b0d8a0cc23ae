// Stand-in for React Native's ReadableMap: a JavaScript object, backed by a LinkedHashMap.
package com.facebook.react.bridge;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public class ReadableMap {
    protected final Map<String, Object> map = new LinkedHashMap<>();

    public boolean hasKey(String name) {
        return map.containsKey(name);
    }

    public boolean isNull(String name) {
        return map.get(name) == null;
    }

    public String getString(String name) {
        return (String) map.get(name);
    }

    public int getInt(String name) {
        // A missing key gives a NullPointerException on unboxing in these number and boolean
        // getters, where React Native throws NoSuchKeyException.
        return ((Number) map.get(name)).intValue();
    }

    public double getDouble(String name) {
        return ((Number) map.get(name)).doubleValue();
    }

    public boolean getBoolean(String name) {
        return (Boolean) map.get(name);
    }

    public ReadableMap getMap(String name) {
        return (ReadableMap) map.get(name);
    }

    public ReadableArray getArray(String name) {
        return (ReadableArray) map.get(name);
    }

    /** Plain Java copy: nested maps and arrays become HashMap and ArrayList. */
    public HashMap<String, Object> toHashMap() {
        HashMap<String, Object> out = new HashMap<>();
        map.forEach((k, v) -> out.put(k, plain(v)));
        return out;
    }

    static Object plain(Object v) {
        if (v instanceof ReadableMap) return ((ReadableMap) v).toHashMap();
        if (v instanceof ReadableArray) return ((ReadableArray) v).toArrayList();
        return v;
    }

    @Override
    public String toString() {
        return map.toString();
    }
}
