/*
 * State of one call: captcha, local and remote user ids, signal sequence checking, media bytes,
 * room id, call direction and local phone number, with resetStatus as one call to reset it.
 */
package com.mi.misupport.manager;

/**
 * 电话的状态
 */
public interface ICallStatus {

    String getCaptcha();

    void updateCaptcha(String captcha);

    void updateRemoteUserId(String userId);

    String getLocalUserId();

    void updateSignalSeq(String seq);

    boolean checkSignalSeq(String signalSeq);

    void updateMediaAcc(byte[] mediaAcc);

    byte[] getMediaAcc();

    void updateRoomId(long roomId);

    public long getRoomId();

    public void setIsCallOut(boolean isCallOut);

    public boolean getIsCallOut();

    public void resetStatus();

    public void setLocalPhoneNumber(String phoneNumber);

    public String getLocalPhoneNumber();

    public void setLocalUserId(String userId);

    public String getFirstRemoteUserId();

}
