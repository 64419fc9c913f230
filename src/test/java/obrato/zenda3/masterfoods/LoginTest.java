/*
 * The login screen against the stand-in server, the alerts screen that a login with alerts
 * opens, and the automatic date and time check of the login and menu screens.
 */
package obrato.zenda3.masterfoods;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.provider.Settings;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import obrato.zenda3.masterfoods.database.AlertDbAdapter;
import obrato.zenda3.masterfoods.database.UserHistoryDbAdapter;
import obrato.zenda3.masterfoods.main.AlertActivity;
import obrato.zenda3.masterfoods.main.MainActivity;
import obrato.zenda3.masterfoods.main.MenuActivity;
import obrato.zenda3.masterfoods.main.R;
import obrato.zenda3.masterfoods.model.Alert;
import obrato.zenda3.masterfoods.model.UserHistory;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Tests sign in through the login helper, then check MainActivity.session, the user history, the
 * alert table, and the requests the server received through StubServer.received.
 */
public class LoginTest extends AppTestBase {

    @Test
    public void repLogsInAndLaterReopensStraightIntoTheMenu() {
        // Automatic time is turned on so that no clock dialog shows, as the null-dialog check
        // confirms.
        setAutoTime(1);
        // login returns the intent that was started next, or null when the login screen stays
        // open.
        Intent next = login("jperez", "clave123");

        assertEquals(MenuActivity.class.getName(), next.getComponent().getClassName());
        assertNull("no clock or update dialog", ShadowAlertDialog.getLatestDialog());
        assertTrue(MainActivity.session.isLoggedIn());
        // The session keeps the user's id, full name and password as strings.
        assertEquals("1", MainActivity.session.get("id"));
        assertEquals("Juan Pérez", MainActivity.session.get("fullname"));
        assertEquals("clave123", MainActivity.session.get("password"));
        // The login request sent app_version 0.11.7, the same version the menu shows.
        assertEquals("0.11.7", StubServer.received("login").get(0).get("app_version"));
        // The history gains an entry with event id 1.
        assertTrue(events().contains(1));

        // Opening the app again the same day skips the login, with the last username filled in.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Reopening on the same day goes straight to the menu, without asking for login again.
        assertEquals(MenuActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        assertEquals("jperez", ((EditText) main.findViewById(R.id.txtUsername)).getText().toString());
    }

    @Test
    public void wrongPasswordShowsTheServerErrorAndKeepsTheLoginScreen() {
        assertNull(login("jperez", "otra"));
        assertEquals("La contraseña ingresada es incorrecta", ShadowToast.getTextOfLatestToast());
        assertFalse(MainActivity.session.isLoggedIn());
    }

    @Test
    public void sessionOfAnotherDayAsksToLogInAgain() {
        login("jperez", "clave123");
        // Writing an old last_login makes the saved session belong to another day; commit() writes
        // it at once, before the activity reads it.
        RuntimeEnvironment.getApplication().getSharedPreferences("AndroidHivePref", Context.MODE_PRIVATE)
                .edit().putString("last_login", "2000-01-01").commit();

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // No screen is started and the session is logged out, but the username field keeps its
        // value.
        assertNull(shadowOf(main).getNextStartedActivity());
        assertFalse(MainActivity.session.isLoggedIn());
        assertEquals("jperez", ((EditText) main.findViewById(R.id.txtUsername)).getText().toString());
    }

    @Test
    public void anAvailableUpdateIsOfferedAndSyncSendsToIt() {
        setAutoTime(1);
        // The server reports a newer release than the app's 0.11.7, so login opens no screen and
        // shows the update offer instead.
        StubServer.releaseVersion("0.12.0");
        assertNull(login("jperez", "clave123"));

        Context app = RuntimeEnvironment.getApplication();
        AlertDialog offer = dialog();
        assertEquals(app.getString(R.string.msg_update_title), shadowOf(offer).getTitle());
        assertEquals(app.getString(R.string.msg_update_has_to_transmit), shadowOf(offer).getMessage());
        // The download address is kept in the session under update_available.
        assertEquals("http://localhost:18080/descargas/app.apk", MainActivity.session.get("update_available"));

        // The rep may still go to the menu to transmit; its sync then points to the update.
        clickButton(DialogInterface.BUTTON_NEUTRAL);
        // The menu is started from the application context, so its intent is read from the
        // application's shadow.
        Intent menuIntent = shadowOf((android.app.Application) app).getNextStartedActivity();
        MenuActivity menu = Robolectric.buildActivity(MenuActivity.class, menuIntent).setup().get();
        menu.findViewById(R.id.btn_sincronizar).performClick();
        assertEquals(app.getString(R.string.msg_update), shadowOf(dialog()).getMessage());
        // The sync only shows the update message and sends no sync_rutas request.
        assertTrue(StubServer.received("sync_rutas").isEmpty());
    }

    @Test
    public void alertsAreShownAndMarkedReadOneAtATime() {
        Intent next = login("mgomez", "gomez2024");
        // A user with alerts is taken to AlertActivity instead of the menu.
        assertEquals(AlertActivity.class.getName(), next.getComponent().getClassName());

        AlertActivity first = Robolectric.buildActivity(AlertActivity.class, next).setup().get();
        List<String> texts = new ArrayList<>();
        ViewGroup list = first.findViewById(R.id.layoutForm);
        for (int i = 0; i < list.getChildCount(); i++)
            texts.add(((TextView) list.getChildAt(i)).getText().toString());
        assertTrue(texts.contains("Nueva lista de precios"));
        assertTrue(texts.contains("Reunión de equipo"));
        // One opening marks only the first alert read; the second stays unread.
        assertNotNull(alerts().get(0).readed_at);
        assertNull(alerts().get(1).readed_at);
        // The history records event id 21.
        assertTrue(events().contains(21));

        // Opening the screen again, with no intent, marks the second alert read.
        Robolectric.buildActivity(AlertActivity.class).setup();
        assertNotNull(alerts().get(1).readed_at);

        // With every alert read the screen sends the rep on to the menu.
        AlertActivity none = Robolectric.buildActivity(AlertActivity.class).setup().get();
        assertEquals("No hay alertas para mostrar", ShadowToast.getTextOfLatestToast());
        // Once all alerts are read, the screen toasts that there are none and starts the menu.
        assertEquals(MenuActivity.class.getName(), shadowOf(none).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void loginAndMenuAskToTurnOnAutomaticTime() {
        // Automatic time is turned off so the login screen asks for it.
        setAutoTime(0);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        AlertDialog ask = dialog();
        assertTrue(shadowOf(ask).getMessage().toString().startsWith("Debe activar la opción \"Fecha y hora automática\""));
        // The dialog cannot be cancelled, so it stays until a button is pressed.
        assertFalse(shadowOf(ask).isCancelable());
        clickButton(DialogInterface.BUTTON_POSITIVE);
        // The positive button opens the system date settings.
        assertEquals(Settings.ACTION_DATE_SETTINGS, shadowOf(main).getNextStartedActivity().getAction());

        // The reset clears the last dialog, so dialog() next returns the menu's.
        ShadowAlertDialog.reset();
        Robolectric.buildActivity(MenuActivity.class, login("jperez", "clave123")).setup();
        assertTrue(shadowOf(dialog()).getMessage().toString().startsWith("Debe activar"));
    }

    /** Written where CommonHelper reads it; a device hands that read on to Settings.Global. */
    static void setAutoTime(int on) {
        Settings.System.putInt(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Global.AUTO_TIME, on);
    }

    /** The event ids of the user history table. */
    static List<Integer> events() {
        UserHistoryDbAdapter dba = new UserHistoryDbAdapter(RuntimeEnvironment.getApplication());
        List<Integer> ids = new ArrayList<>();
        // The try/finally closes the adapter even if opening or reading fails; the ids come in the
        // order the table returns them.
        try {
            dba.open();
            for (UserHistory h : dba.fetchAll())
                ids.add(h.event_id);
        } finally {
            dba.close();
        }
        return ids;
    }

    private static List<Alert> alerts() {
        AlertDbAdapter dba = new AlertDbAdapter(RuntimeEnvironment.getApplication());
        try {
            dba.open();
            // The alerts come in the order the table returns them; the tests check only the first
            // two.
            return dba.fetchAll();
        } finally {
            dba.close();
        }
    }
}
