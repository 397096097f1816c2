/*
 * Tests ReportThread directly and through AnalyticsAgent.upEvent. It covers the startup report to
 * startup/deviceInfo with the IP from getIP, and queue uploads that post eventData (type 0),
 * behavior (1) or errorData (3) as a JSON array in "message", clearing a queue only on success. It
 * also checks that a record queued during an upload survives, and that queues stay on a fail
 * status, a non-JSON reply or a refused connection.
 */
package org.drarivel.analytics.analytics;

import static org.junit.Assert.assertEquals;

import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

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
		// The startup report is waited for only after the clock moves on 5 s.
		ShadowSystemClock.advanceBy(Duration.ofSeconds(5));

		JSONObject appInfo = new JSONObject(awaitRequest("startup/deviceInfo/" + AgentUtils.encode("demo:secret")).form.get("message"));
		// The IP from getIP is stored and also sent in the report.
		assertEquals("127.0.0.1", prefs.getStringValue("start_ip"));
		assertEquals("127.0.0.1", appInfo.getString("userActiveIP"));
		assertEquals("demo", appInfo.getString("appID"));
		assertEquals(prefs.getStringValue("appActiveTime"), appInfo.getString("appActiveTime"));
	}

	@Test
	public void upEventPostsEachQueueAsJsonArrayAndClearsItOnSuccess() throws Exception {
		AnalyticsAgent.setAppID(app, "demo");
		AnalyticsAgent.setAppKey(app, "secret");
		// 从文件读回的空队列与字面量 "" 不是同一个对象, 仍然不上报
		prefs.putString("eventData", new String(""));
		// start followed by join runs the upload to completion on the test thread's schedule.
		ReportThread upload = new ReportThread(app, 0);
		upload.start();
		upload.join();
		assertEquals(0, count("anEvent/byData"));

		fillQueues();
		// Types 0, 1 and 3 select eventData, behavior and errorData.
		AnalyticsAgent.upEvent(app, 0);
		AnalyticsAgent.upEvent(app, 1);
		AnalyticsAgent.upEvent(app, 3);

		String token = AgentUtils.encode("demo:secret");
		Request events = awaitRequest("anEvent/byData/" + token, "Home");
		// The message is the queue wrapped as a JSON array.
		assertEquals("Cart", new JSONArray(events.form.get("message")).getJSONObject(0).getString("nowView"));
		assertEquals("demo", events.form.get("appid"));
		assertEquals("1", awaitRequest("anEvent/byData/" + token, "101").form.get("operatetype"));
		// Parsing is the check: it throws if the message is not a JSON array.
		new JSONArray(awaitRequest("anError/byData/" + token, "boom").form.get("message"));
		// All three queues end empty after successful replies.
		await(() -> (prefs.getStringValue("eventData") + prefs.getStringValue("behavior")
				+ prefs.getStringValue("errorData")).isEmpty());
	}

	@Test
	public void recordQueuedDuringAnUploadIsKept() throws Exception {
		start("demo", "secret");
		await(() -> prefs.getStringValue("behavior").contains("014"));
		final CountDownLatch posted = new CountDownLatch(1);
		final CountDownLatch queued = new CountDownLatch(1);
		// HttpServer picks the longest matching context, so anEvent uploads come here. The reply
		// is held back until the test has queued a new record.
		server.createContext("/dms/dc/anEvent/", exchange -> {
			posted.countDown();
			try {
				queued.await(10, TimeUnit.SECONDS);
			} catch (InterruptedException e) {
			}
			byte[] success = "{\"status\":\"success\"}".getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, success.length);
			exchange.getResponseBody().write(success);
			exchange.close();
		});
		AnalyticsAgent.upEvent(app, 1);
		posted.await(10, TimeUnit.SECONDS);
		// This record is written while the upload is still waiting for its reply.
		AnalyticsAgent.setEvent(app, event("101"));
		await(() -> prefs.getStringValue("behavior").contains("101"));
		queued.countDown();

		// Once the first-run record is gone, the clear has run, and it removed only what had been
		// sent.
		await(() -> !prefs.getStringValue("behavior").contains("014"));
		JSONArray records = records("behavior");
		assertEquals(1, records.length());
		assertEquals("101", records.getJSONObject(0).getString("operateType"));
	}

	@Test
	public void queueIsKeptOnAnotherStatusOrAFailedCall() throws Exception {
		AnalyticsAgent.setAppID(app, "demo");
		AnalyticsAgent.setAppKey(app, "secret");
		fillQueues();
		// A reply with status "fail" leaves eventData unchanged.
		answers.put("anEvent/byData", "{\"status\":\"fail\"}");
		AnalyticsAgent.upEvent(app, 0);
		awaitRequest("anEvent/byData", "Home");
		waitForReports();
		assertEquals("{\"fromView\":\"Home\",\"nowView\":\"Cart\"}", prefs.getStringValue("eventData"));

		// 200 的错误页不是 JSON 对象: 上报线程照常结束
		answers.put("anEvent/byData", "<html>502 Bad Gateway</html>");
		final List<Throwable> uncaught = new ArrayList<Throwable>();
		ReportThread behaviours = new ReportThread(app, 1);
		// Catches anything thrown on the thread; the list must stay empty.
		behaviours.setUncaughtExceptionHandler((thread, e) -> uncaught.add(e));
		behaviours.start();
		behaviours.join();
		assertEquals(Collections.emptyList(), uncaught);
		assertEquals("{\"operateType\":\"101\"}", prefs.getStringValue("behavior"));

		// With the server stopped the connection fails, and errorData is kept.
		server.stop(0);
		ReportThread upload = new ReportThread(app, 3);
		upload.start();
		upload.join();
		assertEquals("{\"errorMessage\":\"boom\"}", prefs.getStringValue("errorData"));
	}
}
