/*
 * Gathers device and environment data for the analytics code: identifiers, phone number, IMSI,
 * screen metrics, app version, connection type and network-based location. getInstance caches one
 * instance holding the first Context it is given. The system managers live in static fields that
 * only the constructor sets, so static methods such as getDeviceIMSI and stopLocationUpdates need
 * an instance to have been created first. startLocationUpdates registers a listener that keeps the
 * public coordinate fields current and, on a first run, persists the first fix to the same
 * preferences file that getDeviceId uses for its fallback UUID. Most lookups turn missing data or
 * exceptions into "".
 */
package org.drarivel.analytics.analytics;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;
import java.util.UUID;

/**
 * 设备信息 封装了一些移动设备的数据
 */
public final class DeviceInfo {

	/**
	 * Set by the location listener on each fix, as decimal text from String.valueOf; stays ""
	 * until the first fix arrives.
	 */
	public static String longitude = "";
	public static String latitude = "";
	/**
	 * Coordinates persisted by the first fix of a first run, read back from preferences after
	 * every fix, so they can differ from the live values above.
	 */
	public static String savedLongitude = "";
	public static String savedLatitude = "";
	// 获取系统服务
	private Context mContext;
	/**
	 * Static so that the static methods can reach them; each constructor call replaces all three,
	 * including calls that bypass getInstance.
	 */
	private static TelephonyManager telephonyManager = null;
	private static LocationManager locationManager = null;
	private static WifiManager wifiManager = null;
	/**
	 * Holds the registered listener so stopLocationUpdates can remove it; null while no updates
	 * are requested.
	 */
	private static LocationListener locationListener = null;
	public static boolean enabled = false;
	private static DeviceInfo instance = null;
	/**
	 * Loaded from the "isFirst" preference each time startLocationUpdates runs and cleared in
	 * memory after the first fix is stored.
	 */
	private static boolean isFirstRun = false;

	/**
	 * Public, so direct construction skips the cached instance but still overwrites the shared
	 * static managers.
	 */
	public DeviceInfo(final Context context) {
		mContext = context;
		telephonyManager = (TelephonyManager) mContext
				.getSystemService(Context.TELEPHONY_SERVICE);
		locationManager = (LocationManager) mContext
				.getSystemService(Context.LOCATION_SERVICE);
		wifiManager = (WifiManager) mContext
				.getSystemService(Context.WIFI_SERVICE);
	}

	public static DeviceInfo getInstance(final Context context) {
		// Lazy creation without synchronization; once an instance exists, the context passed on
		// later calls is ignored.
		if (instance == null) {
			instance = new DeviceInfo(context);
		}
		return instance;
	}

	/** 获取手机电话号码 */
	public final String getPhoneNumber() {
		// Fetches the telephony service again on each call. A null number becomes "", and any
		// exception, such as one from a missing phone permission, also yields "".
		telephonyManager = (TelephonyManager) mContext
				.getSystemService(Context.TELEPHONY_SERVICE);
		try {
			return null == telephonyManager.getLine1Number() ? ""
					: telephonyManager.getLine1Number();
		} catch (Exception e) {
			return "";
		}
	}

	/** 每一分钟城市级定位更新 */
	public final void startLocationUpdates() {
		HttpPrefs pref = new HttpPrefs("org.drarivel.analytics.analytics", mContext);
		// A missing preference defaults to "true". parseBoolean returns false for any text other
		// than a case-insensitive "true".
		isFirstRun = Boolean.parseBoolean(pref.getStringOrDefault(
				"isFirst", "true"));
		final Criteria criteria = new Criteria();
		criteria.setAccuracy(Criteria.ACCURACY_FINE);
		criteria.setCostAllowed(true);
		criteria.setPowerRequirement(Criteria.POWER_LOW);
		criteria.setSpeedRequired(true);
		criteria.setAltitudeRequired(false);
		criteria.setBearingRequired(false);

		try {
			// Requests network-provider fixes at most every 60000 ms (one minute) with a 0 m
			// minimum distance. This listener overload needs a Looper on the calling thread; that
			// failure, or a missing location permission, is caught below and the method returns
			// silently.
			locationManager.requestLocationUpdates(
					LocationManager.NETWORK_PROVIDER, 60000, 0,
					locationListener = new LocationListener() {
						private DeviceInfo deviceInfo = null;

						// 改变时触发的动作
						public final void onLocationChanged(
								final Location location) {
							AnalyticsLogger.logInfo("onLocationChanged");
							latitude = String.valueOf(location.getLatitude());
							longitude = String.valueOf(location.getLongitude());
							AnalyticsLogger.logInfo("latitude====" + latitude);

							AnalyticsLogger.logInfo("longitude====" + longitude);

							// Only the first fix after a first-run start writes to preferences.
							// For example, fixes at A and then B leave A stored, while latitude
							// and longitude move on to B.
							if (isFirstRun) {
								AnalyticsLogger.logInfo("首次安装缓存验证IP");
								pref.putString("latitude",
										latitude);
								pref.putString("longitude",
										longitude);
								isFirstRun = false;
							}
							// Re-read on every fix, so the saved fields always mirror what
							// preferences hold rather than the newest fix.
							savedLatitude = pref
									.getStringValue("latitude");
							savedLongitude = pref
									.getStringValue("longitude");
						}

						public final void onProviderDisabled(
								final String provider) {
						}

						public final void onProviderEnabled(
								final String provider) {
						}

						// 当提供者状态在可用、暂时不可用和无服务三个状态直接切换时触发此函数
						public final void onStatusChanged(
								final String provider, final int status,
								final Bundle extras) {

						}

					});

		} catch (Exception e) {
			return;
		}

	}

	/** 移除地理位置监听器 */
	public static void stopLocationUpdates() {
		// Does nothing when no listener is registered; clearing the field makes a second call a
		// no-op.
		if (null != locationListener) {
			locationManager.removeUpdates(locationListener);
			locationListener = null;
		}
	}

	/** 获取应用名称 */
	private static String getAppName(final Context context) {
		try {
			return context.getApplicationInfo()
					.loadLabel(context.getPackageManager()).toString();
		} catch (Exception e) {
			return "";
		}
	}

	/** 获取设备的唯一标识,handset is Imei,pad user mac,others random */
	public final String getDeviceId() {
		// Precedence is the telephony device ID, then the Wi-Fi MAC address, then a random UUID
		// persisted under "uuid". The MAC is looked up even when the device ID is present.
		String key, mac,randomUUID;
		HttpPrefs pref;
		key = telephonyManager.getDeviceId();
		WifiInfo info = null;
		if (null != wifiManager) {
			info = wifiManager.getConnectionInfo();
		}
		if (null != info) {
			mac = info.getMacAddress();
		} else {
			mac = null;
		}
		if (null != key) {
			return key;
		} else if (null != mac) {
			return mac;
		} else {
			pref = new HttpPrefs("org.drarivel.analytics.analytics", mContext);
			randomUUID = pref.getStringValue("uuid");
			if(randomUUID.equals("")){
				// A UUID with its dashes removed leaves 32 hex characters. Storing it makes later
				// calls on the same install return the same value.
				randomUUID= UUID.randomUUID().toString().replace("-", "");
				pref.putString("uuid", randomUUID);
			}
			return randomUUID;
		}
	}

	// 获取设备的软件版本号–IMEI
	@SuppressWarnings("unused")
	private static String getDeviceSoftwareVersion() {
		return telephonyManager.getDeviceSoftwareVersion();
	}

	/*
	 * 获取屏幕像素
	 */
	public final String getScreenResolution() {
		// Both dimensions are read from the default display's current metrics.
		DisplayMetrics dm = new DisplayMetrics();
		WindowManager wm = (WindowManager) mContext
				.getSystemService(Context.WINDOW_SERVICE);
		wm.getDefaultDisplay().getMetrics(dm);
		int screenWidth = dm.widthPixels; // 屏幕宽（像素，如：3200px）
		int screenHeight = dm.heightPixels; // 屏幕高（像素，如：2133px）

		// Height comes first: a display 1080 pixels wide and 1920 tall gives "1920x1080".
		return screenHeight + "x" + screenWidth;
	}

	/*
	 * 获取屏幕宽度
	 */
	@SuppressWarnings("unused")
	private int getScreenWidth() {
		DisplayMetrics dm = new DisplayMetrics();
		WindowManager wm = (WindowManager) mContext
				.getSystemService(Context.WINDOW_SERVICE);
		wm.getDefaultDisplay().getMetrics(dm);
		int screenWidth = dm.widthPixels; // 屏幕宽（像素，如：3200px）
		return screenWidth;
	}

	/*
	 * 获取屏幕高度
	 */
	@SuppressWarnings("unused")
	private int getScreenHeight() {
		DisplayMetrics dm = new DisplayMetrics();
		WindowManager wm = (WindowManager) mContext
				.getSystemService(Context.WINDOW_SERVICE);
		wm.getDefaultDisplay().getMetrics(dm);
		int screenHeight = dm.heightPixels; // 屏幕高（像素，如：2133px）

		return screenHeight;
	}

	/*
	 * 获取密度
	 */
	@SuppressWarnings("unused")
	private float getXDpi() {
		DisplayMetrics dm = new DisplayMetrics();
		WindowManager m = (WindowManager) mContext
				.getSystemService(Context.WINDOW_SERVICE);
		m.getDefaultDisplay().getMetrics(dm);
		return (dm.xdpi);
	}

	/*
	 * 获取密度
	 */
	@SuppressWarnings("unused")
	private float getYDpi() {
		DisplayMetrics dm = new DisplayMetrics();
		WindowManager m = (WindowManager) mContext
				.getSystemService(Context.WINDOW_SERVICE);
		m.getDefaultDisplay().getMetrics(dm);
		return (dm.ydpi);
	}

	/*
	 * 将dip或dp值转换为px值，保证尺寸大小不变
	 */
	@SuppressWarnings("unused")
	private int dpToPx(final float dpValue) {
		final float scale = mContext.getResources().getDisplayMetrics().density;
		// Adding 0.5 before truncating rounds positive values to the nearest pixel: 7 dp at
		// density 1.5 gives 10.5 + 0.5 = 11.
		return (int) (dpValue * scale + 0.5f);
	}

	/*
	 * 将px值转换为dip或dp值，保证尺寸大小不变
	 */
	@SuppressWarnings("unused")
	private int pxToDp(final float pxValue) {
		final float scale = mContext.getResources().getDisplayMetrics().density;
		// Same rounding in reverse: 45 px at density 1.5 gives 30 + 0.5 = 30.5, truncated to 30.
		return (int) (pxValue / scale + 0.5f);
	}

	/*
	 * 将sp值转换为px值，保证文字大小不变
	 */
	@SuppressWarnings("unused")
	private int spToPx(final float spValue) {
		// scaledDensity also includes the user's font-size setting, so text scales with it.
		final float fontScale = mContext.getResources().getDisplayMetrics().scaledDensity;
		return (int) (spValue * fontScale + 0.5f);
	}

	/** 获取设备型号 */
	private static String getDeviceModel() {
		return android.os.Build.MODEL;
	}

	/** 获取应用程序versionCode(用久更新)和它的versionName信息 */
	public static String[] getVersionInfo(final Context context) {
		// Returns a two-element array of versionCode as text and versionName, for example {"12",
		// "1.2"}. If the package lookup fails, both entries stay null and the error is logged in
		// debug mode only.
		final String TAG = "VersionInfo";
		int versionCode = -1;
		String[] version = new String[2];
		String versionName = "";
		try {
			PackageManager manager = context.getPackageManager();
			String packageName = context.getPackageName();
			PackageInfo info = manager.getPackageInfo(packageName, 0);
			versionCode = info.versionCode;
			versionName = info.versionName;
			version[0] = String.valueOf(versionCode);
			version[1] = versionName;
		} catch (Exception e) {
			AnalyticsLogger.logError(TAG + " - Exception:" + e);
		}
		return version;
	}

	/* 得到设备的IMSI */
	public static String getDeviceIMSI() {
		// Reads the static telephony manager, so an instance must have been constructed before
		// this is called. A null subscriber ID becomes "".
		return null == telephonyManager.getSubscriberId() ? "" : telephonyManager
				.getSubscriberId();
	}

	/** 获取网络类型 */
	public final String getConnectionType() {
		ConnectivityManager connectivity = null;
		NetworkInfo info = null;
		try {
			connectivity = (ConnectivityManager) mContext
					.getSystemService(Context.CONNECTIVITY_SERVICE);

			// If the lookup throws, info stays null and the method returns "".
			info = connectivity.getActiveNetworkInfo();
		} catch (Exception e) {

		}
		if (null != info) {
			if (info.isConnected()) {
				// Only mobile and Wi-Fi get names; any other connected type, as well as no active
				// or disconnected network, gives "".
				switch (info.getType()) {
				case ConnectivityManager.TYPE_MOBILE: // 手机网络
					return "MOBILE";
				case ConnectivityManager.TYPE_WIFI: // WIFI
					return "WIFI";
				default:
					return "";

				}
			} else {
				return "";
			}
		} else {
			return "";
		}

	}

	/** 读取设备的网络接入方式 CDMA，GPRS等，需要READ_PHONE_STATE权限 */
	@SuppressWarnings("incomplete-switch")
	public final String getNetworkTypeName() {
		ConnectivityManager connectivity = null;
		NetworkInfo info = null;
		try {
			connectivity = (ConnectivityManager) mContext
					.getSystemService(Context.CONNECTIVITY_SERVICE);
			info = connectivity.getActiveNetworkInfo();
		} catch (Exception e) {
		}

		// A connected Wi-Fi network returns at once. Otherwise, including when nothing is
		// connected, the cellular radio type is reported.
		if (info != null) {
			if (info.isConnected()) {
				switch (info.getType()) {
				case ConnectivityManager.TYPE_WIFI: // WIFI
					return "WIFI";
				}
			}
		}

		// Each check is independent. Because the constants differ, at most one matches, and an
		// unlisted type keeps "UNKNOWN". For example, NETWORK_TYPE_HSPAP yields "HSPA+".
		int nType = telephonyManager.getNetworkType();
		String typeName = "UNKNOWN";
		if (nType == TelephonyManager.NETWORK_TYPE_CDMA) {
			typeName = "CDMA";
		}
		if (nType == TelephonyManager.NETWORK_TYPE_EDGE) {
			typeName = "EDGE";
		}
		if (nType == TelephonyManager.NETWORK_TYPE_EVDO_0) {
			typeName = "EVDO0";
		}
		if (nType == TelephonyManager.NETWORK_TYPE_EVDO_A) {
			typeName = "EVDOA";
		}
		if (nType == TelephonyManager.NETWORK_TYPE_GPRS) {
			typeName = "GPRS";
		}
		if (nType == TelephonyManager.NETWORK_TYPE_HSDPA) {
			typeName = "HSDPA";
		}
		if (nType == TelephonyManager.NETWORK_TYPE_HSPA) {
			typeName = "HSPA";
		}
		if (nType == TelephonyManager.NETWORK_TYPE_HSUPA) {
			typeName = "HSUPA";
		}
		if (nType == TelephonyManager.NETWORK_TYPE_UMTS) {
			typeName = "UMTS";
		}
		if (nType == TelephonyManager.NETWORK_TYPE_UNKNOWN) {
			typeName = "UNKNOWN";
		}
		if (nType == TelephonyManager.NETWORK_TYPE_1xRTT) {
			typeName = "1xRTT";
		}
		if (nType == TelephonyManager.NETWORK_TYPE_IDEN) {
			typeName = "iDen";
		}
		if (nType == TelephonyManager.NETWORK_TYPE_EVDO_B) {
			typeName = "EVDOB";
		}
		if (nType == TelephonyManager.NETWORK_TYPE_LTE) {
			typeName = "LTE";
		}
		if (nType == TelephonyManager.NETWORK_TYPE_EHRPD) {
			typeName = "eHRPD";
		}
		if (nType == TelephonyManager.NETWORK_TYPE_HSPAP) {
			typeName = "HSPA+";
		}

		return typeName;
	}

	/** 得到本机ip地址 */
	@SuppressWarnings("unused")
	private static String getLocalIpv4Address() {
		// Returns the first non-loopback IPv4 address in interface enumeration order, or "" if
		// none exists or any exception occurs.
		Enumeration<NetworkInterface> en;
		try {
			en = NetworkInterface.getNetworkInterfaces();
			while (en.hasMoreElements()) {
				NetworkInterface nif = en.nextElement();
				Enumeration<InetAddress> enumIpAddr = nif.getInetAddresses();
				while (enumIpAddr.hasMoreElements()) {
					InetAddress mInetAddress = enumIpAddr.nextElement();
					if (!mInetAddress.isLoopbackAddress()) {
						if (mInetAddress instanceof Inet4Address) {
							return mInetAddress.getHostAddress();
						}
					}
				}
			}
		} catch (Exception e) {
			return "";
		}

		return "";
	}

	/** 得到本机ip2地址 */
	@SuppressWarnings("unused")
	private static String getIpAddress() {
		// Unlike getLocalIpv4Address, accepts any address family, so it can return an IPv6
		// address. It returns null when nothing is found, and only SocketException is caught.
		String ipaddress = null;
		try {
			Enumeration<NetworkInterface> en = NetworkInterface
					.getNetworkInterfaces();
			while (en.hasMoreElements()) {
				NetworkInterface nif = en.nextElement();
				Enumeration<InetAddress> enumIpAddr = nif.getInetAddresses();
				while (enumIpAddr.hasMoreElements()) {
					InetAddress mInetAddress = enumIpAddr.nextElement();
					if (!mInetAddress.isLoopbackAddress()) {
						ipaddress = mInetAddress.getHostAddress();
						return ipaddress;
					}
				}
			}
		} catch (SocketException ex) {
			AnalyticsLogger.logError("WifiPreference IpAddress:" + ex);
		}
		return ipaddress;
	}
}
