/*
 * Drives the analytics SDK through its public calls, the way a host app would, against a server
 * given by the dms.server property. Each step is followed by polling the SDK's private
 * SharedPreferences file until a key shows that work finished in the background. The order
 * matters: registration and start come first, then the startup report, page switches and events,
 * uploads, broadcasts and the background session change, and finally clear.
 */
package org.drarivel.analytics.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.webkit.JsPromptResult;
import android.webkit.WebView;

import java.time.Duration;
import java.util.Collections;
import java.util.concurrent.Callable;

import org.drarivel.analytics.BackgroundTimerActivity;
import org.drarivel.analytics.analytics.AnalyticsAgent;
import org.drarivel.analytics.analytics.AnalyticsJSInterface;
import org.drarivel.analytics.analytics.BeHaviorInfo;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSystemClock;

/**
 * 示例宿主应用: 通过 SDK 的公开调用完成宿主的工作。与 stubs/DmsServer.java 一起运行:
 *
 *   java stubs/DmsServer.java 8099 demo:secret:0
 *   mvn -B test -Dtest=HostAppExample -Ddms.server=http://127.0.0.1:8099
 */
@RunWith(RobolectricTestRunner.class)
public class HostAppExample {

	/**
	 * Each lifecycle hook calls super first and then reports to AnalyticsAgent, so the SDK sees
	 * every resume and pause of this page.
	 */
	public static class HomeActivity extends Activity {
		@Override
		protected void onResume() {
			super.onResume();
			AnalyticsAgent.onResume(this);
		}

		@Override
		protected void onPause() {
			super.onPause();
			AnalyticsAgent.onPause(this);
		}
	}

	/**
	 * Inherits both hooks, so moving to this page produces a second page's resume without
	 * repeating the code.
	 */
	public static class DetailActivity extends HomeActivity {
	}

	@Test
	public void run() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		SharedPreferences sdk = app.getSharedPreferences("org.drarivel.analytics.analytics", Context.MODE_PRIVATE);

		AnalyticsAgent.setAppID(app, "demo");
		AnalyticsAgent.setAppKey(app, "secret");
		AnalyticsAgent.setUserId(app, "u1");
		AnalyticsAgent.setUserName(app, "Alice");
		AnalyticsAgent.startWithAppKey(app);
		// The ID, key and user are set before startWithAppKey, and this waits until the SDK has
		// stored a non-empty status.
		waitFor(() -> !sdk.getString("status", "").isEmpty());
		System.out.println("getconf answered: status=" + sdk.getString("status", "") + " reportMethod="
				+ sdk.getString("reportMethod", ""));

		// 5 秒后的启动报告
		ShadowSystemClock.advanceBy(Duration.ofSeconds(5));
		waitFor(() -> !sdk.getString("start_ip", "").isEmpty());
		System.out.println("getIP answered: " + sdk.getString("start_ip", ""));

		// 两个页面之间切换
		ActivityController<HomeActivity> home = Robolectric.buildActivity(HomeActivity.class).setup();
		// Pausing and stopping the home page before building the detail page makes its onPause
		// reach the SDK before the detail page's onResume.
		home.pause().stop();
		Robolectric.buildActivity(DetailActivity.class).setup();

		BeHaviorInfo event = new BeHaviorInfo();
		event.setOperateType("101");
		event.setOperateObjID("buy");
		AnalyticsAgent.setEvent(app, event);

		// H5 页面调用 prompt(), WebView 交给 chrome client 处理
		WebView webView = new WebView(app);
		new AnalyticsJSInterface(app, webView);
		// Calls the chrome client that the WebView holds after the interface is created, with
		// "dms" as the message and a JSON event as the default value; the result callback ignores
		// its answer.
		shadowOf(webView).getWebChromeClient().onJsPrompt(webView, "file:///android_asset/page.html", "dms",
				"{\"operateType\":\"201\",\"operateObjID\":\"banner\"}", new JsPromptResult(result -> {
				}));

		// The thread ends with an uncaught exception, and join ensures it has died before the wait
		// below begins.
		Thread crashing = new Thread(() -> {
			throw new IllegalStateException("example crash");
		});
		crashing.start();
		crashing.join();
		waitFor(() -> sdk.getString("behavior", "").contains("201") && !sdk.getString("eventData", "").isEmpty());

		AnalyticsAgent.upEvent(app, 0);
		AnalyticsAgent.upEvent(app, 1);
		AnalyticsAgent.upEvent(app, 3);
		// The concatenation is empty only when all three queues are empty, so this waits until the
		// uploads for 0, 1 and 3 have drained every one.
		waitFor(() -> (sdk.getString("eventData", "") + sdk.getString("behavior", "") + sdk.getString("errorData", "")).isEmpty());

		app.sendBroadcast(new Intent("RT"));
		app.sendBroadcast(new Intent("ED"));
		// Idling the main looper runs the receivers for the "RT" and "ED" broadcasts, which would
		// otherwise stay queued.
		shadowOf(Looper.getMainLooper()).idle();

		// 应用进入后台时停止 BackgroundTimerActivity, 30 秒后换新的 session
		String session = sdk.getString("sessionID", "");
		// Lists this process with IMPORTANCE_CACHED in the shadow ActivityManager, so any check of
		// the running processes finds the app in the background.
		ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo(
				app.getPackageName(), android.os.Process.myPid(), null);
		process.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
		shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE))
				.setProcesses(Collections.singletonList(process));
		Robolectric.buildActivity(BackgroundTimerActivity.class).setup().pause().stop();
		waitFor(() -> !sdk.getString("sessionID", "").equals(session));
		System.out.println("session after 30 s in the background: " + session + " -> " + sdk.getString("sessionID", ""));

		// Prints whatever remains in the three queues after clear.
		AnalyticsAgent.clear(app);
		System.out.println("queues left: eventData=[" + sdk.getString("eventData", "") + "] behavior=["
				+ sdk.getString("behavior", "") + "] errorData=[" + sdk.getString("errorData", "") + "]");
	}

	/**
	 * Polls every 50 ms for up to 40000 ms and returns without failing when time runs out, so a
	 * condition that never holds costs about 800 checks and the run still continues.
	 */
	private static void waitFor(Callable<Boolean> condition) throws Exception {
		long deadline = System.currentTimeMillis() + 40000;
		while (!condition.call() && System.currentTimeMillis() < deadline) {
			Thread.sleep(50);
		}
	}
}
