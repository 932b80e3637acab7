/*
 * Static helpers that log the action, wrap the caller's int type in a LogOffEvent or CallEvent,
 * and post it to the default EventBus so that every registered subscriber for that class receives
 * it.
 */
package com.mi.misupport.eventbus;

import com.mi.misupport.utils.MiLog;

import de.greenrobot.event.EventBus;

public class EventController {

    private static final String TAG = EventController.class.getSimpleName();

    public static void onActionLogOff(int eventType) {
        MiLog.d(TAG, "onActionLogOff");
        EventClass.LogOffEvent event = new EventClass.LogOffEvent(eventType);
        EventBus.getDefault().post(event);
    }

    public static void onActionCall(int eventType) {
        MiLog.d(TAG, "onActionCall");
        EventClass.CallEvent event = new EventClass.CallEvent(eventType);
        EventBus.getDefault().post(event);
    }

}
