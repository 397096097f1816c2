package org.drarivel.analytics.analytics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.JsPromptResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import org.json.JSONObject;
import org.junit.Test;

/** AnalyticsJSInterface: H5 页面事件 */
public class AnalyticsJSInterfaceTest extends AgentTestBase {

	@Test
	public void promptBecomesCustomEventAndOtherCallbacksReachTheClient() throws Exception {
		start("demo", "secret");
		WebView webView = new WebView(app);
		final String[] title = { null };
		final boolean[] confirmed = { false };
		new AnalyticsJSInterface(app, webView, new WebChromeClient() {
			@Override
			public void onReceivedTitle(WebView view, String received) {
				title[0] = received;
			}
		});
		assertTrue(webView.getSettings().getJavaScriptEnabled());

		WebChromeClient chrome = shadowOf(webView).getWebChromeClient();
		assertTrue(chrome.onJsPrompt(webView, "file:///android_asset/shop.html", "dms",
				"{\"operateType\":\"201\",\"operateObjID\":\"banner\"}", new JsPromptResult(result -> confirmed[0] = true)));
		chrome.onReceivedTitle(webView, "Shop");

		assertTrue(confirmed[0]);
		assertEquals("Shop", title[0]);
		await(() -> prefs.getStringValue("behavior").contains("201"));
		JSONObject record = records("behavior").getJSONObject(1);
		assertEquals("201", record.getString("operateType"));
		assertEquals("banner", record.getString("operateObjID"));
	}
}
