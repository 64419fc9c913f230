/*
 * Drives daily location tracking between the start and end hours below. startTracking schedules
 * two repeating daily alarms, request code 11 for TrackingOnAlarmReceiver at the start hour and 12
 * for TrackingOffAlarmReceiver at the end hour, and starts TrackingService at once when called
 * inside those hours on a day other than Sunday; stopTracking cancels the same pair by the same
 * codes. The user id comes from the static MainActivity.session, which must already exist. The
 * alert helpers each schedule a single retry five minutes out.
 */
package obrato.zenda3.masterfoods.util;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import obrato.zenda3.masterfoods.main.MainActivity;
import obrato.zenda3.masterfoods.receiver.FakeCheckinAlertAlarmReceiver;
import obrato.zenda3.masterfoods.receiver.LocationAlertAlarmReceiver;
import obrato.zenda3.masterfoods.receiver.TrackingOffAlarmReceiver;
import obrato.zenda3.masterfoods.receiver.TrackingOnAlarmReceiver;
import obrato.zenda3.masterfoods.service.TrackingService;
import obrato.zenda3.masterfoods.user.SessionManager;

import java.util.Calendar;
import java.util.Random;

public class LocationUtils {

    private static final String TAG = "LOCATION_UTILS";

    private static final int START_OF_DAY = 5; // 5 am
    private static final int END_OF_DAY = 18; // 6 pm

    private static final long ALERT_RETRY_INTERVAL = 300000L; // 5 minutes

    public static void startTracking(Context context) {
        scheduleTrackingServices(context, START_OF_DAY, END_OF_DAY);
        int day = Calendar.getInstance().get(Calendar.DAY_OF_WEEK);
        // The alarms are set on every call, even on a Sunday or outside hours; only the immediate
        // start depends on this check.
        if (isBetweenTrackingHours() && (day != Calendar.SUNDAY)) {
            Log.d(TAG, "Launching tracking service.");
            Intent trackingService = new Intent(context, TrackingService.class);
            trackingService.putExtra("INTENT_USER_ID", MainActivity.session.get(SessionManager.KEY_ID));
            // From Android O a background app must use startForegroundService, and the started
            // service then has to call startForeground shortly after.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                context.startForegroundService(trackingService);
            else
                context.startService(trackingService);
        }
    }

    public static void stopTracking(Context context) {
        cancelTrackingServices(context);
        // Outside tracking hours no stop request is sent; only the alarms are cancelled.
        if (isBetweenTrackingHours()) {
            Intent intent = new Intent(context, TrackingService.class);
            context.stopService(intent);
        }
    }

    private static void scheduleTrackingServices(Context context, int startHour, int finishHour){
        Log.d(TAG, "Scheduling tracking service.");
        // 24 * 60 * 60 * 1000 = 86,400,000, which still fits in an int before it is widened to
        // long.
        long interval = 24 * 60 * 60 * 1000; // 24 hours
        Intent alarmOnIntent = new Intent(context, TrackingOnAlarmReceiver.class);
        alarmOnIntent.putExtra("INTENT_USER_ID", MainActivity.session.get(SessionManager.KEY_ID));
        AlarmUtils.scheduleRepeatingAlarmRTC(context, alarmOnIntent, 11, startHour, interval);
        Intent alarmOffIntent = new Intent(context, TrackingOffAlarmReceiver.class);
        AlarmUtils.scheduleRepeatingAlarmRTC(context, alarmOffIntent, 12, finishHour, interval);
        Log.d(TAG, String.format("Alarm set! Tracking services will start at %s and stop at %s.", String.valueOf(startHour), String.valueOf(finishHour)));
    }

    private static void cancelTrackingServices(Context context){
        AlarmUtils.cancelAlarm(context, TrackingOnAlarmReceiver.class, 11);
        AlarmUtils.cancelAlarm(context, TrackingOffAlarmReceiver.class, 12);
        Log.d(TAG, "Alarm cancelled! Tracking services will not be launched automatically.");
    }

    public static void scheduleLocationDisabledAlert(Context context, String userId, String dateTime){
        Intent intent = new Intent(context, LocationAlertAlarmReceiver.class);
        intent.putExtra("INTENT_USER_ID", userId);
        intent.putExtra("INTENT_DATE_TIME", dateTime);
        Log.d(TAG, "Scheduling retry for location disabled alert.");
        // A random request code from 0 to 2999 usually gives each retry its own PendingIntent, so
        // queued alerts keep their own extras; when two codes collide, FLAG_UPDATE_CURRENT
        // replaces the earlier alert's extras.
        AlarmUtils.scheduleOneTimeAlarmUTC(context, intent, new Random().nextInt(3000), ALERT_RETRY_INTERVAL);
    }

    public static void scheduleFakeCheckInAlert(Context context, String userId, String nodeId, String dateTime, String mockLocationApps, Boolean fakeCheckIn){
        Intent intent = new Intent(context, FakeCheckinAlertAlarmReceiver.class);
        intent.putExtra("INTENT_USER_ID", userId);
        intent.putExtra("INTENT_NODE_ID", nodeId);
        intent.putExtra("INTENT_DATE_TIME", dateTime);
        intent.putExtra("INTENT_MOCKLOCATION_APPS", mockLocationApps);
        intent.putExtra("INTENT_FAKE_CHECKIN", fakeCheckIn);
        Log.d(TAG, "Scheduling retry for fake check-in alert.");
        AlarmUtils.scheduleOneTimeAlarmUTC(context, intent, new Random().nextInt(3000), ALERT_RETRY_INTERVAL);
    }

    /**
     * Milliseconds are not cleared, so both bounds carry the current millisecond; with strict
     * after and before, 05:30 and 17:59 count as inside while 04:59 and 18:05 do not.
     */
    public static boolean isBetweenTrackingHours(){
        Calendar cStart = Calendar.getInstance();
        cStart.set(Calendar.HOUR_OF_DAY, START_OF_DAY);
        cStart.clear(Calendar.MINUTE);
        cStart.clear(Calendar.SECOND);

        Calendar cStop = Calendar.getInstance();
        cStop.set(Calendar.HOUR_OF_DAY, END_OF_DAY);
        cStop.clear(Calendar.MINUTE);
        cStop.clear(Calendar.SECOND);

        Calendar cNow = Calendar.getInstance();
        return cNow.after(cStart) && cNow.before(cStop);
    }

    public static boolean isTrackingServiceRunning(Context context){
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        if (manager != null) {
            // Matches by class name among running services; on Android O and later
            // getRunningServices reports only this app's own services, which is all this check
            // needs.
            for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
                if (TrackingService.class.getName().equals(service.service.getClassName())) {
                    return true;
                }
            }
        }
        return false;
    }
}
