/*
 * Checks that AnalyticsJSInterface turns on JavaScript for the WebView and installs a
 * WebChromeClient around the host's client. A prompt whose message is "dms" is confirmed by the
 * SDK and its default value is queued as an event. Any other prompt, and callbacks such as
 * onReceivedTitle, reach the host client unchanged.
 */
package org.drarivel.analytics.analytics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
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
		// Single-element arrays let the anonymous client and the lambdas write results back to the
		// test.
		final String[] seen = { null, null };
		final boolean[] confirmed = { false };
		new AnalyticsJSInterface(app, webView, new WebChromeClient() {
			@Override
			public void onReceivedTitle(WebView view, String received) {
				seen[0] = received;
			}

			@Override
			public boolean onJsPrompt(WebView view, String url, String message, String defaultValue, JsPromptResult result) {
				seen[1] = message;
				return true;
			}
		});
		assertTrue(webView.getSettings().getJavaScriptEnabled());

		// This is the wrapper the SDK installed, not the host client passed in.
		WebChromeClient chrome = shadowOf(webView).getWebChromeClient();
		// 页面自己的 prompt 对话框交给宿主的 client, SDK 不替它确认
		assertTrue(chrome.onJsPrompt(webView, "file:///android_asset/shop.html", "Your name?", "Alice",
				new JsPromptResult(result -> confirmed[0] = true)));
		assertEquals("Your name?", seen[1]);
		assertFalse(confirmed[0]);
		// The JSON default value becomes a behavior record keeping operateType and operateObjID,
		// and the SDK confirms the prompt itself.
		assertTrue(chrome.onJsPrompt(webView, "file:///android_asset/shop.html", "dms",
				"{\"operateType\":\"201\",\"operateObjID\":\"banner\"}", new JsPromptResult(result -> confirmed[0] = true)));
		chrome.onReceivedTitle(webView, "Shop");

		assertTrue(confirmed[0]);
		assertEquals("Shop", seen[0]);
		await(() -> prefs.getStringValue("behavior").contains("201"));
		// Index 1 because the first-run record is at index 0.
		JSONObject record = records("behavior").getJSONObject(1);
		assertEquals("201", record.getString("operateType"));
		assertEquals("banner", record.getString("operateObjID"));
	}
}
