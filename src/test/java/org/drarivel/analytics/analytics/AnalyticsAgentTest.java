/*
 * Exercises AnalyticsAgent end to end against the recording server. It covers startup and getconf
 * handling, report methods 0, 1 and 2 with their alarm or timer, the order in which identity
 * values are taken, page-view and session rules, event queuing, debug mode, IP reuse and clear.
 * Assertions read the requests the server saw, the HttpPrefs queues, static fields, and
 * Robolectric shadows for alarms, logs and location listeners.
 */
package org.drarivel.analytics.analytics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.ListActivity;
import android.content.Context;
import android.location.LocationManager;
import android.os.Bundle;

import org.drarivel.analytics.utils.AgentUtils;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLog;

/** AnalyticsAgent: 启动、上报方式、身份、页面、事件、调试模式、IP 缓存、清除 */
public class AnalyticsAgentTest extends AgentTestBase {

	/**
	 * The activities are only built, not created. The tests use them as the views recorded by
	 * onResume and onPause, asserted as their class names.
	 */
	private final Activity home = Robolectric.buildActivity(Activity.class).get();
	private final Activity list = Robolectric.buildActivity(ListActivity.class).get();

	@Test
	public void startWithAppKeyEnablesRecordingAndQueuesFirstRunEvent() throws Exception {
		start("demo", "secret");

		assertEquals("demo", request("startup/getconf").form.get("appid"));
		// Outside debug mode, getconf carries an empty deviceId; compare debug mode below, which
		// sends the real one.
		assertEquals("", request("startup/getconf").form.get("deviceId"));
		assertTrue(AnalyticsAgent.sdkEnabled);
		assertFalse(prefs.getStringValue("appActiveTime").isEmpty());
		assertFalse(prefs.getStringValue("sessionID").isEmpty());
		// The first-run record is written asynchronously after start, so the test polls for it.
		await(() -> prefs.getStringValue("behavior").contains("014"));
		assertEquals("demo", records("behavior").getJSONObject(0).getString("appID"));
	}

	@Test
	public void identityComesFromSetterThenStoredThenManifest() throws Exception {
		Bundle meta = new Bundle();
		meta.putString("appid", "manifestApp");
		meta.putString("appkey", "manifestKey");
		meta.putInt("appStoreID", 42);
		// Manifest meta-data is set through the package manager shadow. The int 42 comes back as
		// "42" because AgentUtils.getValue turns any value into a string.
		shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.metaData = meta;
		prefs.putString("appKey", "storedKey");
		AnalyticsAgent.setAppID(app, "setApp");

		AnalyticsAgent.startWithAppKey(app);

		// The token "setApp:storedKey" shows that the setter wins for the app ID, and the stored
		// key wins over the manifest key.
		awaitRequest("startup/getconf/" + AgentUtils.encode("setApp:storedKey"));
		assertEquals("42", AnalyticsAgent.appStoreId);
	}

	@Test
	public void getconfRefusalStopsRecordingButAFailedCallDoesNot() throws Exception {
		// A getconf reply with status other than success is a refusal: recording stays off and the
		// event below is not queued.
		answers.put("startup/getconf", "{\"status\":\"fail\"}");
		start("demo", "secret");
		AnalyticsAgent.setEvent(app, event("101"));
		drainHandler();
		assertFalse(AnalyticsAgent.sdkEnabled);
		assertEquals("", prefs.getStringValue("behavior"));

		// With the server stopped, the getconf call itself fails, and start is still expected to
		// turn recording on.
		server.stop(0);
		AnalyticsAgent.startWithAppKey(app);
		await(() -> AnalyticsAgent.sdkEnabled);
		AnalyticsAgent.setEvent(app, event("101"));
		await(() -> prefs.getStringValue("behavior").contains("101"));
	}

	@Test
	public void reportMethodOneUploadsAtStartAndArmsRtWithinTheHour() throws Exception {
		fillQueues();
		// Report method 1 with an empty interval.
		answers.put("startup/getconf", getconf("1", ""));
		start("demo", "secret");

		// eventData is posted with operatetype 0 and behavior with operatetype 1; errorData goes
		// to a separate anError path.
		assertEquals("0", awaitRequest("anEvent/byData", "Home").form.get("operatetype"));
		assertEquals("1", awaitRequest("anEvent/byData", "101").form.get("operatetype"));
		awaitRequest("anError/byData", "boom");
		ShadowAlarmManager.ScheduledAlarm alarm = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE))
				.peekNextScheduledAlarm();
		assertEquals("RT", shadowOf(alarm.operation).getSavedIntent().getAction());
		// The RT alarm must fall within one hour (3,600,000 ms) of now.
		assertTrue(alarm.triggerAtTime <= System.currentTimeMillis() + 3600000);
	}

	@Test
	public void reportMethodZeroUploadsAtStartOnly() throws Exception {
		fillQueues();
		answers.put("startup/getconf", getconf("0", ""));
		start("demo", "secret");

		awaitRequest("anEvent/byData", "Home");
		awaitRequest("anEvent/byData", "101");
		awaitRequest("anError/byData", "boom");
		// Method 0 uploads once at start, leaving neither an alarm nor a timer.
		assertNull(shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).peekNextScheduledAlarm());
		assertNull(AnalyticsAgent.timer);
	}

	@Test
	public void reportMethodTwoUploadsEveryIntervalAndHourlyForABadInterval() throws Exception {
		// Marks this as a later run that started 45 minutes ago. The test then expects the timer
		// to exist but no eventData upload within 6.5 s while the interval is the non-numeric
		// "soon".
		prefs.putString("isFirst", "false");
		prefs.putString("start_up_time", String.valueOf(System.currentTimeMillis() - 45 * 60000));
		prefs.putString("eventData", "{\"fromView\":\"Home\"}");
		answers.put("startup/getconf", getconf("2", "soon"));
		start("demo", "secret");
		assertNotNull(AnalyticsAgent.timer);
		Thread.sleep(6500);
		assertEquals(0, count("anEvent/byData"));

		// Clearing first removes the old timer before the restart with a numeric interval of "30".
		AnalyticsAgent.clear(app);
		answers.put("startup/getconf", getconf("2", "30"));
		AnalyticsAgent.startWithAppKey(app);
		// Allows up to 20 s for the interval upload.
		await(() -> request("anEvent/byData", "Home") != null, 20);
	}

	@Test
	public void identitySettersAreStoredAndCarriedInRecords() throws Exception {
		AnalyticsAgent.setAppStoreID(app, "store1");
		AnalyticsAgent.setUserId(app, "u1");
		AnalyticsAgent.setUserName(app, "Alice");
		start("demo", "secret");
		AnalyticsAgent.setEvent(app, event("101"));
		await(() -> prefs.getStringValue("behavior").contains("101"));

		// Each setter and start persist their values under these preference keys.
		assertEquals("demo", prefs.getStringValue("appId"));
		assertEquals("secret", prefs.getStringValue("appKey"));
		assertEquals("store1", prefs.getStringValue("appStoreID"));
		assertEquals("u1", prefs.getStringValue("userid"));
		assertEquals("Alice", prefs.getStringValue("username"));
		JSONArray records = records("behavior");
		// The last record is used because the first-run record is queued first.
		JSONObject record = records.getJSONObject(records.length() - 1);
		assertEquals("demo", record.getString("appID"));
		assertEquals("store1", record.getString("appStoreID"));
		assertEquals("u1", record.getString("userID"));
		assertEquals("Alice", record.getString("userName"));
	}

	@Test
	public void pageChangeRecordsFromAndNowView() throws Exception {
		start("demo", "secret");
		// Resume, pause, then resume of a different activity produces one page change, from
		// Activity to ListActivity.
		AnalyticsAgent.onResume(home);
		AnalyticsAgent.onPause(home);
		AnalyticsAgent.onResume(list);
		await(() -> !prefs.getStringValue("eventData").isEmpty());

		JSONObject record = records("eventData").getJSONObject(0);
		assertEquals("android.app.Activity", record.getString("fromView"));
		assertEquals("android.app.ListActivity", record.getString("nowView"));
		assertEquals(prefs.getStringValue("sessionID"), record.getString("sessionID"));
	}

	@Test
	public void pageViewOnlyOnRealChangeAndNewSessionAfterGap() throws Exception {
		start("demo", "secret");
		// This asks for 10, and the later steps show a 30-second floor applied instead.
		AnalyticsAgent.setSessionContinueMills(10);
		// Resuming the same activity twice is not a page change, so nothing is recorded.
		AnalyticsAgent.onResume(home);
		AnalyticsAgent.onPause(home);
		AnalyticsAgent.onResume(home);
		AnalyticsAgent.onPause(home);
		drainHandler();
		assertEquals("", prefs.getStringValue("eventData"));

		// 20 秒的间隔低于 30 秒下限, 仍是同一 session
		prefs.putString("session_save_time", String.valueOf(System.currentTimeMillis() - 20000));
		AnalyticsAgent.onResume(list);
		AnalyticsAgent.onPause(list);
		drainHandler();
		assertEquals(1, records("eventData").length());

		String session = prefs.getStringValue("sessionID");
		// A 45 s gap is past the 30 s floor. The next resume starts a new sessionID and records no
		// page change, so the count stays 1.
		prefs.putString("session_save_time", String.valueOf(System.currentTimeMillis() - 45000));
		AnalyticsAgent.onResume(home);
		drainHandler();
		assertEquals(1, records("eventData").length());
		assertNotEquals(session, prefs.getStringValue("sessionID"));
	}

	@Test
	public void manualPageModeRecordsNamedViewsOnly() throws Exception {
		start("demo", "secret");
		// With page mode off, only onPageStart and onPageEnd count. The onResume and onPause of
		// the list activity below are ignored.
		AnalyticsAgent.setPageMode(false);
		AnalyticsAgent.onPageStart(app, "Home");
		AnalyticsAgent.onPageEnd(app, "Home");
		// Ignored in manual mode; the single record goes from Home straight to Cart.
		AnalyticsAgent.onResume(list);
		AnalyticsAgent.onPause(list);
		AnalyticsAgent.onPageStart(app, "Cart");
		drainHandler();

		JSONArray records = records("eventData");
		assertEquals(1, records.length());
		assertEquals("Home", records.getJSONObject(0).getString("fromView"));
		assertEquals("Cart", records.getJSONObject(0).getString("nowView"));
	}

	@Test
	public void setEventQueuesOnlyWhileEnabled() throws Exception {
		// Called before start, while recording is off, so it is dropped.
		AnalyticsAgent.setEvent(app, event("100"));
		start("demo", "secret");
		AnalyticsAgent.setEvent(app, event("101"));
		await(() -> prefs.getStringValue("behavior").contains("101"));
		AnalyticsAgent.clear(app);
		// Dropped because clear turned recording off.
		AnalyticsAgent.setEvent(app, event("102"));
		drainHandler();

		String queue = prefs.getStringValue("behavior");
		// The quotes keep the check from matching "100" or "102" inside longer values.
		assertFalse(queue.contains("\"100\""));
		assertFalse(queue.contains("\"102\""));
		JSONArray records = records("behavior");
		JSONObject record = records.getJSONObject(records.length() - 1);
		assertEquals("101", record.getString("operateType"));
		assertEquals(AnalyticsAgent.getDeviceId(app), record.getString("deviceID"));
		// The brand reported under Robolectric.
		assertEquals("robolectric", record.getString("deviceBrand"));
		assertEquals(prefs.getStringValue("sessionID"), record.getString("sessionID"));
	}

	@Test
	public void debugModeLogsSendsDeviceIdAndUploadsEachRecordAtOnce() throws Exception {
		AnalyticsAgent.setDebugMode(true);
		answers.put("startup/getconf", getconf("1", ""));
		start("demo", "secret");
		// In debug mode, getconf carries the real device ID instead of "".
		assertEquals(AnalyticsAgent.getDeviceId(app), request("startup/getconf").form.get("deviceId"));

		// 首次运行的 014 事件一记录就上报
		assertEquals("1", awaitRequest("anEvent/byData", "\"014\"").form.get("operatetype"));
		assertFalse(ShadowLog.getLogsForTag("Analytics").isEmpty());
		// Even with report method 1, debug mode arms no RT alarm, since each record is sent as it
		// is written.
		assertNull(shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).peekNextScheduledAlarm());
	}

	@Test
	public void ipIsReusedWithinTheHourAndAskedAgainAfter() throws Exception {
		start("demo", "secret");
		AnalyticsAgent.setEvent(app, event("101"));
		await(() -> prefs.getStringValue("behavior").contains("101"));
		assertEquals(1, count("startup/getIP"));
		// Index 1 because the first-run record sits at index 0. One getIP call has served both
		// records.
		assertEquals("127.0.0.1", records("behavior").getJSONObject(1).getString("userIP"));

		// 3,600,001 ms is one hour plus 1 ms, just past the reuse window, so the next event asks
		// getIP again.
		prefs.putString("save_ip_time", String.valueOf(System.currentTimeMillis() - 3600001));
		AnalyticsAgent.setEvent(app, event("102"));
		await(() -> prefs.getStringValue("behavior").contains("102"));
		assertEquals(2, count("startup/getIP"));
	}

	@Test
	public void clearStopsLocationRecordingAndTimer() throws Exception {
		start("demo", "secret");
		LocationManager locations = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		// Start registers a location listener and a timer; clear removes both, sets isFirst to
		// "false" and turns recording off.
		assertFalse(shadowOf(locations).getLocationUpdateListeners().isEmpty());
		assertNotNull(AnalyticsAgent.timer);

		AnalyticsAgent.clear(app);

		assertTrue(shadowOf(locations).getLocationUpdateListeners().isEmpty());
		assertEquals("false", prefs.getStringValue("isFirst"));
		assertFalse(AnalyticsAgent.sdkEnabled);
		assertNull(AnalyticsAgent.timer);
	}
}
