/*
 * Logs outgoing-call and phone-state broadcasts. For a phone-state broadcast it reads the current
 * call state from TelephonyManager and stores it in a static field.
 */
package com.mi.misupport.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;

import com.mi.misupport.utils.MiLog;

public class SystemPhoneStatReceiver extends BroadcastReceiver {
    private static final String TAG = SystemPhoneStatReceiver.class.getSimpleName();

    /**
     * Static, so all instances in the process share the last recorded state; it starts as idle.
     */
    private static int mPhoneState = TelephonyManager.CALL_STATE_IDLE;

    @Override
    public void onReceive(Context context, Intent intent) {
        MiLog.w(TAG, "intent.getAction =" + intent.getAction());
        //如果是拨打电话
        if (intent.getAction().equals("android.intent.action.NEW_OUTGOING_CALL")) {
            MiLog.e(TAG, "call out ……OUTING");
        }
        // The state comes from TelephonyManager rather than from the intent's extras, so it
        // reflects the state at the moment this code runs.
        if (intent.getAction().equals("android.intent.action.PHONE_STATE")) {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);

            switch (tm.getCallState()) {
                case TelephonyManager.CALL_STATE_IDLE:
                    MiLog.e(TAG, "phone status……IDLE");
                    // 无电话状态
                    mPhoneState = TelephonyManager.CALL_STATE_IDLE;
                    break;
                case TelephonyManager.CALL_STATE_RINGING:
                    // 响铃状态
                    MiLog.e(TAG, "phone status……RINGING");
                    mPhoneState = TelephonyManager.CALL_STATE_RINGING;
                    break;
                case TelephonyManager.CALL_STATE_OFFHOOK:
                    // 通话状态
                    MiLog.e(TAG, "phone status……OFFHOOK");
                    mPhoneState = TelephonyManager.CALL_STATE_OFFHOOK;
                    break;
                // Any other value leaves the stored state unchanged.
                default:
                    break;
            }
        }
    }
}
