/*
 * The exhibitors screen, opened from the point-of-sale menu, adds an exhibitor with state and
 * quantity and saves the edited rows on back into the exhibitor_nodes table.
 */
package obrato.zenda3.masterfoods;

import android.content.Intent;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import obrato.zenda3.masterfoods.database.ExhibitorNodesDbAdapter;
import obrato.zenda3.masterfoods.main.ExhibitorsActivity;
import obrato.zenda3.masterfoods.main.MenuActivity;
import obrato.zenda3.masterfoods.main.PDVDataActivity;
import obrato.zenda3.masterfoods.main.R;
import obrato.zenda3.masterfoods.model.ExhibitorNode;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Tests drive ExhibitorsActivity through its views, then read the exhibitor_nodes rows back by
 * point id. Index 2 of the synced route is point 1003 and index 0 is point 1001, as the stored()
 * calls show.
 */
public class ExhibitorsTest extends AppTestBase {

    /** Syncs the first route, checks in at its point pdvIndex and opens the point's exhibitors. */
    private static ExhibitorsActivity openExhibitors(int pdvIndex) {
        MenuActivity menu = loginToMenu();
        syncRoute(menu, 0);
        PDVDataActivity pdv = checkIn(menu, pdvIndex);
        // The menu click only records the intent it would start, so the test builds the exhibitors
        // screen from that intent itself.
        shadowOf(pdv).clickMenuItem(R.id.menu_btn_exhibitors);
        return Robolectric.buildActivity(ExhibitorsActivity.class, shadowOf(pdv).getNextStartedActivity()).setup().get();
    }

    /** Fills the top row, presses add and returns the screen it restarted, or null. */
    private static ExhibitorsActivity add(ExhibitorsActivity screen, int exhibitor, int state, String quantity) {
        ((Spinner) screen.findViewById(R.id.spinner_new)).setSelection(exhibitor);
        ((Spinner) screen.findViewById(R.id.spinner_states)).setSelection(state);
        ((EditText) screen.findViewById(R.id.quantity)).setText(quantity);
        // On success the add button restarts the screen; when no intent is started, as with an
        // empty quantity, add() returns null.
        screen.findViewById(R.id.btn_add_new).performClick();
        // getNextStartedActivity consumes the intent, so the caller cannot read it a second time.
        Intent again = shadowOf(screen).getNextStartedActivity();
        return again == null ? null : Robolectric.buildActivity(ExhibitorsActivity.class, again).setup().get();
    }

    private static void pressBack(ExhibitorsActivity screen) {
        // A down followed by an up forms a whole back press; Android's default back handling acts
        // on the up of a tracked down.
        screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    }

    private static ArrayList<ExhibitorNode> stored(int nodeId) {
        ExhibitorNodesDbAdapter db = new ExhibitorNodesDbAdapter(RuntimeEnvironment.getApplication()).open();
        // The finally block closes the adapter even if the fetch throws; the list is returned
        // first.
        try {
            return db.fetchByPdvId(nodeId);
        } finally {
            db.close();
        }
    }

    private static void assertRow(ExhibitorNode row, int exhibitorId, String name, int stateId, int value) {
        assertEquals(exhibitorId, row.id);
        assertEquals(name, row.exhibitor);
        assertEquals(stateId, row.state);
        assertEquals(value, row.value);
        // Every row saved by these tests carries updated_by 1.
        assertEquals(1, row.updated_by);
    }

    @Test
    public void addsAnExhibitorAndBackSavesTheEditedRows() {
        // Point 1003 (channel 3) has "Exhibidor de pie" (id 4) stored with quantity 1.
        ExhibitorsActivity screen = openExhibitors(2);
        // The quantity already stored for the point is on screen before anything is added.
        assertEquals("1", ((TextView) screen.findViewById(8884)).getText().toString());

        // "Cabecera de góndola" (id 5), state "Malo" (id 3), quantity 4: the screen restarts with its row.
        ExhibitorsActivity again = add(screen, 1, 2, "4");
        // The old screen finishes as the restarted one opens.
        assertTrue(screen.isFinishing());
        // The restarted screen draws the new row with the quantity 4 that was entered.
        assertEquals("4", ((TextView) again.findViewById(8885)).getText().toString());

        ((EditText) again.findViewById(8884)).setText("6");
        ((Spinner) again.findViewById(7774)).setSelection(3);
        // Back saves the edited rows. Worked: state spinner index 2 became state id 3 in add(),
        // and selection 3 here becomes state id 4, so the stored state is the index plus one.
        pressBack(again);
        assertTrue(again.isFinishing());

        ArrayList<ExhibitorNode> rows = stored(1003);
        assertEquals(2, rows.size());
        // The edited row now holds value 6 and state 4; the added row keeps state 3 and value 4.
        assertRow(rows.get(0), 4, "Exhibidor de pie", 4, 6);
        assertRow(rows.get(1), 5, "Cabecera de góndola", 3, 4);
    }

    @Test
    public void anEmptyQuantityAddsNothingAndKeepsTheStoredRow() {
        ExhibitorsActivity screen = openExhibitors(2);
        // An empty quantity starts no new screen and shows the error toast, yet the screen still
        // finishes.
        assertNull(add(screen, 0, 2, ""));
        assertEquals("Error al guardar exhibidor", ShadowToast.getTextOfLatestToast());
        assertTrue(screen.isFinishing());

        ArrayList<ExhibitorNode> rows = stored(1003);
        assertEquals(1, rows.size());
        // The stored row is left as it was: state 1, value 1.
        assertRow(rows.get(0), 4, "Exhibidor de pie", 1, 1);
    }

    @Test
    public void backSavesAnEmptyQuantityAsZeroAndReportsABadOne() {
        // Point 1001 (channel 1) has exhibitors 1 (quantity 2) and 2 (quantity 1) stored.
        ExhibitorsActivity screen = openExhibitors(0);
        ((EditText) screen.findViewById(8881)).setText("-");
        ((EditText) screen.findViewById(8882)).setText("");
        pressBack(screen);

        // The toast text is the exception's own toString, so parsing "-" threw
        // NumberFormatException and the save reports it without stopping the back.
        assertEquals("java.lang.NumberFormatException: For input string: \"-\"", ShadowToast.getTextOfLatestToast());
        assertTrue(screen.isFinishing());
        ArrayList<ExhibitorNode> rows = stored(1001);
        // The row with "-" keeps its stored 2 because it could not be parsed; the emptied row is
        // saved as 0.
        assertEquals(2, rows.get(0).value);
        assertEquals(0, rows.get(1).value);
    }
}
