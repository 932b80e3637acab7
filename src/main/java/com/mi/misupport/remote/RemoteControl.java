/*
 * Keeps a five-state remote-control state machine in one int and guards each transition. IDLE can
 * move to SEND_INVITE or RECEIVE_INVITE, which lead on to CONTROLLING or CONTROLLED, and any state
 * can return to IDLE. A request from the wrong state is logged and ignored, leaving the state
 * unchanged, and callers get no error to tell them the switch did not happen.
 */
package com.mi.misupport.remote;

import com.mi.misupport.utils.MiLog;

class RemoteControl implements IRemoteControl {
    private static final String TAG = "RemoteControl";

    public static final String CONTROL_ACTION = "control_action";

    protected static final int IDLE = 0x00;
    protected static final int SEND_INVITE = 0x01;
    protected static final int RECEIVE_INVITE = 0x02;
    protected static final int CONTROLLING = 0x03;
    protected static final int CONTROLLED = 0x04;

    /**
     * Starts as IDLE and is changed only by the switch methods.
     */
    private int mCurrentState = IDLE;

    @Override
    public void switchToSendInvite() {
        MiLog.i(TAG, "switchToSendInvite mCurrentState=" + mCurrentState);
        if (mCurrentState != IDLE) {
            MiLog.i(TAG, "switchToSendInvite but mCurrentState is not IDLE");
            return;
        }
        mCurrentState = SEND_INVITE;
    }


    @Override
    public void switchToReceiveInvite() {
        MiLog.i(TAG, "switchToReceiveInvite mCurrentState=" + mCurrentState);
        if (mCurrentState != IDLE) {
            MiLog.i(TAG, "switchToReceiveInvite but mCurrentState is not IDLE");
            return;
        }
        mCurrentState = RECEIVE_INVITE;
    }

    @Override
    public void switchToControlling() {
        MiLog.i(TAG, "switchToControlling mCurrentState=" + mCurrentState);
        // For example, switchToControlling called while in RECEIVE_INVITE is rejected; that side
        // moves on with switchToControlled instead.
        if (mCurrentState != SEND_INVITE) {
            MiLog.i(TAG, "switchToControlling but mCurrentState is not SEND_INVITE");
            return;
        }
        mCurrentState = CONTROLLING;
    }

    @Override
    public void switchToControlled() {
        MiLog.i(TAG, "switchToControlled mCurrentState=" + mCurrentState);
        if (mCurrentState != RECEIVE_INVITE) {
            MiLog.i(TAG, "switchToControlled but mCurrentState is not RECEIVE_INVITE");
            return;
        }
        mCurrentState = CONTROLLED;
    }

    @Override
    public void switchToIdle() {
        MiLog.i(TAG, "switchToIdle mCurrentState=" + mCurrentState);
        // When already idle it returns without change, so repeated calls have no effect.
        if (mCurrentState == IDLE) {
            return;
        }
        mCurrentState = IDLE;
    }
}
