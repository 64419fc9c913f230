/*
 * The rep changes the password from the menu; the screen checks the old password against
 * the session and the new one typed twice, and the stand-in server keeps the new one.
 */
package obrato.zenda3.masterfoods;

import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;

import obrato.zenda3.masterfoods.main.ChangePassActivity;
import obrato.zenda3.masterfoods.main.CustomHttpClient;
import obrato.zenda3.masterfoods.main.MainActivity;
import obrato.zenda3.masterfoods.main.MenuActivity;
import obrato.zenda3.masterfoods.main.R;

import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Every test starts logged out against a StubServer that has just been reset, so a password
 * changed in one test does not carry into the next.
 */
public class ChangePassTest extends AppTestBase {

    @Test
    public void repChangesPasswordAndLogsInWithTheNewOne() {
        // Logging in as jperez with clave123 fills MainActivity.session, and the screen compares
        // the typed old password against the password held there.
        MenuActivity menu = loginToMenu();
        menu.findViewById(R.id.btn_clave).performClick();
        // Robolectric only records the intent btn_clave starts, so the screen is built from that
        // recorded intent.
        ChangePassActivity screen = Robolectric.buildActivity(ChangePassActivity.class, shadowOf(menu).getNextStartedActivity()).setup().get();

        submit(screen, "clave123", "nueva789", "nueva789");
        // The screen finishes only after the change went through, and the new password is then in
        // both the session and the form StubServer received.
        assertTrue(screen.isFinishing());
        assertEquals("nueva789", MainActivity.session.get("password"));
        assertEquals("nueva789", StubServer.received("change_password").get(0).get("newpass"));
        assertTrue(LoginTest.events().contains(12));

        menu.findViewById(R.id.btn_logout).performClick();
        clickButton(DialogInterface.BUTTON_POSITIVE);
        // After logout the old password opens no screen, so login returns null and the refusal is
        // left as the latest toast.
        assertNull(login("jperez", "clave123"));
        assertEquals("La contraseña ingresada es incorrecta", ShadowToast.getTextOfLatestToast());
        // The same user with nueva789 now reaches the menu, which shows the server kept the new
        // password.
        Intent next = login("jperez", "nueva789");
        assertEquals(MenuActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void refusesWrongOldPasswordAndEmptyOrUnmatchedNewOne() {
        login("jperez", "clave123");
        // Built with no intent, the screen depends only on the session that the login above
        // filled.
        ChangePassActivity screen = Robolectric.buildActivity(ChangePassActivity.class).setup().get();

        // Three refusals are checked in turn: a wrong old password, an empty new one, and two new
        // ones that differ only in the last digit, each with its own toast.
        submit(screen, "clave999", "nueva789", "nueva789");
        assertEquals(screen.getString(R.string.msg_chgpass_wrongoldpass), ShadowToast.getTextOfLatestToast());
        submit(screen, "clave123", "", "");
        assertEquals(screen.getString(R.string.msg_chgpass_mandatory), ShadowToast.getTextOfLatestToast());
        submit(screen, "clave123", "nueva789", "nueva788");
        assertEquals(screen.getString(R.string.msg_chgpass_notmatch), ShadowToast.getTextOfLatestToast());

        // None of the three reached the server, so the session keeps clave123 and the screen stays
        // open.
        assertTrue(StubServer.received("change_password").isEmpty());
        assertEquals("clave123", MainActivity.session.get("password"));
        assertFalse(screen.isFinishing());
    }

    @Test
    public void serverRefusalKeepsTheSessionPassword() throws Exception {
        login("jperez", "clave123");
        // Meanwhile the password was changed from another device.
        ArrayList<NameValuePair> form = new ArrayList<>();
        form.add(new BasicNameValuePair("txtUsuario", "jperez"));
        form.add(new BasicNameValuePair("txtPassword", "clave123"));
        form.add(new BasicNameValuePair("newpass", "otra456"));
        // This post changes the server's password to otra456 behind the session's back, so the
        // screen's later request carries an old password the server no longer accepts.
        CustomHttpClient.executeHttpPost("http://localhost:18080/change_password", form);

        ChangePassActivity screen = Robolectric.buildActivity(ChangePassActivity.class).setup().get();
        submit(screen, "clave123", "nueva789", "nueva789");
        // The local check passes, since the session still holds clave123; only the server refuses,
        // and the toast carries that refusal.
        assertTrue(ShadowToast.getTextOfLatestToast().contains("incorrecta"));
        assertEquals("clave123", MainActivity.session.get("password"));
        assertFalse(screen.isFinishing());
    }

    /**
     * idle runs the main looper, so the request, which runs inline under the AsyncTask override,
     * and its toast are done before the asserts.
     */
    private static void submit(ChangePassActivity screen, String old, String pass, String again) {
        ((EditText) screen.findViewById(R.id.txtPassOld)).setText(old);
        ((EditText) screen.findViewById(R.id.txtPassNew)).setText(pass);
        ((EditText) screen.findViewById(R.id.txtPassNew2)).setText(again);
        screen.findViewById(R.id.btnLogin).performClick();
        idle();
    }
}
