/*
 * Wraps a SharedPreferences file with typed reads and access to its editor; instances come only
 * from the static getShared factories, which default to private mode.
 */
package com.obdelin.pdf.util;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Map;

public class SharedHelper {

    private SharedPreferences sharedPreferences;

    private SharedHelper(SharedPreferences sharedPreferences) {
        this.sharedPreferences = sharedPreferences;
    }

    public static SharedHelper getShared(Context context, String name, int mode) {
        SharedPreferences sp = context.getSharedPreferences(name, mode);
        return new SharedHelper(sp);
    }

    public static SharedHelper getShared(Context context, String name) {
        return getShared(context, name, Context.MODE_PRIVATE);
    }

    public SharedPreferences.Editor edit() {
        return sharedPreferences.edit();
    }

    public <T> T get(String name, Class<T> clazz) {
        return get(name, clazz, null);
    }

    public <T> T get(String name, Class<T> clazz, Object def) {
        // Fetches every entry with getAll, then looks up the one asked for and casts it, so a
        // value of another type throws ClassCastException.
        Map m = sharedPreferences.getAll();

        Data data = new Data(m);

        Object o = data.get(name);

        if (o == null) {
            // A missing key returns def cast to clazz, or null when def is null.
            return def == null ? null : clazz.cast(def);
        }

        return clazz.cast(o);
    }

    public SharedHelper get(String name, Object value) {


        return this;
    }
}
