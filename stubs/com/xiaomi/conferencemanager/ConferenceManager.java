// Stand-in for the conference engine's ConferenceManager: the calls GalileoEngine and
// MiSupportApplication make. There is no network and no media: the server address given to
// joinRoom is never contacted. The stand-in keeps the call state and reports to the
// ConferenceCallback what the engine would:
//   init            -> onLoad(true)
//   joinRoom        -> onConferenceJoined; then, REMOTE_DELAY_MS later (as over a network), for the
//                      remote user named in the call: onJoin, onRemoteVidStreamCreated,
//                      onGetFirstAudioSample, onGetFirstVideoSample. A leaveRoom or destroy before
//                      then reports none of these.
//   startCamera     -> onStartCamera          stopCamera -> onStopCamera
//   startVideo      -> onLocalVidStreamActive stopVideo  -> onLocalVidStreamDeactive
//   leaveRoom       -> onConferenceLeaved
// Renders are bound to user ids ("" is the local user); getRender looks them up.
//
// Callbacks are not made inside the call: like the engine, each manager delivers them on its own
// thread ("conference-callback", a daemon), one after another in the order of the calls that caused
// them; destroy lets the queued ones run and then ends the thread. So the app's code runs as in
// production: EngineAdapter re-posts each event to its callback worker and the app's observers
// post to the UI handler. A test waits as it would for the real engine: register an
// EngineStatusObserver with the EngineAdapter (or pass its own ConferenceCallback when it drives
// a ConferenceManager directly), count down a CountDownLatch in the event it expects and await
// it; then, under Robolectric, run what the app posted to the main looper with
// shadowOf(Looper.getMainLooper()).idle().
package com.xiaomi.conferencemanager;

import android.app.Activity;
import android.graphics.Point;

import com.xiaomi.conferencemanager.callback.ConferenceCallback;
import com.xiaomi.conferencemanager.videoRender.VideoStreamsView;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

public class ConferenceManager {
    private static final int ENGINE_VERSION = 1;
    /** How long after joining the room the remote party is reported, as a network would take. */
    private static final long REMOTE_DELAY_MS = 500;

    public enum VideoContentTypeT {
        KPeople,
        KScreen
    }

    /**
     * The stand-in has no network or devices to fail, so it never reports an error.
     */
    public enum EngineErrorTypeT {
        KNetworkError,
        KDeviceError
    }

    private final ScheduledExecutorService mCallbackThread = Executors.newSingleThreadScheduledExecutor(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            Thread thread = new Thread(r, "conference-callback");
            thread.setDaemon(true);
            return thread;
        }
    });

    private volatile Activity mActivity;
    private ConferenceCallback mCallback;
    private volatile boolean mIsInRoom;
    /** Counts the rooms joined, so a late report can tell that its room has been left. */
    private volatile int mRoomCount;
    private volatile boolean mSpeakerOn;
    private volatile boolean mMicrophoneMuted;
    private volatile Point mScreenResolution;
    private final Map<String, VideoStreamsView> mRenders = new HashMap<>();

    public static int getEngineVersionInt() {
        return ENGINE_VERSION;
    }

    public boolean init(Activity activity, String userId, ConferenceCallback callback, int appId) {
        mActivity = activity;
        mCallback = callback;
        report(new Event() {
            @Override
            public void run(ConferenceCallback cb) {
                cb.onLoad(true);
            }
        });
        return true;
    }

    public void enableRotation(boolean enable) {
    }

    public void SetOrientation(int orientation) {
    }

    public void setAutoStartDevice(boolean autoStart) {
    }

    public void setLocalNetWork(String network, String networkId) {
    }

    public void setRemoteNetWork(String network, String networkId) {
    }

    public void setPowerStatus(int power, boolean isCharge) {
    }

    public void setGslbConfig(byte[] config) {
    }

    /**
     * Fails before init, while already in a room, or without a room id.
     */
    public boolean joinRoom(String roomId, String serverIp, String serverPort, boolean isVideo,
                            boolean isCallOut, String localUserId, final String remoteUserId) {
        if (mCallback == null || mIsInRoom || roomId == null || roomId.isEmpty()) {
            return false;
        }
        mIsInRoom = true;
        final int room = ++mRoomCount;
        report(new Event() {
            @Override
            public void run(ConferenceCallback cb) {
                cb.onConferenceJoined();
            }
        });
        final ConferenceCallback callback = mCallback;
        mCallbackThread.schedule(new Runnable() {
            @Override
            public void run() {
                if (!mIsInRoom || room != mRoomCount) {
                    return;
                }
                callback.onJoin(remoteUserId);
                callback.onRemoteVidStreamCreated(remoteUserId);
                callback.onGetFirstAudioSample();
                callback.onGetFirstVideoSample();
            }
        }, REMOTE_DELAY_MS, TimeUnit.MILLISECONDS);
        return true;
    }

    public boolean leaveRoom() {
        if (!mIsInRoom) {
            return false;
        }
        mIsInRoom = false;
        report(new Event() {
            @Override
            public void run(ConferenceCallback cb) {
                cb.onConferenceLeaved();
            }
        });
        return true;
    }

    public boolean startCamera() {
        return report(new Event() {
            @Override
            public void run(ConferenceCallback cb) {
                cb.onStartCamera();
            }
        });
    }

    public boolean stopCamera() {
        return report(new Event() {
            @Override
            public void run(ConferenceCallback cb) {
                cb.onStopCamera();
            }
        });
    }

    public boolean startVideo() {
        return report(new Event() {
            @Override
            public void run(ConferenceCallback cb) {
                cb.onLocalVidStreamActive();
            }
        });
    }

    public boolean stopVideo() {
        return report(new Event() {
            @Override
            public void run(ConferenceCallback cb) {
                cb.onLocalVidStreamDeactive();
            }
        });
    }

    public boolean muteMicrophone() {
        if (mCallback == null) {
            return false;
        }
        mMicrophoneMuted = true;
        return true;
    }

    public boolean unMuteMicrophone() {
        if (mCallback == null) {
            return false;
        }
        mMicrophoneMuted = false;
        return true;
    }

    /**
     * Whether the app last muted the microphone.
     */
    public boolean isMicrophoneMuted() {
        return mMicrophoneMuted;
    }

    public boolean muteVideo() {
        return mCallback != null;
    }

    public boolean unMuteVideo() {
        return mCallback != null;
    }

    public boolean muteSpeaker() {
        return mCallback != null;
    }

    public boolean unMuteSpeaker() {
        return mCallback != null;
    }

    /**
     * Keeps the route the app asked for; isSpeakerOn reads it back.
     */
    public void setSpeaker(boolean isOn) {
        mSpeakerOn = isOn;
    }

    public boolean isSpeakerOn() {
        return mSpeakerOn;
    }

    public void startAudioDevice() {
    }

    public void stopAudioDevice() {
    }

    /**
     * Keeps the size the screen is sent at; getScreenResolution reads it back (null before).
     */
    public boolean setScreenResolution(int width, int height) {
        if (mCallback == null || width <= 0 || height <= 0) {
            return false;
        }
        mScreenResolution = new Point(width, height);
        return true;
    }

    public Point getScreenResolution() {
        return mScreenResolution;
    }

    public boolean switchVideoContent(VideoContentTypeT type) {
        return mCallback != null && type != null;
    }

    /**
     * Returns null before init, as there is no context to make a view with.
     */
    public VideoStreamsView createRender(Point size) {
        Activity activity = mActivity;
        if (activity == null) {
            return null;
        }
        VideoStreamsView render = new VideoStreamsView(activity);
        render.getHolder().setFixedSize(size.x, size.y);
        return render;
    }

    public VideoStreamsView getRender(String userId) {
        return mRenders.get(userId);
    }

    /**
     * A user id holds one render: binding another replaces it.
     */
    public void bindRenderWithStream(VideoStreamsView render, String userId) {
        unbindRenderWithStream(render);
        mRenders.put(userId, render);
    }

    public void unbindRenderWithStream(VideoStreamsView render) {
        Iterator<VideoStreamsView> it = mRenders.values().iterator();
        while (it.hasNext()) {
            if (it.next() == render) {
                it.remove();
            }
        }
    }

    public void destroyRender(VideoStreamsView render) {
        unbindRenderWithStream(render);
    }

    /**
     * Events already queued are still delivered; later calls report nothing and fail.
     */
    public void destroy() {
        mRenders.clear();
        mIsInRoom = false;
        mCallback = null;
        mActivity = null;
        mCallbackThread.shutdown();
    }

    private interface Event {
        void run(ConferenceCallback cb);
    }

    /**
     * Queues the event for the callback thread; false when not initialised or destroyed.
     */
    private boolean report(final Event event) {
        final ConferenceCallback callback = mCallback;
        if (callback == null) {
            return false;
        }
        mCallbackThread.execute(new Runnable() {
            @Override
            public void run() {
                event.run(callback);
            }
        });
        return true;
    }
}
