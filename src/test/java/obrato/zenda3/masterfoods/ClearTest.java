/*
 * Clear: the menu's clear button confirms and empties the local tables, showing the
 * success panel; ClearActivity does the same as soon as it opens and says so in a toast.
 */
package obrato.zenda3.masterfoods;

import android.content.DialogInterface;
import android.database.Cursor;
import android.view.View;
import android.widget.TextView;

import obrato.zenda3.masterfoods.database.PDVDbAdapter;
import obrato.zenda3.masterfoods.database.RoutesDbAdapter;
import obrato.zenda3.masterfoods.database.UserHistoryDbAdapter;
import obrato.zenda3.masterfoods.main.ClearActivity;
import obrato.zenda3.masterfoods.main.MenuActivity;
import obrato.zenda3.masterfoods.main.R;
import obrato.zenda3.masterfoods.model.UserHistory;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Each test works through the shared login, sync and dialog helpers, then reads the tables back
 * with the database adapters, so the assertions check what is stored rather than what the screen
 * shows.
 */
public class ClearTest extends AppTestBase {

    @Test
    public void clearButtonConfirmsAndEmptiesTheTables() {
        MenuActivity menu = loginToMenu();
        syncRoute(menu, 0);
        checkIn(menu, 0);

        // The click only opens the confirm dialog; nothing is deleted until its positive button is
        // pressed.
        menu.findViewById(R.id.btn_clear).performClick();
        assertEquals(menu.getString(R.string.msg_dbclean_confirm), shadowOf(dialog()).getMessage().toString());
        clickButton(DialogInterface.BUTTON_POSITIVE);

        // After the clear, the loading field is hidden and the success field shows a fixed
        // message.
        assertEquals(View.GONE, menu.findViewById(R.id.loadingField).getVisibility());
        assertEquals(View.VISIBLE, menu.findViewById(R.id.successField).getVisibility());
        assertEquals("Todos los datos han sido borrados", ((TextView) menu.findViewById(R.id.successText)).getText().toString());
        assertEquals(0, pdvCount());
        assertEquals(0, routeCount());
        // Unlike ClearActivity, which leaves one history row, the menu's clear leaves the user
        // history empty.
        assertTrue(history().isEmpty());

        // with nothing stored, sync is offered again
        syncRoute(menu, 1);
        // Three points come back, the same count that the first sync gives in the cancel test, so
        // the emptied tables take a fresh sync.
        assertEquals(3, pdvCount());
    }

    @Test
    public void cancellingTheClearKeepsTheData() {
        MenuActivity menu = loginToMenu();
        syncRoute(menu, 0);

        menu.findViewById(R.id.btn_clear).performClick();
        // The negative button leaves the tables exactly as the sync filled them: three points and
        // two routes.
        clickButton(DialogInterface.BUTTON_NEGATIVE);

        assertEquals(3, pdvCount());
        assertEquals(2, routeCount());
    }

    @Test
    public void clearActivityEmptiesTheTablesWhenOpened() {
        MenuActivity menu = loginToMenu();
        syncRoute(menu, 0);

        // setup() runs the activity's lifecycle, and the clear happens during it with no click, so
        // the assertions can follow directly.
        ClearActivity clear = Robolectric.buildActivity(ClearActivity.class).setup().get();

        assertEquals(menu.getString(R.string.msg_dbclean_success), ShadowToast.getTextOfLatestToast());
        // The activity finishes itself once the clear is done.
        assertTrue(clear.isFinishing());
        assertEquals(0, pdvCount());
        assertEquals(0, routeCount());
        ArrayList<UserHistory> history = history();
        // Only the deletion event is left in the history after ClearActivity runs.
        assertEquals(1, history.size());
        assertEquals(UserHistoryDbAdapter.EVENT_BASE_DE_DATOS_ELIMINADA, history.get(0).event_id);
    }

    /**
     * Each call opens its own adapter and closes it before returning, so the count reflects the
     * table at that moment.
     */
    private static int pdvCount() {
        PDVDbAdapter pdvs = new PDVDbAdapter(RuntimeEnvironment.getApplication()).open();
        int n = pdvs.fetchAll().size();
        pdvs.close();
        return n;
    }

    private static int routeCount() {
        RoutesDbAdapter routes = new RoutesDbAdapter(RuntimeEnvironment.getApplication()).open();
        // The cursor is closed before its adapter, after its count has been read.
        Cursor cur = routes.fetchAll();
        int n = cur.getCount();
        cur.close();
        routes.close();
        return n;
    }

    private static ArrayList<UserHistory> history() {
        UserHistoryDbAdapter dba = new UserHistoryDbAdapter(RuntimeEnvironment.getApplication());
        dba.open();
        ArrayList<UserHistory> all = dba.fetchAll();
        dba.close();
        return all;
    }
}
