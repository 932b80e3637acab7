/*
 * Declares the base type for a call engine, which sets up a user and switches between conference
 * mode and screen recording. It also defines two nested interfaces. IEngineStatus holds the call's
 * state: each flag has a setter and a getter, and the render views and statuses of remote
 * participants are kept by uid. IEngineStatusObserver receives join, leave, stream, camera,
 * connection, error, network-quality and load events.
 */
package com.mi.misupport.engine;

import android.app.Activity;
import android.view.SurfaceView;

import java.util.LinkedList;

abstract class AbsEngine implements IEngineOperator {
    /**
     * This string tags the one engine type declared here.
     */
    public static final String ENGINE_TYPE_MIBEVO = "mibevo";

    protected abstract void init(Activity activity, String userId);

    protected abstract void switchToConference();

    /**
     * The width and height are passed straight through to the subclass, which decides how they
     * size the recording.
     */
    protected abstract void switchToScreenRecord(int width, int height);

    /**
     * Call state is kept as flags with paired getters and setters, and per-remote data is keyed by uid.
     */
    public interface IEngineStatus {
        void setIsError(boolean isError);

        void setHasLoaded(boolean hasLoaded);

        void setNetworkQuality(int networkQuality);

        void setHasStarted(boolean hasStarted);

        void setHasMeJoined(boolean hasMeJoined);

        void setHasStartVideo(boolean hasStartVideo);

        void setIsMuteVideo(boolean isMuteVideo);

        void setHasStartCamera(boolean hasStartCamera);

        void setIsMuteAudio(boolean isMuteAudio);

        void setIsMuteSpeaker(boolean isMuteSpeaker);

        void setIsLocalCreated(boolean isLocalCreated);

        void setIsScreenRecord(boolean isScreenRecord);

        boolean getIsError();

        boolean getHasLoaded();

        int getNetworkQuality();

        boolean getHasStarted();

        boolean getHasMeJoined();

        boolean getHasStartVideo();

        boolean getIsMuteVideo();

        boolean getHasStartCamera();

        boolean getIsMuteAudio();

        boolean getIsMuteSpeaker();

        boolean getIsLocalCreated();

        boolean getIsScreenRecord();

        /**
         * These methods look up a remote participant's render view and status by uid, and
         * updateRender and updateRemoteStatus write the same per-uid entries.
         */
        SurfaceView getRender(String uid);

        LinkedList<SurfaceView> getAllRender();

        int getRemoteStatus(String uid);

        void updateRemoteStatus(String uid, int status);

        void updateRender(String uid, SurfaceView surfaceView);

        /**
         * clearRender drops the stored render views, while resetStatus resets the call state held
         * behind the paired getters and setters.
         */
        void clearRender();

        void resetStatus();
    }

    /**
     * Remote callbacks name the uid, local ones take none.
     */
    public interface IEngineStatusObserver {
        void onRemoteJoined(String uid);

        void onRemoteLeaved(String uid);

        void onRemoteVideoStreamCreated(String uid);

        void onRemoteVideoStreamRemoved(String uid);

        void onRemoteAudioStreamArrived();

        void onRemoteVideoStreamArrived();

        void onEngineEndedCall();

        void onLocalJoined();

        void onLocalLeaved();

        void onLocalVideoStreamCreated();

        void onLocalVideoStreamRemoved();

        void onCameraStarted();

        void onCameraStopped();

        /**
         * The local connection callback carries only the online flag, while the remote one also
         * names the participant's uid.
         */
        void onLocalConnectStatus(boolean isOnline);

        void onRemoteConnectStatus(String uid, boolean isOnline);

        void onError(int statusCode);

        /**
         * Network quality is reported per uid as an int, the same type that setNetworkQuality
         * stores.
         */
        void onNetworkQuality(String uid, int networkQuality);

        void onLoadStatus(boolean isLoaded);
    }
}
