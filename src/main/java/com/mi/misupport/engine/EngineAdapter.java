/*
 * Wraps one GalileoEngine so callers never touch it directly: each control method posts a task to
 * a single-thread worker, and that task forwards the call only if an engine exists when it runs. A
 * call queued before createEngine, or after destroyEngine, finds a null engine and is dropped
 * without notice. Engine events go the other way through InternalEngineStatusObserver. It re-posts
 * each event onto a second single-thread executor, updates the shared EngineStatus for some
 * events, then relays the event to registered observers in registration order. EngineStatus is
 * shared by the adapter, every engine and the observer. showVideoOfUid does its view work on the
 * calling thread and queues only the binding.
 */
package com.mi.misupport.engine;

import android.app.Activity;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.mi.misupport.manager.CallManager;
import com.mi.misupport.manager.ICallStatus;
import com.mi.misupport.utils.MiLog;

import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class EngineAdapter {
    
    /**
     * Also used for the log lines of the nested observer class.
     */
    private static final String TAG = "EngineAdapter";

    /**
     * Null until a createEngine task finds a non-empty local user id, and set back to null by
     * destroyEngine; every worker task checks it before use.
     */
    private volatile GalileoEngine mVideoEngine;
    /**
     * Shared with each GalileoEngine and with the observer, and holds the per-user renders and the
     * loaded/started/joined flags; it is created once and reset by createEngine, never replaced.
     */
    private final AbsEngine.IEngineStatus mEngineStatus = new EngineStatus();
    /**
     * A single thread runs engine tasks in submission order, so a destroy queued after a create
     * always runs after it. mVideoEngine is replaced only on this thread; showVideoOfUid reads it on
     * the UI thread, so it is volatile.
     */
    private final ExecutorService mEngineWorker = Executors.newSingleThreadExecutor();
    /**
     * Kept apart from mEngineWorker so observer callbacks never wait behind engine tasks, and the
     * reverse. It is also the only thread that reads or changes the observer set.
     */
    private final ExecutorService mCallBackWorker = Executors.newSingleThreadExecutor();
    /**
     * The same instance is handed to every engine created, so observers stay registered across
     * createEngine/destroyEngine cycles.
     */
    private final InternalEngineStatusObserver mEngineStatusObserver = new InternalEngineStatusObserver(mEngineStatus, mCallBackWorker);

    /**
     * For user "u1" at 640x480 the tag is "u1_640_480". showVideoOfUid compares this tag to the
     * layout's tag, so a change in either size makes it rebuild the render.
     */
    private String generateRenderTag(String callUserId, int width, int height){
        return callUserId + "_" + width + "_" + height;
    }
    
    public String getEngineType(){
        return "mibevo";
    }
    
    /**
     * The local user id is read from CallManager when the task runs, not when this method is
     * called. An empty id logs a warning and creates no engine.
     */
    public void createEngine(final Activity act){
        mEngineWorker.execute(new Runnable() {
            @Override
            public void run() {
                MiLog.w(TAG, "createEngine start");
                if(mVideoEngine != null){
                    // The previous engine is fully destroyed (true) before resetStatus, so it is
                    // torn down before the status it shares is cleared.
                    mVideoEngine.destroyEngine(true);
                }
                mEngineStatus.resetStatus();
                ICallStatus iCallStatus = CallManager.getInstance().getCallStatus();
                final String userId = iCallStatus.getLocalUserId();
                if(!TextUtils.isEmpty(userId)){
                    mVideoEngine = new GalileoEngine(mEngineStatus, iCallStatus, mEngineStatusObserver);
                    mVideoEngine.init(act, userId);
                }else{
                    MiLog.w(TAG, "createEngine but localUserId is not exist");
                }
                MiLog.w(TAG, "createEngine end");
            }
        });
    }

    /**
     * unBindAllRender runs first, so render views leave their parents on the calling thread, and
     * its engine-side unbind task is queued ahead of the destroy task. The flag is passed to
     * GalileoEngine.destroyEngine unchanged.
     */
    public void destroyEngine(final boolean destroyEngine){
        unBindAllRender();
        mEngineWorker.execute(new Runnable() {
            @Override
            public void run() {
                MiLog.w(TAG, "destroyEngine start");
                if(mVideoEngine != null){
                    mVideoEngine.destroyEngine(destroyEngine);
                    // With the field cleared, every task queued after this one does nothing until
                    // the next createEngine.
                    mVideoEngine = null;
                }
                MiLog.w(TAG, "destroyEngine end");
            }
        });
    }

    public void startCamera(){
        mEngineWorker.execute(new Runnable() {
            @Override
            public void run() {
                if(mVideoEngine != null){
                    mVideoEngine.startCamera();
                }
            }
        });
    }

    /**
     * Touches views, so it must run on the UI thread. It reuses the current render when the user
     * and size are unchanged. Otherwise it clears the layout, asks the engine for a new
     * SurfaceView on this thread and queues the binding on the worker. A repeat call for "u1" at
     * 640x480 with the same surface returns early. A call at 320x240 builds tag "u1_320_240",
     * fails the tag check and rebuilds.
     */
    public void showVideoOfUid(final RelativeLayout layout, final String userId, final int width, final int height, final boolean isTop){

        MiLog.w(TAG, "showVideoOfUid: userId=" + userId +
                ", width=" + width + ", height=" + height);
        ViewGroup.LayoutParams lp = layout.getLayoutParams();
        // A layout with no params yet keeps its size; only the child render is given width x
        // height.
        if(lp != null){
            lp.width = width;
            lp.height = height;
        }
        layout.setVisibility(View.VISIBLE);
        final String renderTag = generateRenderTag(userId, width, height);
        // Skip if the layout already shows this user's render at the same size
        if(layout.getChildCount() > 0 && layout.getChildAt(0) instanceof SurfaceView){
            SurfaceView vsv = (SurfaceView) layout.getChildAt(0);
            if (vsv == mEngineStatus.getRender(userId) && renderTag.equals(layout.getTag())){
                MiLog.w(TAG, "showVideoOfUid duplicate call, nothing to do, just return");
                return;
            }
        }
        // Clears any older render first, so after a successful call the layout holds exactly one
        // child. If createRender fails below, the layout is left empty.
        layout.removeAllViews();

        // The engine field is read here on the calling thread, not on the worker. With no engine,
        // or a null render, the layout stays empty and its tag is not updated.
        final SurfaceView view = mVideoEngine != null ? mVideoEngine.createRender(width, height) : null;
        if(view == null){
            MiLog.e(TAG, "showVideoOfUid but createRender failed");
        }else{
            view.setVisibility(View.VISIBLE);
            layout.addView(view, new RelativeLayout.LayoutParams(width, height));
            // setZOrderMediaOverlay puts this surface above other non-overlay SurfaceViews in the
            // window, and bringToFront raises the layout among its siblings, for a view that
            // overlaps another video.
            if(isTop){
                view.setZOrderMediaOverlay(true);
                layout.bringToFront();
            }
            // Set only once a render is actually added, so the duplicate check above matches only
            // layouts that hold one.
            layout.setTag(renderTag);
            // The render is recorded in the shared status before the engine binds it, so a later
            // call's getRender(userId) returns this surface. If the engine is gone by then, the
            // view stays in the layout but is not recorded.
            mEngineWorker.execute(new Runnable() {
                @Override
                public void run() {
                    if(mVideoEngine != null){
                        mEngineStatus.updateRender(userId, view);
                        mVideoEngine.showVideoOfUid(userId, view);
                    }
                }
            });
        }
    }

    /**
     * Detaches every known render from its parent right away on the calling thread, then queues
     * the engine-side unbind. The worker gets the same list object that was read here. A null or
     * empty list returns before anything is queued.
     */
    public void unBindAllRender(){
        final LinkedList<SurfaceView> allRender = mEngineStatus.getAllRender();
        if(allRender == null || allRender.size() == 0){
            return;
        }
        for (SurfaceView render : allRender) {
            ViewGroup parent = (ViewGroup) render.getParent();
            if(parent != null) {
                parent.removeView(render);
            }
        }
        mEngineWorker.execute(new Runnable() {
            @Override
            public void run() {
                if(mVideoEngine != null){
                    mVideoEngine.unBindAllRender(allRender);
                }
            }
        });
    }

    /**
     * isReset is passed to the engine unchanged.
     */
    public void joinRoom(final boolean isReset){
        mEngineWorker.execute(new Runnable() {
            @Override
            public void run() {
                if(mVideoEngine != null){
                    mVideoEngine.joinRoom(isReset);
                }
            }
        });
    }

    /**
     * The size is checked on the calling thread; a zero or negative width or height logs an error
     * and queues nothing. Inside the task, the switch happens only when both the joined and
     * started-video flags are set. The remote-control record process is started before the engine
     * switches. For example, 1080x1920 while not yet joined only logs.
     */
    public void switchToScreenRecord(final int width, final int height){
        if(width > 0 && height > 0){
            mEngineWorker.execute(new Runnable() {
                @Override
                public void run() {
                    if(mVideoEngine != null){
                        if(mEngineStatus.getHasMeJoined() && mEngineStatus.getHasStartVideo()){
                            CallManager.getInstance().getRemoteControlAdapter().startRecordProcess();
                            mVideoEngine.switchToScreenRecord(width, height);
                        }else{
                            MiLog.d(TAG, "mEngineStatus.getHasMeJoined() =" + mEngineStatus.getHasMeJoined() + " mEngineStatus.getHasStartVideo()=" + mEngineStatus.getHasStartVideo());
                            MiLog.w(TAG, "switchToScreenRecord but not joined");
                        }
                    }
                }
            });
        }else{
            MiLog.e(TAG, "switchToScreenRecord but width or height is illegal");
        }
    }

    /**
     * Reverses switchToScreenRecord in the opposite order: the engine switches back first, then
     * the record process is stopped. Unlike that method, there is no joined check, only the engine
     * null check.
     */
    public void switchToConference(){
        mEngineWorker.execute(new Runnable() {
            @Override
            public void run() {
                if(mVideoEngine != null){
                    MiLog.w(TAG, "switchToConference");
                    mVideoEngine.switchToConference();
                    CallManager.getInstance().getRemoteControlAdapter().stopRecordProcess();
                }
            }
        });
    }

    /**
     * The orientation value reaches the engine unchanged.
     */
    public void setOrientation(final int orientation){
        mEngineWorker.execute(new Runnable() {
            @Override
            public void run() {
                if(mVideoEngine != null){
                    mVideoEngine.setOrientation(orientation);
                }
            }
        });
    }

    public void leaveRoom(){
        mEngineWorker.execute(new Runnable() {
            @Override
            public void run() {
                if(mVideoEngine != null){
                    mVideoEngine.leaveRoom();
                }
            }
        });
    }

    /**
     * Runs on the same worker as joinRoom, so it comes after any join queued before it.
     */
    public void startVideo(){
        mEngineWorker.execute(new Runnable() {
            @Override
            public void run() {
                if(mVideoEngine != null){
                    mVideoEngine.startVideo();
                }
            }
        });
    }

    /**
     * The mute and unmute methods below are single forwards; the worker keeps them in the order
     * they were called.
     */
    public void muteAudio(){
        mEngineWorker.execute(new Runnable() {
            @Override
            public void run() {
                if(mVideoEngine != null){
                    mVideoEngine.muteAudio();
                }
            }
        });
    }

    public void muteVideo(){
        mEngineWorker.execute(new Runnable() {
            @Override
            public void run() {
                if(mVideoEngine != null){
                    mVideoEngine.muteVideo();
                }
            }
        });
    }

    public void unMuteAudio(){
        mEngineWorker.execute(new Runnable() {
            @Override
            public void run() {
                if(mVideoEngine != null){
                    mVideoEngine.unMuteAudio();
                }
            }
        });
    }

    public void unMuteVideo(){
        mEngineWorker.execute(new Runnable() {
            @Override
            public void run() {
                if(mVideoEngine != null){
                    mVideoEngine.unMuteVideo();
                }
            }
        });
    }

    public void muteSpeaker(){
        mEngineWorker.execute(new Runnable() {
            @Override
            public void run() {
                if(mVideoEngine != null){
                    mVideoEngine.muteSpeaker();
                }
            }
        });
    }

    public void unMuteSpeaker(){
        mEngineWorker.execute(new Runnable() {
            @Override
            public void run() {
                if(mVideoEngine != null){
                    mVideoEngine.unMuteSpeaker();
                }
            }
        });
    }

    /**
     * audioDeviceMode is not interpreted here; it is passed through as is.
     */
    public void notifyAudioDeviceUpdate(final int audioDeviceMode){
        mEngineWorker.execute(new Runnable() {
            @Override
            public void run() {
                if(mVideoEngine != null){
                    mVideoEngine.notifyAudioDeviceUpdate(audioDeviceMode);
                }
            }
        });
    }
    
    public void startAudioDevice(){
        mEngineWorker.execute(new Runnable() {
            @Override
            public void run() {
                if(mVideoEngine != null){
                    mVideoEngine.startAudioDevice();
                }
            }
        });
    }

    /**
     * Returns at once; registration happens later on the callback thread, so events already queued
     * there do not reach the new observer.
     */
    public void addEngineStatusObserver(AbsEngine.IEngineStatusObserver observer){
        mEngineStatusObserver.addEngineStatusObserver(observer);
    }

    /**
     * An observer removed here can still receive events queued before the removal.
     */
    public void removeEngineStatusObserver(AbsEngine.IEngineStatusObserver observer){
        mEngineStatusObserver.removeEngineStatusObserver(observer);
    }
    
    /**
     * Implements the observer interface itself so it can be handed to the engine. Every callback
     * and every add/remove is re-posted onto one executor, so the set is read and changed only on
     * that thread. Observers see events in the order they arrived here. If an observer throws, the
     * loop stops and the rest miss that event.
     */
    private static class InternalEngineStatusObserver implements AbsEngine.IEngineStatusObserver {

        /**
         * A plain LinkedHashSet with no locking, safe only because the executor is its sole user.
         * Adding an observer twice keeps one entry, and iteration follows registration order.
         */
        private LinkedHashSet<AbsEngine.IEngineStatusObserver> mStatusObservers = new LinkedHashSet<>();
        private AbsEngine.IEngineStatus mEngineStatus;
        private ExecutorService mExecutor;

        public InternalEngineStatusObserver(@NonNull AbsEngine.IEngineStatus engineStatus, @NonNull ExecutorService executorService){
            mEngineStatus = engineStatus;
            mExecutor = executorService;
        }
        
        public void addEngineStatusObserver(final AbsEngine.IEngineStatusObserver observer){
            // A null observer is turned away on the calling thread; nothing is queued.
            if(observer == null){
                MiLog.w(TAG, "addEngineStatusObserver but observer is null");
                return;
            }
            mExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    MiLog.w(TAG, "addEngineStatusObserver");
                    mStatusObservers.add(observer);
                }
            });
        }

        // A null observer clears all registered observers
        public void removeEngineStatusObserver(final AbsEngine.IEngineStatusObserver observer){
            mExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    if(observer != null) {
                        MiLog.w(TAG, "removeEngineStatusObserver");
                        mStatusObservers.remove(observer);
                    }else {
                        MiLog.w(TAG, "removeEngineStatusObserver clear");
                        mStatusObservers.clear();
                    }
                }
            });
        }

        /**
         * The loaded flag is stored before observers run, so an observer that reads the status
         * sees the new value.
         */
        @Override
        public void onLoadStatus(final boolean status) {
            mExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    MiLog.w(TAG, "onLoadStatus status=" + status);
                    mEngineStatus.setHasLoaded(status);
                    for(AbsEngine.IEngineStatusObserver elem : mStatusObservers){
                        elem.onLoadStatus(status);
                    }
                }
            });
        }

        /**
         * Connection events update no shared flag; they are only logged and relayed.
         */
        @Override
        public void onLocalConnectStatus(final boolean isOn) {
            mExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    MiLog.w(TAG, "onLocalConnectStatus isOn=" + isOn);
                    for(AbsEngine.IEngineStatusObserver elem : mStatusObservers){
                        elem.onLocalConnectStatus(isOn);
                    }
                }
            });
        }

        @Override
        public void onRemoteConnectStatus(final String userId, final boolean isOn) {
            mExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    MiLog.w(TAG, "onRemoteConnectStatus userId=" + userId + " isOn=" + isOn);
                    for(AbsEngine.IEngineStatusObserver elem : mStatusObservers){
                        elem.onRemoteConnectStatus(userId, isOn);
                    }
                }
            });
        }

        @Override
        public void onNetworkQuality(final String userId, final int quality) {
            mExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    MiLog.w(TAG, "onNetworkQuality userId=" + userId + " quality=" + quality);
                    for(AbsEngine.IEngineStatusObserver elem : mStatusObservers){
                        elem.onNetworkQuality(userId, quality);
                    }
                }
            });
        }

        /**
         * Sets the started flag in the shared status before observers are told.
         */
        @Override
        public void onLocalJoined() {
            mExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    MiLog.w(TAG, "onLocalJoined");
                    mEngineStatus.setHasStarted(true);
                    for(AbsEngine.IEngineStatusObserver elem : mStatusObservers){
                        elem.onLocalJoined();
                    }
                }
            });
        }

        @Override
        public void onRemoteJoined(final String userId) {
            mExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    MiLog.w(TAG, "onRemoteJoined userId =" + userId);
                    for(AbsEngine.IEngineStatusObserver elem : mStatusObservers){
                        elem.onRemoteJoined(userId);
                    }
                }
            });
        }

        /**
         * Leaving changes no shared flag here; only observers are told.
         */
        @Override
        public void onLocalLeaved() {
            mExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    MiLog.w(TAG, "onLocalLeaved");
                    for(AbsEngine.IEngineStatusObserver elem : mStatusObservers){
                        elem.onLocalLeaved();
                    }
                }
            });
        }

        @Override
        public void onRemoteLeaved(final String userId) {
            mExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    MiLog.w(TAG, "onRemoteLeaved userId =" + userId);
                    for(AbsEngine.IEngineStatusObserver elem : mStatusObservers){
                        elem.onRemoteLeaved(userId);
                    }
                }
            });
        }

        @Override
        public void onCameraStarted() {
            mExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    MiLog.w(TAG, "onCameraStarted");
                    for(AbsEngine.IEngineStatusObserver elem : mStatusObservers){
                        elem.onCameraStarted();
                    }
                }
            });
        }

        @Override
        public void onCameraStopped() {
            mExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    MiLog.w(TAG, "onCameraStopped");
                    for(AbsEngine.IEngineStatusObserver elem : mStatusObservers){
                        elem.onCameraStopped();
                    }
                }
            });
        }

        @Override
        public void onLocalVideoStreamCreated() {
            mExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    MiLog.w(TAG, "onLocalVideoStreamCreated");
                    for(AbsEngine.IEngineStatusObserver elem : mStatusObservers){
                        elem.onLocalVideoStreamCreated();
                    }
                }
            });
        }

        @Override
        public void onLocalVideoStreamRemoved() {
            mExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    MiLog.w(TAG, "onLocalVideoStreamRemoved");
                    for(AbsEngine.IEngineStatusObserver elem : mStatusObservers){
                        elem.onLocalVideoStreamRemoved();
                    }
                }
            });
        }

        @Override
        public void onRemoteVideoStreamCreated(final String userId) {
            mExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    MiLog.w(TAG, "onRemoteVideoStreamCreated userId=" + userId);
                    for(AbsEngine.IEngineStatusObserver elem : mStatusObservers){
                        elem.onRemoteVideoStreamCreated(userId);
                    }
                }
            });
        }

        @Override
        public void onRemoteVideoStreamRemoved(final String userId) {
            mExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    MiLog.w(TAG, "onRemoteVideoStreamRemoved userId=" + userId);
                    for(AbsEngine.IEngineStatusObserver elem : mStatusObservers){
                        elem.onRemoteVideoStreamRemoved(userId);
                    }
                }
            });
        }

        @Override
        public void onRemoteAudioStreamArrived() {
            mExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    MiLog.w(TAG, " onRemoteAudioStreamArrived");
                    for(AbsEngine.IEngineStatusObserver elem : mStatusObservers){
                        elem.onRemoteAudioStreamArrived();
                    }
                }
            });
        }

        @Override
        public void onRemoteVideoStreamArrived() {
            mExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    MiLog.w(TAG, "onRemoteVideoStreamArrived");
                    for(AbsEngine.IEngineStatusObserver elem : mStatusObservers){
                        elem.onRemoteVideoStreamArrived();
                    }
                }
            });
        }

        /**
         * The error code is relayed unchanged and not interpreted here.
         */
        @Override
        public void onError(final int errCode) {
            mExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    MiLog.w(TAG, "onError =" + errCode);
                    for(AbsEngine.IEngineStatusObserver elem : mStatusObservers){
                        elem.onError(errCode);
                    }
                }
            });
        }

        /**
         * Only relayed; the adapter itself neither leaves nor destroys the engine on this event.
         */
        @Override
        public void onEngineEndedCall() {
            mExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    MiLog.w(TAG, "onEngineEndedCall");
                    for(AbsEngine.IEngineStatusObserver elem : mStatusObservers){
                        elem.onEngineEndedCall();
                    }
                }
            });
        }
    }
}
