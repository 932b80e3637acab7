package com.mi.milink.sdk.util;

import android.app.ActivityManager;
import android.content.Context;

import com.mi.milink.sdk.base.Global;

import java.util.List;

/**
 * Returns the pid of the first running process whose name matches exactly. Returns -1 when nothing
 * matches or the ActivityManager is unavailable.
 */
public class SystemUtils {

    /**
     * 根据进程名获取指定进程的pid，找不到时返回-1
     */
    public static int getPidByProcessName(final String serviceProcessName) {

        // 目标进程pid
        int pid = -1;

        // 系统ActivityManager
        ActivityManager activityManager = (ActivityManager) Global.getSystemService(Context.ACTIVITY_SERVICE);

        if (activityManager != null) {

            // 进程列表
            List<ActivityManager.RunningAppProcessInfo> processInfoList = activityManager.getRunningAppProcesses();
            if (processInfoList == null) {
                return pid;
            }

            // 遍历进程列表
            for (ActivityManager.RunningAppProcessInfo processInfo : processInfoList) {

                // 按进程名匹配
                if (processInfo.processName.equals(serviceProcessName)) {
                    // The first match wins, so a duplicate process name never overrides it.
                    pid = processInfo.pid;
                    break;
                }
            }
        }

        return pid;
    }

}
