/*
 * Alarm set by LocationUtils.scheduleLocationDisabledAlert: posts the location-disabled alert
 * (INTENT_USER_ID and INTENT_DATE_TIME as user_id and date_time) to url_location_alert on a
 * background thread. When the post fails or the server answers anything but "0", the same alert
 * is scheduled again.
 */
package obrato.zenda3.masterfoods.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import obrato.zenda3.masterfoods.main.CustomHttpClient;
import obrato.zenda3.masterfoods.main.R;
import obrato.zenda3.masterfoods.util.LocationUtils;

import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class LocationAlertAlarmReceiver extends BroadcastReceiver {

    private static final String TAG = "LOCATION_ALERT";

    @Override
    public void onReceive(Context context, Intent intent) {
        // The thread keeps running after onReceive returns, so it holds the application context
        // rather than the context passed to the receiver.
        final Context appContext = context.getApplicationContext();
        final String userId = intent.getStringExtra("INTENT_USER_ID");
        final String dateTime = intent.getStringExtra("INTENT_DATE_TIME");
        // goAsync keeps the broadcast alive after onReceive returns, until result.finish() is
        // called below; the post runs on its own thread because network calls are not allowed on
        // the main thread.
        final PendingResult result = goAsync();

        new Thread(new Runnable() {
            @Override
            public void run() {
                boolean sent = false;
                try {
                    ArrayList<NameValuePair> postParameters = new ArrayList<NameValuePair>();
                    postParameters.add(new BasicNameValuePair("user_id", userId));
                    postParameters.add(new BasicNameValuePair("date_time", dateTime));
                    String response = CustomHttpClient.executeHttpPost(appContext.getString(R.string.url_location_alert), postParameters);
                    // CustomHttpClient ends each line of the reply with the line separator, so a
                    // reply of "0" arrives as "0" plus a newline and only matches after trim.
                    sent = response != null && response.trim().equals("0");
                } catch (Exception e) {
                    Log.e(TAG, e.toString());
                }
                // The retry carries the original dateTime, so the alert keeps the moment it first
                // recorded however often it is rescheduled.
                if (!sent) LocationUtils.scheduleLocationDisabledAlert(appContext, userId, dateTime);
                // Every exception is caught above, so finish runs on both outcomes and the
                // broadcast is always released.
                result.finish();
            }
        }).start();
    }
}
