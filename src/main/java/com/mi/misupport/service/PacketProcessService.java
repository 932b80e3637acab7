/*
 * Starts and hosts a background Android service. The static starter builds an explicit intent
 * carrying a force-init flag and, when one is given, a list of packets, then hands it to the
 * system. On creation the service installs a process-wide uncaught exception handler. Each start
 * command only logs and asks to be kept running, and binding is refused.
 */
package com.mi.misupport.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import com.mi.milink.sdk.aidl.PacketData;
import com.mi.misupport.utils.MiLog;
import com.mi.misupport.utils.MiSupportExceptionHandler;

import java.util.ArrayList;

public class PacketProcessService extends Service {
    private static final String TAG = "PacketProcessService";
    static final String EXTRA_FORCE_INIT = "force_init";

    /**
     * The packet list is put under "extra_msg_ary" only when non-null, so a null list leaves that
     * key absent; startService creates the service on the first call and delivers onStartCommand
     * on every call.
     */
    public static void startPacketProcessService(Context context, boolean forceInit, ArrayList<PacketData> data) {

        MiLog.v(TAG, "startPacketProcessService");

        Intent intent = new Intent(context, PacketProcessService.class);
        intent.putExtra(EXTRA_FORCE_INIT, forceInit);
        if (null != data) {
            intent.putParcelableArrayListExtra("extra_msg_ary", data);
        }
        context.startService(intent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Replaces the default handler for every thread in the process, not only this service's
        // threads.
        Thread.setDefaultUncaughtExceptionHandler(new MiSupportExceptionHandler());
        MiLog.v(TAG, "onCreate end");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        MiLog.v(TAG, "onStartCommand");
        // START_STICKY asks the system to recreate the service after it is killed, and then
        // onStartCommand may get a null intent.
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null makes the service start-only.
        return null;
    }
}
