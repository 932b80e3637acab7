/*
 * Resolves the release channel name once and caches it in a static field, so later calls return
 * the cached value without touching preferences.
 */
package com.mi.misupport.utils;

import android.text.TextUtils;

import com.mi.misupport.base.GlobalData;

public class ReleaseChannelUtils {
    private static String DEFAULT_CHANNEL = "DEFAULT";
    private static String curChannel;
    
    public static String getReleaseChannel() {
        if(TextUtils.isEmpty(curChannel)) {
            if(!"@SHIP.TO.2A2FE0D7@".equals(DEFAULT_CHANNEL)) {
                if(Constants.isDefaultChanel) {
                    curChannel = "DEBUG";
                }else {
                    curChannel = "@SHIP.TO.2A2FE0D7@";
                }
                
                // Stores the literal channel string under pref_channel, not curChannel, so the
                // stored value stays that literal even when DEBUG is cached.
                PreferenceUtils.setSettingString(GlobalData.app(), "pref_channel", "@SHIP.TO.2A2FE0D7@");
            }else {
                curChannel= PreferenceUtils.getSettingString(GlobalData.app(), "pref_channel", DEFAULT_CHANNEL);
            }
        }
        
        return curChannel;
    }
}
