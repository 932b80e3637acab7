/*
 * Installed as an uncaught-exception handler, it turns a crash into a log record before letting
 * the process die. On a crash it renders the stack trace and logs it, then writes one block with
 * the device model, SDK level, timestamp, trace and a memory snapshot. It then flushes the MiLog
 * instance, waits a second and stops it. Only then does it pass the crash to the handler that was
 * the default when this class was initialized, so the normal crash behaviour still follows.
 */
package com.mi.misupport.utils;

import android.content.Context;
import android.os.Build;
import android.os.Debug;
import android.text.format.Formatter;
import android.text.format.Time;

import com.mi.milink.sdk.base.Global;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;

/**
 * Crash RUNTIME EXCEPTIONS and save log file
 */
public class MiSupportExceptionHandler implements Thread.UncaughtExceptionHandler {
	/** TAG */
	private static String TAG = MiSupportExceptionHandler.class.getName();

	/** DEFAULT Exception Handler */
	private static final Thread.UncaughtExceptionHandler sDefaultHandler = Thread.getDefaultUncaughtExceptionHandler();

	//store phone model and sdk-version
	private String mPhoneModel = Build.MODEL;
	private String mPhoneSdk = Build.VERSION.SDK;

	@Override
	public void uncaughtException(Thread thread, Throwable ex) {
		// Prints the trace into a string buffer so the same text can go to both log calls below.
		Writer stackResult = new StringWriter();
		PrintWriter printWriter = new PrintWriter(stackResult);
		ex.printStackTrace(printWriter);
		MiLog.e("CrashHandler", ex.getMessage() + "\n" + stackResult.toString());
		Time now = new Time();
		now.setToNow();
		String time = now.format("%Y-%m-%d %H:%M:%S");

		//assemble log info;
		String phoneModelInfo = "PHONE_MODEL:" + mPhoneModel + "\t\n";
		String sdkInfo = "ANDROID_SDK:" + mPhoneSdk + "\t\n";
		String timeInfo = time + "\t\n";
		String stackTrace = stackResult.toString();
		String memoryInfo = getMemoryInfo(Global.getContext());
		MiLog.w(TAG, "\t\n==================LOG=================\t\n" + phoneModelInfo + sdkInfo + timeInfo + stackTrace
				+ "\t\n==================MemoryInfo=================\t\n" + memoryInfo
				+ "\t\n--------------------------------------\t\n");

		// flush the log
		MiLog.getInstance().flush();

		// give the log time to be written
		try {
			// Gives the logger a second after flush before stop closes it; an interrupt just cuts
			// the wait short.
			Thread.sleep(1000);
		} catch (InterruptedException e) {
		}

		// stop & close log file.
		MiLog.getInstance().stop();

		// hand over to the default handler
		sDefaultHandler.uncaughtException(thread, ex);
	}

	/** @return memory info string */
	String getMemoryInfo(final Context context) {
		// Starts empty, so if the first query throws, an empty string is returned; a failure
		// midway returns only the lines appended so far.
		String mem = "";
		try {
			mem += "\ntotalMemory()=" + toMib(context, Runtime.getRuntime().totalMemory());
			mem += "\nmaxMemory()=" + toMib(context, Runtime.getRuntime().maxMemory());
			mem += "\nfreeMemory()=" + toMib(context, Runtime.getRuntime().freeMemory());
			// Debug.MemoryInfo reports its fields in kilobytes, so these lines use the int
			// overload of toMib rather than the byte formatter.
			Debug.MemoryInfo dbg = new Debug.MemoryInfo();
			Debug.getMemoryInfo(dbg);
			mem += "\ndbg.mi.dalvikPrivateDirty=" + toMib(dbg.dalvikPrivateDirty);
			mem += "\ndbg.mi.dalvikPss=" + toMib(dbg.dalvikPss);
			mem += "\ndbg.mi.dalvikSharedDirty=" + toMib(dbg.dalvikSharedDirty);
			mem += "\ndbg.mi.nativePrivateDirty=" + toMib(dbg.nativePrivateDirty);
			mem += "\ndbg.mi.nativePss=" + toMib(dbg.nativePss);
			mem += "\ndbg.mi.nativeSharedDirty=" + toMib(dbg.nativeSharedDirty);
			mem += "\ndbg.mi.otherPrivateDirty=" + toMib(dbg.otherPrivateDirty);
			mem += "\ndbg.mi.otherPss" + toMib(dbg.otherPss);
			mem += "\ndbg.mi.otherSharedDirty=" + toMib(dbg.otherSharedDirty);
			mem += "\nTotalPrivateDirty=" + toMib(dbg.getTotalPrivateDirty());
			mem += "\nTotalPss=" + toMib(dbg.getTotalPss());
			mem += "\nTotalSharedDirty=" + toMib(dbg.getTotalSharedDirty());
		} catch (Exception e) {

		}
		return mem;
	}

	/** Formats a byte count as a readable size */
	private String toMib(final Context context, long bytes) {
		return Formatter.formatFileSize(context, bytes);

	}

	/**
	 * Converts kilobytes to megabytes with two decimals, e.g. 3072 gives 3072 / 1024.0 = 3.00MB.
	 */
	private String toMib(int kiloBytes) {
		return String.format("%.2fMB", kiloBytes / 1024.0);
	}

}
