/*
 * Sends the controller's input to the remote phone, with every command going through one
 * SenderPerformer. Plain touches and doodle touches arrive by different methods and keep separate
 * state. mPointsTrack is reused for every batch of a gesture. mIsFirstMoveSent decides whether a
 * batch is a first_move or a move. mIsDoodling ties a doodle stroke to the DOWN that started it.
 * Button presses and mode switches hold no state and pass straight through.
 */
package com.mi.misupport.remote.command;

import android.view.MotionEvent;

import com.mi.misupport.remote.doodle.DoodleManager;
import com.mi.misupport.remote.doodle.DoodleTrack;
import com.mi.misupport.utils.MiLog;

/**
 * The controller side: every command goes out through SenderPerformer. A gesture on the video
 * view goes out in batches of points, fractions of the control panel: first_move, then move, one
 * at most every SEND_DURATION ms, and up with the rest when the finger lifts. A quick tap is a
 * single up batch. With doodle on, touches become doodle strokes through DoodleTrack.
 */
public class SenderInterpreter extends Interpreter {
    private static final String TAG = "SenderInterpreter";

    /**
     * The gap, in ms of event time, that must pass since the track's start time before the
     * collected points go out.
     */
    private static final long SEND_DURATION = 100;

    private final SenderPerformer mSenderPerformer = new SenderPerformer();
    private final PointsTrack mPointsTrack = new PointsTrack();
    private final DoodleTrack mDoodleTrack = new DoodleTrack();

    /**
     * Reset on every DOWN, so each gesture sends exactly one first_move before any move.
     */
    private boolean mIsFirstMoveSent = false;
    /**
     * True only between a doodle DOWN and its UP or CANCEL.
     */
    private boolean mIsDoodling = false;

    @Override
    public void destroy() {
        MiLog.d(TAG, "destroy");
        // Clears the shared DoodleManager singleton so doodle mode does not carry into a later
        // session.
        DoodleManager.getsInstance().reset();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Event time, not wall time, so batching follows the timing of the touch itself.
        long time = event.getEventTime();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // A new gesture starts a fresh track timed from the DOWN, and the DOWN point is
                // its first point.
                mPointsTrack.reset(time);
                mPointsTrack.addPoint(event.getX(), event.getY(), time);
                mIsFirstMoveSent = false;
                break;
            case MotionEvent.ACTION_MOVE:
                mPointsTrack.addPoint(event.getX(), event.getY(), time);
                // Example: DOWN at 0, MOVEs at 40 and 80 only collect points. A MOVE at 110 sends
                // all four points as first_move and restarts the track at 110. A MOVE at 150
                // waits. A MOVE at 215 goes out as a move.
                if (time - mPointsTrack.getStartTime() >= SEND_DURATION) {
                    if (mIsFirstMoveSent) {
                        mSenderPerformer.performMoveOnScreen(
                                mPointsTrack.toJSONArray(mControlPanelWidth, mControlPanelHeight),
                                mPointsTrack.getDuration());
                    } else {
                        mSenderPerformer.performFirstMoveOnScreen(
                                mPointsTrack.toJSONArray(mControlPanelWidth, mControlPanelHeight),
                                mPointsTrack.getDuration());
                        mIsFirstMoveSent = true;
                    }
                    // Restarting here opens the next batch's window at this MOVE's time.
                    mPointsTrack.reset(time);
                }
                break;
            case MotionEvent.ACTION_UP:
            // CANCEL is handled like UP, so the remote finger is always lifted and no touch is
            // left pressed there.
            case MotionEvent.ACTION_CANCEL:
                // A tap with no batch sent yet reaches this line with only DOWN and UP in the
                // track, and goes out as a single up batch.
                mPointsTrack.addPoint(event.getX(), event.getY(), time);
                mSenderPerformer.performUpOnScreen(
                        mPointsTrack.toJSONArray(mControlPanelWidth, mControlPanelHeight),
                        mPointsTrack.getDuration());
                mPointsTrack.reset(time);
                break;
            default:
                break;
        }
        // Always claiming the event keeps the rest of the gesture coming to this method.
        return true;
    }

    @Override
    public boolean onDoodleTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // The head point takes the panel size, which the later points of the stroke do not
                // get passed.
                mDoodleTrack.addHeadDoodlePoint(event, mControlPanelWidth, mControlPanelHeight);
                mIsDoodling = true;
                break;
            case MotionEvent.ACTION_MOVE:
                // A MOVE with no DOWN seen since the last end is dropped, e.g. a stroke already
                // under way when doodle was turned on.
                if (mIsDoodling) {
                    mDoodleTrack.addCurrentDoodlePoint(event);
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // The points not yet sent go out when the stroke ends.
                if (mIsDoodling) {
                    mDoodleTrack.addCurrentDoodlePoint(event);
                    mDoodleTrack.sendDoodleTrack();
                    mIsDoodling = false;
                }
                break;
            default:
                break;
        }
        return true;
    }

    @Override
    public void onClickHome() {
        mSenderPerformer.performClickHome();
    }

    @Override
    public void onClickBack() {
        mSenderPerformer.performClickBack();
    }

    @Override
    public void onClickMenu() {
        mSenderPerformer.performClickMenu();
    }

    @Override
    public void onLongPressMenu() {
        mSenderPerformer.performLongPressMenu();
    }

    @Override
    public void onLongPressHome() {
        mSenderPerformer.performLongPressHome();
    }

    @Override
    public void onVolumeChange(int offset) {
        mSenderPerformer.performVolumeChange(offset);
    }

    @Override
    public void onClickPower() {
        mSenderPerformer.performClickPower();
    }

    @Override
    public void onDoodle(boolean enable) {
        // The local mode is set before the remote side is told.
        DoodleManager.getsInstance().setIsDoodleMode(enable);
        mSenderPerformer.performDoodle(enable);
    }

    @Override
    public void onQualityChange(int offset) {
        mSenderPerformer.performQualityChange(offset);
    }

    @Override
    public void onClickMuteAudio(boolean isMuteAudio) {
        mSenderPerformer.performMuteAudio(isMuteAudio);
    }
}
