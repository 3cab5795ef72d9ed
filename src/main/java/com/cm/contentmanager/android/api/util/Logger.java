package com.cm.contentmanager.android.api.util;

import android.util.Log;

import com.cm.contentmanager.android.api.internal.config.Configuration;

/**
 * Logs through {@link Log} at the level set by {@link Configuration#LOG_LEVEL} (DEBUG, INFO, WARN
 * or ERROR): at WARN, log is off and warn and error are on.
 */
public class Logger {

	private static final String TAG = "ContentManager";

	private static final int LEVEL = "DEBUG".equals(Configuration.LOG_LEVEL) ? Log.DEBUG
			: "INFO".equals(Configuration.LOG_LEVEL) ? Log.INFO
			: "ERROR".equals(Configuration.LOG_LEVEL) ? Log.ERROR : Log.WARN;

	/**
	 * @return true when messages below WARN are logged
	 */
	public static boolean isLogEnabled() {
		return LEVEL < Log.WARN;
	}

	/**
	 * @return true when warnings are logged
	 */
	public static boolean isWarnEnabled() {
		return LEVEL <= Log.WARN;
	}

	/**
	 * Logs a message, prefixed with the calling method.
	 */
	public static void log(String pMessage) {
		if (isLogEnabled()) {
			Log.println(LEVEL, TAG, caller() + pMessage);
		}
	}

	/**
	 * Logs a message built by {@link String#format(String, Object...)}.
	 */
	public static void flog(String pFormat, Object... pArgs) {
		if (isLogEnabled()) {
			Log.println(LEVEL, TAG, caller() + String.format(pFormat, pArgs));
		}
	}

	/**
	 * Logs a warning.
	 */
	public static void warn(String pMessage) {
		if (isWarnEnabled()) {
			Log.w(TAG, caller() + pMessage);
		}
	}

	/**
	 * Logs an error.
	 */
	public static void error(String pMessage) {
		Log.e(TAG, caller() + pMessage);
	}

	/**
	 * Logs an error with its cause.
	 */
	public static void error(String pMessage, Throwable pThrowable) {
		Log.e(TAG, caller() + pMessage, pThrowable);
	}

	private static String caller() {
		StackTraceElement[] lStackTrace = Thread.currentThread().getStackTrace();
		for (int i = 1; i < lStackTrace.length; i++) {
			if (!lStackTrace[i].getClassName().equals(Logger.class.getName())) {
				return lStackTrace[i].getClassName() + "." + lStackTrace[i].getMethodName() + ": ";
			}
		}
		return "";
	}
}
