/*
 * Plain event objects posted on the EventBus, each holding one int type chosen from constants
 * declared on its own class. Subscribers tell events apart first by class and then by
 * getEventType. The type is mutable through its setter, and the same object is handed to every
 * subscriber of that class.
 */
package com.mi.misupport.eventbus;

public abstract class EventClass {

    public static class Event {
        public final static int EVENT_TYPE_DEFAULT = 0;
        public final static int SYSTEM_LOGIN_OK = 1;
        public final static int REAL_CERTIFI_OK = 2;
        public final static int SEEK_ASSISTANCE_OK = 3;

        /**
         * Every constructor overwrites this, and any int is accepted, not only the constants
         * declared above.
         */
        private int eventType = EVENT_TYPE_DEFAULT;

        public Event(int eventType) {
            this.eventType = eventType;
        }

        public void setEventType(int eventType) {
            this.eventType = eventType;
        }

        public int getEventType() {
            return eventType;
        }
    }

    /**
     * BaseFragment acts only on EVENT_TYPE_NORMAL_LOGOFF by finishing itself, and it ignores the
     * other values.
     */
    public static class LogOffEvent {
        public final static int EVENT_TYPE_NONE = 0;
        public final static int EVENT_TYPE_KICK = 1;
        public final static int EVENT_TYPE_NORMAL_LOGOFF = 2;

        private int eventType = EVENT_TYPE_NONE;

        public LogOffEvent(int eventType) {
            this.eventType = eventType;
        }

        public int getEventType() {
            return eventType;
        }

        public void setEventType(int eventType) {
            this.eventType = eventType;
        }
    }

    /**
     * EventController.onActionCall builds and posts this with whatever type its caller passes.
     */
    public static class CallEvent {
        public final static int EVENT_TYPE_NONE = 0;
        public final static int EVENT_TYPE_INVITE = 1;
        public final static int EVENT_TYPE_ACCEPT = 2;
        public final static int EVENT_TYPE_CANCEL = 3;
        public final static int EVENT_TYPE_REMOTE_CANCEL = 4;

        private int eventType = EVENT_TYPE_NONE;

        public CallEvent(int eventType) {
            this.eventType = eventType;
        }

        public int getEventType() {
            return eventType;
        }

        public void setEventType(int eventType) {
            this.eventType = eventType;
        }
    }
}
