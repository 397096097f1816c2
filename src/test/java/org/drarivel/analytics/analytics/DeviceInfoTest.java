/*
 * Covers DeviceInfo through AnalyticsAgent and directly. Device IDs fall back from the telephony
 * ID to the Wi-Fi MAC, then to a 32-character ID that stays the same between calls. Location fixes
 * feed the startup report and later records, and the network type name comes from the active
 * connection or the telephony radio type.
 */
package org.drarivel.analytics.analytics;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.SystemClock;
import android.telephony.TelephonyManager;

import java.time.Duration;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowWifiInfo;

/** DeviceInfo: 设备 ID、位置、网络类型 */
public class DeviceInfoTest extends AgentTestBase {

	@Test
	public void deviceIdIsImeiElseWifiMacElseAStableRandomId() throws Exception {
		TelephonyManager telephony = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
		WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
		// A telephony device ID, when present, is returned as is.
		shadowOf(telephony).setDeviceId("356938035643809");
		assertEquals("356938035643809", AnalyticsAgent.getDeviceId(app));

		// With no telephony ID, the Wi-Fi MAC is used.
		shadowOf(telephony).setDeviceId(null);
		assertEquals(wifi.getConnectionInfo().getMacAddress(), AnalyticsAgent.getDeviceId(app));

		// With neither source available, a generated ID is used.
		WifiInfo noMac = ShadowWifiInfo.newInstance();
		shadowOf(noMac).setMacAddress(null);
		shadowOf(wifi).setConnectionInfo(noMac);
		String id = AnalyticsAgent.getDeviceId(app);
		// The generated ID is 32 characters and the same on a second call.
		assertEquals(32, id.length());
		assertEquals(id, AnalyticsAgent.getDeviceId(app));
	}

	@Test
	public void networkFixesFillRecordsAndFirstFixGoesIntoStartupReport() throws Exception {
		start("demo", "secret");
		LocationManager locations = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		// The first fix is stamped at the current elapsed time.
		shadowOf(locations).simulateLocation(fix(31.2, 121.5, 0));
		await(() -> "31.2".equals(DeviceInfo.latitude));
		// 定位每分钟更新一次
		shadowOf(locations).simulateLocation(fix(40.0, 116.4, 60000));
		await(() -> "40.0".equals(DeviceInfo.latitude));
		// Moves Robolectric's clock on 5 s before waiting for startup/deviceInfo, as
		// ReportThreadTest also does.
		ShadowSystemClock.advanceBy(Duration.ofSeconds(5));
		AnalyticsAgent.setEvent(app, event("101"));

		// The startup report keeps the first fix, while the record queued afterwards carries the
		// newer one.
		JSONObject appInfo = new JSONObject(awaitRequest("startup/deviceInfo").form.get("message"));
		assertEquals("31.2", appInfo.getString("latitude"));
		assertEquals("121.5", appInfo.getString("longitude"));
		await(() -> prefs.getStringValue("behavior").contains("101"));
		// Index 1 because the first-run record is at index 0.
		JSONObject record = records("behavior").getJSONObject(1);
		assertEquals("40.0", record.getString("latitude"));
		assertEquals("116.4", record.getString("longtitude"));
	}

	private static Location fix(double latitude, double longitude, long later) {
		Location location = new Location(LocationManager.NETWORK_PROVIDER);
		location.setLatitude(latitude);
		location.setLongitude(longitude);
		// Converts the millisecond offset to nanoseconds; for example, later = 60000 ms adds
		// 60,000,000,000 ns.
		location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos() + later * 1000000);
		return location;
	}

	@Test
	public void networkTypeNameIsWifiElseTheRadioType() {
		// Built directly, without starting the SDK.
		DeviceInfo info = new DeviceInfo(app);
		ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		TelephonyManager telephony = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
		// An active Wi-Fi connection gives "WIFI".
		shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		assertEquals("WIFI", info.getNetworkTypeName());

		// With no active network, the name comes from the telephony radio type.
		shadowOf(connectivity).setActiveNetworkInfo(null);
		shadowOf(telephony).setNetworkType(TelephonyManager.NETWORK_TYPE_EDGE);
		assertEquals("EDGE", info.getNetworkTypeName());
		shadowOf(telephony).setNetworkType(TelephonyManager.NETWORK_TYPE_HSPAP);
		assertEquals("HSPA+", info.getNetworkTypeName());
		// A radio type with no mapping gives "UNKNOWN".
		shadowOf(telephony).setNetworkType(TelephonyManager.NETWORK_TYPE_NR);
		assertEquals("UNKNOWN", info.getNetworkTypeName());
	}
}
