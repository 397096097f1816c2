/*
 * Thin wrappers over android.util.Log that print under the single "Analytics" tag, and only while
 * AnalyticsAgent.debugMode is true; otherwise every call is dropped. The info, error and debug
 * levels are public, while verbose and warn are private.
 */
package org.drarivel.analytics.analytics;

import android.util.Log;

/**
 * 控制台Log输出 封装了Logger的明细报表的基本输出方法
 */
public final class AnalyticsLogger {

	/* tag */
	private static final String TAG = "Analytics";

	/**
	 * info信息输出 @param - string 信息
	 */
	public static void logInfo(final String string) {
		// The flag is read on every call, so turning debug mode on or off takes effect from the
		// next message.
		if (AnalyticsAgent.debugMode) {
			Log.i(TAG, string);
		}
	}

	/**
	 * error信息输出 @param - string 信息
	 */
	public static void logError(final String string) {
		if (AnalyticsAgent.debugMode) {
			Log.e(TAG, string);
		}
	}
	
	@SuppressWarnings({ "unused" })
	private static void logVerbose(final String string) {
		if (AnalyticsAgent.debugMode) {
			Log.v(TAG, string);
		}
	}
	
	/**
	 * debug信息输出 @param - string 信息
	 */
	public static void logDebug(final String string) {
		if (AnalyticsAgent.debugMode) {
			Log.d(TAG ,string);
		}
	}
	@SuppressWarnings({ "unused" })
	private static void logWarn(final String string) {
		if (AnalyticsAgent.debugMode) {
			Log.w(TAG,string);
		}
	}
}
