// Stand-in for the conference engine's ConferenceCallback: the events the engine reports to the
// app, as GalileoEngine's GalileoCallBack implements them. ConferenceManager calls them on its
// own callback thread.
package com.xiaomi.conferencemanager.callback;

import com.xiaomi.conferencemanager.ConferenceManager;
import com.xiaomi.conferencemanager.Model.MonitorData;

public interface ConferenceCallback {
    void onReconnectStatus(int status);

    void onNetworkStatus(String uid, int type, int quality);

    void onReceivedRemoteFrameStatus(String uid, int status);

    void onLoad(boolean state);

    void onJoin(String uid);

    void onLeave(String uid);

    void onError(String message, ConferenceManager.EngineErrorTypeT errorType);

    void onCallEnded();

    void onRemoteVidStreamCreated(String uid);

    void onRemoteVidStreamRemoved(String uid);

    void onRemoteVidResize(String uid, int width, int height);

    void onStartCamera();

    void onStopCamera();

    void onLocalVidStreamActive();

    void onLocalVidStreamDeactive();

    void onConferenceLeaved();

    void onConferenceJoined();

    void onGetFirstAudioSample();

    void onGetFirstVideoSample();

    void onAccessServerError(int errorCode);

    void OnSelectionChanged(String[] strings);

    void onGetBestConnectionTime(int delay, int isSuccess, MonitorData.Type type);

    void onGetSpeekerDetect(String[] strings);

    void onReflectorDown();

    void onReportTraffic(int traffic);

    void onScreamChange(int screamLevel);
}
