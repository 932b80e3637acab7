/*
 * Records the screen into the call at a size set by quality. It keeps the current size and whether
 * a native record is running. setQuality must run before the first runRecordProcess, since the
 * size starts at 0 by 0. A quality change is applied by calling runRecordProcess again, which
 * stops the running record and starts it at the new size. The observer hears of size changes,
 * starts and real stops.
 */
package com.mi.misupport.remote.screen;

import com.mi.misupport.base.GlobalData;
import com.mi.misupport.engine.EnginePluginManager;
import com.mi.misupport.remote.RecordStatusObserver;
import com.mi.misupport.utils.MiLog;

/**
 * Records this phone's screen into the call through the engine's video plugin and its native
 * record. The record size is the screen size times quality / MAX_QUALITY. All calls come from
 * RemoteControlAdapter's recorder worker, and the observer is told on that thread.
 */
public class ScreenRecorder {
    private static final String TAG = "ScreenRecorder";

    public static final int MIN_QUALITY = 1;
    public static final int MAX_QUALITY = 4;
    public static final int DEFAULT_QUALITY = 2;

    /**
     * Source type of startNativeRecord: the screen.
     */
    private static final int SRC_TYPE_SCREEN = 1;
    /**
     * Passed to startNativeRecord on every start.
     */
    private static final boolean HARDWARE_CODEC_ON = true;

    private final RecordStatusObserver mRecordStatusObserver;
    /**
     * 0 until the first setQuality.
     */
    private int mRecordWidth = 0;
    private int mRecordHeight = 0;
    /**
     * True only after startNativeRecord returned 0, and until the record is stopped.
     */
    private boolean mIsRecording = false;

    public ScreenRecorder(RecordStatusObserver observer) {
        mRecordStatusObserver = observer;
    }

    /**
     * Sizes are rounded down to a multiple of 16, which video encoders take. Only a new size is
     * reported.
     */
    public void setQuality(int quality) {
        // The multiply comes before the divide so integer division loses less. Example: width 1080
        // at quality 2 gives 1080*2/4 = 540, and 540 & ~15 = 528. Height 2340 gives 1170, which
        // becomes 1168.
        int width = (GlobalData.screenWidth * quality / MAX_QUALITY) & ~15;
        int height = (GlobalData.screenHeight * quality / MAX_QUALITY) & ~15;
        MiLog.i(TAG, "setQuality quality=" + quality + ", width=" + width + ", height=" + height);
        if (width != mRecordWidth || height != mRecordHeight) {
            mRecordWidth = width;
            mRecordHeight = height;
            mRecordStatusObserver.onRecordSizeChanged(width, height);
        }
    }

    /**
     * A run while recording restarts the native record, at the current size.
     */
    public void runRecordProcess() {
        MiLog.w(TAG, "runRecordProcess width=" + mRecordWidth + ", height=" + mRecordHeight);
        EnginePluginManager pluginManager = EnginePluginManager.getInstance();
        if (mIsRecording) {
            // Stopping first means two native records never run at once.
            pluginManager.stopNativeRecord();
        }
        // The video packet plugin is switched on before the record starts.
        pluginManager.setVideoPacketPluginOn(true);
        int ret = pluginManager.startNativeRecord(SRC_TYPE_SCREEN, HARDWARE_CODEC_ON, mRecordWidth, mRecordHeight);
        if (ret == 0) {
            mIsRecording = true;
            mRecordStatusObserver.onRecordStarted();
        } else {
            MiLog.e(TAG, "startNativeRecord failed ret=" + ret);
            // On failure the plugin is switched off again, so it never stays on without a record.
            pluginManager.setVideoPacketPluginOn(false);
            mIsRecording = false;
        }
    }

    public void stopRecordProcess() {
        // A call with no record running only logs, so stop and destroy can both be called without
        // a start.
        if (mIsRecording) {
            MiLog.w(TAG, "stopRecordProcess");
            EnginePluginManager pluginManager = EnginePluginManager.getInstance();
            pluginManager.stopNativeRecord();
            pluginManager.setVideoPacketPluginOn(false);
            mIsRecording = false;
            mRecordStatusObserver.onRecordStopped();
        } else {
            MiLog.w(TAG, "stopRecordProcess but not recording");
        }
    }

    public void destroy() {
        MiLog.w(TAG, "destroy");
        stopRecordProcess();
    }
}
