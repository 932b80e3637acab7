/*
 * Callback base for signalling and captcha events, where every method is an empty default. A
 * subclass overrides only the events it handles, and the rest are ignored.
 */
package com.mi.misupport.signal;

public abstract class SignalStatusObserver {
    public void onCaptchaRequestFailed(int errCode) {
    }

    public void onCaptchaAssigned(String captcha) {
    }

    public void onCaptchaAssignFailed(int errCode) {
    }

    public void onCaptchaVerified() {
    }

    public void onCaptchaVerifyFailed(int errCode) {
    }

    public void onRemoteAcceptCall(String remoteId) {
    }

    public void onRemoteExtraInfo(String remoteId, String extraInfo) {
    }

    public void onRemoteCancelCall(String remoteId) {
    }

    public void onSendCancelFailed(int errCode) {
    }

    /**
     * The failed extra info is passed back along with its error code.
     */
    public void onSendExtraInfoFailed(int errCode, String extraInfo) {
    }
}
