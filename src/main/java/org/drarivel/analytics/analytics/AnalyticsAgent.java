/*
 * Builds Android analytics records and queues them as comma-joined strings in a preferences store,
 * where ReportThread picks them up for upload. All state is static. Identity fields are filled
 * lazily: the stored preference wins, and AgentUtils.getValue supplies the fallback. Most public
 * entry points post their work to one background HandlerThread, so records are built and
 * preferences written in posting order, off the caller's thread. Page views come from paired
 * calls: recordPageEnd stores the view being left and a timestamp, then recordPageView on the next
 * page decides whether the session continues and, if it does, queues the shared record.
 */
package org.drarivel.analytics.analytics;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;

import java.text.ParseException;
import java.util.Timer;
import java.util.UUID;

import org.json.JSONObject;
import org.json.JSONTokener;
import org.drarivel.analytics.utils.AgentUtils;

public class AnalyticsAgent {
	protected static String appId ;
	protected static String appKey;
	protected static String userId;
	protected static String appStoreId;
	protected static String userIp = "";
	private static String userName;
	protected static Timer timer;
	protected static Object lock = new Object();
	// 上报队列 eventData, behavior, errorData 的读写锁, 上报的网络请求期间不持有
	protected static Object queueLock = new Object();
	/**
	 * Created in the static block below, so every posted Runnable runs one at a time, in posting
	 * order, on the "AnalyticsAgent" thread.
	 */
	private static Handler handler ;
	
	protected static boolean debugMode = false;	
	/**
	 * A single record reused for every page view. recordPageEnd sets its from-view, and
	 * recordPageView fills in the now-view and queues it, so both must run on the handler thread.
	 */
	private static OperateRecord pageViewInfo = new OperateRecord();
	/**
	 * When true, onResume/onPause drive page tracking with the activity's local class name; when
	 * false, only onPageStart/onPageEnd do.
	 */
	private static boolean pageMode = true;//手工和自动的切换标记
	protected static String appActiveTime;
	/**
	 * Held in milliseconds. recordPageView raises any value of 0 or below 30000 to 30000 the first
	 * time it runs; for example, setSessionContinueMills(10) gives 10000, which is then lifted to
	 * 30000.
	 */
	private static long sessionContinueMillis = 0;     //session计时
	static {
		// The thread is started before its Looper is taken, so handler is usable as soon as the
		// class is initialised.
		final HandlerThread handlerThread = new HandlerThread("AnalyticsAgent");
		handlerThread.start();
		handler = new Handler(handlerThread.getLooper());
		
	}
	static AppStarter appStarter = new AppStarter() {
		public void startWithAppKey(Context context) {
			ReportThread thread = new ReportThread(context,
					2);
			thread.start();
		}
	};
	

	/**
	 * <P>
	 * 启动分析SDK
	 * 
	 * @param context
	 *            ：Current context
	 */
	public static void startWithAppKey(final Context context) {
		// Set synchronously, before any of the posted work below runs.
		DeviceInfo.enabled = true;
		AnalyticsLogger.logInfo("startWithAppKey");

		// Each identity field is resolved only while still null, so a value given through a setter
		// before this task runs is kept. Otherwise the preference value is read, with
		// AgentUtils.getValue as its default.
		handler.post(new Runnable() {
			public void run() {
				HttpPrefs pref = new HttpPrefs("org.drarivel.analytics.analytics",
						context);
				if (appId ==null) {
					appId = pref.getStringOrDefault("appId",
							AgentUtils.getValue(context, "appid"));

				}
				if (appKey ==null) {
					appKey = pref.getStringOrDefault("appKey",
							AgentUtils.getValue(context, "appkey"));
				}
				if (appStoreId==null) {
					appStoreId = pref.getStringOrDefault("appStoreID",
							AgentUtils.getValue(context, "appStoreID"));
				}
				

				if (userId == null) {
					userId = pref.getStringOrDefault("userid",
							AgentUtils.getValue(context, "userid"));
				}
				AnalyticsLogger.logInfo("appId===" + appId +",appkey====="+appKey +",appStoreID====="+appStoreId);
				
				// Location updates start here so DeviceInfo.longitude/latitude can be filled for
				// records built later.
				DeviceInfo deviceinfo = new DeviceInfo(context);
				deviceinfo.startLocationUpdates();
				ReportThread thread = new ReportThread(context,
						4);
				thread.start();//无userid情况下也发送
			}
			
		});
		

		// Posted to the same handler, so this type-2 report starts at least five seconds later and
		// never before the setup task above has finished.
		handler.postDelayed(new Runnable() {
			public void run() {
				ReportThread thread = new ReportThread(context,
						2);
				thread.start();
			}
		},5000);
		
	}

	interface AppStarter {
		public void startWithAppKey(Context context);
	}

	/**
	 * Uses the cached IP while it is under one hour old (3600000 ms); for example, saved 30
	 * minutes ago gives 1800000 < 3600000, so no request is made. With no stored time, the default
	 * is now, so the age is 0.
	 */
	private static void loadIp(HttpPrefs pref) {
		// 取得IP
		
		Long ctime = System.currentTimeMillis();
		
		String saveIpTimeStr = pref.getStringOrDefault("save_ip_time", String.valueOf(ctime));
		Long saverIpTime = Long.parseLong(saveIpTimeStr);
		String saveIp = pref.getStringValue("ip");
		if (saveIp !="" && (ctime - saverIpTime) < 3600000) {		//当前ip在一小时以内,读取本地ip
			userIp =saveIp;
			return;
		} else {
			try {
				String url = getServer() + "/dms/dc/startup/getIP";
				// The response must be a JSON object with an "IP" member. Any network, parsing or
				// cast failure lands in the empty catch, which leaves userIp at its previous value
				// ("" at first) and leaves the cache unchanged.
				String result = HttpPrefs.executeGet( url,
						null);
				if (result == null || result =="") {
					// An empty response returns without touching the cache, so the next call tries
					// the request again.
					return;
				}
				JSONTokener jsonParser = new JSONTokener(result);

				JSONObject json = (JSONObject) jsonParser.nextValue();
				userIp = json.getString("IP");
				// The time and IP are stored together only after a successful parse, which keeps
				// the one-hour check consistent with the stored IP.
				pref.putString("save_ip_time", String.valueOf(System.currentTimeMillis()));
				pref.putString("ip", userIp);
			} catch (Exception ex) {

			}
		}
	}

	/**
	 * <P>
	 * 开启调试模式
	 */
	public static void setDebugMode(boolean openDebugMode) {
		// When true, recordViewInfo and recordBehavior call upEvent right after queuing, instead
		// of leaving the data for a later report.
		debugMode = openDebugMode;
	}

	/**
	 * <P>
	 * 设置手工、自动模式
	 * 
	 * @param auto
	 */
	public static void setPageMode(boolean auto) {
		pageMode = auto;
	}

	/**
	 * DMS 服务器地址, 系统属性 dms.server 可指向其他服务器
	 */
	protected static String getServer() {
		// loadIp is the only caller shown; the system property replaces the default address when
		// it is set.
		return System.getProperty("dms.server", "http://203.0.113.10");
	}

	// SDK 版本号
	protected static String getSDKVersion() {
		return "0.1.1";
	}
	
	/**
	 * <P>
	 * 获取设备ID
	 * 
	 * @return
	 */
	public static String getDeviceId(Context context) {
		return DeviceInfo.getInstance(context).getDeviceId();
	}

	/**
	 * <p>
	 * 设置用户姓名
	 * 
	 * @param context
	 * @param username
	 */
	public static void setUserName(final Context context, final String username) {
		// The in-memory field changes at once, while the preference write is posted to the handler
		// thread, where it is ordered after any earlier posted work. The "username" key is the one
		// the record builders read.
		userName = username;
		handler.post(new Runnable() {
			
			@Override
			public void run() {
				
				HttpPrefs info = new HttpPrefs("org.drarivel.analytics.analytics",context);
				info.putString("username", username);
			}
		});
	}
	
	/**
	 * <p>
	 * 设置用户ID
	 * 
	 * @param context
	 * @param userid
	 */
	public static void setUserId(final Context context, final String userid) {
		// The "userid" key matches the one startWithAppKey and the record builders read back when
		// userId is null.
		userId = userid;
		handler.post(new Runnable() {
			
			@Override
			public void run() {
				
				HttpPrefs info = new HttpPrefs("org.drarivel.analytics.analytics",context);
				info.putString("userid", userid);
			}
		});
		
	}

	/**
	 * <p>
	 * 设置AppID
	 * 
	 * @param context
	 * @param appID
	 * @return void
	 */
	public static void setAppID(final Context context, final String appID) {
		// Stored under "appId", the key every lazy lookup in this class reads.
		appId = appID;
		handler.post(new Runnable() {
			
			@Override
			public void run() {
				
				HttpPrefs info = new HttpPrefs("org.drarivel.analytics.analytics",context);
				info.putString("appId", appID);
			}
		});
	}

	/**
	 * <p>
	 * 设置AppKey
	 * 
	 * @param context
	 * @param appkey
	 * @return void
	 */
	public static void setAppKey(final Context context, final String appkey) {
		// Stored under "appKey", the same key startWithAppKey and upEvent fall back to.
		appKey = appkey;
		handler.post(new Runnable() {
			
			@Override
			public void run() {
				
				HttpPrefs info = new HttpPrefs("org.drarivel.analytics.analytics",context);
				info.putString("appKey", appkey);
			}
		});
	}

	/**
	 * <p>
	 * 设置AppStoreID
	 * 
	 * @param context
	 * @param appStoreID
	 * @return void
	 */
	public static void setAppStoreID(final Context context, final String appStoreID) {
		// Stored under "appStoreID", the same key the lazy lookups read.
		appStoreId = appStoreID;
		handler.post(new Runnable() {
			
			@Override
			public void run() {
				
				HttpPrefs info = new HttpPrefs("org.drarivel.analytics.analytics",context);
				info.putString("appStoreID", appStoreID);
			}
		});
	}
	/**
	 * <p>
	 * 设置session超时时间间隔，单位是秒
	 * 
	 * @param seconds
	 * @return void
	 */
	public static void setSessionContinueMills(int seconds)
	{
		// The product is computed in int, so inputs above 2147483 seconds wrap before widening to
		// long.
		sessionContinueMillis = seconds*1000;
	}
	/**
	 * <P>
	 * 重置本地状态,停止位置更新,同时关闭定时器。
	 * 
	 * @param context
	 */
	public static void clear(Context context) {
		DeviceInfo.getInstance(context);
		DeviceInfo.stopLocationUpdates();
		HttpPrefs info = new HttpPrefs(
				"org.drarivel.analytics.analytics", context);
		// The preference write happens synchronously on the caller's thread, not through the
		// handler.
		info.putString("isFirst", "false");
	
		// With this false, setEvent, onResume, onPause, onPageStart and onPageEnd return without
		// posting anything.
		sdkEnabled = false;
		if (timer != null) {
			timer.cancel();
			timer = null;
		}
	}
	
	/**
	 * Runs on the handler thread. It refreshes the IP, fills any null identity field, stamps the
	 * record with device, location, network and session data, and appends it to "eventData".
	 */
	private static void recordViewInfo(OperateRecord record, Context context)
	{

		AnalyticsLogger.logInfo("setIntent");

		HttpPrefs pref = new HttpPrefs("org.drarivel.analytics.analytics",
				context);
		loadIp(pref);				//加载ip地址

		if (appId == null) {
			appId = pref.getStringOrDefault("appId",
					AgentUtils.getValue(context, "appid"));

		}
		if (appKey == null) {
			appKey = pref.getStringOrDefault("appKey",
					AgentUtils.getValue(context, "appkey"));
		}
		if (appStoreId==null) {
			appStoreId = pref.getStringOrDefault("appStoreID",
					AgentUtils.getValue(context, "appStoreID"));
		}
	


		if (userId == null) {
			userId = pref.getStringOrDefault("userid",
					AgentUtils.getValue(context, "userid"));
		}
		if (userName == null) {
			userName = pref.getStringOrDefault("username",
					AgentUtils.getValue(context, "username"));
		}
		DeviceInfo deviceinfo = new DeviceInfo(context);
		// Element 1 of the version array gets a "V" prefix; for example, "1.2" becomes "V1.2".
		String phoneVersion = DeviceInfo.getVersionInfo(context)[1];
		String phone_id = deviceinfo.getDeviceId();
		String resolution = deviceinfo.getScreenResolution();
	
		String imsi = DeviceInfo.getDeviceIMSI();
		
		record.setAppID(appId);
		record.setUserIP(userIp);
		record.setUserID(userId);
		record.setUserName(userName);
		record.setOperateTime(AgentUtils.getCurrentTime());
		record.setAppVersion("V" + phoneVersion);
		record.setAppStoreID(appStoreId);
		record.setBundleID(context.getPackageName());
		record.setDeviceID(phone_id);
		record.setDeviceIMSI(imsi);
		record.setMobileOS("02");
		record.setSDKversion(getSDKVersion());
		record.setDeviceBrand(android.os.Build.BRAND);
		record.setDeviceModel(android.os.Build.MODEL);
		record.setDeviceOSVersion(android.os.Build.VERSION.RELEASE);
		record.setDeviceResolution(resolution);
		
		record.setLongitude(DeviceInfo.longitude);
		record.setLatitude(DeviceInfo.latitude);
		
		record.setNetWorkType(deviceinfo.getNetworkTypeName());
		// The session ID generateSessionId last stored, shared by every record built until a new
		// session starts.
		record.setSessionID(pref.getStringValue("sessionID"));
		
		String newEvent = "";
		// The read and write form one step under queueLock, so no other holder of the lock can
		// replace the queue in between. For example, a queue of "A" plus a new record "B" becomes
		// "A,B".
		synchronized (queueLock) {
			if ((newEvent = pref.getStringValue("eventData")).equals("")) {
				pref.putString("eventData", record.toString());
			} else {
				pref.putString("eventData", newEvent + "," + record.toString());
			}
		}
		if (debugMode)				//调试模式，直接上报
		{
			// Operate type 0 is the one used right after a page record is queued.
			upEvent(context,0);
		}

	}
	
	
	/**
	 * <P>
	 * 记录用户某些事件
	 * @param context		//Application's context
	 * @param beHaviorInfo  ：record the user behavior.
	 */
	public static void setEvent(final Context context,
			final BeHaviorInfo beHaviorInfo) {
		AnalyticsLogger.logInfo("setEvent");
		// When the SDK is disabled, the event is dropped without a log of the drop.
		if (sdkEnabled) {
			Runnable postEventinfoRunnable = new Runnable() {
				public void run() {
					recordBehavior(context,beHaviorInfo);
				}
			};	
			handler.post(postEventinfoRunnable);
		}
	}
	/**
	 * Follows the same steps as recordViewInfo, except that it sets no bundle ID and appends to
	 * the "behavior" queue.
	 */
	private static void recordBehavior(Context context,
			final BeHaviorInfo beHaviorInfo)
	{
		
		
		HttpPrefs pref = new HttpPrefs("org.drarivel.analytics.analytics",
				context);
		loadIp(pref);			//读取ip


		if (appId == null) {
			appId = pref.getStringOrDefault("appId",
					AgentUtils.getValue(context, "appid"));

		}
		if (appKey == null) {
			appKey = pref.getStringOrDefault("appKey",
					AgentUtils.getValue(context, "appkey"));
		}
		if (appStoreId==null) {
			appStoreId = pref.getStringOrDefault("appStoreID",
					AgentUtils.getValue(context, "appStoreID"));
		}
	


		if (userId == null) {
			userId = pref.getStringOrDefault("userid",
					AgentUtils.getValue(context, "userid"));
		}
		if (userName == null) {
			userName = pref.getStringOrDefault("username",
					AgentUtils.getValue(context, "username"));
		}
		DeviceInfo deviceinfo = new DeviceInfo(context);
		String phoneVersion = DeviceInfo.getVersionInfo(context)[1];
		String phone_id = deviceinfo.getDeviceId();
		String resolution = deviceinfo.getScreenResolution();

		String imsi = DeviceInfo.getDeviceIMSI();

	
		beHaviorInfo.setAppID(appId);
		beHaviorInfo.setUserIP(userIp);
		beHaviorInfo.setUserID(userId);
		beHaviorInfo.setUserName(userName);
		beHaviorInfo.setOperateTime(AgentUtils.getCurrentTime());
		beHaviorInfo.setAppVersion("V" + phoneVersion);
		beHaviorInfo.setAppStoreID(appStoreId);
		beHaviorInfo.setDeviceID(phone_id);
		beHaviorInfo.setDeviceIMSI(imsi);
		beHaviorInfo.setMobileOS("02");
		beHaviorInfo.setSDKversion(getSDKVersion());
		beHaviorInfo.setDeviceBrand(android.os.Build.BRAND);
		beHaviorInfo.setDeviceModel(android.os.Build.MODEL);
		beHaviorInfo.setDeviceOSVersion(android.os.Build.VERSION.RELEASE);
		beHaviorInfo.setDeviceResolution(resolution);
		
		beHaviorInfo.setLongtitude(DeviceInfo.longitude);
		beHaviorInfo.setLatitude(DeviceInfo.latitude);
		beHaviorInfo.setNetWorkType(deviceinfo.getNetworkTypeName());
		beHaviorInfo.setSessionID(pref.getStringValue("sessionID"));
		
		String newEvent = "";
		synchronized (queueLock) {
			if ((newEvent = pref.getStringValue("behavior")).equals("")) {
				pref.putString("behavior", beHaviorInfo.toString());
			} else {
				pref.putString("behavior", newEvent + "," + beHaviorInfo.toString());
			}
		}
		if (debugMode)				//调试模式，直接上报
		{
			// Operate type 1 is the one used right after a behavior record is queued.
			upEvent(context,1);
		}
	}
	/**
	 * Gates every page and event entry point; clear sets it to false.
	 */
	protected static boolean sdkEnabled = false;
	
	/**
	 * <p>
	 * 自动触发页面Resume 事件。
	 * <p>
	 * 在Activity的OnResume中调用
	 * 
	 */
	public static void onResume(final Context context) {
		AnalyticsLogger.logInfo("onResume");
		if (sdkEnabled) {
			Runnable postOnResumeinfoRunnable = new Runnable() {
				public void run() {
					if (pageMode) {
						// Casts the context to Activity, so onResume must be given an Activity, or
						// the cast fails on the handler thread.
						recordPageView(context,((Activity) context).getLocalClassName());

					}
				}
			};
			handler.post(postOnResumeinfoRunnable);
		}
	}

	/**
	 * <p>
	 * 自动触发页面pause事件。
	 * <p>
	 * 在Activity的OnPause中调用
	 * 
	 */
	public static void onPause(final Context context) {
		AnalyticsLogger.logInfo("onPause");
		if (sdkEnabled) {
			Runnable postOnPauseinfoRunnable = new Runnable() {
				public void run() {
					if (pageMode) {
						// Same Activity precondition as onResume; the class name becomes the
						// from-view for the next page start.
						recordPageEnd(context,((Activity) context).getLocalClassName());
				
					}
				}
			};
			handler.post(postOnPauseinfoRunnable);
		}
	}


	/**
	 * <P>
	 * 手动触发页面View对象Resume事件。
	 * 
	 * <p>
	 * 在页面切换至指定View之前调用。
	 * 
	 * @param context
	 * @param nowView
	 * @return void
	 */
	public static void onPageStart(final Context context,
			final String nowView) {
		if (sdkEnabled) {
			Runnable postOnResumeinfoRunnable = new Runnable() {
				public void run() {
					// Only acts in manual mode, so in automatic mode manual calls are ignored, and
					// the reverse holds for onResume/onPause.
					if (!pageMode) {
						recordPageView(context,nowView);
					}
				}
			};
			handler.post(postOnResumeinfoRunnable);
		}
	}
	
	/**
	 * <P>
	 * 手动触发页面Pause事件。
	 * 
	 * <p>
	 * 在页面离开指定View时调用。
	 * 
	 * @param context
	 * @param fromView
	 * @return void
	 */
	public static void onPageEnd(final Context context,
			final String fromView) {
		if (sdkEnabled)
		{
			Runnable postOnPauseinfoRunnable = new Runnable() {
				public void run() {
					if (!pageMode) {
						recordPageEnd(context,fromView);
						
					}
				}
			};		
			handler.post(postOnPauseinfoRunnable);
		}
	}
	/**
	 * Measures the gap since the last recordPageEnd. For example, with an end at T, a start at
	 * T+45000 and a 30000 limit, 45000 > 30000, so a new session ID is stored. With no stored time
	 * the gap is 0 and the session continues.
	 */
	private static void recordPageView(Context context,String nowView)
	{
		long currenttime = System.currentTimeMillis();
		//记录当前session运行的最新时间
		HttpPrefs pref = new HttpPrefs("org.drarivel.analytics.analytics",
				context);
		String session_save_time_Str = pref.getStringOrDefault("session_save_time", String.valueOf(currenttime));
		long session_save_time = Long.parseLong(session_save_time_Str);
		String oldSessionID = pref.getStringValue("sessionID");
		String newSessionID = oldSessionID;		//新session ID ，默认为原有session
		//若本session 在设定时间内没有操作，视为另外一次session
		if (sessionContinueMillis == 0 || sessionContinueMillis <30000)			//保护程序，session间隔至少为30秒
			sessionContinueMillis = 30000;
		if ((currenttime-session_save_time) > sessionContinueMillis)	//超过设定时间未操作步骤，新建session
		
		{
			try {
				AnalyticsLogger.logDebug("超过一定时间未操作程序,判断为新一次的用户体验");
				newSessionID = generateSessionId(context);
			} catch (ParseException ex) {
				ex.printStackTrace();
			}
		}
						
		// A record is queued only when the stored from-view differs from nowView and this call
		// kept the old session ID; the first page of a new session queues nothing.
		if (pageViewInfo.getFromView() !="" && !pageViewInfo.getFromView().equals(nowView) && newSessionID==oldSessionID) {
			pageViewInfo.setNowView(nowView);	
			recordViewInfo(pageViewInfo,context);
		}
		
	}
	/**
	 * The timestamp written here is what the next recordPageView subtracts to decide whether the
	 * session has lapsed.
	 */
	private static void recordPageEnd(Context context,String fromView)
	{
		HttpPrefs pref = new HttpPrefs("org.drarivel.analytics.analytics",
				context);
		long currenttime = System.currentTimeMillis();
		pref.putString("session_save_time", String.valueOf(currenttime));
		
		pageViewInfo.setFromView(fromView);
	}
	/**
	 * <p>
	 * 重新产生SessionID
	 * 
	 * @return String
	 */
	private static String generateSessionId(Context context) throws ParseException {
		HttpPrefs pref = new HttpPrefs("org.drarivel.analytics.analytics",
				context);
		// A random UUID with its hyphens removed, giving 32 hex characters, persisted so that
		// records built later read it from preferences.
		String sessionID = UUID.randomUUID().toString().replace("-", "");
		pref.putString("sessionID", sessionID);
		
		return sessionID;
		
	}
	
	/**
	 * Can run on the caller's thread or, in debug mode, on the handler thread. It resolves any
	 * null identity field, then starts a new ReportThread for each call, passing operateType
	 * through unchanged.
	 */
	public static void upEvent(final Context context, int operateType) {

		AnalyticsLogger.logInfo("有缓存则发送数据...");
		HttpPrefs pref = new HttpPrefs("org.drarivel.analytics.analytics",
				context);

		if (appId == null) {
			appId = pref.getStringOrDefault("appId",
					AgentUtils.getValue(context, "appid"));

		}
		if (appKey == null) {
			appKey = pref.getStringOrDefault("appKey",
					AgentUtils.getValue(context, "appkey"));
		}
		if (appStoreId==null) {
			appStoreId = pref.getStringOrDefault("appStoreID",
					AgentUtils.getValue(context, "appStoreID"));
		}
	


		if (userId == null) {
			userId = pref.getStringOrDefault("userid",
					AgentUtils.getValue(context, "userid"));
		}
		if (userName == null) {
			userName = pref.getStringOrDefault("username",
					AgentUtils.getValue(context, "username"));
		}
		ReportThread thread = new ReportThread(context, operateType);
		thread.start();
	}

}
