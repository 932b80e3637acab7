/*
 * Wraps the statistics SDK: initialize registers the app and applies the user's consent to data
 * uploading, and the record methods log counted events and page visits under the name constants
 * declared here. Each SDK call sits in a try/catch, so an exception there is logged instead of
 * reaching the caller.
 */
package com.mi.misupport.utils;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.xiaomi.mistatistic.sdk.CustomSettings;
import com.xiaomi.mistatistic.sdk.MiStatInterface;

public class StatisticUtils {

    public static final String TAG = "StatisticUtils";

    /**
     * Identifiers and channel passed to MiStatInterface.initialize.
     */
    public static final String APPID_XMSTATS = "YOUR_APP_ID";
    public static final String APPKEY_XMSTATS = "YOUR_APP_KEY";
    public static final String APPSECRET_XMSTATS = "YOUR_APP_SECRET";
    public static final String CHANNEL_XMSTATS = "miui";
    
    public static final String CATEGORY_CLICK = "category_click";
    
    //count mobile main page
    public static final String MAIN_PAGE = "main_page";
    public static final String COUNT_BTN_CLICK_MAIN_PROVIDER_ASSISTANCE = "count_btn_click_main_provider_assistance";
    public static final String COUNT_BTN_CLICK_MAIN_SEEK_ASSISTANCE = "count_btn_click_main_seek_assistance";
    
    //count local and remote ok and cancel
    public static final String LOCAL_PAGE = "local_page";
    public static final String COUNT_BTN_CLICK_LOCAL_OK = "count_btn_click_local_ok";
    public static final String COUNT_BTN_CLICK_LOCAL_CANCEL = "count_btn_click_local_cancel";
    public static final String COUNT_BTN_CLICK_LOCAL_CLOSE = "count_btn_click_local_close";
    public static final String COUNT_BTN_CLICK_LOCAL_ACCEPT = "count_btn_click_local_accept";
    
    //count victim and expert ok and cancel
    public static final String REMOTE_CONTROLLER_PAGE = "remote_controller_page";
    public static final String SIGN_IN_PAGE = "sign_in_page";
    public static final String COUNT_BTN_CLICK_CONTROLLER_OK = "count_btn_click_controller_ok";
    public static final String COUNT_BTN_CLICK_CONTROLLER_CLOSE = "count_btn_click_controller_close";
    
    //count mobile controller page
    public static final String CONTROLLER_PAGE = "controller_page";

    public static void initialize(Context context) {
        try {
            MiStatInterface.initialize(context, APPID_XMSTATS, APPKEY_XMSTATS, CHANNEL_XMSTATS);
            MiStatInterface.setUploadPolicy(1, 0L);
            // Uploading stays disabled unless the stored consent preference says yes, since the
            // default passed here is false.
            boolean userAgreeOrNot = PreferenceUtils.getUserAgreeOrNot(context, false);
            setDataUploadingEnable(userAgreeOrNot);
        } catch (Exception e) {
            Log.e(TAG, "initialize error", e);
        }
    }

    /**
     * Sets the SDK's upload switch directly; initialize calls it with the stored consent value.
     */
    public static void setDataUploadingEnable(boolean enable) {
        CustomSettings.setDataUploadingEnabled(enable);
    }

    /**
     * Records one occurrence of an event under a category, e.g. (CATEGORY_CLICK,
     * COUNT_BTN_CLICK_LOCAL_OK).
     */
    public static void recordCountEvent(String category, String event) {
        try {
            MiStatInterface.recordCountEvent(category, event);
        } catch (Exception e) {
            Log.e(TAG, "recordCountEvent error", e);
        }
    }

    /**
     * Returns early for a null activity, so nothing is recorded and the SDK is not called.
     */
    public static void recordPageStart(final Activity context, String name) {
        if(context==null){
            return;
        }
        try {
            MiStatInterface.recordPageStart(context,name);
        } catch (Exception e) {
            Log.e(TAG, "recordPageStart error", e);
        }
    }

    /**
     * Has no null check, so a null activity goes to the SDK; any exception from it is only logged.
     */
    public static void recordPageEnd(Activity context, String name) {

        try {
            MiStatInterface.recordPageEnd(context, name);
        } catch (Exception e) {
            Log.e(TAG, "recordPageEnd error", e);
        }
    }
}
