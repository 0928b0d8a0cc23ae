// Stand-in for React Native's ReadableArray: a JavaScript array, backed by an ArrayList.
package com.facebook.react.bridge;

import java.util.ArrayList;
import java.util.List;

/**
 * Getters cast the stored element, so a wrong type throws ClassCastException, and a null read by
 * getInt, getDouble or getBoolean throws NullPointerException.
 */
public class ReadableArray {
    protected final List<Object> list = new ArrayList<>();

    public int size() {
        return list.size();
    }

    public boolean isNull(int index) {
        return list.get(index) == null;
    }

    public String getString(int index) {
        return (String) list.get(index);
    }

    public int getInt(int index) {
        return ((Number) list.get(index)).intValue();
    }

    public double getDouble(int index) {
        return ((Number) list.get(index)).doubleValue();
    }

    public boolean getBoolean(int index) {
        return (Boolean) list.get(index);
    }

    public ReadableMap getMap(int index) {
        return (ReadableMap) list.get(index);
    }

    public ReadableArray getArray(int index) {
        return (ReadableArray) list.get(index);
    }

    /** Plain Java copy: nested maps and arrays become HashMap and ArrayList. */
    public ArrayList<Object> toArrayList() {
        ArrayList<Object> out = new ArrayList<>();
        for (Object v : list) out.add(ReadableMap.plain(v));
        return out;
    }

    @Override
    public String toString() {
        return list.toString();
    }
}
