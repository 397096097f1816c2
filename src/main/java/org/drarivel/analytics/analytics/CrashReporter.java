package org.drarivel.analytics.analytics;

import android.content.Context;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;

import org.drarivel.analytics.utils.AgentUtils;

/*
 * CrashReporter - 错误管理器 Transfers execution to custom exception handler
 * after the occurrence of a Fatal Error.
 */
final class CrashReporter implements Thread.UncaughtExceptionHandler {

	private static CrashReporter instance;
	private Context context;
	// 之前的默认处理器 (Android 的处理器结束进程), 记录之后交给它
	private Thread.UncaughtExceptionHandler defaultHandler;

	/**
	 * Lazily creates the one shared handler. It is synchronized so that two first callers get the
	 * same object.
	 */
	public static synchronized CrashReporter getInstance() {
		if (null != instance) {
			return instance;
		}
		instance = new CrashReporter();
		return instance;
	}

	/**
	 * This sets the handler for uncaught exceptions on every thread and keeps the one it replaces;
	 * a repeated init keeps the first one. uncaughtException reads context, so context must be set
	 * here first.
	 */
	public final void init(final Context context) {
		this.context = context;
		if (Thread.getDefaultUncaughtExceptionHandler() != this) {
			defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
		}
		Thread.setDefaultUncaughtExceptionHandler(this);
	}

	/** 自定义异常处理,收集错误信息保存到Preferences */
	@Override
	public final void uncaughtException(Thread t, Throwable e) {

		DeviceInfo info = DeviceInfo.getInstance(context);
		String[] version = DeviceInfo.getVersionInfo(context);
		String result = "";
		String deviceID = info.getDeviceId();
		String resolution = info.getScreenResolution();
		String imsi = DeviceInfo.getDeviceIMSI();

		ErrorInfo errInfo = new ErrorInfo();
		errInfo.setAppID(AnalyticsAgent.appId);// 应用ID
		errInfo.setBundleID(context.getPackageName());// 应用Bundle ID
		// version[1] is the versionName. If the package lookup failed it stays null, and
		// the concatenation gives "Vnull".
		errInfo.setAppVersion("V" + version[1]);// APP版本号
		errInfo.setAppStoreID(AnalyticsAgent.appStoreId);// APPStore ID
		errInfo.setDeviceID(deviceID);// 国际移动用户识别码(设备ID)
		errInfo.setDeviceIMSI(imsi);// 移动用户识别码(手机ID)
		errInfo.setMobileOS("02");// 移动终端操作系统
		errInfo.setSDKversion(AnalyticsAgent.getSDKVersion());// SDK版本
		errInfo.setDeviceBrand(android.os.Build.BRAND);// 移动终端品牌
		errInfo.setDeviceModel(android.os.Build.MODEL);// 移动终端型号
		errInfo.setDeviceOSVersion(android.os.Build.VERSION.RELEASE);// 系统版本号
		errInfo.setDeviceResolution(resolution);// 移动端分辨率
		errInfo.setNetWorkType(info.getNetworkTypeName());// 网络环境

		// Renders the full stack trace as text. Closing the PrintWriter flushes it into the
		// StringWriter before toString is called.
		Writer writer = new StringWriter();
		PrintWriter pw = new PrintWriter(writer);
		e.printStackTrace(pw);
		pw.close();
		String error = writer.toString();

		errInfo.setErrorMessage(error);// 错误信息
		errInfo.setErrorTime(AgentUtils.getCurrentTime());// 错误发生时间

		HttpPrefs pref = new HttpPrefs("org.drarivel.analytics.analytics", context);
		synchronized (AnalyticsAgent.queueLock) {
			result = pref.getStringValue("errorData");

			// 从Preferences取出数据,处理
			if (result.equals("")) {
				result = errInfo.toString();
				pref.putString("errorData", result);
			} else {
				// This report is appended after a comma to the text read from preferences.
				result = result + "," + errInfo.toString();
				pref.putString("errorData", result);
			}
		}
		if (defaultHandler != null) {
			defaultHandler.uncaughtException(t, e);
		}
	}
}
