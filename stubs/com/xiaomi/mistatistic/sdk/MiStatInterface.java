// Stand-in for the statistics SDK's MiStatInterface: records each call in memory ("initialize
// appId channel", "policy policy interval", "count category key", "page_start name",
// "page_end name") for tests to read; nothing is uploaded.
package com.xiaomi.mistatistic.sdk;

import android.app.Activity;
import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class MiStatInterface {
    private static final List<String> sEvents = new ArrayList<>();

    public static void initialize(Context context, String appId, String appKey, String channel) {
        record("initialize " + appId + " " + channel);
    }

    public static void setUploadPolicy(int policy, long interval) {
        record("policy " + policy + " " + interval);
    }

    public static void recordCountEvent(String category, String key) {
        record("count " + category + " " + key);
    }

    public static void recordPageStart(Activity activity, String pageName) {
        record("page_start " + pageName);
    }

    public static void recordPageEnd(Activity activity, String pageName) {
        record("page_end " + pageName);
    }

    public static List<String> getRecordedEvents() {
        synchronized (sEvents) {
            return new ArrayList<>(sEvents);
        }
    }

    private static void record(String event) {
        synchronized (sEvents) {
            sEvents.add(event);
        }
    }
}
