/*
 * Runs one remote-control session. It owns an interpreter that turns touch, key and doodle input
 * or incoming JSON actions into commands, and, on the controlled side only, a screen recorder.
 * Interpreter calls run directly on the caller's thread. Every recorder operation and every
 * record-status callback is queued on one single-thread executor, so they run in the order they
 * were called. Until createRemoteControl runs, and after destroyRemoteControl, every perform and
 * process call does nothing and performTouchEvent returns false.
 */
package com.mi.misupport.remote;

import android.support.annotation.NonNull;
import android.view.MotionEvent;

import com.mi.misupport.remote.command.Interpreter;
import com.mi.misupport.remote.command.ReceiverInterpreter;
import com.mi.misupport.remote.command.SenderInterpreter;
import com.mi.misupport.remote.screen.ScreenRecorder;
import com.mi.misupport.utils.MiLog;

import java.util.LinkedHashSet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

public class RemoteControlAdapter {
    private static final String TAG = "RemoteControlAdapter";

    private Interpreter mInterpreter;
    /**
     * A single thread handed only to the receiver-side interpreter; SenderInterpreter is built
     * without an executor.
     */
    private final ExecutorService mInterpreterWorker = Executors.newSingleThreadExecutor();

    private ScreenRecorder mScreenRecorder;
    /**
     * Serialises recorder creation, destruction, quality changes, start and stop along with all
     * status-observer work, so no two of these run at the same time.
     */
    private final ExecutorService mRecorderWorker = Executors.newSingleThreadExecutor();
    /**
     * Has to stay below mRecorderWorker: field initialisers run in textual order, so declaring it
     * above would pass null to the constructor.
     */
    private final InternalRecordStatusObserver mRecordStatusObserver = new InternalRecordStatusObserver(mRecorderWorker);

    /**
     * Decides which interpreter touch handler performTouchEvent calls; it is reset to off for each
     * new session.
     */
    private boolean mIsDoodleOn = false;

    /**
     * Tears down any previous session first, so two calls in a row still leave one interpreter and
     * at most one recorder. The old recorder's destroy task is queued before the new recorder's
     * creation, so it finishes first.
     */
    public void createRemoteControl(boolean isController) {
        destroyRemoteControl();
        createInterpreter(isController);
        createScreenRecorder(isController);
        mIsDoodleOn = false;
    }

    public void destroyRemoteControl() {
        destroyInterpreter();
        destroyScreenRecorder();
    }

    /**
     * The isController flag sets the side: the controller gets SenderInterpreter and the
     * controlled side gets ReceiverInterpreter running on mInterpreterWorker.
     */
    private void createInterpreter(boolean isController) {
        if (mInterpreter != null) {
            mInterpreter.destroy();
            mInterpreter = null;
        }
        if (isController) {
            mInterpreter = new SenderInterpreter();
        } else {
            mInterpreter = new ReceiverInterpreter(mInterpreterWorker);
        }
    }

    private void destroyInterpreter() {
        if (mInterpreter != null) {
            mInterpreter.destroy();
            mInterpreter = null;
        }
    }

    public void setControlPanelSize(int width, int height) {
        if (mInterpreter != null) {
            mInterpreter.setControlPanelSize(width, height);
        }
    }

    public void setIsLandscape(boolean islandscape) {
        if (mInterpreter != null) {
            mInterpreter.setIsLandscape(islandscape);
        }
    }

    public void processDoodleAction(JSONObject info) {
        if (mInterpreter != null) {
            mInterpreter.processDoodleAction(info);
        }
    }

    public void processControlAction(JSONObject info) {
        if (mInterpreter != null) {
            mInterpreter.processControlAction(info);
        }
    }

    /**
     * Returns the interpreter's consumed flag. While doodle is on, events go to onDoodleTouchEvent
     * instead of onTouchEvent.
     */
    public boolean performTouchEvent(MotionEvent event) {
        if (mInterpreter != null) {
            if (mIsDoodleOn) {
                return mInterpreter.onDoodleTouchEvent(event);
            } else {
                return mInterpreter.onTouchEvent(event);
            }
        }
        return false;
    }

    public void performClickHome() {
        if (mInterpreter != null) {
            mInterpreter.onClickHome();
        }
    }

    public void performClickBack() {
        if (mInterpreter != null) {
            mInterpreter.onClickBack();
        }
    }

    public void performClickMenu() {
        if (mInterpreter != null) {
            mInterpreter.onClickMenu();
        }
    }

    public void performLongPressMenu() {
        if (mInterpreter != null) {
            mInterpreter.onLongPressMenu();
        }
    }

    public void performVolumeChange(int offset) {
        if (mInterpreter != null) {
            mInterpreter.onVolumeChange(offset);
        }
    }

    public void performClickPower() {
        if (mInterpreter != null) {
            mInterpreter.onClickPower();
        }
    }

    /**
     * The flag changes only when an interpreter exists, so a call made before createRemoteControl
     * leaves doodle off.
     */
    public void performDoodle(boolean enable) {
        if (mInterpreter != null) {
            mIsDoodleOn = enable;
            mInterpreter.onDoodle(enable);
        }
    }

    public void performQualityChange(int quality) {
        if (mInterpreter != null) {
            mInterpreter.onQualityChange(quality);
        }
    }

    public void performClickMuteAudio(boolean isMuteAudio) {
        if (mInterpreter != null) {
            mInterpreter.onClickMuteAudio(isMuteAudio);
        }
    }

    public void performLongPressHome() {
        if (mInterpreter != null) {
            mInterpreter.onLongPressHome();
        }
    }

    private void createScreenRecorder(boolean isController) {
        // only create recorder at receiver.
        if (!isController) {
            // The recorder is built on the recorder thread after the destroy task queued by
            // createRemoteControl; the inner check still destroys any recorder that remains.
            mRecorderWorker.execute(new Runnable() {
                @Override
                public void run() {
                    if (mScreenRecorder != null) {
                        mScreenRecorder.destroy();
                        mScreenRecorder = null;
                    }
                    mScreenRecorder = new ScreenRecorder(mRecordStatusObserver);
                    // Each new recorder starts at DEFAULT_QUALITY, so a setQuality queued before
                    // this task is lost.
                    mScreenRecorder.setQuality(ScreenRecorder.DEFAULT_QUALITY);
                }
            });
        }
    }

    /**
     * Queued even when no recorder exists, in which case the task does nothing. Resetting the size
     * makes getCurrRecordSize report {0, 0} after teardown.
     */
    private void destroyScreenRecorder() {
        mRecorderWorker.execute(new Runnable() {
            @Override
            public void run() {
                if (mScreenRecorder != null) {
                    mScreenRecorder.destroy();
                    mRecordStatusObserver.resetCurrRecordSize();
                    mScreenRecorder = null;
                }
            }
        });
    }

    /**
     * Applied later on the recorder thread; if no recorder exists when the task runs, the value is
     * dropped.
     */
    public void setQuality(final int quality) {
        mRecorderWorker.execute(new Runnable() {
            @Override
            public void run() {
                if (mScreenRecorder != null) {
                    mScreenRecorder.setQuality(quality);
                }
            }
        });
    }

    /**
     * Start and stop are queued in call order, so a start followed by a stop always runs the start
     * first.
     */
    public void startRecordProcess() {
        mRecorderWorker.execute(new Runnable() {
            @Override
            public void run() {
                if (mScreenRecorder != null) {
                    mScreenRecorder.runRecordProcess();
                }
            }
        });
    }

    public void stopRecordProcess() {
        mRecorderWorker.execute(new Runnable() {
            @Override
            public void run() {
                if (mScreenRecorder != null) {
                    mScreenRecorder.stopRecordProcess();
                }
            }
        });
    }

    public void addRecordStatusObserver(RecordStatusObserver observer) {
        mRecordStatusObserver.addRecordStatusObserver(observer);
    }

    public void removeRecordStatusObserver(RecordStatusObserver observer) {
        mRecordStatusObserver.removeRecordStatusObserver(observer);
    }

    /**
     * Reads the cached size without waiting on the recorder thread. For example, after
     * onRecordSizeChanged(720, 1280) it returns {720, 1280}, and it returns {0, 0} before any size
     * arrives or after teardown.
     */
    public int[] getCurrRecordSize() {
        return mRecordStatusObserver.getCurrRecordSize();
    }

    /**
     * Caches the record size and forwards record status to observers on the given executor.
     */
    private final static class InternalRecordStatusObserver extends RecordStatusObserver {

        /**
         * Touched only inside tasks on mExecutor, so this unsynchronised set needs no lock.
         * Insertion order sets the notification order, and adding a duplicate has no effect.
         */
        private LinkedHashSet<RecordStatusObserver> mStatusObservers = new LinkedHashSet<>();
        private ExecutorService mExecutor;

        /**
         * Volatile because onRecordSizeChanged writes these fields on whatever thread the recorder
         * calls back on, while getCurrRecordSize may read them from any thread.
         */
        private volatile int mWidth = 0;
        private volatile int mHeight = 0;

        public InternalRecordStatusObserver(@NonNull ExecutorService executorService) {
            mExecutor = executorService;
        }

        public int[] getCurrRecordSize() {
            return new int[]{mWidth, mHeight};
        }

        public void resetCurrRecordSize() {
            mWidth = 0;
            mHeight = 0;
        }

        public void addRecordStatusObserver(final RecordStatusObserver statusObserver) {
            // A null observer is rejected at once, because removeRecordStatusObserver treats null
            // as a request to clear every observer.
            if (statusObserver == null) {
                MiLog.w(TAG, "addRecordStatusObserver but observer is null");
                return;
            }
            mExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    MiLog.w(TAG, "addRecordStatusObserver");
                    mStatusObservers.add(statusObserver);
                }
            });
        }

        /**
         * Passing null clears every observer instead of removing one.
         */
        public void removeRecordStatusObserver(final RecordStatusObserver statusObserver) {
            mExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    if (statusObserver != null) {
                        MiLog.w(TAG, "removeRecordStatusObserver");
                        mStatusObservers.remove(statusObserver);
                    } else {
                        MiLog.w(TAG, "removeRecordStatusObserver clear");
                        mStatusObservers.clear();
                    }
                }
            });
        }

        @Override
        public void onRecordStarted() {
            MiLog.i(TAG, "onRecordStarted");
            // Notifications are queued behind any pending add or remove, so an observer added just
            // before the event receives it.
            mExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    for (RecordStatusObserver elem : mStatusObservers) {
                        elem.onRecordStarted();
                    }
                }
            });
        }

        @Override
        public void onRecordStopped() {
            MiLog.i(TAG, "onRecordStopped");
            mExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    for (RecordStatusObserver elem : mStatusObservers) {
                        elem.onRecordStopped();
                    }
                }
            });
        }

        @Override
        public void onRecordSizeChanged(final int width, final int height) {
            MiLog.i(TAG, "onRecordSizeChanged width=" + width + ", height=" + height);
            // cache w&h of screen recorder.
            mWidth = width;
            mHeight = height;
            // notify observers on the executor.
            mExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    for (RecordStatusObserver elem : mStatusObservers) {
                        elem.onRecordSizeChanged(width, height);
                    }
                }
            });
        }
    }
}
