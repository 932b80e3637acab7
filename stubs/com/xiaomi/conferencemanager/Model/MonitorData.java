// Stand-in for the conference engine's MonitorData: only the connection type that
// ConferenceCallback.onGetBestConnectionTime names. The stand-in has no network, so it never
// measures a connection and never reports one.
package com.xiaomi.conferencemanager.Model;

public class MonitorData {
    public enum Type {
        KDirect,
        KRelay
    }
}
