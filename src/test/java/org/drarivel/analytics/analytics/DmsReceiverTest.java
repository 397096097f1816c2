/*
 * Sends RT and ED broadcasts and runs the main looper so DmsReceiver handles them. Uploads are
 * checked through the recording server and alarms through the shadowed AlarmManager. RT uploads
 * when a network is active and otherwise rearms itself within the hour. ED under report method 2
 * arms a nightly alarm and stores the next day's time in alarmMillis; under another method it
 * clears that value and cancels.
 */
package org.drarivel.analytics.analytics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import java.util.Calendar;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlarmManager;

/** DmsReceiver: RT 与 ED 广播 */
public class DmsReceiverTest extends AgentTestBase {

	private AlarmManager alarms;

	@Before
	public void identity() {
		// Identity is set without start, so uploads can build their token. One eventData record
		// waits to be sent.
		AnalyticsAgent.setAppID(app, "demo");
		AnalyticsAgent.setAppKey(app, "secret");
		prefs.putString("eventData", "{\"fromView\":\"Home\"}");
		alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
	}

	private void broadcast(String action) {
		app.sendBroadcast(new Intent(action));
		// Idling the main looper delivers the broadcast before the method returns.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void rtUploadsWhenConnectedElseRearmsWithinTheHour() throws Exception {
		prefs.putString("reportMethod", "1");
		ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Keeps the default connection so it can be restored for the second RT.
		NetworkInfo connected = connectivity.getActiveNetworkInfo();
		shadowOf(connectivity).setActiveNetworkInfo(null);
		// With no network, RT only rearms itself and posts nothing.
		broadcast("RT");
		ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarms).peekNextScheduledAlarm();
		assertEquals("RT", shadowOf(alarm.operation).getSavedIntent().getAction());
		assertTrue(alarm.triggerAtTime <= System.currentTimeMillis() + 3600000);
		assertEquals(0, count("anEvent/byData"));

		shadowOf(connectivity).setActiveNetworkInfo(connected);
		broadcast("RT");
		awaitRequest("anEvent/byData", "Home");
	}

	@Test
	public void edArmsANightlyAlarmThenUploadsAndRearmsDaily() throws Exception {
		prefs.putString("reportMethod", "2");
		broadcast("ED");
		// The first ED only arms the alarm and uploads nothing.
		long first = shadowOf(alarms).peekNextScheduledAlarm().triggerAtTime;
		Calendar at = Calendar.getInstance();
		at.setTimeInMillis(first);
		// The trigger must fall between 22:00 and 04:00.
		assertTrue(at.get(Calendar.HOUR_OF_DAY) >= 22 || at.get(Calendar.HOUR_OF_DAY) < 4);
		// alarmMillis holds the trigger one day later; for example, first = T gives T +
		// 86,400,000.
		assertEquals(String.valueOf(first + 86400000), prefs.getStringValue("alarmMillis"));
		assertEquals(0, count("anEvent/byData"));

		// The second ED uploads and rearms one day on.
		broadcast("ED");
		awaitRequest("anEvent/byData", "Home");
		// Traced: the alarm moves to T + 86,400,000 and alarmMillis to T + 172,800,000.
		assertEquals(first + 86400000, shadowOf(alarms).peekNextScheduledAlarm().triggerAtTime);
		assertEquals(String.valueOf(first + 2 * 86400000), prefs.getStringValue("alarmMillis"));
	}

	@Test
	public void edUnderAnotherReportMethodClearsAlarmMillisAndCancels() {
		prefs.putString("reportMethod", "2");
		broadcast("ED");
		// Under another report method, ED empties alarmMillis and cancels the alarm.
		prefs.putString("reportMethod", "0");
		broadcast("ED");

		assertEquals("", prefs.getStringValue("alarmMillis"));
		assertNull(shadowOf(alarms).peekNextScheduledAlarm());
	}
}
