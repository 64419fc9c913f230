/*
 * Check-in: btn_rutas runs PdvPicker, a point not yet visited opens the check-in screen
 * (MapsActivity), which stamps the point and the day's visit and opens the point's data; a mocked
 * position schedules the fake check-in alert; no position leaves the screen as it was.
 */
package obrato.zenda3.masterfoods;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.widget.TextView;

import obrato.zenda3.masterfoods.database.DailyVisitsDbAdapter;
import obrato.zenda3.masterfoods.database.PDVDbAdapter;
import obrato.zenda3.masterfoods.main.MainActivity;
import obrato.zenda3.masterfoods.main.MapsActivity;
import obrato.zenda3.masterfoods.main.MenuActivity;
import obrato.zenda3.masterfoods.main.PDVDataActivity;
import obrato.zenda3.masterfoods.main.R;
import obrato.zenda3.masterfoods.model.NodeVisit;
import obrato.zenda3.masterfoods.model.Pdv;
import obrato.zenda3.masterfoods.receiver.FakeCheckinAlertAlarmReceiver;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import stubserver.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * menuWithRoute, point and visits are package-visible, so CheckOutTest reuses them to reach a
 * synced route and read the local tables.
 */
public class CheckInTest extends AppTestBase {

    /** Menu after syncing Ruta Centro (points 1001, 1002, 1003 in that order). */
    static MenuActivity menuWithRoute() {
        MenuActivity menu = loginToMenu();
        // Index 0 picks the first route offered after the sync is confirmed.
        syncRoute(menu, 0);
        return menu;
    }

    /** btn_rutas, picks the point and returns the check-in screen it opened. */
    private static MapsActivity openCheckin(MenuActivity menu, int pdvIndex) {
        menu.findViewById(R.id.btn_rutas).performClick();
        idle();
        clickItem(pdvIndex);
        // The picker only records the MapsActivity intent, and building from it keeps the point's
        // extras, such as INTENT_NODE_LATITUDE.
        return Robolectric.buildActivity(MapsActivity.class, shadowOf(menu).getNextStartedActivity()).setup().get();
    }

    static Pdv point(int id) {
        // The adapter is closed in finally, so it is closed even when fetchObj throws; the
        // returned Pdv is read after the close.
        PDVDbAdapter dba = new PDVDbAdapter(RuntimeEnvironment.getApplication());
        dba.open();
        try {
            return dba.fetchObj(id);
        } finally {
            dba.close();
        }
    }

    static ArrayList<NodeVisit> visits() {
        DailyVisitsDbAdapter dbv = new DailyVisitsDbAdapter(RuntimeEnvironment.getApplication());
        dbv.open();
        try {
            // Visits come back in the order the tests index them, so index 0 is the first visit of
            // the day.
            return dbv.fetchAll();
        } finally {
            dbv.close();
        }
    }

    @Test
    public void checksInAtAPointOfTheRoute() {
        MenuActivity menu = menuWithRoute();
        // This fix is what the screen shows as the device's position and what the check-in stamps
        // on the point.
        setDeviceLocation(-34.6085, -58.3771, false);

        menu.findViewById(R.id.btn_rutas).performClick();
        idle();
        // Item 1 is the second point of the route, 1002, and its label joins name, area and street
        // with " - ".
        assertEquals("Almacén Don José - MONSERRAT - Tacuarí 455", dialog().getListView().getAdapter().getItem(1));
        clickItem(1);
        Intent started = shadowOf(menu).getNextStartedActivity();
        assertEquals(MapsActivity.class.getName(), started.getComponent().getClassName());
        // The point's latitude travels as text with six decimals, -34.608450, while the device's
        // position is shown as the double prints it, -34.6085.
        assertEquals("-34.608450", started.getStringExtra("INTENT_NODE_LATITUDE"));

        MapsActivity checkin = Robolectric.buildActivity(MapsActivity.class, started).setup().get();
        idle();
        assertEquals("Punto de venta: -34.608450, -58.377040", ((TextView) checkin.findViewById(R.id.txtNodePosition)).getText().toString());
        assertEquals("Su posición: -34.6085, -58.3771", ((TextView) checkin.findViewById(R.id.txtDevicePosition)).getText().toString());

        checkin.findViewById(R.id.btnCheckin).performClick();
        idle();
        assertEquals(PDVDataActivity.class.getName(), shadowOf(checkin).getNextStartedActivity().getComponent().getClassName());
        // The check-in screen finishes once it opens the point's data, and the session's node_id
        // now names the checked-in point.
        assertTrue(checkin.isFinishing());
        assertEquals("1002", MainActivity.session.get("node_id"));

        Pdv pdv = point(1002);
        // The check-in is stamped but not the check-out, and the visit is open, with no leftAt.
        assertNotNull(pdv.checked_in_at);
        assertNull(pdv.checked_out_at);
        assertEquals("-34.6085", pdv.lat_checkin);
        assertEquals("-58.3771", pdv.lng_checkin);
        NodeVisit visit = visits().get(0);
        assertEquals("1002", visit.getNodeId());
        assertEquals(0, visit.getFaked());
        assertNull(visit.getLeftAt());
        // A position that is not mocked schedules no fake check-in alert, so the server gets none.
        assertTrue(StubServer.received("fake_checkin_alert").isEmpty());
    }

    @Test
    public void anOpenVisitReopensThePointsData() {
        MenuActivity menu = menuWithRoute();
        // Checking in at index 2 leaves point 1003 with an open visit, so btn_rutas skips the
        // picker and goes straight to that point's data.
        checkIn(menu, 2);

        menu.findViewById(R.id.btn_rutas).performClick();
        idle();
        assertEquals(PDVDataActivity.class.getName(), shadowOf(menu).getNextStartedActivity().getComponent().getClassName());
        assertEquals("1003", MainActivity.session.get("node_id"));
    }

    @Test
    public void aMockedPositionSendsTheFakeCheckinAlert() throws Exception {
        MenuActivity menu = menuWithRoute();
        // The fix is flagged as mock, so the visit is stored with faked 1.
        setDeviceLocation(-34.6037, -58.3816, true);
        MapsActivity checkin = openCheckin(menu, 0);
        checkin.findViewById(R.id.btnCheckin).performClick();
        idle();

        assertEquals(1, visits().get(0).getFaked());
        AlarmManager alarms = (AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE);
        PendingIntent operation = null;
        // Each scheduled alarm is checked for the one whose saved intent targets
        // FakeCheckinAlertAlarmReceiver; if more than one matches, the last one wins.
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(alarms).getScheduledAlarms())
            if (FakeCheckinAlertAlarmReceiver.class.getName().equals(shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName()))
                operation = alarm.operation;
        assertNotNull(operation);

        // Sending the PendingIntent delivers the broadcast, and idle lets the receiver run.
        operation.send();
        idle();
        List<Map<String, String>> alerts = StubServer.received("fake_checkin_alert");
        // idle alone does not finish the post here, so the test polls up to 100 times at 50 ms,
        // about five seconds, and then requires exactly one alert.
        for (int i = 0; alerts.isEmpty() && i < 100; i++) {
            Thread.sleep(50);
            alerts = StubServer.received("fake_checkin_alert");
        }
        assertEquals(1, alerts.size());
        assertEquals("1", alerts.get(0).get("user_id"));
        assertEquals("1001", alerts.get(0).get("node_id"));
        // The flag reaches the server as the text "true", with the logged-in user and the first
        // point, 1001.
        assertEquals("true", alerts.get(0).get("fake_checkin"));
    }

    @Test
    public void withoutADevicePositionTheScreenStays() {
        MenuActivity menu = menuWithRoute();
        LocationManager manager = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        // Clearing the last known GPS location leaves the check-in screen with no position to use.
        shadowOf(manager).setLastKnownLocation(LocationManager.GPS_PROVIDER, null);
        MapsActivity checkin = openCheckin(menu, 0);

        checkin.findViewById(R.id.btnCheckin).performClick();
        idle();
        // With no position the screen stays open, starts nothing, and stamps neither the point nor
        // a visit.
        assertEquals("No se pudo obtener su ubicación. Por favor intente nuevamente.", ShadowToast.getTextOfLatestToast());
        assertFalse(checkin.isFinishing());
        assertNull(shadowOf(checkin).getNextStartedActivity());
        assertNull(point(1001).checked_in_at);
        assertTrue(visits().isEmpty());
    }
}
