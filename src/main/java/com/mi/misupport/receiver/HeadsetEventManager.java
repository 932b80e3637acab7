/*
 * Turns wired headset plug events, Bluetooth headset connection changes, SCO audio state changes
 * and a custom headset hook broadcast into Handler message codes, and posts them to registered
 * handlers. The constructor registers this object as a receiver under two filters and asks for the
 * Bluetooth headset profile proxy. That proxy arrives later through mProfileListener, and until
 * then isBluetoothHeadsetConnected answers false. Handlers in mHandlers get every message derived
 * from a broadcast. Handlers added with addObserverWithNotify also get a single connected notice,
 * either at once or, while parked in mReceiverHandlers, when the proxy connects. destroy releases
 * the proxy, unregisters both filters and drops all handlers.
 */
package com.mi.misupport.receiver;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.Handler;

import com.mi.misupport.base.GlobalData;
import com.mi.misupport.utils.MiLog;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

public class HeadsetEventManager extends BroadcastReceiver {
    private static final String TAG = "HeadsetEventManager";
    /**
     * 耳机插入广播。当耳机插入的时候，耳机插入的状态就会改变为“连结”，这个时候，就会发出一个广播来通知。
     * 同理，耳机拔出的时候也会发出来一个广播
     */
    public static final int MSG_EARPHONE_PLUGGED = 200;

    /**
     * 耳机拔出广播
     */
    public static final int MSG_EARPHONE_UNPLUGGED = 201;
    /**
     * 耳机通话
     */
    public static final String ACTION_MEDIA_KEYEVENT_HEADSETHOOK_RECEIVER = "action_media_keyevent_headsethoot_recevier";
    /**
     * A signature permission: only a sender signed like this app reaches the receiver with the
     * headset hook action.
     */
    public static final String PERMISSION_HEADSET_HOOK = "com.mi.misupport.permission.HEADSET_HOOK";
    /**
     * Posted for every headset hook broadcast this receiver gets.
     */
    public static final int MSG_ACCEPT_BY_EARPHONE = 202;
    /**
     * 蓝牙耳机连接
     */
    public static final int MSG_BLUETOOTH_HEADSET_CONNECTED = 210;
    /**
     * 蓝牙耳机释放连接
     */
    public static final int MSG_BLUETOOTH_HEADSET_DISCONNECTED = 211;

    /**
     * Posted when the SCO audio state extra reports connected.
     */
    public static final int MSG_SCO_AUDIO_STATE_CONNECTED = 212;

    /**
     * Posted when the SCO state reports disconnected, which is also the value read when the extra
     * is missing.
     */
    public static final int MSG_SCO_AUDIO_STATE_DISCONNECTED = 213;

    /**
     * Sent only by sendUpdateUIMessage and never for a broadcast.
     */
    public static final int MSG_UPDATE_UI_FREE_BUTTON = 214;

    /**
     * Handlers that receive every message derived from a broadcast; they are guarded by locking on
     * this list, and contains checks keep each handler in it once.
     */
    private List<Handler> mHandlers = new LinkedList<>();
    /**
     * Handlers waiting for a single MSG_BLUETOOTH_HEADSET_CONNECTED once the profile proxy
     * connects with a device attached; they are guarded by locking on this list.
     */
    private List<Handler> mReceiverHandlers = new LinkedList<>();

    /**
     * Set by onServiceConnected and cleared by onServiceDisconnected; while it is null, every
     * connection query answers false.
     */
    private BluetoothHeadset mBluetoothHeadset;

    /**
     * The proxy request returns before the proxy exists. mProfileListener is already set here
     * because field initialisers run before the constructor body, even though the field is
     * declared later.
     */
    public HeadsetEventManager() {
        // obtain the bluetooth headset profile proxy
        BluetoothAdapter.getDefaultAdapter().getProfileProxy(GlobalData.app(), mProfileListener, BluetoothHeadset.HEADSET);

        // listen for wired headset, bluetooth headset and SCO audio events
        IntentFilter filter = new IntentFilter(Intent.ACTION_HEADSET_PLUG);
        filter.addAction(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED);
        filter.addAction(AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED);
        // Priority 1000 puts this receiver early in ordered broadcasts that match these actions.
        filter.setPriority(1000);
        GlobalData.app().registerReceiver(this, filter);
        // The headset hook action is no system broadcast, so its senders must hold the permission.
        IntentFilter hookFilter = new IntentFilter(ACTION_MEDIA_KEYEVENT_HEADSETHOOK_RECEIVER);
        hookFilter.setPriority(1000);
        // Registering the same receiver under a second filter applies the permission to the hook
        // action only, while the system broadcasts in the first filter need none.
        GlobalData.app().registerReceiver(this, hookFilter, PERMISSION_HEADSET_HOOK, null);
    }

    /**
     * Class for monitoring BluetoothHeadset connection state.
     */
    private BluetoothProfile.ServiceListener mProfileListener = new BluetoothProfile.ServiceListener() {
        public void onServiceConnected(int profile, BluetoothProfile proxy) {
            if (profile == BluetoothProfile.HEADSET) {
                MiLog.d(TAG, "updateAudioDevice onServiceConnected");
                mBluetoothHeadset = (BluetoothHeadset) proxy;

                // Parked handlers are notified only if a device is connected right now; otherwise
                // they stay parked for a later onServiceConnected.
                if (isBluetoothHeadsetConnected()) {
                    synchronized (mReceiverHandlers) {
                        for (Handler handler : mReceiverHandlers) {
                            handler.sendEmptyMessage(MSG_BLUETOOTH_HEADSET_CONNECTED);
                        }
                        // Cleared so that each parked handler gets the connected notice only once.
                        mReceiverHandlers.clear();
                    }
                }
            }
        }

        public void onServiceDisconnected(int profile) {
            if (profile == BluetoothProfile.HEADSET) {
                MiLog.d(TAG, "updateAudioDevice onServiceDisconnected");
                // Dropping the proxy makes isBluetoothHeadsetConnected return false until the
                // service connects again.
                mBluetoothHeadset = null;
            }
        }
    };

    /**
     * Adds a handler to the broadcast list. Null and duplicates are ignored, and no current state
     * is sent.
     */
    public void addObserver(Handler handler) {
        if (handler != null) {
            synchronized (mHandlers) {
                if (!mHandlers.contains(handler)) {
                    mHandlers.add(handler);
                }
            }
        }
    }

    /**
     * Works like addObserver, but also tells this handler at once if a Bluetooth headset is
     * connected. Otherwise it parks the handler so that onServiceConnected can tell it later.
     * Other handlers are not notified.
     */
    public void addObserverWithNotify(Handler handler) {
        if (handler != null) {
            synchronized (mHandlers) {
                if (!mHandlers.contains(handler)) {
                    mHandlers.add(handler);
                }
            }

            if (isBluetoothHeadsetConnected()) {
                handler.sendEmptyMessage(MSG_BLUETOOTH_HEADSET_CONNECTED);
            } else {
                synchronized (mReceiverHandlers) {
                    if (!mReceiverHandlers.contains(handler)) {
                        mReceiverHandlers.add(handler);
                    }
                }
            }
        }
    }

    /**
     * Removes the handler only from the broadcast list; a handler parked in mReceiverHandlers
     * stays there.
     */
    public void removeObserver(Handler handler) {
        synchronized (mHandlers) {
            mHandlers.remove(handler);
        }
    }

    /**
     * Clears each list under its own lock, one after the other, so both locks are never held at
     * once.
     */
    public void removeAllObservers() {
        synchronized (mHandlers) {
            mHandlers.clear();
        }
        synchronized (mReceiverHandlers) {
            mReceiverHandlers.clear();
        }
    }

    /**
     * A single unregisterReceiver call removes both filters registered in the constructor.
     */
    public void destroy() {
        // remove bluetooth profile
        BluetoothAdapter.getDefaultAdapter().closeProfileProxy(BluetoothHeadset.HEADSET, mBluetoothHeadset);
        // unregister broadcast receiver
        GlobalData.app().unregisterReceiver(this);
        // remove all observers
        removeAllObservers();
    }

    /**
     * Walks the proxy's connected devices and returns true at the first one whose state is
     * STATE_CONNECTED. An empty list or a null proxy gives false.
     */
    public boolean isBluetoothHeadsetConnected() {
        if (mBluetoothHeadset != null) {
            List<BluetoothDevice> deviceList = mBluetoothHeadset.getConnectedDevices();
            for (BluetoothDevice device : deviceList) {
                if (mBluetoothHeadset.getConnectionState(device) == BluetoothProfile.STATE_CONNECTED) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Posts MSG_UPDATE_UI_FREE_BUTTON to each observer except origin, compared by reference; a
     * null origin matches no handler, so every handler gets the message.
     */
    public void sendUpdateUIMessage(Handler origin) {
        synchronized (mHandlers) {
            for (Handler handler : mHandlers) {
                if (handler != origin) {
                    handler.sendEmptyMessage(MSG_UPDATE_UI_FREE_BUTTON);
                }
            }
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // msg stays -1 when the action or its state extra maps to no message. delay stays 0 except
        // for a Bluetooth connect.
        int msg = -1;
        long delay = 0;
        String action = intent.getAction();
        MiLog.d(TAG, "onReceive action = " + action);
        if (action.equals(ACTION_MEDIA_KEYEVENT_HEADSETHOOK_RECEIVER)) {
            msg = MSG_ACCEPT_BY_EARPHONE;
        } else if (Intent.ACTION_HEADSET_PLUG.equals(action)) {
            // State 0 maps to unplugged and 1 to plugged. A missing extra reads as 0, and any
            // other value sends nothing.
            int state = intent.getIntExtra("state", 0);
            switch (state) {
                case 0:
                    msg = MSG_EARPHONE_UNPLUGGED;
                    break;
                case 1:
                    msg = MSG_EARPHONE_PLUGGED;
                    break;
            }
        } else if (BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED.equals(action)) {
            // A missing extra reads as 10, which matches none of the cases, so nothing is sent;
            // connecting and disconnecting are ignored as well.
            int bluetoothHeadsetState = intent.getIntExtra(
                    BluetoothHeadset.EXTRA_STATE, 10);
            switch (bluetoothHeadsetState) {
                case BluetoothHeadset.STATE_CONNECTED:
                    // dispatch the connect event 5 seconds later, without blocking this thread.
                    delay = 5000;
                    msg = MSG_BLUETOOTH_HEADSET_CONNECTED;
                    break;
                case BluetoothHeadset.STATE_DISCONNECTED:
                    msg = MSG_BLUETOOTH_HEADSET_DISCONNECTED;
                    break;
                case BluetoothHeadset.STATE_CONNECTING:
                case BluetoothHeadset.STATE_DISCONNECTING:
                default:
                    break;
            }
        } else if (AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED.equals(action)) {
            // A missing extra reads as disconnected and so sends MSG_SCO_AUDIO_STATE_DISCONNECTED;
            // connecting sends nothing.
            int scoAudioState = intent.getIntExtra(
                    AudioManager.EXTRA_SCO_AUDIO_STATE,
                    AudioManager.SCO_AUDIO_STATE_DISCONNECTED);
            switch (scoAudioState) {
                case AudioManager.SCO_AUDIO_STATE_CONNECTED:
                    msg = MSG_SCO_AUDIO_STATE_CONNECTED;
                    break;
                case AudioManager.SCO_AUDIO_STATE_DISCONNECTED:
                    msg = MSG_SCO_AUDIO_STATE_DISCONNECTED;
                    break;
                case AudioManager.SCO_AUDIO_STATE_CONNECTING:
                default:
                    break;
            }
        }
        // An event that maps to no message is not sent.
        if (msg == -1) {
            return;
        }
        // Every handler gets the same code and delay. For example, a Bluetooth connect posts
        // MSG_BLUETOOTH_HEADSET_CONNECTED to each handler 5000 ms from now, while a wired plug
        // posts MSG_EARPHONE_PLUGGED at once.
        synchronized (mHandlers) {
            for (Handler handler : mHandlers) {
                handler.sendEmptyMessageDelayed(msg, delay);
            }
        }
    }
}
