/*
 * Keeps watch face parameters in one shared preferences file as a JSON string that Gson writes and
 * reads. The single instance exists from class load, and init fills in the preferences every read
 * and write uses.
 */
package com.yc.nadalsdk.utils.open;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.yc.nadalsdk.watchface.bean.WatchFaceParams;

/**
 * The SDK's saved settings (shared preferences); init(context) must run before any read or write.
 */
public class SPUtil {
    private static final String KEY_WATCH_FACE_PARAMS = "watch_face_params";
    private static final SPUtil instance = new SPUtil();
    private SharedPreferences preferences;

    public static SPUtil getInstance() {
        return instance;
    }

    public static void init(Context context) {
        // Each call replaces the preferences; MODE_PRIVATE limits the file to this app.
        instance.preferences = context.getSharedPreferences("sdk_settings", Context.MODE_PRIVATE);
    }

    public void setWatchFaceParams(WatchFaceParams params) {
        // apply() updates the in-memory values at once and writes the file in the background.
        preferences.edit().putString(KEY_WATCH_FACE_PARAMS, new Gson().toJson(params)).apply();
    }

    /**
     * The saved parameters, or null when none were saved.
     */
    public WatchFaceParams getWatchFaceParams() {
        // Before init, preferences is null and this returns null instead of failing.
        String json = preferences == null ? null : preferences.getString(KEY_WATCH_FACE_PARAMS, null);
        return json == null ? null : new Gson().fromJson(json, WatchFaceParams.class);
    }
}
