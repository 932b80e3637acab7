// Stand-in for the passport SDK's AnalyticsHelper: hands an event to the given tracker.
package com.xiaomi.passport.utils;

import com.xiaomi.miui.analyticstracker.AnalyticsTracker;

import java.util.Map;

public class AnalyticsHelper {

    public static void trackEvent(AnalyticsTracker tracker, String eventId,
            Map<String, String> params) {
        tracker.trackEvent(eventId, params);
    }
}
