// Stand-in for the analytics tracker the passport screens report to: records each tracked event
// with its parameters in memory for tests to read; nothing is sent.
package com.xiaomi.miui.analyticstracker;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AnalyticsTracker {
    private static final AnalyticsTracker sInstance = new AnalyticsTracker();
    private final List<Event> mEvents = new ArrayList<>();

    public static final class Event {
        public final String id;
        public final Map<String, String> params;

        Event(String id, Map<String, String> params) {
            this.id = id;
            this.params = params;
        }
    }

    public static AnalyticsTracker getInstance() {
        return sInstance;
    }

    public synchronized void trackEvent(String eventId, Map<String, String> params) {
        mEvents.add(new Event(eventId, new HashMap<>(params)));
    }

    public synchronized List<Event> getTrackedEvents() {
        return new ArrayList<>(mEvents);
    }
}
