/*
 * Application class that loads two native libraries when the class is first initialized, exposes
 * itself as a static singleton, and describes the client to the MiLink SDK. Android runs onCreate
 * in every process of the app. Only the process named com.mi.misupport whose pid matches the
 * current one initializes GlobalData, starts PacketProcessService and runs InitManager. The
 * com.mi.misupport:remote service process named in the client info skips them.
 */
package com.mi.misupport.base;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Process;

import com.mi.milink.sdk.base.BaseApplication;
import com.mi.milink.sdk.data.ClientAppInfo;
import com.mi.misupport.manager.InitManager;
import com.mi.misupport.manager.VersionManager;
import com.mi.misupport.service.PacketProcessService;
import com.mi.misupport.utils.Constants;
import com.mi.misupport.utils.MiLog;
import com.mi.misupport.utils.ReleaseChannelUtils;
import com.mi.misupport.utils.StatisticUtils;
import com.xiaomi.conferencemanager.ConferenceManager;

import java.util.List;
import java.util.Locale;

public class MiSupportApplication extends BaseApplication {
    private static final String CORE_PROCESS_NAME = "com.mi.misupport";
    private static MiSupportApplication sInstance;
    private ClientAppInfo mClientAppInfo;

    public static MiSupportApplication getInstance() {
        return sInstance;
    }

    static {
        System.loadLibrary("Denoise_export");
        System.loadLibrary("EnginePluginManager");
    }

    @Override
    public ClientAppInfo getClientAppInfo() {
        // Sets sInstance if it is still null, so getInstance returns this object even when this
        // method runs before onCreate.
        if (sInstance == null) {
            sInstance = this;
        }

        if (mClientAppInfo != null) {
            return mClientAppInfo;
        } else {
            // Without a stored mClientAppInfo, a new ClientAppInfo is built on every call from
            // current values, such as the default locale and the conference engine version passed
            // as gv.
            return new ClientAppInfo.Builder(Constants.MILINK_APP_ID).setAppName("MI_SUPPORT").setPackageName(getPackageName())
                    .setReleaseChannel(ReleaseChannelUtils.getReleaseChannel()).setVersionName(VersionManager.getVersionName(this))
                    .setVersionCode(VersionManager.getCurrentVersionCode(this))
                    .setLanguageCode(Locale.getDefault().toString())
                    .setServiceProcessName("com.mi.misupport:remote")
                    .setGv(String.valueOf(ConferenceManager.getEngineVersionInt()))
                    .build();
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Runs in every process, before the core-process check.
        StatisticUtils.initialize(getApplicationContext());

        sInstance = this;

        int pid = Process.myPid();
        MiLog.w("MiSupportApplication onCreate:" + pid);

        ActivityManager am = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);

        List<ActivityManager.RunningAppProcessInfo> processes = am.getRunningAppProcesses();
        boolean isCoreProcess = false;
        // Matching both name and pid picks out this process from those returned. The loop stops at
        // the first match and otherwise leaves isCoreProcess false.
        for (ActivityManager.RunningAppProcessInfo processInfo : processes) {
            if (CORE_PROCESS_NAME.equals(processInfo.processName) && processInfo.pid == pid) {
                isCoreProcess = true;
                break;
            }
        }

        if (isCoreProcess) {
            GlobalData.initialize(this);

            PacketProcessService.startPacketProcessService(this, true, null);
            InitManager.init();
        }
    }
}
