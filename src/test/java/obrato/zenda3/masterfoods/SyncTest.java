/*
 * Sync: the menu's sync button confirms, downloads the rep's routes, offers them and loads
 * the chosen route's general data into the local tables; it is refused while points of sale are
 * still stored, and a rep without routes gets the error panel.
 */
package obrato.zenda3.masterfoods;

import android.content.DialogInterface;
import android.database.Cursor;
import android.view.View;
import android.widget.TextView;

import obrato.zenda3.masterfoods.database.ClusterDbAdapter;
import obrato.zenda3.masterfoods.database.FormDbAdapter;
import obrato.zenda3.masterfoods.database.PDVDbAdapter;
import obrato.zenda3.masterfoods.database.RoutesDbAdapter;
import obrato.zenda3.masterfoods.database.SupplierDbAdapter;
import obrato.zenda3.masterfoods.main.MenuActivity;
import obrato.zenda3.masterfoods.main.R;
import obrato.zenda3.masterfoods.model.Form;
import obrato.zenda3.masterfoods.model.Pdv;
import obrato.zenda3.masterfoods.sync.SyncCheckin;
import obrato.zenda3.masterfoods.sync.SyncGeneral;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.TreeSet;

import stubserver.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class SyncTest extends AppTestBase {

    @Test
    public void syncStoresTheRoutesAndLoadsTheChosenRoute() {
        MenuActivity menu = loginToMenu();

        // The sync button first shows a confirmation, and only its positive button starts the
        // download.
        menu.findViewById(R.id.btn_sincronizar).performClick();
        assertEquals(menu.getString(R.string.msg_sync_alert), shadowOf(dialog()).getMessage().toString());
        clickButton(DialogInterface.BUTTON_POSITIVE);

        // The route download stores both routes and offers them by name in a picker before any
        // general data loads.
        assertEquals("Rutas descargadas exitosamente!", text(menu, R.id.successText));
        assertEquals("Selección de Ruta", shadowOf(dialog()).getTitle().toString());
        assertEquals("Ruta Centro", dialog().getListView().getAdapter().getItem(0));
        assertEquals("Ruta Sur", dialog().getListView().getAdapter().getItem(1));
        assertEquals(2, routeCount());

        // Picking the second entry, Ruta Sur, sends route id 11 to the general sync, as the
        // server's recorded request shows.
        clickItem(1);

        assertEquals(View.VISIBLE, menu.findViewById(R.id.successField).getVisibility());
        assertEquals("Todos los datos han sido sincronizados exitosamente!", text(menu, R.id.successText));
        assertEquals("11", StubServer.received("sync_general").get(0).get("route_id"));

        // Ids go into a TreeSet, so the check does not depend on the order fetchAll returns.
        PDVDbAdapter pdvs = new PDVDbAdapter(RuntimeEnvironment.getApplication()).open();
        TreeSet<Integer> ids = new TreeSet<>();
        for (Pdv p : pdvs.fetchAll())
            ids.add(p.id);
        Pdv hiper = pdvs.fetchObj(1004);
        pdvs.close();
        assertEquals("[1004, 1005, 1006]", ids.toString());
        assertEquals("Av. Montes de Oca 1200", hiper.direccion);

        FormDbAdapter forms = new FormDbAdapter(RuntimeEnvironment.getApplication()).open();
        // Collects the tags of all form rows stored for point 1005, sorted by the TreeSet.
        TreeSet<Integer> tags = new TreeSet<>();
        for (Form f : forms.fetchByPdvId(1005))
            tags.add(f.id_tag);
        forms.close();
        // the rows of forms 1, 4 and 6, the point's forms
        assertEquals("[101, 102, 103, 104, 105, 106, 201, 202, 401, 402]", tags.toString());

        ClusterDbAdapter clusters = new ClusterDbAdapter(RuntimeEnvironment.getApplication()).open();
        // Clusters and suppliers are loaded by the same general sync.
        assertEquals(8, clusters.fetchAll().size());
        clusters.close();
        SupplierDbAdapter suppliers = new SupplierDbAdapter(RuntimeEnvironment.getApplication()).open();
        assertEquals(3, suppliers.fetchAll().size());
        suppliers.close();
    }

    @Test
    public void syncIsRefusedWhilePointsOfSaleAreStored() {
        MenuActivity menu = loginToMenu();
        // This first sync leaves three points stored, which is what blocks the second sync.
        syncRoute(menu, 0);

        menu.findViewById(R.id.btn_sincronizar).performClick();
        clickButton(DialogInterface.BUTTON_POSITIVE);

        // The refusal shows in the error panel. Only one sync_rutas request is recorded across
        // both attempts, and the stored points and routes are left as they were.
        assertEquals(View.VISIBLE, menu.findViewById(R.id.errorField).getVisibility());
        assertEquals("Debe transmitir todos los puntos de venta", text(menu, R.id.errorText));
        assertEquals(1, StubServer.received("sync_rutas").size());
        PDVDbAdapter pdvs = new PDVDbAdapter(RuntimeEnvironment.getApplication()).open();
        assertEquals(3, pdvs.fetchAll().size());
        pdvs.close();
        assertEquals(2, routeCount());
    }

    @Test
    public void repWithoutRoutesGetsTheErrorPanel() {
        // Logs in as a rep that has no routes and builds the menu directly, without the login
        // screen.
        assertNotNull(login("mgomez", "gomez2024"));
        MenuActivity menu = Robolectric.buildActivity(MenuActivity.class).setup().get();

        menu.findViewById(R.id.btn_sincronizar).performClick();
        clickButton(DialogInterface.BUTTON_POSITIVE);

        // With no routes, the error panel shows, the success panel stays gone, nothing is stored
        // and the general sync is never requested.
        assertEquals(View.VISIBLE, menu.findViewById(R.id.errorField).getVisibility());
        assertEquals("No hay rutas disponibles", text(menu, R.id.errorText));
        assertEquals(View.GONE, menu.findViewById(R.id.successField).getVisibility());
        assertEquals(0, routeCount());
        assertTrue(StubServer.received("sync_general").isEmpty());
    }

    @Test
    public void checkinSyncStoresTheRoutes() {
        MenuActivity menu = loginToMenu();

        // Runs the check-in variant of the route download directly with the routes URL. idle lets
        // its background work and result callback finish.
        new SyncCheckin(menu, 0).execute(menu.getString(R.string.url_sync_rutas));
        idle();

        assertEquals("Rutas descargadas exitosamente!", text(menu, R.id.successText));
        assertEquals(2, routeCount());
    }

    @Test
    public void aCancelledGeneralSyncGivesTheButtonsBack() {
        MenuActivity menu = loginToMenu();

        // Cancelling right after execute makes the task end as cancelled. The menu then shows the
        // generic failure text and enables sync and logout again.
        SyncGeneral sync = new SyncGeneral(menu, 10, 3, 1);
        sync.execute();
        sync.cancel(true);
        idle();

        assertEquals("No se ha podido completar la operación. Intente nuevamente.", text(menu, R.id.errorText));
        assertTrue(menu.findViewById(R.id.btn_sincronizar).isEnabled());
        assertTrue(menu.findViewById(R.id.btn_logout).isEnabled());
    }

    private static String text(MenuActivity menu, int id) {
        return ((TextView) menu.findViewById(id)).getText().toString();
    }

    private static int routeCount() {
        // Counts the rows of the routes table, closing the cursor before the adapter.
        RoutesDbAdapter routes = new RoutesDbAdapter(RuntimeEnvironment.getApplication()).open();
        Cursor cur = routes.fetchAll();
        int n = cur.getCount();
        cur.close();
        routes.close();
        return n;
    }
}
