/*
 * Declares the call-control operations of the engine layer: room membership, camera and video,
 * mute toggles for microphone, video and speaker, the audio device, network and power hints,
 * orientation, view binding and teardown.
 */
package com.mi.misupport.engine;

import android.view.SurfaceView;

import java.util.List;

interface IEngineOperator {
    /**
     * 开启摄像头
     */
    void startCamera();
    /**
     * 关闭摄像头
     */
    void stopCamera();
    /**
     * 开启音视频
     */
    void startVideo();

    /**
     * 关闭音视频
     */
    void stopVideo();

    void muteAudio();
    void unMuteAudio();

    void muteVideo();
    void unMuteVideo();

    void muteSpeaker();
    void unMuteSpeaker();

    /**
     * Exchanges the views showing the two streams.
     */
    void switchRenderWithUid(String uid1, String uid2);
    void unBindAllRender(List<SurfaceView> renders);

    //设置本地及远端网络状态
    void setLocalNetWork(String network, String networkId);
    void setRemoteNetWork(String network, String networkId);

    void setPowerStatus(int power, boolean isCharge);
    /**
     * Shows userId's stream in createdRender.
     */
    void showVideoOfUid(String userId, SurfaceView  createdRender);
    /**
     * Removes the view bound to userId's stream.
     */
    void removeViewOfUid(String userId);
    //支持重连时进入房间
    void joinRoom(boolean isReset);
    void leaveRoom();
    void setOrientation(int orientation);
    void startAudioDevice();
    //音频播放设备切换，上层状态通知
    void notifyAudioDeviceUpdate(int audioDeviceMode);
    void destroyEngine(boolean destroyEngine);
}
