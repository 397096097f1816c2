/*
 * Starts a new analytics session after the app has been in the background for 30 seconds. When
 * onStop finds the app's process is no longer foreground, it starts a timer that stores a fresh
 * random UUID under "sessionID" through HttpPrefs. If onResume runs before the timer fires, it
 * cancels the timer, so the old session continues. The active flag links the two: onStop clears it
 * when it starts a timer, and onResume cancels only when it is cleared.
 */
package org.drarivel.analytics;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

import org.drarivel.analytics.analytics.HttpPrefs;

public final class BackgroundTimerActivity extends Activity implements View.OnClickListener {
	private Timer backgroundTimer;
	/**
	 * False only while a background timer is pending, which keeps onResume from cancelling a timer
	 * that was never created.
	 */
	private boolean active;
	private TimerTask timeoutTask = newTimeoutTask();

	// A TimerTask can only be scheduled once, so each background period gets a fresh one.
	private TimerTask newTimeoutTask() {
		return new TimerTask() {
			@Override
			public final void run() {
				Log.i("", "30秒");
				// Generate a new ID for sessionID key.
				HttpPrefs ahp = new HttpPrefs("org.drarivel.analytics.analytics", BackgroundTimerActivity.this);
				ahp.putString("sessionID", UUID.randomUUID().toString());
			}
		};
	}

	@Override
	protected final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		active = true;
	}

	@Override
	protected final void onResume() {
		super.onResume();
		if (!active) {
			active = true;
			// A return within the 30 seconds stops the pending task, so the existing sessionID is
			// kept.
			backgroundTimer.cancel();
			backgroundTimer = null;
		}
	}

	@Override
	protected final void onPause() {
		super.onPause();
	}

	@Override
	protected final void onStop() {
		super.onStop();
		Log.i("", "onStop");
		// The check covers the whole process, so stopping this activity while another activity of
		// the app is foreground starts no timer.
		if (!isAppForeground()) {
			Log.i("", "后台");
			active = false;
			backgroundTimer = new Timer();
			timeoutTask = newTimeoutTask();
			// The delay is in milliseconds: 30000 ms is 30 seconds.
			backgroundTimer.schedule(timeoutTask, 30000);
		}
	}

	private boolean isAppForeground() {
		ActivityManager am = (ActivityManager) getApplicationContext()
				.getSystemService(Context.ACTIVITY_SERVICE);
		String packageName = getApplicationContext().getPackageName();

		List<ActivityManager.RunningAppProcessInfo> procInfos;
		// A null process list is treated as background.
		if ((procInfos = am.getRunningAppProcesses()) == null)
			return false;

		for (ActivityManager.RunningAppProcessInfo appProc : procInfos)
			if (appProc.processName.equals(packageName)
					&& appProc.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND)
				return true;

		return false;
	}

	public final void onClick(View v) {
	}
}
