package org.drarivel.analytics.analytics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.json.JSONArray;
import org.junit.Test;

/** CrashReporter: 任意线程的未捕获异常 */
public class CrashReporterTest extends AgentTestBase {

	@Test
	public void eachUncaughtExceptionIsAppendedToErrorData() throws Exception {
		start("demo", "secret");
		for (final String message : new String[] { "first crash", "second crash" }) {
			Thread thread = new Thread(() -> {
				throw new IllegalStateException(message);
			});
			thread.start();
			thread.join();
		}

		JSONArray errors = records("errorData");
		assertEquals(2, errors.length());
		assertTrue(errors.getJSONObject(0).getString("errorMessage").startsWith("java.lang.IllegalStateException: first crash\n\tat "));
		assertTrue(errors.getJSONObject(1).getString("errorMessage").contains("second crash"));
	}
}
