package org.drarivel.analytics.analytics;

import static org.junit.Assert.assertEquals;

import java.time.Duration;

import org.drarivel.analytics.utils.AgentUtils;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowSystemClock;

/** ReportThread: 启动报告与队列上报 */
public class ReportThreadTest extends AgentTestBase {

	@Test
	public void startupReportPostsAppInfoWithIpFromGetIp() throws Exception {
		start("demo", "secret");
		ShadowSystemClock.advanceBy(Duration.ofSeconds(5));

		JSONObject appInfo = new JSONObject(awaitRequest("startup/deviceInfo/" + AgentUtils.encode("demo:secret")).form.get("message"));
		assertEquals("127.0.0.1", prefs.getStringValue("start_ip"));
		assertEquals("127.0.0.1", appInfo.getString("userActiveIP"));
		assertEquals("demo", appInfo.getString("appID"));
		assertEquals(prefs.getStringValue("appActiveTime"), appInfo.getString("appActiveTime"));
	}

	@Test
	public void upEventPostsEachQueueAsJsonArrayAndClearsItOnSuccess() throws Exception {
		AnalyticsAgent.setAppID(app, "demo");
		AnalyticsAgent.setAppKey(app, "secret");
		fillQueues();
		AnalyticsAgent.upEvent(app, 0);
		AnalyticsAgent.upEvent(app, 1);
		AnalyticsAgent.upEvent(app, 3);

		String token = AgentUtils.encode("demo:secret");
		Request events = awaitRequest("anEvent/byData/" + token, "Home");
		assertEquals("Cart", new JSONArray(events.form.get("message")).getJSONObject(0).getString("nowView"));
		assertEquals("demo", events.form.get("appid"));
		assertEquals("1", awaitRequest("anEvent/byData/" + token, "101").form.get("operatetype"));
		new JSONArray(awaitRequest("anError/byData/" + token, "boom").form.get("message"));
		await(() -> (prefs.getStringValue("eventData") + prefs.getStringValue("behavior")
				+ prefs.getStringValue("errorData")).isEmpty());
	}

	@Test
	public void queueIsKeptOnAnotherStatusOrAFailedCall() throws Exception {
		AnalyticsAgent.setAppID(app, "demo");
		AnalyticsAgent.setAppKey(app, "secret");
		fillQueues();
		answers.put("anEvent/byData", "{\"status\":\"fail\"}");
		AnalyticsAgent.upEvent(app, 0);
		awaitRequest("anEvent/byData", "Home");
		waitForReports();
		assertEquals("{\"fromView\":\"Home\",\"nowView\":\"Cart\"}", prefs.getStringValue("eventData"));

		server.stop(0);
		ReportThread upload = new ReportThread(app, 3);
		upload.start();
		upload.join();
		assertEquals("{\"errorMessage\":\"boom\"}", prefs.getStringValue("errorData"));
	}
}
