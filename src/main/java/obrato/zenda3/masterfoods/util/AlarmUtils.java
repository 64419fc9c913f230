/*
 * Package-private helpers that schedule and cancel broadcast alarms through AlarmManager. Each
 * alarm is a PendingIntent identified by its request code and receiver Intent, so cancelAlarm only
 * finds an alarm scheduled earlier with the same receiver class and code.
 */
package obrato.zenda3.masterfoods.util;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.SystemClock;

import java.util.Calendar;

class AlarmUtils {

    static void scheduleRepeatingAlarmRTC(Context context, Intent intent, int requestCode, int startHour, long alarmInterval) {
        // FLAG_UPDATE_CURRENT makes a repeat call with the same code and receiver replace the
        // stored extras instead of adding a second alarm.
        PendingIntent pending = PendingIntent.getBroadcast(context, requestCode, intent,
                PendingIntent.FLAG_UPDATE_CURRENT);

        Calendar c = Calendar.getInstance();
        // With startHour 0 or less the calendar keeps the current moment rather than a fixed hour.
        if (startHour > 0){
            c.setTimeInMillis(System.currentTimeMillis());
            c.set(Calendar.HOUR_OF_DAY, startHour);
            c.clear(Calendar.MINUTE);
            c.clear(Calendar.SECOND);
            c.clear(Calendar.MILLISECOND);
        }

        // If the start time already passed today, begin tomorrow
        Calendar curr = Calendar.getInstance();
        // Example: startHour 5 called at 09:30 gives today 05:00, which is before now, so the
        // first alarm fires tomorrow at 05:00 and then every alarmInterval.
        if (c.before(curr))
            c.add(Calendar.DAY_OF_MONTH, 1);

        AlarmManager alarm = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (alarm != null) {
            alarm.setRepeating(AlarmManager.RTC_WAKEUP, c.getTimeInMillis(), alarmInterval, pending);
        }
    }

    /**
     * Counts from boot via elapsedRealtime, so changing the wall clock does not move the alarm;
     * each branch uses the most exact call the running API level offers, and
     * setExactAndAllowWhileIdle also fires during Doze.
     */
    static void scheduleOneTimeAlarmUTC(Context context, Intent intent, int requestCode, long millsFromNow) {
        PendingIntent pending = PendingIntent.getBroadcast(context, requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        android.app.AlarmManager alarm = (android.app.AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        if (alarm == null) return;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            alarm.setExactAndAllowWhileIdle(android.app.AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + millsFromNow, pending);
        else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
            alarm.setExact(android.app.AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + millsFromNow, pending);
        else
            alarm.set(android.app.AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + millsFromNow, pending);
    }

    static void cancelAlarm(Context context, Class<? extends BroadcastReceiver> clazz, int requestCode){
        // Only the component is set here; PendingIntent matching ignores extras, so this still
        // finds an alarm whose Intent carried them.
        Intent intent = new Intent(context, clazz);
        PendingIntent pending = PendingIntent.getBroadcast(context, requestCode, intent,
                PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager alarm = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        if (alarm != null)
            alarm.cancel(pending);
    }
}
