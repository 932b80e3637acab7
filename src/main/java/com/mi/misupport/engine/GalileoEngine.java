/*
 * Runs a call on a ConferenceManager instance. The constructor creates the manager and a callback
 * adapter, and init configures them. The operator methods then drive room membership, camera,
 * video, microphone, speaker, screen sharing and render bindings. Each toggle reads a flag on the
 * shared IEngineStatus, skips the manager call when the flag already shows the wanted state, and
 * writes the flag back only when the manager returns true, so the flags follow confirmed engine
 * state. Room details are read from ICallStatus, and engine events come back through the nested
 * GalileoCallBack to an IEngineStatusObserver.
 */
package com.mi.misupport.engine;

import android.app.Activity;
import android.graphics.Point;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.view.SurfaceView;

import com.mi.misupport.manager.AudioDeviceManager;
import com.mi.misupport.manager.ICallStatus;
import com.mi.misupport.utils.MiLog;
import com.xiaomi.conferencemanager.ConferenceManager;
import com.xiaomi.conferencemanager.Model.MonitorData;
import com.xiaomi.conferencemanager.callback.ConferenceCallback;
import com.xiaomi.conferencemanager.videoRender.VideoStreamsView;

import java.util.List;

/**
 * 这里处理引擎的逻辑
 */
class GalileoEngine extends AbsEngine {
    private static final String TAG = "GalileoEngine";

    // 引擎状态对象
    protected IEngineStatus mEngineStatus;

    // 呼叫状态对象
    protected ICallStatus mCallStatus;

    // 引擎回调对象
    private GalileoCallBack mCallBack;

    // 引擎管理器
    private ConferenceManager mConferenceManager;

    /**
     * Fixed server address and port, passed as strings to every joinRoom call.
     */
    private static final String SERVER_IP = "203.0.113.10";
    private static final String SERVER_PORT = "8000";

    /**
     * Stores the shared status objects and creates the manager and the callback, but starts
     * nothing. The callback only reaches the manager in init, so init has to run before the other
     * operations.
     */
    public GalileoEngine(IEngineStatus engineStatus,
                         ICallStatus callStatus,
                         IEngineStatusObserver engineStatusObserver) {
        MiLog.w(TAG, "GalileoEngine");
        mEngineStatus = engineStatus;
        mCallStatus = callStatus;

        mConferenceManager = new ConferenceManager();
        mCallBack = new GalileoCallBack(engineStatusObserver);
    }

    /**
     * Hands the callback to the manager, applies fixed defaults, then registers the video packet
     * plugin and leaves it switched off.
     */
    @Override
    protected void init(Activity act, String userId) {
        MiLog.w(TAG, "init userId=" + userId);
        // 初始化引擎
        boolean ret = mConferenceManager.init(act, userId, mCallBack, 10006);
        // The init result is only logged, so the settings below are applied even when init
        // returned false.
        MiLog.d(TAG, "ret=" + ret);
        mConferenceManager.enableRotation(false);
        // The remote network starts as wifi with an empty id until setRemoteNetWork supplies real
        // values.
        mConferenceManager.setRemoteNetWork("wifi", "");
        // With automatic device start off, the audio device runs only after an explicit
        // startAudioDevice call.
        mConferenceManager.setAutoStartDevice(false);

        // 注册插件
        EnginePluginManager.getInstance().registerVideoPacketPlugin("mibevo");
        // 默认关闭
        EnginePluginManager.getInstance().setVideoPacketPluginOn(false);
    }

    @Override
    public void setOrientation(int orientation) {
        MiLog.w(TAG, "setOrientation, orientation=" + orientation);
        mConferenceManager.SetOrientation(orientation);
    }

    @Override
    public void setLocalNetWork(String network, String networkId) {
        MiLog.w(TAG, "setLocalNetWork network=" + network + ", networkId=" + networkId);
        mConferenceManager.setLocalNetWork(network, networkId);
    }

    @Override
    public void setRemoteNetWork(String network, String networkId) {
        MiLog.w(TAG, "setRemoteNetWork network=" + network + ", networkId=" + networkId);
        mConferenceManager.setRemoteNetWork(network, networkId);
    }

    @Override
    public void setPowerStatus(int power, boolean isCharge) {
        MiLog.w(TAG, "setPowerStatus");
        mConferenceManager.setPowerStatus(power, isCharge);
    }

    /**
     * Joins only when the joined flag is clear and ICallStatus holds a room id above zero and a
     * non-empty first remote user; any other case just logs. On success the joined flag is set, so
     * repeated calls are skipped until leaveRoom clears it, while a failed join leaves the flag
     * clear and can be retried.
     */
    @Override
    public void joinRoom(boolean isReset) {
        if (!mEngineStatus.getHasMeJoined()) {
            String remoteId = mCallStatus.getFirstRemoteUserId();
            long roomId = mCallStatus.getRoomId();
            if (roomId > 0
                    && !TextUtils.isEmpty(remoteId)) {

                MiLog.w(TAG, "joinRoom roomId=" + roomId + ", remoteId=" + remoteId);
                // Microphone and speaker are muted before joining, so the call starts silent until
                // a caller unmutes them; each mute is skipped if its flag is already set.
                muteAudio();
                muteSpeaker();
                // joinRoom前先一次性设置存下来的媒体资源及地址
                byte[] mediaAcc = mCallStatus.getMediaAcc();
                // Media access settings are pushed only when stored bytes exist, and always before
                // the join request.
                if (mediaAcc != null) {
                    mConferenceManager.setGslbConfig(mediaAcc);
                }

                // The fifth argument is true only for an outgoing call that is not a reset: with
                // isReset=true and getIsCallOut()=true it is false, and with isReset=false and
                // getIsCallOut()=true it is true.
                boolean ret = mConferenceManager.joinRoom(String.valueOf(roomId),
                        SERVER_IP,
                        SERVER_PORT,
                        true,
                        !isReset && mCallStatus.getIsCallOut(),
                        mCallStatus.getLocalUserId(),
                        remoteId);
                if (ret) {
                    mEngineStatus.setHasMeJoined(true);
                } else {
                    MiLog.e(TAG, "joinRoom failed");
                }
            } else {
                MiLog.e(TAG, "joinRoom but roomId or remote is illegal");
            }
        } else {
            MiLog.e(TAG, "joinRoom but duplicate call");
        }
    }

    @Override
    public void leaveRoom() {
        // The joined flag is cleared without checking any result from the manager, so a later
        // joinRoom is allowed again.
        if (mEngineStatus.getHasMeJoined()) {
            MiLog.w(TAG, "leaveRoom");
            mConferenceManager.leaveRoom();
            mEngineStatus.setHasMeJoined(false);
        } else {
            MiLog.w(TAG, "leaveRoom but duplicate call");
        }
    }

    @Override
    public void startCamera() {
        // The camera flag is set only on success, so after a failure another startCamera call
        // tries again.
        if (!mEngineStatus.getHasStartCamera()) {
            MiLog.w(TAG, "startCamera");
            boolean ret = mConferenceManager.startCamera();
            if (ret) {
                mEngineStatus.setHasStartCamera(true);
            } else {
                MiLog.w(TAG, "startCamera failed");
            }
        } else {
            MiLog.w(TAG, "startCamera but duplicate call");
        }
    }

    @Override
    public void stopCamera() {
        // Runs only while the camera flag is set; a failed stop leaves the flag set for a retry.
        if (mEngineStatus.getHasStartCamera()) {
            MiLog.w(TAG, "stopCamera");
            boolean ret = mConferenceManager.stopCamera();
            if (ret) {
                mEngineStatus.setHasStartCamera(false);
            } else {
                MiLog.w(TAG, "stopCamera failed");
            }
        } else {
            MiLog.w(TAG, "stopCamera but camera not start");
        }
    }

    @Override
    public void startVideo() {
        // Starting video also clears the video mute flag, and stopVideo sets it again, so the two
        // flags move together through these methods.
        if (!mEngineStatus.getHasStartVideo()) {
            MiLog.w(TAG, "startVideo");
            boolean ret = mConferenceManager.startVideo();
            if (ret) {
                mEngineStatus.setHasStartVideo(true);
                mEngineStatus.setIsMuteVideo(false);
            } else {
                MiLog.e(TAG, "startVideo failed");
            }
        } else {
            MiLog.w(TAG, "startVideo but duplicate call");
        }
    }

    @Override
    public void stopVideo() {
        if (mEngineStatus.getHasStartVideo()) {
            MiLog.w(TAG, "stopVideo");
            boolean ret = mConferenceManager.stopVideo();
            if (ret) {
                mEngineStatus.setHasStartVideo(false);
                mEngineStatus.setIsMuteVideo(true);
            } else {
                MiLog.e(TAG, "stopVideo failed");
            }
        } else {
            MiLog.w(TAG, "stopVideo but video not start");
        }
    }

    @Override
    public void muteAudio() {
        // The microphone flag changes only when the manager confirms the mute; joinRoom relies on
        // this method to start muted.
        if (!mEngineStatus.getIsMuteAudio()) {
            MiLog.w(TAG, "muteAudio");
            boolean ret = mConferenceManager.muteMicrophone();
            if (ret) {
                mEngineStatus.setIsMuteAudio(true);
            } else {
                MiLog.e(TAG, "muteMicrophone failed");
            }
        } else {
            MiLog.w(TAG, "muteAudio but duplicate call");
        }
    }

    @Override
    public void unMuteAudio() {
        // Runs only while the audio mute flag is set, which makes repeated unmutes harmless.
        if (mEngineStatus.getIsMuteAudio()) {
            MiLog.w(TAG, "unMuteAudio");
            boolean ret = mConferenceManager.unMuteMicrophone();
            if (ret) {
                mEngineStatus.setIsMuteAudio(false);
            } else {
                MiLog.e(TAG, "unMuteMicrophone failed");
            }
        } else {
            MiLog.w(TAG, "unMuteAudio but audio not mute");
        }
    }


    @Override
    public void muteVideo() {
        // The camera is stopped before the stream is muted. If muteVideo then fails, the camera
        // stays stopped while the mute flag stays false.
        if (!mEngineStatus.getIsMuteVideo()) {
            MiLog.w(TAG, "muteVideo");
            stopCamera();
            boolean ret = mConferenceManager.muteVideo();
            if (ret) {
                mEngineStatus.setIsMuteVideo(true);
            } else {
                MiLog.e(TAG, "muteVideo failed");
            }
        } else {
            MiLog.w(TAG, "muteVideo but duplicate call");
        }
    }

    @Override
    public void unMuteVideo() {
        // The camera is restarted first, and startCamera does nothing when its flag already shows
        // it running; the mute flag clears only if unMuteVideo succeeds.
        if (mEngineStatus.getIsMuteVideo()) {
            MiLog.w(TAG, "unMuteVideo");
            startCamera();
            boolean ret = mConferenceManager.unMuteVideo();
            if (ret) {
                mEngineStatus.setIsMuteVideo(false);
            } else {
                MiLog.e(TAG, "unMuteVideo failed");
            }
        } else {
            MiLog.w(TAG, "unMuteVideo but video not mute");
        }
    }

    @Override
    public void muteSpeaker() {
        // Speaker flag is updated only on success, so a failed mute can be retried.
        if (!mEngineStatus.getIsMuteSpeaker()) {
            MiLog.w(TAG, "muteSpeaker");
            boolean ret = mConferenceManager.muteSpeaker();
            if (ret) {
                mEngineStatus.setIsMuteSpeaker(true);
            } else {
                MiLog.e(TAG, "muteSpeaker failed");
            }
        } else {
            MiLog.w(TAG, "muteSpeaker but duplicate call");
        }
    }

    @Override
    public void unMuteSpeaker() {
        // Runs only while the speaker mute flag is set.
        if (mEngineStatus.getIsMuteSpeaker()) {
            MiLog.w(TAG, "unMuteSpeaker");
            boolean ret = mConferenceManager.unMuteSpeaker();
            if (ret) {
                mEngineStatus.setIsMuteSpeaker(false);
            } else {
                MiLog.e(TAG, "unMuteSpeaker failed");
            }
        } else {
            MiLog.w(TAG, "unMuteSpeaker but speaker not mute");
        }

    }

    /**
     * No flag guard here, so every call reaches the manager.
     */
    @Override
    public void startAudioDevice() {
        MiLog.w(TAG, "startAudioDevice");
        mConferenceManager.startAudioDevice();
    }

    /**
     * Called by destroyEngine during teardown; it has no guard either.
     */
    public void stopAudioDevice() {
        MiLog.w(TAG, "stopAudioDevice");
        mConferenceManager.stopAudioDevice();
    }

    /**
     * On first entry the resolution must be set and the content switched to the screen, and both
     * must succeed before any flag changes. Later calls while already recording only resend the
     * resolution.
     */
    @Override
    public void switchToScreenRecord(int width, int height) {
        if (!mEngineStatus.getIsScreenRecord()) {
            MiLog.w(TAG, "switchToScreenRecord");
            boolean ret = mConferenceManager.setScreenResolution(width, height);
            if (ret) {
                ret = mConferenceManager.switchVideoContent(ConferenceManager.VideoContentTypeT.KScreen);
                if (ret) {
                    // The camera flag is marked started because screen content is running, so
                    // later stopCamera and destroyEngine calls still reach the manager's
                    // stopCamera.
                    mEngineStatus.setHasStartCamera(true);
                    mEngineStatus.setIsScreenRecord(true);
                } else {
                    MiLog.e(TAG, "switchVideoContent failed");
                }

            } else {
                MiLog.e(TAG, "setScreenResolution failed");
            }

        } else {
            // Already recording: a new record size (a quality step) still reaches the engine.
            MiLog.w(TAG, "switchToScreenRecord resize");
            mConferenceManager.setScreenResolution(width, height);
        }
    }

    @Override
    public void switchToConference() {
        // Leaves screen content only while the record flag is set; the camera flag set during
        // screen recording is left as it is.
        if (mEngineStatus.getIsScreenRecord()) {
            MiLog.w(TAG, "switchToConference start");
            boolean ret = mConferenceManager.switchVideoContent(ConferenceManager.VideoContentTypeT.KPeople);
            if (ret) {
                mEngineStatus.setIsScreenRecord(false);
                MiLog.w(TAG, "switchToConference end");
            } else {
                MiLog.e(TAG, "switchVideoContent failed");
            }
        } else {
            MiLog.e(TAG, "switchToConference but duplicate call");
        }
    }

    /**
     * Returns null once destroyEngine has cleared the manager; otherwise the manager builds a view
     * sized width by height.
     */
    public SurfaceView createRender(int width, int height) {
        VideoStreamsView renderPrivate = null;
        if (mConferenceManager != null) {
            Point point = new Point(width, height);
            renderPrivate = mConferenceManager.createRender(point);
        }
        return renderPrivate;
    }

    @Override
    public void showVideoOfUid(String userId, SurfaceView createdRender) {
        // The local user's stream is addressed by the empty string, so the local id is swapped for
        // it before the lookup.
        if (userId.equals(mCallStatus.getLocalUserId())) {
            userId = "";
        }
        //处理传递进入的uid，空字符串表示本地用户.
        MiLog.w(TAG, "showVideoOfUid: userId=" + userId);
        // Any view already bound to this stream is unbound and destroyed before the new one is
        // bound, so the old view does not stay attached.
        VideoStreamsView render = mConferenceManager.getRender(userId);
        if (render != null) {
            mConferenceManager.unbindRenderWithStream(render);
            mConferenceManager.destroyRender(render);
        }
        // The view is cast to VideoStreamsView, so it has to come from createRender; any other
        // SurfaceView fails the cast.
        mConferenceManager.bindRenderWithStream((VideoStreamsView) createdRender, userId);

    }


    @Override
    public void removeViewOfUid(String userId) {
        //处理传递进入的uid，空字符串表示本地用户
        String streamUid = userId;
        // The engine is addressed through streamUid, while the status update below keeps the
        // caller's original id, so for the local user the record stays under the real id.
        if (userId.equals(mCallStatus.getLocalUserId())) {
            streamUid = "";
        }

        VideoStreamsView render = mConferenceManager.getRender(streamUid);
        // When no view is bound, nothing happens, and the status store is not touched either.
        if (render != null) {
            MiLog.w(TAG, "removeViewOfUid: userId=" + streamUid);
            mConferenceManager.unbindRenderWithStream(render);
            mConferenceManager.destroyRender(render);
            //刷新UI状态
            mEngineStatus.updateRender(userId, null);
        }
    }

    @Override
    public void switchRenderWithUid(String uid1, String uid2) {

        MiLog.d(TAG, "switchRenderWithUid");
        // Ids go to getRender unchanged, so the local stream has to be given here as the empty
        // string.
        VideoStreamsView render1 = mConferenceManager.getRender(uid1);
        VideoStreamsView render2 = mConferenceManager.getRender(uid2);

        // Swaps only when both streams have views. Both are unbound before either is rebound, so
        // neither view is bound to two streams at once.
        if (render1 != null && render2 != null) {
            mConferenceManager.unbindRenderWithStream(render1);
            mConferenceManager.unbindRenderWithStream(render2);

            mConferenceManager.bindRenderWithStream(render1, uid2);
            mConferenceManager.bindRenderWithStream(render2, uid1);
        }
    }

    @Override
    public void unBindAllRender(List<SurfaceView> renders) {
        // Every listed view has to be a VideoStreamsView. Each one is unbound and destroyed, then
        // the render records in the status store are cleared.
        MiLog.w(TAG, "unBindAllRender size=" + renders.size());
        for (SurfaceView render : renders) {
            mConferenceManager.unbindRenderWithStream((VideoStreamsView) render);
            //引擎层销毁view
            mConferenceManager.destroyRender((VideoStreamsView) render);
        }
        //清空状态对象中的渲染记录
        mEngineStatus.clearRender();
    }

    @Override
    public void destroyEngine(boolean destroyEngine) {
        // Teardown order: clear the screen buffer, return to camera content, stop video, stop the
        // camera, stop audio, leave the room, then destroy. Each step's own guard skips work that
        // is already undone.
        MiLog.w(TAG, "destroyEngine");
        EnginePluginManager.getInstance().clearScreenBuffer();

        switchToConference();

        stopVideo();

        stopCamera();

        stopAudioDevice();

        leaveRoom();

        mConferenceManager.destroy();
        // After this the object cannot run again. createRender and notifyAudioDeviceUpdate check
        // for the null manager.
        mConferenceManager = null;
    }

    @Override
    public void notifyAudioDeviceUpdate(int audioDeviceMode) {
        // Skipped once destroyEngine has nulled the manager.
        if (mConferenceManager != null) {
            MiLog.w(TAG, "notifyAudioDeviceUpdate, audioDeviceMode=" + audioDeviceMode);
            // The speaker mode turns the speaker on; any other value turns it off.
            mConferenceManager.setSpeaker(audioDeviceMode == AudioDeviceManager.AUDIO_DEVICE_MODE_SPEAKER);
        }
    }


    /**
     * Turns ConferenceManager callbacks into IEngineStatusObserver calls. Integer statuses become
     * booleans with 1 meaning true, and callbacks with no observer counterpart are only logged.
     */
    private static class GalileoCallBack implements ConferenceCallback {
        private static final String TAG = "GalileoCallBack";
        IEngineStatusObserver mEngineStatusObserver;

        public GalileoCallBack(@NonNull IEngineStatusObserver engineStatusObserver) {
            mEngineStatusObserver = engineStatusObserver;
        }

        @Override
        public void onReconnectStatus(int status) {
            MiLog.w(TAG, "onReconnectStatus status=" + status);
            // Status 1 is passed on as connected; any other value is passed as not connected.
            mEngineStatusObserver.onLocalConnectStatus(status == 1);
        }

        @Override
        public void onNetworkStatus(String uid, int type, int quality) {
            // Only reports of type 0 are passed on; other types are dropped silently.
            if (type == 0) {
                MiLog.w(TAG, "networkQuality is " + quality);
                mEngineStatusObserver.onNetworkQuality(uid, quality);
            }
        }

        @Override
        public void onReceivedRemoteFrameStatus(String uid, int status) {
            MiLog.w(TAG, "onReceivedRemoteFrameStatus uid=" + uid + ", status=" + status);
            // Frame status 1 is passed on as true and any other value as false.
            mEngineStatusObserver.onRemoteConnectStatus(uid, status == 1);
        }

        @Override
        public void onLoad(boolean state) {
            MiLog.w(TAG, "onLoad state=" + state);
            mEngineStatusObserver.onLoadStatus(state);
        }

        @Override
        public void onJoin(String uid) {
            MiLog.w(TAG, "onJoin uid=" + uid);
            mEngineStatusObserver.onRemoteJoined(uid);
        }

        @Override
        public void onLeave(String uid) {
            MiLog.w(TAG, "onLeave: uid=" + uid);
            mEngineStatusObserver.onRemoteLeaved(uid);
        }

        @Override
        public void onError(String message, ConferenceManager.EngineErrorTypeT errorType) {
            MiLog.w(TAG, "onError: " + message + ", errorType=" + errorType.ordinal());
            // The message and error type are only logged; the observer always receives code 0, so
            // it cannot tell error kinds apart.
            mEngineStatusObserver.onError(0);
        }

        @Override
        public void onCallEnded() {
            MiLog.w(TAG, "onCallEnded");
            mEngineStatusObserver.onEngineEndedCall();
        }

        @Override
        public void onRemoteVidStreamCreated(String uid) {
            MiLog.w(TAG, "onRemoteVidStreamCreated: userId=" + uid);
            mEngineStatusObserver.onRemoteVideoStreamCreated(uid);
        }

        @Override
        public void onRemoteVidStreamRemoved(String uid) {
            MiLog.w(TAG, "onRemoteVidStreamRemoved: uid=" + uid);
            mEngineStatusObserver.onRemoteVideoStreamRemoved(uid);
        }

        /**
         * Size changes of remote video are ignored.
         */
        @Override
        public void onRemoteVidResize(String uid, int width, int height) {
        }

        @Override
        public void onStartCamera() {
            MiLog.w(TAG, "onStartCamera");
            mEngineStatusObserver.onCameraStarted();
        }

        @Override
        public void onStopCamera() {
            MiLog.w(TAG, "onStopCamera");
            mEngineStatusObserver.onCameraStopped();
        }

        @Override
        public void onLocalVidStreamActive() {
            MiLog.w(TAG, "onLocalVidStreamActive");
            mEngineStatusObserver.onLocalVideoStreamCreated();
        }

        @Override
        public void onLocalVidStreamDeactive() {
            MiLog.w(TAG, "onLocalVidStreamDeactive");
            mEngineStatusObserver.onLocalVideoStreamRemoved();
        }

        @Override
        public void onConferenceLeaved() {
            MiLog.w(TAG, "onConferenceLeaved");
            mEngineStatusObserver.onLocalLeaved();
        }


        @Override
        public void onConferenceJoined() {
            MiLog.w(TAG, "onConferenceJoined");
            mEngineStatusObserver.onLocalJoined();
        }

        @Override
        public void onGetFirstAudioSample() {
            MiLog.w(TAG, "onGetFirstAudioSample");
            mEngineStatusObserver.onRemoteAudioStreamArrived();
        }

        @Override
        public void onGetFirstVideoSample() {
            MiLog.w(TAG, "onGetFirstVideoSample");
            mEngineStatusObserver.onRemoteVideoStreamArrived();
        }

        /**
         * From here to the end, events are logged only and not passed to the observer.
         */
        @Override
        public void onAccessServerError(int errorCode) {
            MiLog.w(TAG, "onAccessServerError");
        }

        @Override
        public void OnSelectionChanged(String[] strings) {
            MiLog.w(TAG, "OnSelectionChanged");
        }

        @Override
        public void onGetBestConnectionTime(int delay, int isSuccess, MonitorData.Type type) {
            MiLog.w(TAG, "onGetBestConnectionTime delay=" + delay + ", isSuccess=" + isSuccess + ", type=" + type.toString());
        }

        @Override
        public void onGetSpeekerDetect(String[] strings) {
            MiLog.w(TAG, "onGetSpeekerDetect strings=" + strings);
        }

        @Override
        public void onReflectorDown() {
            MiLog.w(TAG, "onReflectorDown");
        }

        @Override
        public void onReportTraffic(int traffic) {
            MiLog.w(TAG, "onReportTraffic traffic=" + traffic);
        }

        @Override
        public void onScreamChange(int screamLevel) {
            MiLog.w(TAG, "onScreamChange screamLevel=" + screamLevel);
        }
    }
}
