/*
 * Logs through android.util.Log under one tag shared app-wide, held by a lazily created single
 * instance that every static method uses. registerContext replaces the default tag with the app's
 * "logTag" string resource, and messages below the minimum level are dropped. setMinLogLevel can
 * also freeze the level so later calls cannot change it.
 */
package com.welmenia.phone.android;

import android.content.Context;
import android.content.res.Resources;

public class Log {
	private static Log instance;
	public static final int VERBOSE = 2;
	public static final int DEBUG = 3;
	public static final int INFO = 4;
	public static final int WARN = 5;
	public static final int ERROR = 6;
	private static final String DEFAULT_LOG_TAG = "Maestro";
	
	private String logTag = DEFAULT_LOG_TAG;
	/**
	 * Levels are ordered VERBOSE 2 to ERROR 6; messages below this one are dropped.
	 */
	private int minLogLevel = VERBOSE;
	/**
	 * Once false, setMinLogLevel ignores every later call.
	 */
	private boolean allowLogLevelOverrides = true;
	
	// Singleton
	private Log() {}
    private Log(String logTag) {
	   this.logTag = logTag;
    }
	private static Log getInstance() {
		if (instance == null) {
			instance = new Log();
		}
		return instance;
	}
	
	private void setLogTag(String logTag) {
		if (logTag != null) this.logTag = logTag;
	}
	
	private void log(int logLevel, String msg, Throwable tr) {
		// With minLogLevel at WARN (5), DEBUG (3) and INFO (4) messages are dropped and WARN and
		// ERROR pass.
		if (logLevel >= minLogLevel) {
			// A level outside the five constants matches no case and is logged nowhere.
			switch(logLevel) {
				case DEBUG:
					android.util.Log.d(this.logTag, msg, tr);
					break;
				case WARN:
					android.util.Log.w(this.logTag, msg, tr);
					break;
				case ERROR:
					android.util.Log.e(this.logTag, msg, tr);
					break;
				case INFO:
					android.util.Log.i(this.logTag, msg, tr);
					break;
				case VERBOSE:
					android.util.Log.v(this.logTag, msg, tr);
					break;
			}
		}
	}
	
	/**
	 * Initialize logger based on the string resource "logTag" from the calling application res/values/strings.xml;
	 * without one the default tag stays
	 */
	public static void registerContext(Context ctxt) {
		System.out.println("Registering Maestro log context: " + (ctxt != null ? ctxt.getClass() : null));
		if (ctxt != null) {
			final Resources res = ctxt.getResources();
			// getIdentifier returns 0 when no "logTag" string exists, and the null passed on then
			// keeps the current tag.
			final int resId = res.getIdentifier("logTag", "string", ctxt.getPackageName());
			getInstance().setLogTag(resId == 0 ? null : res.getString(resId));
			d("Registered context '" + getInstance().logTag + "'");
		}
	}
	
	public static void setMinLogLevel(int logLevel) {
		setMinLogLevel(logLevel, true);
	}
	
	public static void setMinLogLevel(int logLevel, boolean allowLogLevelOverrides) {
		// Calling this with false locks the level just set against all later calls.
		if (getInstance().allowLogLevelOverrides) {
			getInstance().minLogLevel = logLevel;
			getInstance().allowLogLevelOverrides = allowLogLevelOverrides;
		}
	}
	
	public static void d(String msg) {
		getInstance().log(DEBUG, msg, null);
	}
	public static void d(String msg, Throwable tr) {
		getInstance().log(DEBUG, msg, tr);
	}
	
	public static void w(String msg) {
		getInstance().log(WARN, msg, null);
	}
	public static void w(String msg, Throwable tr) {
		getInstance().log(WARN, msg, tr);
	}
	
	public static void e(String msg) {
		getInstance().log(ERROR, msg, null);
	}
	public static void e(String msg, Throwable tr) {
		getInstance().log(ERROR, msg, tr);
	}
	
	public static void i(String msg) {
		getInstance().log(INFO, msg, null);
	}
	public static void i(String msg, Throwable tr) {
		getInstance().log(INFO, msg, tr);
	}
	
	public static void v(String msg) {
		getInstance().log(VERBOSE, msg, null);
	}
	public static void v(String msg, Throwable tr) {
		getInstance().log(VERBOSE, msg, tr);
	}
	
	public static String getLogTag() {
		return getInstance().logTag;
	}
}
