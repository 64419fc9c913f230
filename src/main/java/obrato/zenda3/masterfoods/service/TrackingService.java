/*
 * Foreground service that records the device's location while tracking runs. The platform
 * LocationManager hands a fix every UPDATE_INTERVAL (GPS, or the network provider when GPS is off
 * at start), and each one is stored in the locations table with its mock flag. A timer checks the
 * location setting at the same interval: while it is off a sample with lat and lng "0" is stored
 * and the location-disabled alert is scheduled. After each stored sample, when the network is
 * available, every stored sample is posted with the device's state to url_tracking, and the
 * server's "0" clears them locally. Storing and posting run one after another on a single worker
 * thread, so deleteAll never drops a sample that was not sent. The user id comes from the
 * INTENT_USER_ID extra.
 */
package obrato.zenda3.masterfoods.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import obrato.zenda3.masterfoods.database.LocationsDbAdapter;
import obrato.zenda3.masterfoods.main.CustomHttpClient;
import obrato.zenda3.masterfoods.main.R;
import obrato.zenda3.masterfoods.model.UserLocation;
import obrato.zenda3.masterfoods.util.LocationUtils;
import obrato.zenda3.masterfoods.util.PhoneStateUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

public class TrackingService extends Service {

    private static final String TAG = "TRACKING_SERVICE";

    private static final long UPDATE_INTERVAL = 300000L; // 5 minutes

    private static final int NOTIFICATION_ID = 10;
    private static final String CHANNEL_ID = "tracking";

    private String userId;
    private LocationManager locationManager;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final ExecutorService worker = Executors.newSingleThreadExecutor();

    private final LocationListener listener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            int faked = PhoneStateUtils.isMockLocationOn(TrackingService.this, location) ? 1 : 0;
            save(new UserLocation(now(), String.valueOf(location.getLatitude()),
                    String.valueOf(location.getLongitude()), (int) location.getAccuracy(), faked));
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {}

        @Override
        public void onProviderEnabled(String provider) {}

        @Override
        public void onProviderDisabled(String provider) {}
    };

    private final Runnable checkLocationEnabled = new Runnable() {
        @Override
        public void run() {
            if (!PhoneStateUtils.isLocationEnabled(TrackingService.this)) {
                String time = now();
                save(new UserLocation(time, "0", "0", 0, 0));
                LocationUtils.scheduleLocationDisabledAlert(TrackingService.this, userId, time);
            }
            handler.postDelayed(this, UPDATE_INTERVAL);
        }
    };

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startForeground(NOTIFICATION_ID, buildNotification());
        if (intent != null) userId = intent.getStringExtra("INTENT_USER_ID");

        // A repeated start replaces the listener's request and restarts the timer.
        locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        String provider = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
                ? LocationManager.GPS_PROVIDER : LocationManager.NETWORK_PROVIDER;
        locationManager.requestLocationUpdates(provider, UPDATE_INTERVAL, 0, listener, Looper.getMainLooper());
        handler.removeCallbacks(checkLocationEnabled);
        handler.post(checkLocationEnabled);
        Log.d(TAG, "Tracking started with provider " + provider);

        return START_REDELIVER_INTENT;
    }

    @Override
    public void onDestroy() {
        handler.removeCallbacks(checkLocationEnabled);
        if (locationManager != null) locationManager.removeUpdates(listener);
        worker.shutdown();
        Log.d(TAG, "Tracking stopped.");
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    private Notification buildNotification() {
        Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW));
            builder = new Notification.Builder(this, CHANNEL_ID);
        } else {
            builder = new Notification.Builder(this);
        }
        return builder.setSmallIcon(R.drawable.ico_info)
                .setContentTitle(getString(R.string.app_name))
                .setContentText("Registrando ubicación")
                .setOngoing(true)
                .build();
    }

    private static String now() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", new Locale("es", "AR")).format(new Date());
    }

    /** Stores the sample and then reports, on the worker thread. */
    private void save(final UserLocation sample) {
        final Context context = getApplicationContext();
        final String user = userId;
        worker.execute(new Runnable() {
            @Override
            public void run() {
                LocationsDbAdapter db = new LocationsDbAdapter(context);
                try {
                    db.open();
                    db.insert(sample);
                    if (PhoneStateUtils.isNetworkAvailable(context)) report(context, db, user);
                } catch (Exception e) {
                    Log.e(TAG, e.toString());
                } finally {
                    db.close();
                }
            }
        });
    }

    /** Posts every stored sample with the device's state; the server's "0" clears them. */
    private static void report(Context context, LocationsDbAdapter db, String user) throws Exception {
        JSONArray locations = new JSONArray();
        for (UserLocation location : db.fetchAll()) {
            JSONObject object = new JSONObject();
            object.put("time", location.getTime());
            object.put("lat", location.getLatitude());
            object.put("lng", location.getLongitude());
            object.put("accuracy", location.getAccuracy());
            object.put("faked", location.getFaked());
            locations.put(object);
        }

        ArrayList<NameValuePair> postParameters = new ArrayList<NameValuePair>();
        postParameters.add(new BasicNameValuePair("user_id", user));
        postParameters.add(new BasicNameValuePair("locations", locations.toString()));
        postParameters.add(new BasicNameValuePair("battery_level", String.valueOf(PhoneStateUtils.getBatteryLevel(context))));
        postParameters.add(new BasicNameValuePair("airplane_mode", PhoneStateUtils.isAirplaneModeOn(context) ? "1" : "0"));
        postParameters.add(new BasicNameValuePair("mock_location_apps",
                new JSONArray(PhoneStateUtils.getAppsWithMockLocationPermission(context)).toString()));

        String response = CustomHttpClient.executeHttpPost(context.getString(R.string.url_tracking), postParameters);
        if (response != null && response.trim().equals("0")) db.deleteAll();
        else Log.d(TAG, "Tracking report refused: " + response);
    }
}
