/*
 * Receives the alarm that LocationUtils.scheduleFakeCheckInAlert sets after a check-in with a
 * mocked location. It posts the alarm's extras (user, node, date and time, apps holding the mock
 * location permission, and the fake check-in flag) to url_fake_checkin_alert on a background
 * thread, keeping the broadcast alive with goAsync. The server answers 0 when it accepts the
 * alert; any other answer or an exception schedules the same alert again.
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

public class FakeCheckinAlertAlarmReceiver extends BroadcastReceiver {

    private static final String TAG = "FAKE_CHECKIN_ALERT";

    @Override
    public void onReceive(Context context, Intent intent) {
        final Context appContext = context.getApplicationContext();
        final String userId = intent.getStringExtra("INTENT_USER_ID");
        final String nodeId = intent.getStringExtra("INTENT_NODE_ID");
        final String dateTime = intent.getStringExtra("INTENT_DATE_TIME");
        final String mockLocationApps = intent.getStringExtra("INTENT_MOCKLOCATION_APPS");
        final boolean fakeCheckIn = intent.getBooleanExtra("INTENT_FAKE_CHECKIN", false);
        final PendingResult pendingResult = goAsync();

        new Thread(new Runnable() {
            @Override
            public void run() {
                ArrayList<NameValuePair> postParameters = new ArrayList<NameValuePair>();
                postParameters.add(new BasicNameValuePair("user_id", userId));
                postParameters.add(new BasicNameValuePair("node_id", nodeId));
                postParameters.add(new BasicNameValuePair("date_time", dateTime));
                postParameters.add(new BasicNameValuePair("mocklocation_apps", mockLocationApps));
                postParameters.add(new BasicNameValuePair("fake_checkin", String.valueOf(fakeCheckIn)));

                boolean sent = false;
                try {
                    String response = CustomHttpClient.executeHttpPost(appContext.getString(R.string.url_fake_checkin_alert), postParameters);
                    sent = response != null && response.replaceAll("\\s+", "").equals("0");
                } catch (Exception e) {
                    Log.d(TAG, "Fake check-in alert not sent: " + e);
                }

                if (!sent)
                    LocationUtils.scheduleFakeCheckInAlert(appContext, userId, nodeId, dateTime, mockLocationApps, fakeCheckIn);
                else
                    Log.d(TAG, "Fake check-in alert sent.");

                pendingResult.finish();
            }
        }).start();
    }
}
