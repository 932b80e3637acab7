/*
 * Chooses the audio output route for a call and keeps it in step with headset events. A Handler
 * receives wired-headset and Bluetooth messages from a HeadsetEventManager, then starts or stops
 * the Bluetooth SCO link or updates the Bluetooth flag, and calls updateAudioDevice. That method
 * picks wired headset over Bluetooth over speaker, applies the choice on AudioManager and reports
 * each change to CallManager. The last applied device and AudioManager mode are cached, so
 * repeated events with nothing new do not touch AudioManager. destroy ends event delivery and
 * releases the route when the call is over.
 */
package com.mi.misupport.manager;

import android.content.Context;
import android.media.AudioManager;
import android.os.Handler;
import android.os.Message;

import com.mi.misupport.R;
import com.mi.misupport.base.GlobalData;
import com.mi.misupport.receiver.HeadsetEventManager;
import com.mi.misupport.utils.MiLog;

public class AudioDeviceManager {
    private static final String TAG = "AudioDeviceManager";

    /**
     * NONE only serves as the starting value of the cached fields; updateAudioDevice never selects
     * NONE or HANDSET.
     */
    public static final int AUDIO_DEVICE_MODE_NONE = -1;
    public static final int AUDIO_DEVICE_MODE_HANDSET = 0;
    public static final int AUDIO_DEVICE_MODE_SPEAKER = 1;
    public static final int AUDIO_DEVICE_MODE_WIRED_HEADSET = 2;
    public static final int AUDIO_DEVICE_MODE_BLUETOOTH_HEADSET = 3;

    private AudioManager mAudioManager = (AudioManager)GlobalData.app().getSystemService(Context.AUDIO_SERVICE);
    /**
     * The chosen device is always SPEAKER, WIRED_HEADSET or BLUETOOTH_HEADSET, never -1, so the
     * first updateAudioDevice call always applies a route.
     */
    private int mCurrAudioDeviceMode = AUDIO_DEVICE_MODE_NONE;
    private int mCurrAudioMode = AUDIO_DEVICE_MODE_NONE;
    /**
     * Set only by the SCO audio state messages, not by headset connection, so Bluetooth is picked
     * once the SCO audio link is up.
     */
    private boolean mIsBluetoothHeadsetAvailable = false;

    private boolean mIsForceToSpeaker = false;
    private Handler mUIHandler;
    /**
     * Built with the no-argument constructor, so messages run on the Looper of the thread that
     * creates this manager; CallManager creates it in onStartCall, which runs inside runnables
     * posted to the main looper.
     */
    private Handler mHeadsetEventHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case HeadsetEventManager.MSG_EARPHONE_PLUGGED:
                    MiLog.d(TAG, "updateAudioDevice mHeadsetEventHandler: MSG_EARPHONE_PLUGGED");
                    // Plugging a wired headset clears the forced-speaker flag before rerouting; if
                    // the flag was set, this also sends a UI update.
                    setFreeBtnStatus(false);
                    updateAudioDevice(false);
                    break;
                case HeadsetEventManager.MSG_EARPHONE_UNPLUGGED:
                    MiLog.d(TAG,"updateAudioDevice mHeadsetEventHandler: MSG_EARPHONE_UNPLUGGED");
                    updateAudioDevice(true);
                    break;
                case HeadsetEventManager.MSG_BLUETOOTH_HEADSET_CONNECTED:
                    MiLog.d(TAG,"updateAudioDevice mHeadsetEventHandler: MSG_BLUETOOTH_HEADSET_CONNECTED");
                    // Connecting only starts the SCO link; the route changes later, when the SCO
                    // connected message arrives.
                    mAudioManager.startBluetoothSco();
                    break;
                case HeadsetEventManager.MSG_BLUETOOTH_HEADSET_DISCONNECTED:
                    MiLog.d(TAG,"updateAudioDevice mHeadsetEventHandler: MSG_BLUETOOTH_HEADSET_DISCONNECTED");
                    mAudioManager.stopBluetoothSco();
                    break;
                case HeadsetEventManager.MSG_SCO_AUDIO_STATE_CONNECTED:
                    MiLog.d(TAG,"updateAudioDevice mHeadsetEventHandler: MSG_SCO_AUDIO_STATE_CONNECTED");
                    setFreeBtnStatus(false);
                    // The flag must be set before updateAudioDevice so the Bluetooth branch can be
                    // chosen, unless a wired headset is also plugged in, which wins.
                    mIsBluetoothHeadsetAvailable = true;
                    updateAudioDevice(true);
                    break;
                case HeadsetEventManager.MSG_SCO_AUDIO_STATE_DISCONNECTED:
                    MiLog.d(TAG,"updateAudioDevice mHeadsetEventHandler: MSG_SCO_AUDIO_STATE_DISCONNECTED");
                    mIsBluetoothHeadsetAvailable = false;
                    updateAudioDevice(true);
                    break;
                default:
                    break;
            }
        }
    };

    private HeadsetEventManager mHeadsetEventManager = new HeadsetEventManager();
    public AudioDeviceManager(){
        // Registers the handler for headset events as soon as the manager is built.
        mHeadsetEventManager.addObserverWithNotify(mHeadsetEventHandler);
    }

    public void destroy(){
        // A second call does nothing because the field is nulled. Headset events still queued are
        // dropped, and the Bluetooth SCO link and speaker route end with the call.
        if (mHeadsetEventManager != null) {
            mHeadsetEventManager.destroy();
            mHeadsetEventManager = null;
            mHeadsetEventHandler.removeCallbacksAndMessages(null);
            mAudioManager.stopBluetoothSco();
            mAudioManager.setBluetoothScoOn(false);
            mAudioManager.setSpeakerphoneOn(false);
        }
    }
    public void updateAudioDevice(boolean videoDefault) {
        MiLog.w(TAG, "updateAudioDevices videoDefault=" + videoDefault);

        // The AudioManager mode is part of the change check, so a mode switch reapplies the route
        // even when the device stays the same.
        int audioMode = mAudioManager.getMode();

        int audioDeviceMode = AUDIO_DEVICE_MODE_SPEAKER;
        if (mAudioManager.isWiredHeadsetOn()) {
            audioDeviceMode = AUDIO_DEVICE_MODE_WIRED_HEADSET;
        } else if (mIsBluetoothHeadsetAvailable) {
            audioDeviceMode = AUDIO_DEVICE_MODE_BLUETOOTH_HEADSET;
        }

        MiLog.w(TAG,  "mCurrAudioDeviceMode =" + mCurrAudioDeviceMode + " mCurrAudioMode =" + mCurrAudioMode);
        // Example: the cache holds speaker and a wired headset is plugged in with the mode
        // unchanged; the target differs, so speakerphone is turned off, the cache becomes wired
        // and CallManager is told; a second identical event then does nothing.
        if (mCurrAudioDeviceMode != audioDeviceMode || mCurrAudioMode != audioMode) {
            MiLog.d(TAG, "updateAudioDevice , remote control: , current=" + getAudioDeviceNameForLog(
                    mCurrAudioDeviceMode) + ", target=" + getAudioDeviceNameForLog(audioDeviceMode));

            // route audio output to the selected device
            switch(audioDeviceMode) {
                case AUDIO_DEVICE_MODE_SPEAKER:
                {
                    MiLog.w(TAG,  "AUDIO_DEVICE_MODE_SPEAKER");
                    mAudioManager.setSpeakerphoneOn(true);
                }
                break;

                case AUDIO_DEVICE_MODE_WIRED_HEADSET:
                {
                    MiLog.w(TAG,  "AUDIO_DEVICE_MODE_WIRED_HEADSET");
                    mAudioManager.setSpeakerphoneOn(false);
                }
                break;

                case AUDIO_DEVICE_MODE_BLUETOOTH_HEADSET:
                {
                    MiLog.w(TAG,  "AUDIO_DEVICE_MODE_BLUETOOTH_HEADSET");
                    // This branch only turns SCO on and leaves the speakerphone setting as it was.
                    mAudioManager.setBluetoothScoOn(true);
                }
                break;
            }

            // The cache is updated only after routing, and CallManager is notified only when
            // something changed.
            mCurrAudioDeviceMode = audioDeviceMode;
            mCurrAudioMode = audioMode;
            //通知EngineAdapter
            CallManager.getInstance().notifyAudioDeviceUpdate(mCurrAudioDeviceMode);
        }
    }
    /**
     * Only a real change of the flag is stored and announced with a UI update message; calling
     * again with the same value does nothing.
     */
    public void setFreeBtnStatus(boolean on){
        if (mIsForceToSpeaker != on){
            mIsForceToSpeaker = on;
            mHeadsetEventManager.sendUpdateUIMessage(mHeadsetEventHandler);
        }
    }
    public boolean getFreeBtnStatus(){
        return mIsForceToSpeaker;
    }

    /**
     * UI handlers added here get messages from the same HeadsetEventManager; pair each with
     * removeObserverForUpdateUI.
     */
    public void addObserverForUpdateUI(Handler handler) {
        mHeadsetEventManager.addObserver(handler);
    }

    public void removeObserverForUpdateUI(Handler handler) {
        mHeadsetEventManager.removeObserver(handler);
    }

    /**
     * Gives a fixed English name for log lines; NONE or any unknown value yields an empty string.
     */
    private static String getAudioDeviceNameForLog(int audioDeviceMode) {
        String name = "";
        switch(audioDeviceMode) {
            case AUDIO_DEVICE_MODE_HANDSET:
                name = "handset";
                break;

            case AUDIO_DEVICE_MODE_SPEAKER:
                name = "speaker";
                break;

            case AUDIO_DEVICE_MODE_WIRED_HEADSET:
                name = "wired_headset";
                break;

            case AUDIO_DEVICE_MODE_BLUETOOTH_HEADSET:
                name = "bluetooth_headset";
                break;
        }
        return name;
    }

    /**
     * Same mapping as the log version but reads localized names from the app's string resources;
     * unknown values yield an empty string.
     */
    public static String getAudioDeviceName(int audioDeviceMode) {
        String name = "";
        switch(audioDeviceMode) {
            case AUDIO_DEVICE_MODE_HANDSET: {
                name = GlobalData.app().getString(R.string.audio_device_handset);
            }
            break;

            case AUDIO_DEVICE_MODE_SPEAKER: {
                name = GlobalData.app().getString(R.string.audio_device_speaker);
            }
            break;

            case AUDIO_DEVICE_MODE_WIRED_HEADSET: {
                name = GlobalData.app().getString(R.string.audio_device_wired_headset);
            }
            break;

            case AUDIO_DEVICE_MODE_BLUETOOTH_HEADSET: {
                name = GlobalData.app().getString(R.string.audio_device_bluetooth_headset);
            }
            break;
        }

        return name;
    }

}
