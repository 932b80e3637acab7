package com.mi.misupport.utils;

/**
 * Keys of the values stored in preferences.
 */

public class PreferenceKeys {

    /**
     * The country setting
     * */
    public static final String PREF_KEY_COUNTRY = "country";

    /**
     * Whether the user agree use the app
     * */
    public static final String PREF_KEY_AGREEUSEORNOT = "agreeuseornot";
}
