/*
 * Static wrapper over one private SharedPreferences file, with typed get and set pairs for
 * strings, booleans, longs and ints, plus an ads-removed flag stored as the int 1. init must run
 * first, because it fills the preferences and editor fields that the other methods read. Every
 * accessor except getInt with a default uses those fields without a null check. Writes go through
 * one shared editor and use apply, so they are queued asynchronously rather than committed at
 * once.
 */
package com.ralrirex;

import android.content.Context;
import android.content.SharedPreferences;

public class SharePreferenceUtil {
    private static final String name = "sp_mod_plugin";

    private static SharedPreferences mSharedPreferences;
    private static SharedPreferences.Editor mEditor;

    private final static String KEY_REMOVE_ADS = "removeAds";

    public static void init(Context context) {
        mSharedPreferences = context.getSharedPreferences(name, Context.MODE_PRIVATE);
        mEditor = mSharedPreferences.edit();
    }


    public static String getString(String tag) {
        return mSharedPreferences.getString(tag, "");
    }

    public static String getString(String tag, String defaultStr) {
        return mSharedPreferences.getString(tag, defaultStr);
    }

    public static void setString(String tag, String value) {
        mEditor.putString(tag, value).apply();
    }

    public static boolean getBoolean(String tag) {
        return mSharedPreferences.getBoolean(tag, false);
    }

    public static boolean getBoolean(String tag, boolean defaultBoolean) {
        return mSharedPreferences.getBoolean(tag, defaultBoolean);
    }

    public static void setBoolean(String tag, boolean value) {
        mEditor.putBoolean(tag, value).apply();
    }

    public static long getLong(String tag) {
        return mSharedPreferences.getLong(tag, 0);
    }

    public static long getLong(String tag, long defaultLong) {
        return mSharedPreferences.getLong(tag, defaultLong);
    }

    public static void setLong(String tag, long value) {
        mEditor.putLong(tag, value).apply();
    }

    public static int getInt(String tag) {
        return mSharedPreferences.getInt(tag, 0);
    }

    /**
     * This is the only accessor that tolerates a missing init: it returns the given default while
     * the preferences are null, so isRemoveAds reports false before init.
     */
    public static int getInt(String tag, int defaultInt) {
        if (mSharedPreferences == null) {
            return defaultInt;
        }

        return mSharedPreferences.getInt(tag, defaultInt);
    }

    public static void setInt(String tag, int value) {
        mEditor.putInt(tag, value).apply();
    }

    /**
     * A stored value other than 1, or no stored value at all, counts as not removed.
     */
    public static boolean isRemoveAds() {
        return (getInt(KEY_REMOVE_ADS, 0) == 1);
    }

    public static void removeAds() {
        setInt(KEY_REMOVE_ADS, 1);
    }
}
