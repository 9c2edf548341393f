package com.tencent.mmkv;

import android.content.Context;
import android.content.SharedPreferences;

import com.blankj.utilcode.util.Utils;

/**
 * Stand-in for MMKV, whose native library loads only on Android devices: each store is the
 * SharedPreferences file of the same name.
 */
public class MMKV {
    private static Context appContext;
    private final SharedPreferences preferences;

    private MMKV(SharedPreferences preferences) {
        this.preferences = preferences;
    }

    /** Sets the context whose preference files back the stores; before it, utilcode's app is used. */
    public static String initialize(Context context) {
        appContext = context.getApplicationContext();
        return appContext.getFilesDir().getPath();
    }

    public static MMKV mmkvWithID(String id) {
        Context context = appContext != null ? appContext : Utils.getApp();
        return new MMKV(context.getSharedPreferences(id, Context.MODE_PRIVATE));
    }

    public boolean putString(String key, String value) {
        return preferences.edit().putString(key, value).commit();
    }

    public void remove(String key) {
        preferences.edit().remove(key).commit();
    }

    public void clearAll() {
        preferences.edit().clear().commit();
    }

    public void clearMemoryCache() {
        // SharedPreferences keeps no cache apart from its file's contents
    }
}
