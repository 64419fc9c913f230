/*
 * The menu shows the version and an alert kept in the session, each of its buttons opens its
 * screen or dialog, and logging out (button or back) confirms, ends the session and stops
 * tracking.
 */
package obrato.zenda3.masterfoods;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.KeyEvent;
import android.widget.TextView;

import obrato.zenda3.masterfoods.main.ChangePassActivity;
import obrato.zenda3.masterfoods.main.GalleryActivity;
import obrato.zenda3.masterfoods.main.HelpActivity;
import obrato.zenda3.masterfoods.main.MainActivity;
import obrato.zenda3.masterfoods.main.MenuActivity;
import obrato.zenda3.masterfoods.main.PerformanceActivity;
import obrato.zenda3.masterfoods.main.R;
import obrato.zenda3.masterfoods.main.TransmitActivity;
import obrato.zenda3.masterfoods.util.LocationUtils;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Every test here logs in first; the menu's dialogs and started screens are read back from
 * Robolectric shadows.
 */
public class MenuTest extends AppTestBase {

    @Before
    public void automaticTimeOn() {
        // Turned on before each test so the automatic time dialog does not cover the menu's own
        // dialogs.
        LoginTest.setAutoTime(1);
    }

    @Test
    public void menuShowsTheVersionAndEachButtonOpensItsScreen() {
        MenuActivity menu = loginToMenu();
        // The version shown is the app_version that login sent.
        assertEquals("Versión 0.11.7", ((TextView) menu.findViewById(R.id.version_name)).getText().toString());

        // Each dialog is closed with its negative button, so the next click starts with nothing
        // open.
        assertDialog(menu, R.id.btn_sincronizar, menu.getString(R.string.msg_sync_alert));
        assertDialog(menu, R.id.btn_clear, menu.getString(R.string.msg_dbclean_confirm));
        assertDialog(menu, R.id.btn_logout, "Confirma que desea salir?");

        menu.findViewById(R.id.btn_rutas).performClick();
        idle();
        // With no route synced, the routes button only shows a toast.
        assertEquals("No hay puntos de venta disponibles", ShadowToast.getTextOfLatestToast());

        assertOpens(menu, R.id.btn_transmitir, TransmitActivity.class);
        assertOpens(menu, R.id.btn_performance, PerformanceActivity.class);
        assertOpens(menu, R.id.btn_gallery, GalleryActivity.class);
        assertOpens(menu, R.id.btn_clave, ChangePassActivity.class);
        // assertOpens returns the intent, so the help screen is built from it and shown to stay
        // open.
        HelpActivity help = Robolectric.buildActivity(HelpActivity.class, assertOpens(menu, R.id.btn_ayuda, HelpActivity.class)).setup().get();
        assertFalse(help.isFinishing());
    }

    @Test
    public void alertKeptInTheSessionShowsUntilAccepted() {
        login("jperez", "clave123");
        // The alert is put in the session before the menu is built, because the menu shows it as
        // it opens.
        MainActivity.session.set("alert", "No se pudo guardar el objetivo");
        MenuActivity menu = Robolectric.buildActivity(MenuActivity.class).setup().get();

        assertEquals("No se pudo guardar el objetivo", shadowOf(dialog()).getMessage().toString());
        clickButton(DialogInterface.BUTTON_POSITIVE);
        // Accepting removes the alert from the session, and the menu stays open.
        assertNull(MainActivity.session.get("alert"));
        assertFalse(menu.isFinishing());
    }

    @Test
    public void logoutAsksFirstThenEndsSessionAndStopsTracking() {
        MenuActivity menu = loginToMenu();
        // Tracking as the menu starts it inside tracking hours: the daily on/off alarms.
        LocationUtils.startTracking(menu);
        // Starting tracking schedules alarms, so the later empty check shows logout cancelled
        // them.
        assertFalse(alarms().getScheduledAlarms().isEmpty());

        menu.findViewById(R.id.btn_logout).performClick();
        // Cancelling keeps the session and the menu.
        clickButton(DialogInterface.BUTTON_NEGATIVE);
        assertTrue(MainActivity.session.isLoggedIn());
        assertFalse(menu.isFinishing());

        menu.findViewById(R.id.btn_logout).performClick();
        clickButton(DialogInterface.BUTTON_POSITIVE);
        assertFalse(MainActivity.session.isLoggedIn());
        assertTrue(menu.isFinishing());
        // Confirming ends the session, finishes the menu and leaves no alarm scheduled.
        assertTrue(alarms().getScheduledAlarms().isEmpty());
    }

    @Test
    public void backAsksToLogOutInsteadOfLeaving() {
        MenuActivity menu = loginToMenu();
        // Back does not finish the menu; it opens the same logout confirm dialog.
        menu.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        menu.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertFalse(menu.isFinishing());
        assertEquals("Confirma que desea salir?", shadowOf(dialog()).getMessage().toString());

        clickButton(DialogInterface.BUTTON_POSITIVE);
        assertFalse(MainActivity.session.isLoggedIn());
        assertTrue(menu.isFinishing());
    }

    private static void assertDialog(MenuActivity menu, int button, String message) {
        menu.findViewById(button).performClick();
        idle();
        assertTrue(dialog().isShowing());
        assertEquals(message, shadowOf(dialog()).getMessage().toString());
        // The dialog is closed without its action, so no data or session state changes.
        clickButton(DialogInterface.BUTTON_NEGATIVE);
    }

    private static Intent assertOpens(MenuActivity menu, int button, Class<?> screen) {
        menu.findViewById(button).performClick();
        idle();
        // Each read consumes the intent, so every call sees only the one its own click started.
        Intent started = shadowOf(menu).getNextStartedActivity();
        assertEquals(screen.getName(), started.getComponent().getClassName());
        return started;
    }

    private static ShadowAlarmManager alarms() {
        Application app = RuntimeEnvironment.getApplication();
        // The shadow of the app's AlarmManager lists the alarms that are still scheduled.
        return shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
    }
}
