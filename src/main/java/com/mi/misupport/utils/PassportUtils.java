package com.mi.misupport.utils;

import android.content.Context;
import android.text.TextUtils;

import com.xiaomi.accountsdk.account.data.MetaLoginData;

import java.util.UUID;

/**
 * Sign-in helpers: the device id sent with password and step-2 logins, and the login metadata
 * kept between a two-step challenge and its answer.
 */
public class PassportUtils {

    private static final String PREF_KEY_DEVICE_ID = "passport_device_id";

    private static MetaLoginData sCachedData;

    /**
     * A random id made on first use and kept in the settings, so it stays the same across runs.
     */
    public static synchronized String getDeviceId(Context context) {
        String deviceId = PreferenceUtils.getSettingString(context, PREF_KEY_DEVICE_ID, "");
        if (TextUtils.isEmpty(deviceId)) {
            deviceId = UUID.randomUUID().toString().replace("-", "");
            PreferenceUtils.setSettingString(context, PREF_KEY_DEVICE_ID, deviceId);
        }
        return deviceId;
    }

    public static void setCachedData(MetaLoginData data) {
        sCachedData = data;
    }

    public static MetaLoginData getCachedData() {
        return sCachedData;
    }
}
