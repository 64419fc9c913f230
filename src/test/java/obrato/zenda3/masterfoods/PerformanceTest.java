/*
 * The menu's performance screen lists the checked-out points, each marker opening the
 * point's check-in position in a maps view.
 */
package obrato.zenda3.masterfoods;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import obrato.zenda3.masterfoods.main.MenuActivity;
import obrato.zenda3.masterfoods.main.PDVDataActivity;
import obrato.zenda3.masterfoods.main.PerformanceActivity;
import obrato.zenda3.masterfoods.main.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class PerformanceTest extends AppTestBase {

    /** Check-out from the point's menu with the justification at position justification, confirmed. */
    private static void checkOut(PDVDataActivity pdv, int justification) {
        ((Spinner) pdv.findViewById(R.id.spnComplete)).setSelection(justification);
        // Checkout asks for confirmation, which the positive button gives; a successful checkout
        // finishes the data screen.
        shadowOf(pdv).clickMenuItem(R.id.menu_btn_checkout);
        clickButton(DialogInterface.BUTTON_POSITIVE);
    }

    private static TableLayout performance(MenuActivity menu) {
        menu.findViewById(R.id.btn_performance).performClick();
        // The performance screen is built from the exact intent the menu button started, so it
        // gets whatever extras that intent carries.
        PerformanceActivity screen = Robolectric.buildActivity(PerformanceActivity.class, shadowOf(menu).getNextStartedActivity()).setup().get();
        // The list is the first child of layoutForm, with one TableRow per checked-out point.
        return (TableLayout) ((ViewGroup) screen.findViewById(R.id.layoutForm)).getChildAt(0);
    }

    @Test
    public void listsTheCheckedOutPointAndOpensItsPositionInMaps() {
        MenuActivity menu = loginToMenu();
        syncRoute(menu, 0);
        // Point 1001 checked out as "Local cerrado" (justification 2); point 1003 left open.
        PDVDataActivity pdv = checkIn(menu, 0);
        // Checkout with the completion spinner at position 1 is accepted, which finishes the data
        // screen.
        checkOut(pdv, 1);
        assertTrue(pdv.isFinishing());
        // The point at position 2 is checked in but never checked out, so it must stay off the
        // list.
        checkIn(menu, 2);

        TableLayout list = performance(menu);
        // Only the single checked-out point is listed, its address in the second cell.
        assertEquals(1, list.getChildCount());
        TableRow row = (TableRow) list.getChildAt(0);
        assertEquals("Av. Corrientes 1050 (San Nicolás)", ((TextView) row.getChildAt(1)).getText().toString());

        // The first cell is the marker. Its click starts a view intent with a maps query built
        // from the stored check-in latitude and longitude.
        row.getChildAt(0).performClick();
        // The intent is started by the row's own activity, the performance screen, not by the
        // menu.
        Intent maps = shadowOf((Activity) row.getContext()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, maps.getAction());
        assertEquals("https://maps.google.com.ar/maps?q=-34.6037,+-58.3816", maps.getDataString());
    }

    @Test
    public void aRefusedCheckOutLeavesThePointOffTheList() {
        MenuActivity menu = loginToMenu();
        syncRoute(menu, 0);
        // "Relevado" (justification 1) with the mandatory form of point 1001 not done.
        PDVDataActivity pdv = checkIn(menu, 0);
        // Position 0 with the mandatory form not done is refused with a toast, and the data screen
        // stays open.
        checkOut(pdv, 0);
        assertEquals("Debe completar todos los formularios obligatorios (*), tener al menos un formulario relevado o el PDV justificado", ShadowToast.getTextOfLatestToast());
        assertFalse(pdv.isFinishing());

        // A refused checkout leaves nothing for the performance list to show.
        assertEquals(0, performance(menu).getChildCount());
    }
}
