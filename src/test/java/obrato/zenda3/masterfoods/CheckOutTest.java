/*
 * Check-out: PDVDataActivity's check-out confirms, refuses a visited point whose mandatory
 * form is pending, a bad mail or a missing position, else stamps the point and the day's visit and
 * closes; the point then shows as done in the route's list.
 */
package obrato.zenda3.masterfoods;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.LocationManager;
import android.widget.EditText;
import android.widget.Spinner;

import obrato.zenda3.masterfoods.database.DailyVisitsDbAdapter;
import obrato.zenda3.masterfoods.main.FormActivity;
import obrato.zenda3.masterfoods.main.MenuActivity;
import obrato.zenda3.masterfoods.main.PDVDataActivity;
import obrato.zenda3.masterfoods.main.R;
import obrato.zenda3.masterfoods.model.NodeVisit;
import obrato.zenda3.masterfoods.model.Pdv;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The tests reach a point's data through AppTestBase.checkIn, which first sets a real (not mocked)
 * fix, and then read the stamps through CheckInTest's helpers.
 */
public class CheckOutTest extends AppTestBase {

    /** menu_btn_checkout and the confirmation's OK. */
    private static void checkOut(PDVDataActivity data) {
        // Passing a RoboMenuItem straight to onOptionsItemSelected needs no inflated options menu,
        // since only the item id matters.
        data.onOptionsItemSelected(new RoboMenuItem(R.id.menu_btn_checkout));
        // The confirmation must be on screen with this text before its OK is pressed.
        assertEquals("¿Confirma que desea hacer el CHECK-OUT?", shadowOf(dialog()).getMessage().toString());
        clickButton(DialogInterface.BUTTON_POSITIVE);
    }

    @Test
    public void checksOutAfterTheMandatoryForm() {
        MenuActivity menu = CheckInTest.menuWithRoute();
        PDVDataActivity data = checkIn(menu, 0);

        // menu_btn_next opens a list, and the two clickItem(0) calls pick the first entry of each
        // of two dialogs in turn before FormActivity is started.
        data.onOptionsItemSelected(new RoboMenuItem(R.id.menu_btn_next));
        idle();
        clickItem(0);
        clickItem(0);
        Intent started = shadowOf(data).getNextStartedActivity();
        FormActivity form = Robolectric.buildActivity(FormActivity.class, started).setup().get();
        // Saving closes the form, and that saved form is what lets the check-out through.
        form.onOptionsItemSelected(new RoboMenuItem(R.id.menu_btn_save));
        idle();
        assertTrue(form.isFinishing());

        // The check-out fix differs from the check-in one, and it is stored as the double prints
        // it, so -34.6040 comes back as "-34.604".
        setDeviceLocation(-34.6040, -58.3820, false);
        checkOut(data);
        assertTrue(data.isFinishing());
        Pdv pdv = CheckInTest.point(1001);
        assertNotNull(pdv.checked_out_at);
        // A point closed after its form gets complete 1, while a justified one gets 2 in the test
        // below.
        assertEquals(1, pdv.complete);
        NodeVisit visit = CheckInTest.visits().get(0);
        assertNotNull(visit.getLeftAt());
        assertEquals("-34.604", visit.getOutLatitude());
        assertEquals("-58.382", visit.getOutLongitude());

        menu.findViewById(R.id.btn_rutas).performClick();
        idle();
        // A done point is listed with the "[X] " prefix, and picking it opens the point's data
        // again.
        assertTrue(((String) dialog().getListView().getAdapter().getItem(0)).startsWith("[X] Supermercado Norte Obelisco - "));
        clickItem(0);
        assertEquals(PDVDataActivity.class.getName(), shadowOf(menu).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void checkOutStampsOnlyTheOpenVisitOfThePoint() {
        MenuActivity menu = CheckInTest.menuWithRoute();
        DailyVisitsDbAdapter visits = new DailyVisitsDbAdapter(RuntimeEnvironment.getApplication()).open();
        // Seeds an earlier closed visit of 1001 that left at 00:30:00, so the check-out below must
        // stamp only the new open visit.
        visits.insert("1001", "2026-12-16", "00:00:00", "-34.6", "-58.3", 0);
        visits.checkout("1001", "00:30:00", "-34.6", "-58.3");
        visits.close();
        PDVDataActivity data = checkIn(menu, 0);
        ((Spinner) data.findViewById(R.id.spnComplete)).setSelection(1);
        checkOut(data);
        // The earlier visit keeps its leftAt, and only the second visit gets one.
        assertEquals("00:30:00", CheckInTest.visits().get(0).getLeftAt());
        assertNotNull(CheckInTest.visits().get(1).getLeftAt());
    }

    @Test
    public void aPendingMandatoryFormRefusesAVisitedPointButNotAJustifiedOne() {
        PDVDataActivity data = checkIn(CheckInTest.menuWithRoute(), 0);
        // With no form saved and no justification, the check-out is refused with the toast, the
        // screen stays open and nothing is stamped.
        checkOut(data);
        assertEquals("Debe completar todos los formularios obligatorios (*), tener al menos un formulario relevado o el PDV justificado", ShadowToast.getTextOfLatestToast());
        assertFalse(data.isFinishing());
        assertNull(CheckInTest.point(1001).checked_out_at);

        ((Spinner) data.findViewById(R.id.spnComplete)).setSelection(1);
        // Choosing spinner item 1 justifies the point, so the same check-out goes through and
        // complete becomes 2.
        checkOut(data);
        assertTrue(data.isFinishing());
        assertNotNull(CheckInTest.point(1001).checked_out_at);
        assertEquals(2, CheckInTest.point(1001).complete);
    }

    @Test
    public void aBadMailOrNoPositionStopsTheCheckout() {
        // Point 1003 is justified, so the mail and the position are the only checks left to fail.
        PDVDataActivity data = checkIn(CheckInTest.menuWithRoute(), 2);
        ((Spinner) data.findViewById(R.id.spnComplete)).setSelection(1);
        ((EditText) data.findViewById(R.id.txtPdvMail)).setText("contacto@");
        // "contacto@" fails the mail check before any position is read.
        checkOut(data);
        assertEquals(data.getString(R.string.check_mail), ShadowToast.getTextOfLatestToast());
        assertFalse(data.isFinishing());

        ((EditText) data.findViewById(R.id.txtPdvMail)).setText("contacto@patitas.com.ar");
        LocationManager manager = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        // With a valid mail, clearing the GPS fix makes the check-out fail with its own toast, and
        // neither the point nor the visit is stamped.
        shadowOf(manager).setLastKnownLocation(LocationManager.GPS_PROVIDER, null);
        checkOut(data);
        assertEquals("No se pudo completar la acción. Por favor intente nuevamente.", ShadowToast.getTextOfLatestToast());
        assertFalse(data.isFinishing());
        assertNull(CheckInTest.point(1003).checked_out_at);
        assertNull(CheckInTest.visits().get(0).getLeftAt());
    }
}
