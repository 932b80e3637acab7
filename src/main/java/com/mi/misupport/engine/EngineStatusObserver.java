/*
 * Gives every engine status callback an empty body, so a subclass overrides only the events it
 * needs and the others are ignored.
 */
package com.mi.misupport.engine;

/**
 * default implementation the interface define
 */
public abstract class EngineStatusObserver  implements  AbsEngine.IEngineStatusObserver{
    public void onLoadStatus(boolean isOn) {}
    public void onLocalConnectStatus(boolean isOn) {}
    public void onRemoteConnectStatus(String uid, boolean isOn) {}
    public void onNetworkQuality(String uid, int quality) {}
    public void onLocalJoined() {
    }
    public void onRemoteJoined(final String uid){
    }

    public void onLocalLeaved() {
    }
    public void onRemoteLeaved(final String uid) {
    }

    public void onCameraStarted() {

    }

    public void onCameraStopped() {

    }

    public void onLocalVideoStreamCreated() {

    }

    public void onLocalVideoStreamRemoved() {

    }

    /**
     * Remote callbacks carry the uid, while local ones take no arguments.
     */
    public void onRemoteVideoStreamCreated(String uid) {

    }

    public void onRemoteVideoStreamRemoved(String uid) {

    }

    public void onRemoteAudioStreamArrived() {
    }

    public void onRemoteVideoStreamArrived() {
    }

    /**
     * The default ignores the code, so errors are dropped unless a subclass overrides this.
     */
    public void onError(int errCode) {}

    public void onEngineEndedCall() {
    }
}
