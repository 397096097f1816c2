package org.drarivel.analytics.analytics;

import android.app.Application;
import android.os.Handler;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import org.drarivel.analytics.utils.AgentUtils;
import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

/**
 * 测试基类: 在 127.0.0.1 上启动一个记录请求、按测试数据应答的 DMS 服务器, 并复位 SDK 的静态状态
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AgentTestBase {

	/** 服务器收到的一次请求: 路径与表单字段 */
	static final class Request {
		final String path;
		final Map<String, String> form = new HashMap<String, String>();

		/**
		 * Splits a url-encoded body on "&" and then on the first "=", so a value may itself
		 * contain "=". A piece with no "=" is dropped, and an empty body gives one such piece, so
		 * the form stays empty. For a repeated key, the last value wins.
		 */
		Request(String path, String body) {
			this.path = path;
			for (String pair : body.split("&")) {
				String[] kv = pair.split("=", 2);
				if (kv.length == 2) {
					form.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), URLDecoder.decode(kv[1], StandardCharsets.UTF_8));
				}
			}
		}
	}

	protected Application app;
	protected HttpPrefs prefs;
	protected HttpServer server;
	/**
	 * Copy-on-write because the server thread appends while test threads iterate over the list in
	 * request and count.
	 */
	protected final List<Request> requests = new CopyOnWriteArrayList<Request>();
	/** 路径片段 (如 "startup/getconf") 到应答内容, 其余应答 success */
	protected final Map<String, String> answers = new HashMap<String, String>();

	@Before
	public void startServer() throws Exception {
		app = RuntimeEnvironment.getApplication();
		prefs = new HttpPrefs("org.drarivel.analytics.analytics", app);
		// These are defaults only. A test overrides them with answers.put before calling start.
		answers.put("startup/getIP", "{\"IP\":\"127.0.0.1\"}");
		answers.put("startup/getconf", getconf("2", "60"));
		// Port 0 lets the system pick a free port, which is read back for the dms.server property.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/dms/dc/", exchange -> {
			String path = exchange.getRequestURI().getPath();
			requests.add(new Request(path, new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
			String body = "{\"status\":\"success\"}";
			// Every key is checked against the path, so keys must not prefix one another. With
			// overlapping keys, the one iterated last would win, and HashMap order is unspecified.
			for (Map.Entry<String, String> e : answers.entrySet()) {
				if (path.startsWith("/dms/dc/" + e.getKey())) {
					body = e.getValue();
				}
			}
			byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
			// The exact byte length is sent, so the reply carries a fixed Content-Length rather
			// than chunked encoding.
			exchange.sendResponseHeaders(200, bytes.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(bytes);
			}
		});
		server.start();
		System.setProperty("dms.server", "http://127.0.0.1:" + server.getAddress().getPort());
		resetAgent();
	}

	/** 停止记录, 等 SDK 的线程做完手上的工作, 不让它们落到下一个测试 */
	@After
	public void stopServer() throws Exception {
		AnalyticsAgent.clear(app);
		drainHandler();
		// Scans all live threads and waits up to 10 s for each ReportThread, so uploads begun in
		// this test finish against this test's server.
		for (Thread thread : Thread.getAllStackTraces().keySet()) {
			if (thread instanceof ReportThread) {
				thread.join(10000);
			}
		}
		// 上报线程结束时还会投递记录 (如首次运行的 014 事件): 等它们在本测试中做完, 再丢弃延时的工作
		drainHandler();
		// Removes messages still waiting on the SDK handler, such as delayed work that would
		// otherwise run during a later test.
		handler().removeCallbacksAndMessages(null);
		server.stop(0);
		// Clears any default uncaught-exception handler installed during the test, whether by the
		// SDK or by the test itself.
		Thread.setDefaultUncaughtExceptionHandler(null);
	}

	/** 每个测试如同新进程: SDK 的静态字段回到初始值 */
	private static void resetAgent() {
		AnalyticsAgent.appId = null;
		AnalyticsAgent.appKey = null;
		AnalyticsAgent.userId = null;
		AnalyticsAgent.appStoreId = null;
		AnalyticsAgent.appActiveTime = null;
		AnalyticsAgent.userIp = "";
		AnalyticsAgent.debugMode = false;
		AnalyticsAgent.sdkEnabled = false;
		ReflectionHelpers.setStaticField(AnalyticsAgent.class, "userName", null);
		// A fresh OperateRecord, so page tracking does not start from a view left by an earlier
		// test.
		ReflectionHelpers.setStaticField(AnalyticsAgent.class, "pageViewInfo", new OperateRecord());
		ReflectionHelpers.setStaticField(AnalyticsAgent.class, "pageMode", true);
		ReflectionHelpers.setStaticField(AnalyticsAgent.class, "sessionContinueMillis", 0L);
		ReflectionHelpers.setStaticField(DeviceInfo.class, "instance", null);
		ReflectionHelpers.setStaticField(DeviceInfo.class, "locationListener", null);
		DeviceInfo.longitude = DeviceInfo.latitude = DeviceInfo.savedLongitude = DeviceInfo.savedLatitude = "";
	}

	/**
	 * Values are pasted in unescaped. For example, getconf("2", "60") gives
	 * {"status":"success","newAppUrl":"","reportMethod":"2","intervaltime":"60"}.
	 */
	static String getconf(String reportMethod, String intervaltime) {
		return "{\"status\":\"success\",\"newAppUrl\":\"\",\"reportMethod\":\"" + reportMethod
				+ "\",\"intervaltime\":\"" + intervaltime + "\"}";
	}

	/** 设置身份并启动 SDK, 等到 getconf 已处理 */
	protected void start(String appId, String appKey) throws Exception {
		AnalyticsAgent.setAppID(app, appId);
		AnalyticsAgent.setAppKey(app, appKey);
		AnalyticsAgent.startWithAppKey(app);
		// The getconf path ends in the encoded "appId:appKey" token; for example, start("demo",
		// "secret") waits for a path containing AgentUtils.encode("demo:secret").
		awaitRequest("startup/getconf/" + AgentUtils.encode(appId + ":" + appKey));
		waitForReports();
	}

	/** 等待持有 AnalyticsAgent.lock 的上报线程结束 */
	protected static void waitForReports() {
		// Entering and leaving the monitor blocks until the current holder releases it. If nobody
		// holds it yet, the call returns at once, so it only waits for a report that has already
		// taken the lock.
		synchronized (AnalyticsAgent.lock) {
		}
	}

	/** SDK 唯一的处理线程 */
	private static Handler handler() {
		// Read by reflection because the field is private in AnalyticsAgent.
		return ReflectionHelpers.getStaticField(AnalyticsAgent.class, "handler");
	}

	/** 等待 SDK 的处理线程执行完已投递的工作 */
	protected static void drainHandler() throws Exception {
		CountDownLatch latch = new CountDownLatch(1);
		// The handler runs messages in order, so the latch counts down only after everything
		// posted before it. Messages delayed past now are not waited for, and a timeout after 10 s
		// returns quietly without failing.
		handler().post(latch::countDown);
		latch.await(10, TimeUnit.SECONDS);
	}

	/** 轮询直到条件成立, 最多 10 秒 */
	protected static void await(Callable<Boolean> condition) throws Exception {
		await(condition, 10);
	}

	protected static void await(Callable<Boolean> condition, int seconds) throws Exception {
		// For example, seconds = 10 gives a deadline 10,000 ms from now; the condition is checked
		// every 20 ms until it holds or the deadline passes.
		long deadline = System.currentTimeMillis() + seconds * 1000L;
		while (!condition.call()) {
			if (System.currentTimeMillis() > deadline) {
				throw new AssertionError("condition not met within " + seconds + " s");
			}
			Thread.sleep(20);
		}
	}

	protected Request awaitRequest(final String pathPart) throws Exception {
		return awaitRequest(pathPart, "");
	}

	/** 等到路径含 pathPart、message 含 text 的请求 */
	protected Request awaitRequest(final String pathPart, final String text) throws Exception {
		// The search runs again after the wait, so it may return a later matching request than the
		// one that ended the wait.
		await(() -> request(pathPart, text) != null);
		return request(pathPart, text);
	}

	protected Request request(String pathPart) {
		return request(pathPart, "");
	}

	/** 最后一次路径含 pathPart、message 含 text 的请求, 没有时为 null */
	protected Request request(String pathPart, String text) {
		Request found = null;
		for (Request r : requests) {
			// A missing message field counts as "", so text "" matches every request whose path
			// matches. Because the loop keeps overwriting found, the last match wins.
			if (r.path.contains(pathPart) && r.form.getOrDefault("message", "").contains(text)) {
				found = r;
			}
		}
		return found;
	}

	protected int count(String pathPart) {
		int n = 0;
		for (Request r : requests) {
			n += r.path.contains(pathPart) ? 1 : 0;
		}
		return n;
	}

	/** 队列中以逗号相连的记录 */
	protected JSONArray records(String queue) throws Exception {
		// Queues hold records joined by commas with no brackets, so wrapping them in [] makes a
		// JSON array. An empty queue gives an empty array.
		return new JSONArray("[" + prefs.getStringValue(queue) + "]");
	}

	/** 三个上报队列各放一条记录 */
	protected void fillQueues() {
		// One record each for eventData (page views), behavior (events) and errorData (errors).
		prefs.putString("eventData", "{\"fromView\":\"Home\",\"nowView\":\"Cart\"}");
		prefs.putString("behavior", "{\"operateType\":\"101\"}");
		prefs.putString("errorData", "{\"errorMessage\":\"boom\"}");
	}

	static BeHaviorInfo event(String operateType) {
		BeHaviorInfo event = new BeHaviorInfo();
		event.setOperateType(operateType);
		return event;
	}
}
