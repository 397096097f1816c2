package org.drarivel.analytics.analytics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.junit.Test;

/** CrashReporter: 任意线程的未捕获异常 */
public class CrashReporterTest extends AgentTestBase {

	@Test
	public void eachUncaughtExceptionIsAppendedToErrorDataThenPassedOn() throws Exception {
		// 宿主原来的处理器 (Android 的处理器结束进程)
		final List<Throwable> passedOn = new CopyOnWriteArrayList<Throwable>();
		Thread.setDefaultUncaughtExceptionHandler((thread, e) -> passedOn.add(e));
		start("demo", "secret");
		// 再次启动不把自己当作原来的处理器
		AnalyticsAgent.startWithAppKey(app);
		// Waits for the second start's getconf and its report, so the second start has finished
		// before the crashes.
		await(() -> count("startup/getconf") == 2);
		waitForReports();
		for (final String message : new String[] { "first crash", "second crash" }) {
			Thread thread = new Thread(() -> {
				throw new IllegalStateException(message);
			});
			thread.start();
			// Joining each thread makes the crashes land one after the other and before errorData
			// is read.
			thread.join();
		}

		JSONArray errors = records("errorData");
		assertEquals(2, errors.length());
		// Exactly two, one per crash; a third or fourth would mean the SDK had chained to its own
		// handler.
		assertEquals(2, passedOn.size());
		assertEquals("demo", errors.getJSONObject(0).getString("appID"));
		assertTrue(errors.getJSONObject(0).getString("errorMessage").startsWith("java.lang.IllegalStateException: first crash\n\tat "));
		assertTrue(errors.getJSONObject(1).getString("errorMessage").contains("second crash"));
	}
}
