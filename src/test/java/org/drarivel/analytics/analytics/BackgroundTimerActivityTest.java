/*
 * Makes the app's process look cached through a shadowed ActivityManager, then drives
 * BackgroundTimerActivity's lifecycle. The tests check that stopping in the background replaces
 * sessionID after about 30 s, so later records carry the new session, and that resuming sooner
 * keeps it.
 */
package org.drarivel.analytics.analytics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.Context;

import java.util.Collections;

import org.drarivel.analytics.BackgroundTimerActivity;
import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** BackgroundTimerActivity: 后台 30 秒后换新的 session */
public class BackgroundTimerActivityTest extends AgentTestBase {

	private ActivityController<BackgroundTimerActivity> activity;

	@Before
	public void appInBackground() {
		ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo(
				app.getPackageName(), android.os.Process.myPid(), null);
		// Cached importance is what makes the app count as being in the background.
		process.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
		shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE))
				.setProcesses(Collections.singletonList(process));
		activity = Robolectric.buildActivity(BackgroundTimerActivity.class).setup();
	}

	@Test
	public void stoppedInBackgroundGivesRecordsANewSessionAfter30s() throws Exception {
		start("demo", "secret");
		final String session = prefs.getStringValue("sessionID");
		activity.pause().stop();
		// Allows 40 s for a switch expected at about 30 s.
		await(() -> !prefs.getStringValue("sessionID").equals(session), 40);

		AnalyticsAgent.setEvent(app, event("101"));
		await(() -> prefs.getStringValue("behavior").contains("101"));
		JSONArray records = records("behavior");
		assertNotEquals(session, records.getJSONObject(records.length() - 1).getString("sessionID"));
		assertEquals(prefs.getStringValue("sessionID"), records.getJSONObject(records.length() - 1).getString("sessionID"));
	}

	@Test
	public void resumingBefore30sKeepsTheSession() throws Exception {
		prefs.putString("sessionID", "s1");
		activity.pause().stop().restart().resume();
		// Sleeps past the 30 s mark, so a switch still pending after the resume would already have
		// happened.
		Thread.sleep(31000);
		assertEquals("s1", prefs.getStringValue("sessionID"));
	}
}
