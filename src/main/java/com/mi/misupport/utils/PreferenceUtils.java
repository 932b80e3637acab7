package com.mi.misupport.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * Settings kept in the app's default shared preferences.
 */
public class PreferenceUtils {

    private static SharedPreferences prefs(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    public static boolean getUserAgreeOrNot(Context context, boolean defValue) {
        return prefs(context).getBoolean(PreferenceKeys.PREF_KEY_AGREEUSEORNOT, defValue);
    }

    public static void setUserAgreeOrNot(Context context, boolean agree) {
        prefs(context).edit().putBoolean(PreferenceKeys.PREF_KEY_AGREEUSEORNOT, agree).apply();
    }

    public static String getSettingString(Context context, String key, String defValue) {
        return prefs(context).getString(key, defValue);
    }

    public static void setSettingString(Context context, String key, String value) {
        prefs(context).edit().putString(key, value).apply();
    }
}
