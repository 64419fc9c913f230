/*
 * Point-of-sale data: PDVDataActivity shows the checked-in point with the field groups of
 * its cluster and channel, saves the edits (changed flags logged as node modifications) before the
 * form picker, and refuses a bad mail with the label in red.
 */
package obrato.zenda3.masterfoods;

import android.app.AlertDialog;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import obrato.zenda3.masterfoods.database.NodeModificationsDbAdapter;
import obrato.zenda3.masterfoods.main.MainActivity;
import obrato.zenda3.masterfoods.main.PDVDataActivity;
import obrato.zenda3.masterfoods.main.R;
import obrato.zenda3.masterfoods.model.NodeModification;
import obrato.zenda3.masterfoods.model.Pdv;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class PdvDataTest extends AppTestBase {

    /**
     * Works for any TextView subclass, so the EditText fields of the form are read through it too.
     * If the id is not in the layout, findViewById returns null and the call throws.
     */
    private static String text(PDVDataActivity data, int id) {
        return ((TextView) data.findViewById(id)).getText().toString();
    }

    private static Spinner spinner(PDVDataActivity data, int id) {
        return (Spinner) data.findViewById(id);
    }

    /**
     * True only for VISIBLE, so INVISIBLE and GONE both count as hidden here.
     */
    private static boolean shown(PDVDataActivity data, int id) {
        return data.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /** The data screen of a synced point, as PdvPicker opens it for a point already visited. */
    private static PDVDataActivity open(int nodeId) {
        // The session key is set before setup runs the activity's lifecycle, and the id is stored
        // as a string.
        MainActivity.session.set("node_id", String.valueOf(nodeId));
        return Robolectric.buildActivity(PDVDataActivity.class).setup().get();
    }

    @Test
    public void editsThePointAndGoesOnToItsForms() {
        // Position 2 of the synced route is point 1003, which the asserts below read back from the
        // database.
        PDVDataActivity data = checkIn(CheckInTest.menuWithRoute(), 2);
        assertEquals("Pet Shop Patitas", text(data, R.id.txtPdvName));
        assertEquals("contacto@patitas.com.ar", text(data, R.id.txtPdvMail));

        ((EditText) data.findViewById(R.id.txtPdvManager)).setText("Carla Gómez");
        ((CheckBox) data.findViewById(R.id.checkVeterinary)).setChecked(false);
        ((CheckBox) data.findViewById(R.id.checkPetblock)).setChecked(true);
        // These are spinner positions, not values. As the asserts below check, cluster position 1
        // is saved as cluster id 14, salon position 3 as category "C" and completion position 1 as
        // 2.
        spinner(data, R.id.spnCluster).setSelection(1);
        spinner(data, R.id.spnM2salon).setSelection(3);
        spinner(data, R.id.spnComplete).setSelection(1);
        // Next saves the edits and then offers the form picker. idle runs the posted work so that
        // both the database and the dialog can be checked.
        data.onOptionsItemSelected(new RoboMenuItem(R.id.menu_btn_next));
        idle();

        Pdv pdv = CheckInTest.point(1003);
        assertEquals("Carla Gómez", pdv.manager);
        assertFalse(pdv.veterinary);
        assertTrue(pdv.petblock);
        assertEquals(14, pdv.id_cluster);
        assertEquals("C", pdv.m2_salon_category);
        assertEquals(2, pdv.complete);
        // The save also marks the point as modified and stamps its check-in time.
        assertTrue(pdv.modified);
        assertNotNull(pdv.checked_in_at);

        NodeModificationsDbAdapter dbm = new NodeModificationsDbAdapter(RuntimeEnvironment.getApplication());
        dbm.open();
        ArrayList<NodeModification> mods = dbm.fetchByNodeId("1003");
        dbm.close();
        // Only the two checkbox changes are logged, veterinary first and then petblock, each with
        // its new value as text. The manager, cluster, salon and completion edits add no
        // modification rows.
        assertEquals(2, mods.size());
        assertEquals("veterinary", mods.get(0).getColumnName());
        assertEquals("false", mods.get(0).getNewValue());
        assertEquals("petblock", mods.get(1).getColumnName());
        assertEquals("true", mods.get(1).getNewValue());

        // The picker lists the point's forms, and a trailing asterisk marks a mandatory one, as in
        // the first entry.
        assertEquals("Seleccione un Formulario", shadowOf(dialog()).getTitle().toString());
        assertEquals("Presencia de productos*", dialog().getListView().getAdapter().getItem(0));
    }

    @Test
    public void anEmptyBoxesFieldIsSavedAsZero() {
        // Position 0 of the route is point 1001.
        PDVDataActivity data = checkIn(CheckInTest.menuWithRoute(), 0);
        ((EditText) data.findViewById(R.id.txtBoxes)).setText("");
        data.onOptionsItemSelected(new RoboMenuItem(R.id.menu_btn_next));
        idle();

        // The cleared boxes field is stored as 0 rather than stopping the save. Modules keep their
        // synced 6, and the flow still reaches the form picker.
        assertEquals(0, CheckInTest.point(1001).boxes);
        assertEquals(6, CheckInTest.point(1001).modules);
        assertEquals("Seleccione un Formulario", shadowOf(dialog()).getTitle().toString());
    }

    @Test
    public void fieldGroupsFollowClusterAndChannel() {
        // This only syncs the route; each point below is opened directly through open, with no
        // check-in.
        CheckInTest.menuWithRoute();

        // Point 1001 shows modules and boxes but hides the pet-shop questions, salon size and
        // mail. Its cluster spinner is disabled on its synced value out of four entries.
        PDVDataActivity smk = open(1001);
        assertTrue(shown(smk, R.id.llModules) && shown(smk, R.id.llBoxes));
        assertFalse(shown(smk, R.id.llSptQuestions) || shown(smk, R.id.llM2Salon) || shown(smk, R.id.txtPdvMail));
        assertFalse(spinner(smk, R.id.spnCluster).isEnabled());
        assertEquals(4, spinner(smk, R.id.spnCluster).getCount());
        assertEquals("SMK Cadenas Nacionales", spinner(smk, R.id.spnCluster).getSelectedItem());
        assertEquals(4, spinner(smk, R.id.spnComplete).getCount());
        assertEquals("Relevado", spinner(smk, R.id.spnComplete).getSelectedItem());

        // Point 1002 shows the salon group, but labelled as a module count, with module-based
        // categories in the spinner.
        PDVDataActivity smallRetail = open(1002);
        assertTrue(shown(smallRetail, R.id.llM2Salon));
        assertEquals("Cantidad de Módulos", text(smallRetail, R.id.txtSalonSize));
        assertEquals("C (Menos de 1 módulo)", spinner(smallRetail, R.id.spnM2salon).getSelectedItem());
        assertEquals("SMK Independientes", spinner(smallRetail, R.id.spnCluster).getSelectedItem());

        // Point 1003 shows its own questions, salon size in square metres, mail and phone, and
        // hides modules and boxes. Its cluster can be changed among three entries.
        PDVDataActivity spt = open(1003);
        assertTrue(shown(spt, R.id.llSptQuestions) && shown(spt, R.id.llM2Salon) && shown(spt, R.id.txtPdvMail) && shown(spt, R.id.txtPdvPhone));
        assertFalse(shown(spt, R.id.llModules) || shown(spt, R.id.llBoxes));
        assertTrue(spinner(spt, R.id.spnCluster).isEnabled());
        assertEquals(3, spinner(spt, R.id.spnCluster).getCount());
        assertEquals("M2 del Salón", text(spt, R.id.txtSalonSize));
        assertEquals("B (Entre 20 y 50 m2)", spinner(spt, R.id.spnM2salon).getSelectedItem());
    }

    @Test
    public void aBadMailIsRefusedWithTheLabelInRed() {
        PDVDataActivity data = checkIn(CheckInTest.menuWithRoute(), 2);
        // Kept so that assertSame below can prove a refused save opens no new dialog.
        AlertDialog before = dialog();
        ((EditText) data.findViewById(R.id.txtPdvMail)).setText("contacto@patitas");
        data.onOptionsItemSelected(new RoboMenuItem(R.id.menu_btn_next));
        idle();

        TextView label = (TextView) data.findViewById(R.id.lblPdvMail);
        assertEquals(data.getString(R.string.check_mail), ShadowToast.getTextOfLatestToast());
        assertEquals(data.getString(R.string.invalid_mail), label.getText().toString());
        assertEquals(data.getColor(R.color.red), label.getCurrentTextColor());
        // The dialog is the same instance and the stored mail is unchanged, so the refusal stops
        // before both the save and the form picker.
        assertSame(before, dialog());
        assertEquals("contacto@patitas.com.ar", CheckInTest.point(1003).mail);

        ((EditText) data.findViewById(R.id.txtPdvMail)).setText("ventas@patitas.com.ar");
        data.onOptionsItemSelected(new RoboMenuItem(R.id.menu_btn_next));
        idle();
        // A valid mail puts the label back to its normal text in black, and this time the new mail
        // is stored.
        assertEquals(data.getString(R.string.lbl_mail), label.getText().toString());
        assertEquals(data.getColor(R.color.black), label.getCurrentTextColor());
        assertEquals("ventas@patitas.com.ar", CheckInTest.point(1003).mail);
    }
}
