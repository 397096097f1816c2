/*
 * Decides when stored analytics are uploaded, based on the "reportMethod" value in shared
 * preferences. Under method "1", "RT" uploads at once when a connection type is reported;
 * otherwise it re-arms for a random moment within the hour. Under method "2", "ED" keeps a daily
 * alarm whose next time is saved as "alarmMillis"; any other method clears that value and cancels
 * the alarm. Each alarm rebroadcasts the received intent, so the cycle repeats until the method
 * changes.
 */
package org.drarivel.analytics.receiver;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.format.Time;

import org.drarivel.analytics.analytics.AnalyticsAgent;
import org.drarivel.analytics.analytics.DeviceInfo;
import org.drarivel.analytics.analytics.HttpPrefs;
import org.drarivel.analytics.analytics.AnalyticsLogger;

public class DmsReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        AnalyticsLogger.logDebug(intent.getAction());
        HttpPrefs hp = new HttpPrefs("org.drarivel.analytics.analytics", context);
        String uploadWay = hp.getStringValue("reportMethod");
        // Wraps the incoming intent so that every alarm set below re-sends the same action, and
        // the cancel call matches this same PendingIntent.
        PendingIntent pi = PendingIntent.getBroadcast(context, 0, intent, 0);

        if (action.equals("RT")) {

            if (uploadWay.equals("1")) {
                String networkType = DeviceInfo.getInstance(context).getConnectionType();
                if (networkType != "") {
                    AnalyticsAgent.upEvent(context, 0);
                    AnalyticsAgent.upEvent(context, 1);
                    AnalyticsAgent.upEvent(context, 3);
                } else {
                    // no connection: retry at a random time within the next hour
                    long randomNum = (long) (Math.random() * AlarmManager.INTERVAL_HOUR);
                    AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
                    am.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + randomNum, pi);
                }
            }
        } else if (action.equals("ED")) {
            String alarmMillis = hp.getStringValue("alarmMillis");
            if (uploadWay.equals("2")) {
                long triggerAt = 0;
                if (alarmMillis.equals("")) {
                    Time t = new Time();
                    t.setToNow(); // 取得系统时间。
                    int date = t.monthDay;
                    int month = t.month;
                    int year = t.year;
                    // Sets today to 22:00:00. The random offset of up to six hours places the
                    // first trigger between 22:00 and 04:00, for example 22:00 plus 2.5 hours
                    // gives 00:30. The saved value is one day after that trigger.
                    t.set(0, 0, 22, date, month, year);
                    long triggerAtNext = t.toMillis(context.isRestricted());
                    triggerAt = triggerAtNext + (long) (Math.random() * 6 * AlarmManager.INTERVAL_HOUR);
                    alarmMillis = String.valueOf(triggerAt + AlarmManager.INTERVAL_DAY);
                    hp.putString("alarmMillis", alarmMillis);
                } else {
                    // On later runs the saved time becomes this alarm's time and the saved value
                    // moves one more day ahead, so the alarm re-armed below falls one day after
                    // the previous trigger.
                    triggerAt = Long.valueOf(alarmMillis);
                    if (intent.getAction() != null) {
                        alarmMillis = String.valueOf(triggerAt + AlarmManager.INTERVAL_DAY);
                        hp.putString("alarmMillis", alarmMillis);
                        AnalyticsAgent.upEvent(context, 0);
                        AnalyticsAgent.upEvent(context, 1);
                        AnalyticsAgent.upEvent(context, 3);
                    }
                }
                AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
                am.set(AlarmManager.RTC_WAKEUP, triggerAt, pi);
            } else {
                // Clearing the saved time makes a later switch back to "2" start a new schedule.
                hp.putString("alarmMillis", "");
                AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
                am.cancel(pi);
            }
        }
    }
}
