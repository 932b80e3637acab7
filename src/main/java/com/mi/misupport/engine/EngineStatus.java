/*
 * Holds the engine's session state as independent volatile flags, plus two concurrent maps keyed
 * by uid: one for per-user status integers and one for render views. Setters and getters each read
 * or write a single field, so each value is visible across threads, but no group of flags changes
 * together atomically. resetStatus puts everything back to the constructor's starting values so
 * one instance can be reused, and updateRender keeps at most one view per uid, dropping it when
 * given null.
 */
package com.mi.misupport.engine;

import android.view.SurfaceView;

import java.util.LinkedList;
import java.util.concurrent.ConcurrentHashMap;

class EngineStatus implements AbsEngine.IEngineStatus {

    /**
     * Each flag is volatile so a write made on one thread is seen by readers on another without
     * locking.
     */
    private volatile boolean mHasLoaded;
    private volatile boolean mHasMeJoined;
    private volatile boolean mHasStarted;
    private volatile boolean mHasStartCamera;
    private volatile boolean mHasStartVideo;
    private volatile boolean mIsMuteAudio;
    private volatile boolean mIsMuteVideo;
    private volatile boolean mMuteSpeaker;
    private volatile boolean mLocalCreated;
    private volatile boolean mError;
    private volatile boolean mIsScreenRecord;
    /**
     * Starts at 1 in both the constructor and resetStatus, while every flag starts false.
     */
    private volatile int mNetworkQuality;

    private ConcurrentHashMap<String, Integer> mRemoteStatus;
    private ConcurrentHashMap<String, SurfaceView> mRenderMap;

    EngineStatus() {
        mHasLoaded = false;
        mHasMeJoined = false;
        mHasStarted = false;
        mHasStartCamera = false;
        mHasStartVideo = false;
        mIsMuteAudio = false;
        mIsMuteVideo = false;
        mMuteSpeaker = false;
        mLocalCreated = false;
        mError = false;
        mIsScreenRecord = false;
        mNetworkQuality = 1;
        mRemoteStatus = new ConcurrentHashMap<>();
        mRenderMap = new ConcurrentHashMap<>();
    }

    /**
     * Must set the same values as the constructor, field by field; a field left out here would
     * keep its old value across a reset.
     */
    public void resetStatus() {
        mHasLoaded = false;
        mHasMeJoined = false;
        mHasStarted = false;
        mHasStartCamera = false;
        mHasStartVideo = false;
        mIsMuteAudio = false;
        mIsMuteVideo = false;
        mMuteSpeaker = false;
        mLocalCreated = false;
        mError = false;
        mIsScreenRecord = false;
        mNetworkQuality = 1;
        mRemoteStatus.clear();
        mRenderMap.clear();
    }

    public void updateRemoteStatus(String uid, int status) {
        mRemoteStatus.put(uid, status);
    }

    /**
     * An unknown uid makes the map return null, and unboxing that to int throws
     * NullPointerException, so only ask for uids already recorded through updateRemoteStatus.
     */
    public int getRemoteStatus(String uid) {
        return mRemoteStatus.get(uid);
    }

    @Override
    public void updateRender(String uid, SurfaceView view) {
        // A different view stored for this uid is removed first, while passing the same view
        // leaves the entry alone; for example, if uid a holds V1, updateRender(a, null) removes V1
        // and stores nothing, and updateRender(a, V2) removes V1 then stores V2.
        if (mRenderMap.containsKey(uid) && getRender(uid) != view) {
            mRenderMap.remove(uid);
        }

        // ConcurrentHashMap rejects null values, so a null view only clears the entry.
        if (view != null) {
            mRenderMap.put(uid, view);
        }
    }

    @Override
    public SurfaceView getRender(String uid) {
        return mRenderMap.get(uid);
    }

    @Override
    public LinkedList<SurfaceView> getAllRender() {
        // Copies the current views into a new list, so a caller can change the list without
        // touching the map; the order follows the map's iteration, not the order of updates.
        LinkedList<SurfaceView> list = new LinkedList<>();
        for (SurfaceView elem : mRenderMap.values()) {
            list.add(elem);
        }

        return list;
    }

    @Override
    public void clearRender() {
        mRenderMap.clear();
    }

    public void setHasLoaded(boolean flag) {
        mHasLoaded = flag;
    }

    @Override
    public boolean getHasLoaded() {
        return mHasLoaded;
    }

    public void setHasStarted(boolean flag) {
        mHasStarted = flag;
    }

    public boolean getHasStarted() {
        return mHasStarted;
    }

    public void setNetworkQuality(int quality) {
        mNetworkQuality = quality;
    }

    public int getNetworkQuality() {
        return mNetworkQuality;
    }

    public boolean getHasMeJoined() {
        return mHasMeJoined;
    }

    public void setHasMeJoined(boolean join) {
        mHasMeJoined = join;
    }

    @Override
    public boolean getHasStartCamera() {
        return mHasStartCamera;
    }

    @Override
    public void setHasStartCamera(boolean start) {
        mHasStartCamera = start;
    }

    @Override
    public boolean getHasStartVideo() {
        return mHasStartVideo;
    }

    @Override
    public void setHasStartVideo(boolean start) {
        mHasStartVideo = start;
    }

    public boolean getIsMuteAudio() {
        return mIsMuteAudio;
    }

    public void setIsMuteAudio(boolean mute) {
        mIsMuteAudio = mute;
    }

    public boolean getIsMuteVideo() {
        return mIsMuteVideo;
    }

    public void setIsMuteVideo(boolean mute) {
        mIsMuteVideo = mute;
    }

    @Override
    public boolean getIsMuteSpeaker() {
        return mMuteSpeaker;
    }

    @Override
    public void setIsMuteSpeaker(boolean mute) {
        mMuteSpeaker = mute;
    }

    @Override
    public boolean getIsLocalCreated() {
        return mLocalCreated;
    }

    @Override
    public void setIsLocalCreated(boolean create) {
        mLocalCreated = create;
    }

    @Override
    public boolean getIsError() {
        return mError;
    }

    @Override
    public void setIsError(boolean error) {
        mError = error;
    }

    @Override
    public void setIsScreenRecord(boolean record) {
        mIsScreenRecord = record;
    }

    @Override
    public boolean getIsScreenRecord() {
        return mIsScreenRecord;
    }
}
