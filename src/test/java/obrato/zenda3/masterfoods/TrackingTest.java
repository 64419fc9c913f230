/*
 * Location tracking: the menu starts it inside tracking hours (alarms and service),
 * TrackingService stores the device's fixes and reports them, location turned off brings the
 * location alert, and the daily alarms start and stop the service. The default time zone is set
 * so that the wall clock the code reads falls where each test needs it.
 */
package obrato.zenda3.masterfoods;

import android.app.AlarmManager;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;

import obrato.zenda3.masterfoods.database.LocationsDbAdapter;
import obrato.zenda3.masterfoods.model.UserLocation;
import obrato.zenda3.masterfoods.receiver.LocationAlertAlarmReceiver;
import obrato.zenda3.masterfoods.receiver.TrackingOffAlarmReceiver;
import obrato.zenda3.masterfoods.receiver.TrackingOnAlarmReceiver;
import obrato.zenda3.masterfoods.service.TrackingService;
import obrato.zenda3.masterfoods.util.LocationUtils;

import java.time.Duration;
import java.util.Calendar;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;

import stubserver.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Each test sets the default time zone, which is global to the JVM, so the fields keep what
 * tearDown must undo: the zone in force before the test and the service a test started.
 */
public class TrackingTest extends AppTestBase {

    /**
     * Restored in tearDown, because TimeZone.setDefault changes the zone for every later test in
     * the same JVM, not only for this one.
     */
    private TimeZone originalZone;
    private Application app;
    /**
     * Set only by startService; JUnit builds a new instance for each test, so this stays null in
     * tests that never start the service, and tearDown then skips destroy.
     */
    private ServiceController<TrackingService> service;

    @Before
    public void setUp() {
        // Saved before useZoneWithHour replaces the default zone.
        originalZone = TimeZone.getDefault();
        app = RuntimeEnvironment.getApplication();
        // A local hour from 6 to 16 lies inside the 5:00-to-18:00 window of the on and off alarms
        // that assertDaily checks, which is the tracking time the first test relies on.
        useZoneWithHour(6, 17);
        stored(); // the database exists before the service's worker thread opens it
    }

    @After
    public void tearDown() {
        // ServiceController.destroy drives the service through onDestroy before the next test
        // begins.
        if (service != null) service.destroy();
        TimeZone.setDefault(originalZone);
    }

    @Test
    public void menuStartsTrackingAndTheDevicesFixReachesTheServer() throws Exception {
        loginToMenu();

        // Both alarms repeat daily on the wall clock; their hours are read in the default zone, so
        // 5 and 18 are local hours of the zone chosen in setUp.
        ShadowAlarmManager.ScheduledAlarm on = alarmFor(TrackingOnAlarmReceiver.class);
        assertDaily(on, 5);
        assertDaily(alarmFor(TrackingOffAlarmReceiver.class), 18);
        // The PendingIntent's saved intent is what the receiver gets when the alarm fires: here
        // the user id 1 as a string extra.
        assertEquals("1", shadowOf(on.operation).getSavedIntent().getStringExtra("INTENT_USER_ID"));
        // getNextStartedService removes and returns the oldest intent passed to startService, or
        // null when there was none.
        Intent started = shadowOf(app).getNextStartedService();
        // useZoneWithHour falls back to a Sunday only when no matching zone is on another day; the
        // menu then starts no service, so the test builds the same intent to go on checking the
        // fix's path.
        if (sunday()) {
            assertNull(started);
            started = new Intent(app, TrackingService.class).putExtra("INTENT_USER_ID", "1");
        }
        assertEquals(TrackingService.class.getName(), started.getComponent().getClassName());
        assertEquals("1", started.getStringExtra("INTENT_USER_ID"));

        Location fix = setDeviceLocation(-34.6037, -58.3816, false);
        startService(started);
        // The shadow LocationManager hands this fix to the listeners the service registered on
        // start, as a provider update would.
        shadowOf(locationManager()).simulateLocation(fix);
        idle();

        // Polled because the service sends from a worker thread; the empty table, together with
        // the single request, shows the fix was removed once it was sent.
        waitFor(() -> StubServer.received("tracking").size() == 1 && stored().isEmpty());
        Map<String, String> report = StubServer.received("tracking").get(0);
        assertEquals("1", report.get("user_id"));
        assertEquals("0", report.get("airplane_mode"));
        assertEquals("[]", report.get("mock_location_apps"));
        assertNotNull(report.get("battery_level"));
        // The locations field arrives as a JSON array in text form, one object per sample.
        JSONArray locations = new JSONArray(report.get("locations"));
        assertEquals(1, locations.length());
        JSONObject sample = locations.getJSONObject(0);
        // Coordinates travel as strings, so the exact text of each double is compared, not a
        // rounded number.
        assertEquals("-34.6037", sample.getString("lat"));
        assertEquals("-58.3816", sample.getString("lng"));
        assertEquals(10, sample.getInt("accuracy"));
        // 0 because the fix was built with mock false; the next test covers the value 1.
        assertEquals(0, sample.getInt("faked"));
    }

    @Test
    public void outsideTrackingHoursTheMenuLeavesTrackingOff() {
        // A local hour from 19 to 23 is after the 18:00 off alarm, and there the menu schedules no
        // alarm and starts nothing.
        useZoneWithHour(19, 24);
        loginToMenu();
        assertTrue(alarms().getScheduledAlarms().isEmpty());
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void offlineSamplesStayStoredAndMockedOnesAreFlagged() throws Exception {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo online = cm.getActiveNetworkInfo();
        // No active network is what the code reads as offline; the real one is kept so the device
        // can come back online later.
        shadowOf(cm).setActiveNetworkInfo(null);
        shadowOf(locationManager()).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        startService(trackingIntent());
        shadowOf(locationManager()).simulateLocation(fix(-34.61, -58.39, true));
        idle();

        // One row in the table, with no request below it: while offline the sample waits on the
        // device.
        waitFor(() -> stored().size() == 1);
        UserLocation kept = stored().get(0);
        assertEquals("-34.61", kept.getLatitude());
        // The 1 follows from the mock flag the fix was built with.
        assertEquals(1, kept.getFaked());
        assertTrue(StubServer.received("tracking").isEmpty());

        // Back online five minutes later, the next fix sends both and clears them.
        shadowOf(cm).setActiveNetworkInfo(online);
        // idleFor advances the shadow clock by five minutes and runs main-looper tasks due in that
        // time; fix() then stamps the next Location with that later elapsed time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(5));
        shadowOf(locationManager()).simulateLocation(fix(-34.62, -58.40, false));
        idle();
        waitFor(() -> StubServer.received("tracking").size() == 1 && stored().isEmpty());
        JSONArray sent = new JSONArray(StubServer.received("tracking").get(0).get("locations"));
        // Both samples go in one request, the offline one first and the new fix second.
        assertEquals(2, sent.length());
        assertEquals(1, sent.getJSONObject(0).getInt("faked"));
        assertEquals("-34.62", sent.getJSONObject(1).getString("lat"));
        assertEquals(0, sent.getJSONObject(1).getInt("faked"));
    }

    @Test
    public void locationOffStoresAZeroSampleAndTheAlertReachesTheServer() throws Exception {
        // With location mode off and no fix simulated, the only sample sent has lat and lng 0, and
        // an alert alarm is left scheduled.
        Settings.Secure.putInt(app.getContentResolver(), Settings.Secure.LOCATION_MODE, Settings.Secure.LOCATION_MODE_OFF);
        startService(trackingIntent());
        idle();

        waitFor(() -> StubServer.received("tracking").size() == 1 && stored().isEmpty());
        JSONObject sample = new JSONArray(StubServer.received("tracking").get(0).get("locations")).getJSONObject(0);
        assertEquals("0", sample.getString("lat"));
        assertEquals("0", sample.getString("lng"));

        ShadowAlarmManager.ScheduledAlarm alert = alarmFor(LocationAlertAlarmReceiver.class);
        // ELAPSED_REALTIME_WAKEUP counts from boot, unlike the RTC_WAKEUP daily alarms, so this
        // alarm does not depend on the zone.
        assertEquals(AlarmManager.ELAPSED_REALTIME_WAKEUP, alert.type);
        // fireAlarm sends the alarm's PendingIntent, which delivers the broadcast to
        // LocationAlertAlarmReceiver.
        alarms().fireAlarm(alert);
        idle();
        waitFor(() -> StubServer.received("location_alert").size() == 1);
        Map<String, String> posted = StubServer.received("location_alert").get(0);
        assertEquals("1", posted.get("user_id"));
        // The alert carries the same timestamp string as the zero sample, linking it to the moment
        // location was found off.
        assertEquals(sample.getString("time"), posted.get("date_time"));
    }

    @Test
    public void aFailedAlertIsScheduledAgain() throws Exception {
        StubServer.refuse("location_alert", "1");
        // Scheduled directly with a fixed date-time, so the retry's extras can be compared with
        // known values.
        LocationUtils.scheduleLocationDisabledAlert(app, "1", "2025-06-02 10:00:00");
        alarms().fireAlarm(alarmFor(LocationAlertAlarmReceiver.class));
        idle();

        // Polled because the receiver posts from a worker thread and schedules again only after
        // the refusal comes back.
        waitFor(() -> !alarms().getScheduledAlarms().isEmpty());
        Intent retry = shadowOf(alarmFor(LocationAlertAlarmReceiver.class).operation).getSavedIntent();
        assertEquals("1", retry.getStringExtra("INTENT_USER_ID"));
        assertEquals("2025-06-02 10:00:00", retry.getStringExtra("INTENT_DATE_TIME"));
        // Only one post: the retry is scheduled, not sent at once.
        assertEquals(1, StubServer.received("location_alert").size());
    }

    @Test
    public void dailyAlarmsStartAndStopTheService() {
        loginToMenu();
        // Drops the service the menu started at login, so the next started service can only come
        // from the alarm.
        shadowOf(app).clearStartedServices();

        alarms().fireAlarm(alarmFor(TrackingOnAlarmReceiver.class));
        idle();
        Intent started = shadowOf(app).getNextStartedService();
        if (sunday()) {
            // On Sunday the on alarm starts nothing, just as the menu does not.
            assertNull(started);
        } else {
            assertEquals(TrackingService.class.getName(), started.getComponent().getClassName());
            assertEquals("1", started.getStringExtra("INTENT_USER_ID"));
        }

        // The off alarm stops the service on any day, Sunday included.
        alarms().fireAlarm(alarmFor(TrackingOffAlarmReceiver.class));
        idle();
        assertEquals(TrackingService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }

    // ------------------------------------------------------------------ helpers

    /**
     * Sets the default zone to a whole-hour one whose local hour is in [from, to), preferring a
     * day other than Sunday; some zone from UTC-12 to UTC+14 always has such an hour.
     */
    private static void useZoneWithHour(int from, int to) {
        // This stays null only if no zone matches; the first zone in range is kept, even on a
        // Sunday, as a fallback.
        TimeZone pick = null;
        // Offsets -12 to +14 span 27 consecutive whole hours, so every local hour from 0 to 23
        // appears at least once.
        for (int offset = -12; offset <= 14; offset++) {
            // Etc/GMT names invert the sign: offset -3 gives Etc/GMT+3, which is UTC-3.
            TimeZone zone = TimeZone.getTimeZone(offset == 0 ? "Etc/GMT" : offset < 0 ? "Etc/GMT+" + -offset : "Etc/GMT-" + offset);
            Calendar local = Calendar.getInstance(zone);
            int hour = local.get(Calendar.HOUR_OF_DAY);
            if (hour < from || hour >= to) continue;
            if (pick == null || local.get(Calendar.DAY_OF_WEEK) != Calendar.SUNDAY) pick = zone;
            // At 03:00 UTC on a Monday with [6, 17): offset -12 is 15:00 Sunday and becomes the
            // fallback, -11 is 16:00 Sunday and does not replace it, and the loop ends at +3,
            // which is 06:00 Monday.
            if (local.get(Calendar.DAY_OF_WEEK) != Calendar.SUNDAY) break;
        }
        TimeZone.setDefault(pick);
    }

    /**
     * Read in the default zone, so it gives the same day the app sees after useZoneWithHour.
     */
    private static boolean sunday() {
        return Calendar.getInstance().get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY;
    }

    /** A fix of the device now, as the location provider hands it. */
    private static Location fix(double lat, double lng, boolean mock) {
        Location location = setDeviceLocation(lat, lng, mock);
        // Stamped with the shadow clock's current elapsed time, so a fix made after idleFor reads
        // as that much newer.
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        return location;
    }

    private Intent trackingIntent() {
        return new Intent(app, TrackingService.class).putExtra("INTENT_USER_ID", "1");
    }

    private void startService(Intent intent) {
        // create() runs onCreate, and startCommand(0, 1) runs onStartCommand with no flags and
        // start id 1; the controller is kept so tearDown can destroy the service.
        service = Robolectric.buildService(TrackingService.class, intent).create().startCommand(0, 1);
    }

    private LocationManager locationManager() {
        return (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
    }

    private ShadowAlarmManager alarms() {
        return shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
    }

    /**
     * Matches the class name in the component of each alarm's saved intent and returns the first
     * match; if none matches, the test fails.
     */
    private ShadowAlarmManager.ScheduledAlarm alarmFor(Class<? extends BroadcastReceiver> receiver) {
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms().getScheduledAlarms())
            if (receiver.getName().equals(shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName()))
                return alarm;
        throw new AssertionError("Sin alarma para " + receiver.getSimpleName());
    }

    private static void assertDaily(ShadowAlarmManager.ScheduledAlarm alarm, int hour) {
        // RTC_WAKEUP is wall-clock time, so triggerAtTime is in epoch milliseconds and is turned
        // into a local hour below.
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.type);
        assertEquals(AlarmManager.INTERVAL_DAY, alarm.interval);
        // Calendar.getInstance uses the default zone: with UTC-3 set, an alarm at 08:00 UTC reads
        // as hour 5.
        Calendar at = Calendar.getInstance();
        at.setTimeInMillis(alarm.triggerAtTime);
        assertEquals(hour, at.get(Calendar.HOUR_OF_DAY));
        assertEquals(0, at.get(Calendar.MINUTE));
    }

    /**
     * Opens a fresh adapter on each call and closes it in finally, even when fetchAll throws, so
     * polling leaves no adapter open.
     */
    private List<UserLocation> stored() {
        LocationsDbAdapter db = new LocationsDbAdapter(app);
        try {
            return db.open().fetchAll();
        } finally {
            db.close();
        }
    }

    /** Waits up to ten seconds for the worker threads of the service and the receivers. */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // The condition is checked before every 50 ms sleep; if it is still false when i reaches
        // 200, after about ten seconds of sleeping, the assertion fails the test.
        for (int i = 0; !condition.getAsBoolean(); i++) {
            assertTrue("Tiempo agotado", i < 200);
            Thread.sleep(50);
        }
    }
}
