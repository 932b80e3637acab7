/*
 * Logging facade over ClientLog. Single-argument methods add the app's fixed tag, and ps/pe pairs
 * time a named action. The singleton's first creation sets how long ClientLog keeps logs, from
 * KEEP_LOG_DAYS: 4 × 86,400,000 = 345,600,000 ms. The static helpers rely on the tag-taking
 * overloads inherited from ClientLog, and the timing maps are shared by all callers.
 */
package com.mi.misupport.utils;

import com.mi.milink.sdk.client.ipc.ClientLog;

import java.util.HashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Log工具类.
 */
public class MiLog extends ClientLog {

    private static final long KEEP_LOG_PERIOD = (long) Constants.KEEP_LOG_DAYS * 24 * 60 * 60 * 1000;
    private static final HashMap<Integer, Long> sStartTimes = new HashMap<>();
    private static final HashMap<Integer, String> sActionNames = new HashMap<>();
    private static AtomicInteger sCodeGenerator = new AtomicInteger(1);
    private static MiLog sInstance = null;

    /**
     * Double-checked creation sets the keep period only once, when the first instance is made.
     */
    public static MiLog getInstance() {
        if (sInstance == null) {
            synchronized (MiLog.class) {
                if (sInstance == null) {
                    sInstance = new MiLog();
                    ClientLog.setMaxKeepPeriod(KEEP_LOG_PERIOD);
                }
            }
        }
        return sInstance;
    }

    public static final void v(String msg) {
        v(Constants.LOGTAG, msg);
    }

    public static final void v(String msg, Throwable tr) {
        v(Constants.LOGTAG, msg, tr);
    }

    /**
     * Unlike v and e, the d, i and w one-line helpers (except w with a Throwable) catch and print
     * any exception the underlying logger throws.
     */
    public static final void d(String msg) {
        try {
            d(Constants.LOGTAG, msg);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static final void d(String msg, Throwable tr) {
        try {
            d(Constants.LOGTAG, msg, tr);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static final void i(String msg) {
        try {
            i(Constants.LOGTAG, msg);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static final void i(String msg, Throwable tr) {
        try {
            i(Constants.LOGTAG, msg, tr);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static final void w(String msg) {
        try {
            w(Constants.LOGTAG, msg);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static final void w(String msg, Throwable tr) {
        w(Constants.LOGTAG, msg, tr);
    }

    public static final void e(String msg) {
        e(Constants.LOGTAG, msg);
    }

    public static final void e(String msg, Throwable tr) {
        e(Constants.LOGTAG, msg, tr);
    }

    /**
     * Logs the throwable with an empty message.
     */
    public static final void e(Throwable tr) {
        e(Constants.LOGTAG, "", tr);
    }

    /**
     * Starts timing an action and returns its code, which pe needs. Codes come from
     * incrementAndGet on a counter that starts at 1, so the first code is 2. The start is logged
     * at warning level.
     */
    public static final Integer ps(String action) {
        Integer code = sCodeGenerator.incrementAndGet();
        sStartTimes.put(code, System.currentTimeMillis());
        sActionNames.put(code, action);
        w(action + " starts");
        return code;
    }

    /**
     * An unknown or already-finished code is ignored, so a second pe for the same code logs
     * nothing. The entry is removed, and elapsed milliseconds are logged at warning level, for
     * example "load ends in 120 ms".
     */
    public static void pe(Integer code) {
        if (sStartTimes.containsKey(code)) {
            final long startTime = sStartTimes.remove(code);
            final String action = sActionNames.remove(code);
            final long time = System.currentTimeMillis() - startTime;
            w(action + " ends in " + time + " ms");
        }
    }

}
