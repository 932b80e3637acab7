/*
 * Holds the state of the current call in volatile fields and a concurrent set so that different
 * threads can read and write it. CallManager resets it at the start and end of each call.
 * resetStatus clears per-call values but keeps the local user id, the local phone number and the
 * error fields. The local phone number falls back to UserAccountManager.
 */
package com.mi.misupport.manager;

import android.text.TextUtils;

import com.mi.misupport.utils.MiLog;

import java.util.Iterator;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * 实现{@link ICallStatus}
 */
public class CallStatus implements ICallStatus {
    private static final String TAG = "CallStatus";

    // 是否主动拨打方
    volatile private boolean mIsCallOut = false;

    // 房间ID
    volatile private long mRoomId = 0;
    // 用于换取Media Key
    volatile private byte[] mMediaAcc = null;
    // 用于对请求进行鉴权
    volatile private String mCurrentSignalSeq = "";
    volatile private String mLocalUserId = "";
    volatile private String mLocalPhoneNumber = "";
    /**
     * Duplicate ids are kept once, and iteration follows insertion order.
     */
    private CopyOnWriteArraySet<String> mRemoteUserIdSet = new CopyOnWriteArraySet<>();

    // 错误码
    volatile private int mErrCode = 0;
    // 错误信息
    volatile private String mErrorMsg = "";
    volatile private String mCaptcha = "";
    public CallStatus() {
    }

    @Override
    public void resetStatus() {
        mIsCallOut = false;
        mRoomId = 0;
        mMediaAcc = null;
        mCurrentSignalSeq = "";
        // The local user id, phone number and error values survive a reset.
        mRemoteUserIdSet.clear();
        mCaptcha = "";
    }
    @Override
    public void updateRoomId(long roomId) {
        MiLog.d(TAG, "setRoomId roomId=" + roomId);
        mRoomId = roomId;
    }
    @Override
    public long getRoomId() {
        return mRoomId;
    }

    @Override
    public void updateMediaAcc(byte[] mediaAcc) {
        mMediaAcc = mediaAcc;
    }

    @Override
    public byte[] getMediaAcc() {
        return mMediaAcc;
    }

    @Override
    public void updateRemoteUserId(String id) {
        mRemoteUserIdSet.add(id);
    }

    @Override
    public String getFirstRemoteUserId() {
        // Returns the earliest added id, or an empty string when no remote id was added.
        Iterator<String> iterator = mRemoteUserIdSet.iterator();
        if (iterator.hasNext()) {
            return iterator.next();
        }

        return "";
    }

    @Override
    public void updateSignalSeq(String signalSeq) {
        mCurrentSignalSeq = signalSeq;
    }

    @Override
    public boolean checkSignalSeq(String signalSeq) {
        // No stored sequence means no match; for example, stored "" with any argument gives false.
        return !TextUtils.isEmpty(mCurrentSignalSeq) && mCurrentSignalSeq.equals(signalSeq);
    }

    public void updateErrCode(int errCode, String errorMsg) {
        mErrCode  = errCode;
        mErrorMsg = errorMsg;
    }

    @Override
    public void updateCaptcha(String captcha) {
        MiLog.d(TAG, "updateCaptcha");
        mCaptcha = captcha;
    }

    @Override
    public String getCaptcha() {
        return mCaptcha;
    }

    @Override
    public void setIsCallOut(boolean isCallOut) {
        mIsCallOut = isCallOut;
    }
    @Override
    public boolean getIsCallOut() {
        return mIsCallOut;
    }

    @Override
    public void setLocalUserId(String localUserId) {
        MiLog.d(TAG, "setLocalUserId id=" + localUserId);
        // Null or empty ids are ignored, so an empty uuid from the constructor keeps the previous
        // value.
        if (!TextUtils.isEmpty(localUserId)) {
            mLocalUserId = localUserId;
        }
    }

    @Override
    public String getLocalUserId() {
        return mLocalUserId;
    }
    @Override
    public void setLocalPhoneNumber(String phoneNumber) {
        MiLog.d(TAG, "setLocalPhoneNumber phoneNumber=" + phoneNumber);
        mLocalPhoneNumber = phoneNumber;
    }
    @Override
    public String getLocalPhoneNumber() {
        // Fills the field from UserAccountManager when empty, yet the return value is always read
        // fresh from UserAccountManager.
        if(TextUtils.isEmpty(mLocalPhoneNumber)){
            mLocalPhoneNumber = UserAccountManager.getInstance().getLocalPhoneNumber();
        }
        MiLog.d(TAG, "UserAccountManager.getInstance().getLocalPhoneNumber() ="+UserAccountManager.getInstance().getLocalPhoneNumber());
        return UserAccountManager.getInstance().getLocalPhoneNumber();
    }
}
