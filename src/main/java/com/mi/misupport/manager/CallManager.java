/*
 * Singleton that runs one call at a time. The calling side starts with requestCaptcha, which sends
 * an invite to a phone number, and the other side with verifyCaptcha, which sends an accept
 * carrying the captcha; both mark the manager busy and register engine and record observers.
 * Signal callbacks, each posted to the main looper, either start the call through onStartCall,
 * which sets up the engine, room, camera, remote control and audio routing, or clear the busy flag
 * on failure. hangUpCall or a remote cancel runs onEndCall, which tears all of this down, resets
 * CallStatus and reopens MainActivity.
 */
package com.mi.misupport.manager;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.widget.Toast;

import com.mi.misupport.R;
import com.mi.misupport.activity.MainActivity;
import com.mi.misupport.base.GlobalData;
import com.mi.misupport.engine.EngineAdapter;
import com.mi.misupport.engine.EngineStatusObserver;
import com.mi.misupport.proto.SignalProto;
import com.mi.misupport.remote.RecordStatusObserver;
import com.mi.misupport.remote.RemoteControlAdapter;
import com.mi.misupport.signal.SignalManager;
import com.mi.misupport.signal.SignalStatusObserver;
import com.mi.misupport.utils.MiLog;

import org.json.JSONException;
import org.json.JSONObject;

public class CallManager {
    private static final String TAG = "CallManager";
    //通话结束后返回主界面时携带的标记
    public static final String EXTRA_CONTROLLEE_END = "extra_controlee_end";
    public static final int MODE_AUDIO = 1;
    public static final int MODE_VIDEO = 2;

    /**
     * Created lazily under the class lock in getInstance and kept for the life of the process.
     */
    private static CallManager sInstance;
    private final CallStatus mCallStatus = new CallStatus();
    /**
     * Bound to the main looper; every observer callback posts its work here, so the call state
     * fields change on the main thread only.
     */
    private final Handler mUIHandler = new Handler(Looper.getMainLooper());
    private RemoteControlAdapter mRemoteControlAdapter = new RemoteControlAdapter();
    private EngineAdapter mEngineAdapter = new EngineAdapter();
    /**
     * The Activity passed to requestCaptcha or verifyCaptcha; onStartCall casts it to Activity for
     * the engine, and it is dropped on failure or end.
     */
    private Context mContext;
    /**
     * Set as soon as a request is sent, not when the call starts, so a second request is refused
     * until a failure callback or onEndCall clears it.
     */
    private boolean mIsBusy = false;
    private boolean mIsControlled = true;
    /**
     * Exists only between onStartCall and onEndCall, so audio updates outside a call are ignored.
     */
    private AudioDeviceManager mAudioDeviceManager;
    /**
     * Set from outside through setConnected and cleared by onEndCall.
     */
    private boolean mIsConnected = false;
    /**
     * Does nothing unless a call has started and the audio device manager exists.
     */
    public void updateAudioDevice(boolean videoDefault){
        if (mAudioDeviceManager != null){
            mAudioDeviceManager.updateAudioDevice(videoDefault);
        }
    }
    public boolean isConnected() {
        return mIsConnected;
    }

    public void setConnected(boolean mIsConnected) {
        this.mIsConnected = mIsConnected;
    }

    public SignalStatusObserver getSignalStatusObserver() {
        return mSignalStatusObserver;
    }

    //通话状态观察者
    private CallLifeListener mCallLifeListener;
    //初始化构造
    private CallManager(){
        //获取用户Id
        mCallStatus.setLocalUserId(UserAccountManager.getInstance().getUuid());
    }
    //添加通话状态观察者
    public void registerCallLifeListener(CallLifeListener listener){
        // Holds a single listener; each registration replaces the previous one.
        mCallLifeListener = listener;
    }
    public void unRegisterCallLifeListener(CallLifeListener listener){
        // Clears only when the same listener is passed, so an old listener cannot unregister a
        // newer one.
        if (mCallLifeListener == listener) {
            mCallLifeListener = null;
        }
    }
    public static CallManager getInstance(){
        // The lock keeps two threads from each creating an instance on first use.
        synchronized (CallManager.class){
            if (sInstance == null){
                sInstance = new CallManager();
            }
            return sInstance;
        }
    }
    // 获取呼叫状态类
    public CallStatus getCallStatus() {
        return mCallStatus;
    }
    //获取控制状态类
    public RemoteControlAdapter getRemoteControlAdapter() {
        return mRemoteControlAdapter;
    }
    //获取远程音视频通话状态
    public EngineAdapter getEngineAdapter() {
        return mEngineAdapter;
    }

    public boolean isUnderCall() {
        return mIsBusy;
    }

    public void setIsBusy(boolean mIsBusy) {
        this.mIsBusy = mIsBusy;
    }

    // 发送CAPTCHA请求进行呼叫验证，第一步
    public void requestCaptcha(Context context, String toNumber){
        MiLog.d(TAG, "requestCaptcha");
        // The context must be an Activity because onStartCall later casts it to one.
        if (context != null && context instanceof Activity
                && !TextUtils.isEmpty(toNumber)) {
            // A request while busy only shows a toast; state is left untouched.
            if (mIsBusy) {
                Toast.makeText(GlobalData.app(), R.string.duplicate_request, Toast.LENGTH_SHORT).show();
                MiLog.w(TAG, "requestCaptcha but is already in call");
            } else {
                mIsBusy = true;
                MiLog.w(TAG, "requestCaptcha toNumber=" + toNumber);
                mContext = context;
                // resetStatus sets call-out to false, so the flag is set after the reset.
                mCallStatus.resetStatus();
                mCallStatus.setIsCallOut(true);

                // Observers are added on every request; engine and record events then reach this
                // manager.
                mEngineAdapter.addEngineStatusObserver(mEngineStatusObserver);
                mRemoteControlAdapter.addRecordStatusObserver(mRecordStatusObserver);
                SignalManager.getInstance().sendInvite(toNumber, SignalProto.AccountType.PHONENUMBER);
            }
        } else {
            // Only an empty number shows a toast; a missing or non-Activity context is just
            // logged.
            if (TextUtils.isEmpty(toNumber)) {
                Toast.makeText(GlobalData.app(), R.string.empty_to_phone_number, Toast.LENGTH_SHORT).show();
            }
            MiLog.e(TAG, "requestCaptcha context or toNumber is illegal");
        }
    }

    //验证Captcha第二步
    public void verifyCaptcha(Context context, String captcha){
        if (context != null && context instanceof Activity
                && !TextUtils.isEmpty(captcha)) {
            // Unlike requestCaptcha, a busy verify is only logged, with no toast.
            if (mIsBusy) {
                MiLog.w(TAG, "verifyCaptcha but current is busy");
            } else {
                mIsBusy = true;
                MiLog.w(TAG, "verifyCaptcha");
                mContext = context;
                // resetStatus clears the captcha, so the new captcha must be stored after the
                // reset.
                mCallStatus.resetStatus();
                mCallStatus.setIsCallOut(false);
                mCallStatus.updateCaptcha(captcha);
                mEngineAdapter.addEngineStatusObserver(mEngineStatusObserver);
                mRemoteControlAdapter.addRecordStatusObserver(mRecordStatusObserver);
                SignalManager.getInstance().sendAccept(captcha);
            }
        } else {
            if (TextUtils.isEmpty(captcha)) {
                Toast.makeText(GlobalData.app(), R.string.empty_captcha, Toast.LENGTH_SHORT).show();
            }
            MiLog.e(TAG, "verifyCaptcha context or captcha is illegal");
        }
    }
    public void hangUpCall(){
        MiLog.w(TAG, "onHangUpCall");
        // Local hang-up; onEndCall also sends a cancel to the remote side.
        onEndCall(true);
    }
    // 开始视频通话
    private void onStartCall(boolean isCallOut) {
        MiLog.w(TAG, "onStartCall isCallOut=" + isCallOut);
        // Guards against late start callbacks after the call has already ended or failed.
        if (!mIsBusy) {
            MiLog.w(TAG, "onStartCall but current is not in call");
        } else if (mContext == null) {
            Toast.makeText(GlobalData.app(), R.string.missing_context, Toast.LENGTH_SHORT).show();
            MiLog.e(TAG, "onStartCall but mContext is null");
            onEndCall(true);
        } else {
            // Reuses an existing audio manager; creating it here puts its headset handler on the
            // main thread.
            if (mAudioDeviceManager == null){
                mAudioDeviceManager = new AudioDeviceManager();
            }
            // Engine setup comes before remote control creation; the call-out flag tells the
            // remote control which role this side has.
            mEngineAdapter.createEngine((Activity) mContext);
            mEngineAdapter.joinRoom(false);
            mEngineAdapter.startCamera();
            mRemoteControlAdapter.createRemoteControl(isCallOut);
            // Only the accepting side reports its screen size in pixels to the remote control.
            if (!isCallOut) {
                DisplayMetrics dm = GlobalData.app().getResources().getDisplayMetrics();
                mRemoteControlAdapter.setControlPanelSize(dm.widthPixels, dm.heightPixels);
            }
            if (mCallLifeListener != null) {
                mCallLifeListener.onCallStarted();
            }
        }
    }
    // 结束视频通话
    private void onEndCall(boolean isPositive) {
        MiLog.w(TAG, "onEndCall isPositive=" + isPositive);
        // The busy flag is cleared below, so a second end request is ignored.
        if (!mIsBusy) {
            MiLog.w(TAG, "onEndCall but current is not in call");
        } else {
            // Teardown order: cancel signal, leave the engine room and destroy the engine, then
            // destroy remote control before notifying the listener.
            SignalManager.getInstance().sendCancel();
            mEngineAdapter.switchToConference();
            mEngineAdapter.leaveRoom();
            mEngineAdapter.destroyEngine(true);
            mRemoteControlAdapter.destroyRemoteControl();
            if (mCallLifeListener != null) {
                mCallLifeListener.onCallEnded();
            }
            // Destroying the audio manager stops headset events and turns off SCO and
            // speakerphone.
            if (mAudioDeviceManager != null){
                mAudioDeviceManager.destroy();
                mAudioDeviceManager = null;
            }
            mCallStatus.resetStatus();
            mContext = null;
            mIsBusy = false;
            mIsConnected = false;
            // Clearing the target number makes a later accept callback without a new number return
            // early.
            UserAccountManager.getInstance().setToPhoneNumber("");
            Intent intent = new Intent(GlobalData.app(), MainActivity.class);
            // Starting an Activity from the application context needs FLAG_ACTIVITY_NEW_TASK.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.putExtra(EXTRA_CONTROLLEE_END,true);
            GlobalData.app().startActivity(intent);

        }
    }
    /**
     * Called by AudioDeviceManager after each route change and forwarded to the engine.
     */
    public void notifyAudioDeviceUpdate(int audioDeviceMode){
        mEngineAdapter.notifyAudioDeviceUpdate(audioDeviceMode);
    }
    public void muteUnMuteAudio(boolean mute){
        if (mute){
            mEngineAdapter.muteAudio();
        }else {
            mEngineAdapter.unMuteAudio();
        }
    }
    // SignalStatusObserver回调
    private final SignalStatusObserver mSignalStatusObserver = new SignalStatusObserver() {

        //验证CAPTCHA请求失败
        @Override
        public void onCaptchaRequestFailed(int errCode) {
            // Signal callbacks post to the main looper so busy and context are changed on one
            // thread.
            mUIHandler.post(new Runnable() {
                @Override
                public void run() {
                    MiLog.w(TAG, "onCaptchaRequestFailed");
                    // Failure callbacks clear busy, which lets the user request again, and let go
                    // of the Activity the request kept.
                    mIsBusy = false;
                    mContext = null;
                }
            });
        }
        // 验证CAPTCHA分配失败
        @Override
        public void onCaptchaAssignFailed(int errCode) {
            mUIHandler.post(new Runnable() {
                @Override
                public void run() {
                    MiLog.w(TAG, "onCaptchaAssignFailed");
                    mIsBusy = false;
                    mContext = null;
                }
            });
        }
        //远程控制同意发起远程控制
        @Override
        public void onRemoteAcceptCall(String remoteId) {
            mUIHandler.post(new Runnable() {
                @Override
                public void run() {
                    MiLog.w(TAG, "onRemoteAcceptCall ");
                    // With no target number the accept is ignored and the busy flag stays set.
                    if(TextUtils.isEmpty(UserAccountManager.getInstance().getToPhoneNumber())){
                        MiLog.d(TAG, "localPhone or toPhone  is null ");
                        return ;
                    }
                    onStartCall(true);
                    // The number is saved only after the call has started.
                    UserAccountManager.getInstance().addPhoneNumber(UserAccountManager.getInstance().getToPhoneNumber());
                }
            });
        }
        //验证CAPTCHA成功
        @Override
        public void onCaptchaVerified() {
            mUIHandler.post(new Runnable() {
                @Override
                public void run() {
                    MiLog.w(TAG, "onCaptchaVerified");
                    // The accepting side starts its call once the captcha is confirmed.
                    onStartCall(false);
                }
            });
        }
        //验证CAPTCHA失败
        @Override
        public void onCaptchaVerifyFailed(int errCode) {
            mUIHandler.post(new Runnable() {
                @Override
                public void run() {
                    MiLog.w(TAG, "onCaptchaVerifyFailed");
                    mIsBusy = false;
                    mContext = null;
                }
            });
        }
        //远程额外的控制传值
        @Override
        public void onRemoteExtraInfo(String remoteId, final String extraInfo) {
            mUIHandler.post(new Runnable() {
                @Override
                public void run() {
                    MiLog.w(TAG, "onRemoteExtraInfo");
                    try {
                        // The extra info is a JSON object that may carry control_action,
                        // doodle_action or both; each present key is handled. Malformed JSON is
                        // only printed.
                        JSONObject passInfo = new JSONObject(extraInfo);
                        if (passInfo.has("control_action")) {
                            JSONObject actionInfo = passInfo.getJSONObject("control_action");
                            mRemoteControlAdapter.processControlAction(actionInfo);
                        }

                        if (passInfo.has("doodle_action")) {
                            JSONObject actionInfo = passInfo.getJSONObject("doodle_action");
                            mRemoteControlAdapter.processDoodleAction(actionInfo);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            });
        }
        //远程控制取消控制
        @Override
        public void onRemoteCancelCall(String remoteId) {
            mUIHandler.post(new Runnable() {
                @Override
                public void run() {
                    MiLog.w(TAG, "onRemoteCancelCall");
                    // A remote cancel runs the same teardown as a local hang-up.
                    onEndCall(false);
                }
            });
        }
    };
    private final EngineStatusObserver mEngineStatusObserver = new EngineStatusObserver() {
        @Override
        public void onLocalJoined() {
            mUIHandler.post(new Runnable() {
                @Override
                public void run() {
                    MiLog.d(TAG, "onLocalJoined");
                    // On joining the room, video is started but kept muted, while audio and
                    // speaker are unmuted.
                    mEngineAdapter.startVideo();
                    mEngineAdapter.muteVideo();
                    mEngineAdapter.unMuteAudio();
                    mEngineAdapter.unMuteSpeaker();
                    AudioManager audioManager = (AudioManager) GlobalData.app().getSystemService(Context.AUDIO_SERVICE);
                    // Routing is only requested here when no wired or A2DP headset is active;
                    // otherwise headset events drive it.
                    if (!(audioManager.isWiredHeadsetOn() || audioManager.isBluetoothA2dpOn())) {
                        //更新声音状态
                        CallManager.getInstance().updateAudioDevice(true);
                    }
                }
            });
        }
    };
    /**
     * 远程观察监听，监听设备变化
     */
    private RecordStatusObserver mRecordStatusObserver = new RecordStatusObserver() {
        @Override
        public void onRecordSizeChanged(final int changedWidth, final int changedHeight) {
            mUIHandler.post(new Runnable() {
                @Override
                public void run() {
                    MiLog.i(TAG, "onRecordSizeChanged width=" + changedWidth + ", height=" + changedHeight);
                    // Sizes of zero or less are ignored; for example 0 by 1920 leaves recording
                    // unchanged.
                    if (changedWidth > 0 && changedHeight > 0) {
                        mEngineAdapter.switchToScreenRecord(changedWidth, changedHeight);
                    }
                }
            });
        }
    };



    /**
     * CallLifeListener观察者接口
     */
    public abstract static class CallLifeListener {
        //通话开始
        public void onCallStarted() {
        }
        //通话结束
        public void onCallEnded() {
        }
    }



}
