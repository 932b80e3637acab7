// Stand-in for the MiLink SDK's ClientLog: the logging base MiLog extends. Every line goes to
// logcat; lines whose level is in the file trace level also go to a daily trace file under the
// app's files dir ("trace/"), and trace files older than the max keep period are deleted.
package com.mi.milink.sdk.client.ipc;

import android.content.Context;
import android.util.Log;

import com.mi.milink.sdk.base.Global;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class ClientLog {
    private static final String TAG = "ClientLog";
    /**
     * File trace level bits: 1 verbose, 2 debug, 4 info, 8 warn, 16 error, 32 assert (63 = all).
     */
    private static final String LEVELS = "VDIWEA";

    private static final Object sLock = new Object();
    private static volatile int sFileTraceLevel = 63;
    private static volatile long sMaxKeepPeriod = 7L * 24 * 60 * 60 * 1000;
    private static BufferedWriter sWriter;
    private static String sFilePath;
    private static boolean sStopped;

    protected ClientLog() {
    }

    public static void setMaxKeepPeriod(long maxKeepPeriod) {
        sMaxKeepPeriod = maxKeepPeriod;
    }

    public static void setFileTraceLevel(int level) {
        sFileTraceLevel = level;
    }

    public static void v(String tag, String msg) {
        log(Log.VERBOSE, tag, msg, null);
    }

    public static void v(String tag, String msg, Throwable tr) {
        log(Log.VERBOSE, tag, msg, tr);
    }

    public static void d(String tag, String msg) {
        log(Log.DEBUG, tag, msg, null);
    }

    public static void d(String tag, String msg, Throwable tr) {
        log(Log.DEBUG, tag, msg, tr);
    }

    public static void i(String tag, String msg) {
        log(Log.INFO, tag, msg, null);
    }

    public static void i(String tag, String msg, Throwable tr) {
        log(Log.INFO, tag, msg, tr);
    }

    public static void w(String tag, String msg) {
        log(Log.WARN, tag, msg, null);
    }

    public static void w(String tag, String msg, Throwable tr) {
        log(Log.WARN, tag, msg, tr);
    }

    public static void e(String tag, String msg) {
        log(Log.ERROR, tag, msg, null);
    }

    public static void e(String tag, String msg, Throwable tr) {
        log(Log.ERROR, tag, msg, tr);
    }

    /**
     * Writes buffered trace lines to the file.
     */
    public void flush() {
        synchronized (sLock) {
            try {
                if (sWriter != null) {
                    sWriter.flush();
                }
            } catch (IOException e) {
                Log.e(TAG, "flush failed", e);
            }
        }
    }

    /**
     * Closes the trace file; later lines go to logcat only.
     */
    public void stop() {
        synchronized (sLock) {
            sStopped = true;
            closeWriter();
        }
    }

    private static void log(int priority, String tag, String msg, Throwable tr) {
        String text = tr == null ? msg : msg + '\n' + Log.getStackTraceString(tr);
        Log.println(priority, tag, text);
        // Log.VERBOSE is 2, so priority 2..7 maps to bits 0..5.
        int level = priority - Log.VERBOSE;
        if ((sFileTraceLevel & (1 << level)) != 0) {
            trace(LEVELS.charAt(level), tag, text);
        }
    }

    private static void trace(char level, String tag, String text) {
        Context context = Global.getContext();
        if (context == null) {
            return;
        }
        synchronized (sLock) {
            if (sStopped) {
                return;
            }
            Date now = new Date();
            File dir = new File(context.getFilesDir(), "trace");
            File file = new File(dir, "trace-" + new SimpleDateFormat("yyyyMMdd", Locale.US).format(now) + ".log");
            try {
                if (!file.getPath().equals(sFilePath)) {
                    closeWriter();
                    dir.mkdirs();
                    deleteExpired(dir, now.getTime());
                    sWriter = new BufferedWriter(new FileWriter(file, true));
                    sFilePath = file.getPath();
                }
                sWriter.write(new SimpleDateFormat("HH:mm:ss.SSS", Locale.US).format(now) + " " + level
                        + "/" + tag + ": " + text + "\n");
            } catch (IOException e) {
                Log.e(TAG, "trace failed", e);
            }
        }
    }

    private static void deleteExpired(File dir, long now) {
        File[] files = dir.listFiles();
        if (files != null) {
            for (File f : files) {
                if (now - f.lastModified() > sMaxKeepPeriod) {
                    f.delete();
                }
            }
        }
    }

    private static void closeWriter() {
        if (sWriter != null) {
            try {
                sWriter.close();
            } catch (IOException e) {
                Log.e(TAG, "close failed", e);
            }
            sWriter = null;
            sFilePath = null;
        }
    }
}
