/*
 * Tracks whether the device has a network and reports changes to one listener. The constructor
 * seeds the remembered state. Once registerConnectivityReceiver is called, each connectivity
 * broadcast runs checkNetworkConnection, which compares the new state with the remembered one,
 * notifies the listener and stores the new state.
 */
package com.mi.misupport.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

public class NetworkConnectHelper {

    private static final String TAG = "NetworkConnectHelper";

    //网络开关广播
    private NetworkConnectListener mNetworkConnectListener;
    private NetworkConnectivityChangedReceiver mNetworkConnectivityReceiver;
    private boolean mNetworkConnected;
    private Context mContext;

    public interface NetworkConnectListener{
        public void onNetworkConnected();
        public void onNetworkDisConnected();
    }

    public NetworkConnectHelper(Context context) {
        this.mContext = context;
        mNetworkConnected = NetworkUtils.hasNetwork(mContext);
    }

    public boolean getNetworkConnectedStatus() {
        return mNetworkConnected;
    }

    public void setNetworkConnectListener(NetworkConnectListener l) {
        mNetworkConnectListener = l;
    }

    public void registerConnectivityReceiver() {
        // Reuses one receiver instance so that unregister removes the same object that was
        // registered.
        if (mNetworkConnectivityReceiver == null) {
            mNetworkConnectivityReceiver = new NetworkConnectivityChangedReceiver();
        }
        IntentFilter intentfilter = new IntentFilter();
        intentfilter.addAction("android.net.conn.CONNECTIVITY_CHANGE");

        if (mContext != null) {
            mContext.registerReceiver(mNetworkConnectivityReceiver,intentfilter);
        } else {
            MiLog.e(TAG,"mContext is null can't registerReceiver");
        }
    }

    public void unregisterConnectivityReceiver() {

        if (mContext != null) {
            mContext.unregisterReceiver(mNetworkConnectivityReceiver);
        } else {
            MiLog.e(TAG,"mContext is null did't unregisterReceiver");
        }
    }

    /**
     * With isCareHistory true, callbacks fire only on a change: connected after disconnected gives
     * onNetworkConnected, disconnected after connected gives onNetworkDisConnected, and no change
     * gives nothing. With it false, the current state is reported every time. The listener is
     * called without a null check, so it must be set first.
     */
    protected void checkNetworkConnection(boolean isCareHistory) {
        boolean isConnect = NetworkUtils.hasNetwork(mContext);
        if ((isCareHistory && mNetworkConnected) || !isConnect) {
            if ((!isCareHistory || mNetworkConnected) && !isConnect) {
                mNetworkConnectListener.onNetworkDisConnected();
            }
        } else {
            mNetworkConnectListener.onNetworkConnected();
        }
        mNetworkConnected = isConnect;
    }

    private class NetworkConnectivityChangedReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            checkNetworkConnection(true);
        }
    }
}
