/*
 * The targets screen, opened from the point-of-sale menu, adds a target with title and
 * expiry, deletes a new one after confirming and saves the ticks on back into nodes_targets.
 */
package obrato.zenda3.masterfoods;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import obrato.zenda3.masterfoods.database.NodeTargetsDbAdapter;
import obrato.zenda3.masterfoods.main.MainActivity;
import obrato.zenda3.masterfoods.main.MenuActivity;
import obrato.zenda3.masterfoods.main.PDVDataActivity;
import obrato.zenda3.masterfoods.main.R;
import obrato.zenda3.masterfoods.main.TargetActivity;
import obrato.zenda3.masterfoods.model.Target;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class TargetsTest extends AppTestBase {

    /** Syncs the first route, checks in at its first point (1001) and opens its targets. */
    private static TargetActivity openTargets() {
        MenuActivity menu = loginToMenu();
        syncRoute(menu, 0);
        PDVDataActivity pdv = checkIn(menu, 0);
        // The targets item of the point's menu starts the target screen, which is built here from
        // that intent.
        shadowOf(pdv).clickMenuItem(R.id.menu_btn_target);
        return restarted(pdv);
    }

    static TargetActivity restarted(Activity from) {
        // Returns null when the activity started nothing, which the tests use to detect that no
        // new screen was opened.
        Intent next = shadowOf(from).getNextStartedActivity();
        return next == null ? null : Robolectric.buildActivity(TargetActivity.class, next).setup().get();
    }

    static TargetActivity add(TargetActivity screen, String title) {
        ((EditText) screen.findViewById(R.id.lblTitle)).setText(title);
        ((DatePicker) screen.findViewById(R.id.expire_at)).updateDate(2030, 0, 5);
        // A successful add finishes this screen and starts a fresh one, which is returned.
        screen.findViewById(R.id.btn_add_new).performClick();
        return restarted(screen);
    }

    /** The texts of the target list, in screen order. */
    private static String shown(View view) {
        // CheckBox extends TextView, so it is excluded to keep only the header and the titles,
        // each followed by a bar.
        if (view instanceof TextView && !(view instanceof CheckBox))
            return ((TextView) view).getText() + "|";
        String all = "";
        // A view that is neither a text nor a group, such as an image, adds nothing.
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                all += shown(((ViewGroup) view).getChildAt(i));
        return all;
    }

    private static ArrayList<Target> stored() {
        NodeTargetsDbAdapter db = new NodeTargetsDbAdapter(RuntimeEnvironment.getApplication()).open();
        // The finally closes the adapter after fetchAll has returned its list.
        try {
            return db.fetchAll();
        } finally {
            db.close();
        }
    }

    /**
     * The index counts only this point's targets, in the order fetchAll returns them.
     */
    private static Target storedAt(int nodeId, int index) {
        ArrayList<Target> mine = new ArrayList<>();
        for (Target t : stored())
            if (t.id_pdv == nodeId) mine.add(t);
        return mine.get(index);
    }

    @Test
    public void addsATargetAndBackSavesTheTicks() {
        TargetActivity screen = openTargets();
        // Point 1001 starts with one pending target, whose checkbox has view id 1 and is unticked.
        assertEquals("Objetivos pendientes:|Colocar exhibidor de piso en la entrada|", shown(screen.findViewById(R.id.mainLL)));
        assertFalse(((CheckBox) screen.findViewById(1)).isChecked());

        TargetActivity again = add(screen, "Sumar una punta de góndola");
        assertTrue(screen.isFinishing());
        assertEquals("Objetivos pendientes:|Colocar exhibidor de piso en la entrada|Sumar una punta de góndola|", shown(again.findViewById(R.id.mainLL)));
        // The new target is the point's second one, stored uncompleted with the picked expiry.
        Target added = storedAt(1001, 1);
        assertEquals("Sumar una punta de góndola", added.name);
        assertEquals("2030-1-5", added.expire_at);
        assertFalse(added.completed);

        ((CheckBox) again.findViewById(1)).setChecked(true);
        // Back is sent as both a down and an up event. On back the screen saves the ticks and
        // finishes, so the first target is now completed and the row count stays 3.
        again.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        again.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertTrue(again.isFinishing());
        assertTrue(storedAt(1001, 0).completed);
        assertEquals(3, stored().size());
    }

    @Test
    public void deletesANewTargetAfterConfirming() {
        TargetActivity screen = add(openTargets(), "Sumar una punta de góndola");
        // The target table is the second child of mainLL. The new target's row is its second row,
        // whose first child is the delete icon.
        ViewGroup table = (ViewGroup) ((ViewGroup) screen.findViewById(R.id.mainLL)).getChildAt(1);
        View icon = ((ViewGroup) table.getChildAt(1)).getChildAt(0);
        assertTrue(icon instanceof ImageView);

        // Deleting asks first. After confirming, the screen restarts without the new target and
        // two rows remain stored.
        icon.performClick();
        assertEquals("Desea eliminar este objetivo?", shadowOf(dialog()).getMessage().toString());
        clickButton(DialogInterface.BUTTON_POSITIVE);

        TargetActivity again = restarted(screen);
        assertEquals("Objetivos pendientes:|Colocar exhibidor de piso en la entrada|", shown(again.findViewById(R.id.mainLL)));
        assertEquals(2, stored().size());
    }

    @Test
    public void anEmptyTitleIsRefused() {
        TargetActivity screen = openTargets();
        // An empty title shows a toast and starts nothing, so restarted returns null and no row is
        // added.
        assertNull(add(screen, ""));
        assertEquals("Debe ingresar un objetivo", ShadowToast.getTextOfLatestToast());
        assertFalse(screen.isFinishing());
        assertEquals(2, stored().size());
    }

    @Test
    public void anUnexpectedErrorIsKeptAsAlertAndShownByTheMenu() {
        TargetActivity screen = openTargets();
        // A session whose user id is not a number: the target is stored, recording the event fails.
        MainActivity.session.set("id", "x");
        // The add still stores the target and finishes the screen, but starts no new one.
        assertNull(add(screen, "Sumar una punta de góndola"));
        assertTrue(screen.isFinishing());
        assertEquals(3, stored().size());

        // The alert wraps the NumberFormatException message that integer parsing gives for "x".
        String alert = "Se produjo un error inesperado (For input string: \"x\")";
        assertEquals(alert, MainActivity.session.get("alert"));
        // Automatic date and time on, so the menu asks nothing else.
        Settings.System.putInt(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Global.AUTO_TIME, 1);
        // A new menu shows the stored alert in a dialog, and confirming it clears the session
        // entry, so the alert appears only once.
        Robolectric.buildActivity(MenuActivity.class).setup();
        assertEquals("Alerta", shadowOf(dialog()).getTitle().toString());
        assertEquals(alert, shadowOf(dialog()).getMessage().toString());
        clickButton(DialogInterface.BUTTON_POSITIVE);
        assertNull(MainActivity.session.get("alert"));
    }
}
