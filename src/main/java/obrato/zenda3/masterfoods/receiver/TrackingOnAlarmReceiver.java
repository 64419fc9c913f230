/*
 * Daily alarm at the start of tracking hours (LocationUtils): starts TrackingService with the
 * INTENT_USER_ID extra the alarm carries, in the foreground on Android O and later, except on
 * Sundays.
 */
package obrato.zenda3.masterfoods.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import obrato.zenda3.masterfoods.service.TrackingService;

import java.util.Calendar;

public class TrackingOnAlarmReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (Calendar.getInstance().get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY) return;

        Intent trackingService = new Intent(context, TrackingService.class);
        trackingService.putExtra("INTENT_USER_ID", intent.getStringExtra("INTENT_USER_ID"));
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            context.startForegroundService(trackingService);
        else
            context.startService(trackingService);
    }
}
