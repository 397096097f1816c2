/*
 * Runs one upload or start-up task as a Thread, chosen by the task type given to the constructor.
 * Types 0, 1 and 3 each post one stored queue string (event, behaviour or error data) from
 * HttpPrefs, and trim it once the server answers status "success". Type 2 resolves and caches the
 * user IP and posts a device-info record. Type 4 records first-install data, fetches the server
 * configuration, sets AnalyticsAgent.sdkEnabled and arranges later uploads through
 * AnalyticsAgent.upEvent. The whole task holds AnalyticsAgent.lock.
 */
package org.drarivel.analytics.analytics;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.drarivel.analytics.utils.AgentUtils;

/**
 * 发送http请求线程类
 * 
 */
final class ReportThread extends Thread {

	private Context context;
	/**
	 * 0 events, 1 behaviour data, 2 start-up info, 3 errors, 4 configuration; any other value does
	 * nothing but still takes the lock.
	 */
	private int taskType;
	/**
	 * Set in type 4 from the server's interval in minutes, stored in milliseconds, and read from
	 * the timer thread.
	 */
	private long reportInterval;
	private long lastReportTime;

	/**
	 * @param context
	 * @param taskType
	 *            任务类型
	 */
	public ReportThread(Context context, int taskType) {
		this.taskType = taskType;
		this.context = context;
	}

	/**
	 * 上报成功后从队列中删去已上报的记录; 上报期间追加在后面的记录留在队列中
	 */
	private static void removeUploaded(HttpPrefs httpPrefs, String queue, String uploaded) {
		// The queue may have grown while the upload ran, so instead of clearing it this cuts the
		// uploaded prefix and one leading comma. Example: uploaded "a" and the queue is now "a,b";
		// substring(1) gives ",b", and replaceFirst leaves "b". It relies on the queue still
		// starting with the uploaded text. Holding queueLock keeps the read and the write together
		// against other code holding that lock.
		synchronized (AnalyticsAgent.queueLock) {
			httpPrefs.putString(queue, httpPrefs.getStringValue(queue)
					.substring(uploaded.length()).replaceFirst("^,", ""));
		}
	}

	@Override
	public final void run() { 

		super.run();
		// Held for the whole task, network calls included, so a second ReportThread using this
		// lock waits until this one finishes.
		synchronized (AnalyticsAgent.lock) {

			final HttpPrefs httpPrefs = new HttpPrefs(
					"org.drarivel.analytics.analytics", context);

			String httpResult = null;
			DeviceInfo deviceInfo = DeviceInfo.getInstance(context);
			String deviceImei = deviceInfo.getDeviceId();
			switch (taskType) {

			case 0:// 发送事件信息
				// 提取SharePreference中的事件信息
				String updateEventData = httpPrefs.getStringValue("eventData");
				if (!updateEventData.equals("")) {
					String uploadServicePath = AnalyticsAgent.getServer() + "/dms/dc/anEvent/byData/";
					try {
						// The path ends with the encoded "appId:appKey" pair. An exception from
						// encoding or posting leaves httpResult null, and the queue is kept for a
						// later run.
						uploadServicePath += AgentUtils
								.encode(AnalyticsAgent.appId + ":" + AnalyticsAgent.appKey);
						httpResult = HttpPrefs.postEvent(uploadServicePath,
								deviceImei, updateEventData, 0,
								AnalyticsAgent.appId);
					} catch (Exception e) {

						e.printStackTrace();
					}
					if (httpResult != null && httpResult != "") {

						JSONTokener jsonParser = new JSONTokener(httpResult);
						// 将JSON数据转化为JSONObject对象
						JSONObject info = null;

						try {
							info = new JSONObject(jsonParser);

							// Only status "success" removes the sent records. Any other status, or
							// a reply without a status, leaves the queue as it is, so the data
							// goes again next time.
							if (info.getString("status").equals(
									"success")) {
								removeUploaded(httpPrefs, "eventData", updateEventData);
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}

					}
				}

				break;

			case 1:// 发送用户行为数据
				String updateBeHaviorData = httpPrefs.getStringValue("behavior");
				if (!updateBeHaviorData.equals("")) {
					String uploadServicePath = AnalyticsAgent.getServer() + "/dms/dc/anEvent/byData/";
					try {
						uploadServicePath += AgentUtils.encode(AnalyticsAgent.appId
								+ ":" + AnalyticsAgent.appKey);
						httpResult = HttpPrefs.postEvent(uploadServicePath,
								deviceImei, updateBeHaviorData, 1, AnalyticsAgent.appId);
					} catch (Exception e) {

						e.printStackTrace();
					}
					if (httpResult != null && httpResult != "") {

						JSONTokener jsonParser = new JSONTokener(httpResult);
						JSONObject info = null;
						try {
							info = new JSONObject(jsonParser);
							if (info.getString("status").equals(
									"success")) {
								removeUploaded(httpPrefs, "behavior", updateBeHaviorData);
							} 
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				}
				break;

			case 2:
				// 获得用户IP
				String start_ip = httpPrefs.getStringValue("start_ip");
				// A cached IP skips the lookup. The first reply carrying "IP" is saved under
				// "start_ip" and reused after that.
				if (start_ip != "") {
					AnalyticsAgent.userIp = start_ip;
				} else {
					String ipPath = AnalyticsAgent.getServer() + "/dms/dc/startup/getIP";
					try {
						httpResult = HttpPrefs.executeGet(ipPath, null);
					} catch (Exception e) {
					}
					if (httpResult != null && httpResult != "") {

						JSONTokener jsonParser = new JSONTokener(httpResult);
						JSONObject info = null;
						try {
							info = new JSONObject(jsonParser);
							AnalyticsAgent.userIp = info
									.getString("IP");
							httpPrefs.putString("start_ip",
									AnalyticsAgent.userIp);
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				}

				// The second entry of getVersionInfo is taken as the version number and sent with
				// a leading "V".
				String[] version = DeviceInfo.getVersionInfo(context);
				String version_number = version[1];
				String screenResolution = deviceInfo.getScreenResolution();
				String imsi = DeviceInfo.getDeviceIMSI();
								
				String phonenumber = deviceInfo.getPhoneNumber();
				AppInfo appInfo = new AppInfo();
				appInfo.setAppID(AnalyticsAgent.appId);
				appInfo.setUserID(AnalyticsAgent.userId);
				appInfo.setAppVersion("V" + version_number); 
				appInfo.setAppStoreID(AnalyticsAgent.appStoreId);
				appInfo.setBundleID(context.getPackageName());
				appInfo.setDeviceID(deviceImei);
				appInfo.setDeviceIMSI(imsi);
				appInfo.setMobilePhoneNumber(phonenumber);
				appInfo.setDeviceBrand(Build.BRAND);
				appInfo.setDeviceModel(Build.MODEL);
				appInfo.setMobileOS("02");
				appInfo.setSDKversion(AnalyticsAgent.getSDKVersion());
				appInfo.setDeviceOSVersion(Build.VERSION.RELEASE);
				appInfo.setDeviceResolution(screenResolution);
				appInfo.setLongitude(DeviceInfo.savedLongitude);
				appInfo.setLatitude(DeviceInfo.savedLatitude);
				appInfo.setDeviceStatus("1");
				appInfo.setUserActiveIP(AnalyticsAgent.userIp);
				appInfo.setAppActiveTime(AnalyticsAgent.appActiveTime); 
				String startUpUrl = AnalyticsAgent.getServer() + "/dms/dc/startup/deviceInfo/";
				try {
					startUpUrl += AgentUtils.encode(AnalyticsAgent.appId
							+ ":" + AnalyticsAgent.appKey);
					// The reply is not checked; the device info is posted once per run with no
					// retry.
					httpResult = HttpPrefs.postStartUp(startUpUrl,
							AnalyticsAgent.appId, deviceImei,
							appInfo.toString());

				} catch (Exception e) {

				}
				break;

			case 3:
				String updateErrorData = httpPrefs.getStringValue("errorData");
				if (!updateErrorData.equals("")) {
					String uploadServicePath = AnalyticsAgent.getServer() + "/dms/dc/anError/byData/";
					try {
						uploadServicePath += AgentUtils.encode(AnalyticsAgent.appId
								+ ":" + AnalyticsAgent.appKey);
						httpResult = HttpPrefs.postError(uploadServicePath,
								deviceImei, updateErrorData, AnalyticsAgent.appId);
					} catch (Exception e) {

					}

					if (httpResult != null && httpResult != "") {
						JSONTokener jsonParser = new JSONTokener(httpResult);
						JSONObject info = null;

						try {
							info = new JSONObject(jsonParser);

							if (info.getString("status").equals(
									"success")) {
								removeUploaded(httpPrefs, "errorData", updateErrorData);
							}
						} catch (JSONException e) {

							e.printStackTrace();
						}
					}
				}
				break;
			case 4:

				// parseBoolean gives true only for "true" in any case, so a missing key counts as
				// a first install.
				boolean isFirst = Boolean.parseBoolean(httpPrefs
						.getStringOrDefault("isFirst", "true"));
				if (isFirst) {
					Log.i("", "首次安装并缓存用户激活时间");
					// On first install the current time becomes the activation time and is cached.
					// Later runs read it back from "appActiveTime".
					AnalyticsAgent.appActiveTime = AgentUtils.getCurrentTime();
					// 缓存首次安装时间
					httpPrefs.putString("appActiveTime",
							AnalyticsAgent.appActiveTime);
					String sessionID = UUID.randomUUID().toString()
							.replace("-", "");
					httpPrefs.putString("sessionID", sessionID);
				} else {
					AnalyticsAgent.appActiveTime = httpPrefs.getStringValue(
							"appActiveTime");
				}

				// 初始化奔溃日志处理类
				CrashReporter crashReporter = CrashReporter.getInstance();
				crashReporter.init(context.getApplicationContext());

				// 查询用户相关的配置信息
				String appInfoPath = AnalyticsAgent.getServer() + "/dms/dc/startup/getconf/";

				try {
					appInfoPath += AgentUtils.encode(AnalyticsAgent.appId
							+ ":" + AnalyticsAgent.appKey);
					httpResult = HttpPrefs.postAppInfo(appInfoPath,
							AnalyticsAgent.appId, deviceImei);
				} catch (Exception e) {
					// If the config request throws, the SDK stays enabled and the steps below are
					// skipped, because httpResult is null.
					AnalyticsAgent.sdkEnabled = true;
				}
				// 返回状态
				String status = null;
				// 上报间隔（分钟）
				String intervaltime = "";
				// 上报方式
				// 0启动时上报；
				// 1启动时上报，并在一小时内的随机时间发送"RT"广播；
				// 2按间隔时间定时上报
				String reportMethod = null;

				if (httpResult != null && httpResult != "") {

					JSONTokener jsonParser = new JSONTokener(httpResult);
					JSONObject info = null;

					try {
						info = new JSONObject(jsonParser);
						httpPrefs.putString("status",
								info.getString("status"));
						httpPrefs.putString("newAppUrl",
								info.getString("newAppUrl"));
						httpPrefs.putString("reportMethod",
								info.getString("reportMethod"));
						reportMethod = info.getString("reportMethod");
						// 重新生成SessionID
						httpPrefs.putString("sessionID", UUID.randomUUID().toString()
								.replace("-", ""));

						// Status is read after the other keys. If any earlier getString throws,
						// status stays null and the SDK is disabled below.
						status = info.getString("status");
						intervaltime = info.getString("intervaltime");
					} catch (JSONException e) {

					}
					if ("success".equals(status)) {

						AnalyticsAgent.sdkEnabled = true;
						// 首次安装时记录014事件
						if (isFirst) {
							// On first install only, a behaviour record with operate type "014" is
							// recorded and the time is saved as "start_up_time", which mode 2 uses
							// as its starting point.
							final BeHaviorInfo behaviorInfo = new BeHaviorInfo();
							behaviorInfo.setOperateType("014");
							AnalyticsAgent.setEvent(context, behaviorInfo);

							httpPrefs.putString("start_up_time",
									String.valueOf(System.currentTimeMillis()));
						}
						if (!AnalyticsAgent.debugMode) {
							Intent intent = new Intent();

							// 启动时上报方式
							if (reportMethod.equals("0")) {
								AnalyticsAgent.upEvent(context,
										0);
								AnalyticsAgent.upEvent(context,
										1);
								AnalyticsAgent.upEvent(context,
										3);
							} else if (reportMethod.equals("1")) {
								// 在一小时内的随机时间发送Action为"RT"的广播
								long tempTime = (long) (Math.random() * AlarmManager.INTERVAL_HOUR);// 毫秒数
								// tempTime lies in [0, one hour) in milliseconds; for example,
								// Math.random of 0.25 gives 900000 ms, fifteen minutes from now.
								intent.setAction("RT");
								PendingIntent pIntent = PendingIntent
										.getBroadcast(context, 0, intent, 0);
								AlarmManager alarm = (AlarmManager) context
										.getSystemService(Context.ALARM_SERVICE);
								alarm.set(AlarmManager.RTC_WAKEUP,
										System.currentTimeMillis() + tempTime,
										pIntent);
								AnalyticsAgent.upEvent(context,
										0);
								AnalyticsAgent.upEvent(context,
										1);
								AnalyticsAgent.upEvent(context,
										3);
							} else if (reportMethod.equals("2")) {

								try {

									// Minutes to milliseconds: "5" gives 5 × 60 × 1000 = 300000.
									// Text that isn't a number falls back to one hour.
									reportInterval = Long
											.parseLong(intervaltime) * 60 * 1000;

								} catch (NumberFormatException e) {
									// 返回参数不正确时使用默认间隔（一小时）
									reportInterval = 60 * 60 * 1000;
								}

								// Starts from the saved "start_up_time", or from now if none is
								// saved, so the first timed upload comes one interval after that
								// time.
								lastReportTime = Long.parseLong(httpPrefs
										.getStringOrDefault("start_up_time",
												String.valueOf(System
														.currentTimeMillis())));
								// One Timer is shared through AnalyticsAgent; each type-4 run in
								// mode 2 schedules one more task on it.
								if (AnalyticsAgent.timer == null) {

									AnalyticsAgent.timer = new Timer();
								}

								TimerTask timerTask = new TimerTask() {
									@Override
									public final void run() {
										// Checked every 5 s. With an interval of 300000 and
										// lastReportTime T, the first check after T + 300000
										// uploads and moves lastReportTime to now.
										if (System.currentTimeMillis()
												- lastReportTime > reportInterval) {
											AnalyticsAgent.upEvent(
													context, 0);
											AnalyticsAgent.upEvent(
													context, 1);
											AnalyticsAgent.upEvent(
													context, 3);
											// Saving the time lets the next start continue the
											// interval instead of restarting it.
											httpPrefs.putString(
													"start_up_time",
													String.valueOf(System
															.currentTimeMillis()));
											lastReportTime = System
													.currentTimeMillis();
										}
									}
								};
								AnalyticsAgent.timer.schedule(timerTask, 5000, 5000);
							}
						}
					} else {

						AnalyticsAgent.sdkEnabled = false;
					}
				}

				break;

			default:
				break;

			}
		}

	}

}
