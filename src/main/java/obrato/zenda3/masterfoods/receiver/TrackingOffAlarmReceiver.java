/*
 * Daily alarm at the end of tracking hours (LocationUtils): stops TrackingService.
 */
package obrato.zenda3.masterfoods.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import obrato.zenda3.masterfoods.service.TrackingService;

public class TrackingOffAlarmReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        context.stopService(new Intent(context, TrackingService.class));
    }
}
