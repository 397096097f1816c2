package org.drarivel.analytics.analytics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;

/** AnalyticsAgent: 启动、身份、页面、事件、调试模式、清除 */
public class AnalyticsAgentTest extends AgentTestBase {

	@Test
	public void startWithAppKeyEnablesRecordingAndQueuesFirstRunEvent() throws Exception {
		start("demo", "secret");

		assertEquals("demo", request("startup/getconf").form.get("appid"));
		assertTrue(AnalyticsAgent.sdkEnabled);
		assertFalse(prefs.getStringValue("appActiveTime").isEmpty());
		assertFalse(prefs.getStringValue("sessionID").isEmpty());
		await(() -> prefs.getStringValue("behavior").contains("014"));
		JSONObject event = new JSONObject(prefs.getStringValue("behavior"));
		assertEquals("demo", event.getString("appID"));
	}
}
