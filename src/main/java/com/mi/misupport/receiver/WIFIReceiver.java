/*
 * Hangs up the current call when Wi-Fi is switched off or the Wi-Fi network is no longer
 * connected. Both paths act only when CallManager reports a call that is both under way and
 * connected; otherwise the broadcast is only logged.
 */
package com.mi.misupport.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Parcelable;

import com.mi.misupport.manager.CallManager;
import com.mi.misupport.utils.MiLog;

public class WIFIReceiver extends BroadcastReceiver {
    private static final String TAG = WIFIReceiver.class.getSimpleName();

    private CallManager mCallManager;

    @Override
    public void onReceive(Context context, Intent intent) {
        MiLog.d(TAG, "intent.getAction()=" + intent.getAction());
        // The singleton is looked up again on every broadcast instead of being kept from
        // construction.
        mCallManager = CallManager.getInstance();
        if (WifiManager.WIFI_STATE_CHANGED_ACTION.equals(intent.getAction())) {
            // Only WIFI_STATE_DISABLED leads to a hang-up; every other state, including the value
            // read for a missing extra, only logs or does nothing.
            int wifiState = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, 0);
            MiLog.d(TAG, "wifiState=" + wifiState);
            switch (wifiState) {
                case WifiManager.WIFI_STATE_DISABLING:
                    MiLog.d(TAG, "WifiManager.WIFI_STATE_DISABLING");
                    break;
                case WifiManager.WIFI_STATE_DISABLED:
                    MiLog.d(TAG, "WifiManager.WIFI_STATE_DISABLED");
                    if (mCallManager.isUnderCall() && mCallManager.isConnected()) {
                        mCallManager.hangUpCall();
                    }
                    break;
                case WifiManager.WIFI_STATE_ENABLING:
                case WifiManager.WIFI_STATE_ENABLED:
                case WifiManager.WIFI_STATE_UNKNOWN:
                default:
                    break;
            }
        }
        // A separate if rather than an else branch, so each action is checked on its own.
        if (WifiManager.NETWORK_STATE_CHANGED_ACTION.equals(intent.getAction())) {
            Parcelable parcelableExtra = intent
                    .getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
            // A missing network info extra skips the check entirely, so no hang-up happens.
            if (null != parcelableExtra) {
                NetworkInfo networkInfo = (NetworkInfo) parcelableExtra;
                NetworkInfo.State state = networkInfo.getState();
                // Any state other than CONNECTED counts as lost, including connecting and
                // disconnecting.
                boolean isConnected = state == NetworkInfo.State.CONNECTED;
                MiLog.d(TAG, "isConnected=" + isConnected);
                if (!isConnected && mCallManager.isUnderCall() && mCallManager.isConnected()) {
                    mCallManager.hangUpCall();
                }
            }
        }
    }
}
