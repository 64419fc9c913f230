/*
 * Forms: from the point's screen the next item picks a form and a category, FormActivity
 * draws its rows, and saving them fills the checkouts table and marks the form "[X] ".
 */
package obrato.zenda3.masterfoods;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import obrato.zenda3.masterfoods.database.FormDbAdapter;
import obrato.zenda3.masterfoods.database.RelevosDbAdapter;
import obrato.zenda3.masterfoods.main.FormActivity;
import obrato.zenda3.masterfoods.main.MenuActivity;
import obrato.zenda3.masterfoods.main.PDVDataActivity;
import obrato.zenda3.masterfoods.main.R;
import obrato.zenda3.masterfoods.model.Checkout;
import obrato.zenda3.masterfoods.model.Form;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Each test reaches a form through the point's next menu item: a list of forms, then a list of
 * categories, then FormActivity built from the intent that was started. Saved values are read back
 * from the checkouts table by node id, and the form list shows which forms were saved.
 */
public class FormsTest extends AppTestBase {

    // Forms of the first point of route "Ruta Centro" (1001), in FormPicker's order.
    static final int PRESENCIA = 0, PRECIOS = 1, STOCK = 2, FOTOS = 3, UBICACION = 4;

    /** The items of the pick list on screen. */
    static List<String> items() {
        // The labels are read from the latest dialog's ListView, so the checks see the "[X] "
        // prefixes as they are drawn.
        ListView list = dialog().getListView();
        List<String> items = new ArrayList<>();
        for (int i = 0; i < list.getCount(); i++) items.add(list.getItemAtPosition(i).toString());
        return items;
    }

    /** The next item of the point's screen: picks the form and the category and opens the form. */
    static FormActivity openForm(PDVDataActivity pdv, int form, int category) {
        // The menu item is sent straight to onOptionsItemSelected, and idle() runs before the list
        // is clicked.
        pdv.onOptionsItemSelected(new RoboMenuItem(R.id.menu_btn_next));
        idle();
        // The first click takes the form's position in the list and the second takes the
        // category's position in the list that follows.
        clickItem(form);
        clickItem(category);
        Intent started = shadowOf(pdv).getNextStartedActivity();
        // The form is built from the started intent so it gets the extras the picker set.
        return Robolectric.buildActivity(FormActivity.class, started).setup().get();
    }

    static void save(FormActivity form) {
        form.onOptionsItemSelected(new RoboMenuItem(R.id.menu_btn_save));
        idle();
    }

    static ArrayList<Checkout> checkouts(String node) {
        RelevosDbAdapter db = new RelevosDbAdapter(RuntimeEnvironment.getApplication()).open();
        // Node ids are passed to this table as strings, although point ids are ints elsewhere.
        ArrayList<Checkout> rows = db.fetchByNodeId(node);
        db.close();
        return rows;
    }

    static PDVDataActivity firstPoint() {
        MenuActivity menu = loginToMenu();
        syncRoute(menu, 0);
        // Index 0 of the first route is point 1001.
        return checkIn(menu, 0);
    }

    @Test
    public void pricesAreSavedAndTheFormIsMarked() {
        PDVDataActivity pdv = firstPoint();
        FormActivity form = openForm(pdv, PRECIOS, 1);
        // The form's title is the point's name.
        assertEquals("Supermercado Norte Obelisco", ((TextView) form.findViewById(R.id.lblNombre)).getText().toString());
        // The first child of the form layout is the label of the category's first tag.
        assertEquals("Seco adulto 3 kg", ((TextView) ((LinearLayout) form.findViewById(R.id.layoutForm)).getChildAt(0)).getText().toString());
        ((EditText) form.findViewById(101)).setText("1500,5");
        ((EditText) form.findViewById(102)).setText("900");
        save(form);

        // A successful save finishes the form.
        assertTrue(form.isFinishing());
        ArrayList<Checkout> rows = checkouts("1001");
        // One checkout is saved per row of the form, two here for tags 101 and 102.
        assertEquals(2, rows.size());
        for (Checkout row : rows) {
            assertEquals(2, row.id_formulario);
            assertEquals(10, row.id_ruta);
            assertEquals(1, row.id_usuario);
            assertEquals("Alimento seco", row.categoria);
            // Latitude is stored as text.
            assertEquals("-34.6037", row.lat);
        }
        assertEquals(101, rows.get(0).id_tag);
        // Worked: "1500,5" is stored as 1500.5, with the comma read as the decimal separator.
        assertEquals(1500.5, rows.get(0).valor, 0);
        assertEquals(102, rows.get(1).id_tag);

        pdv.onOptionsItemSelected(new RoboMenuItem(R.id.menu_btn_next));
        idle();
        // After the save, only Precios gains the "[X] " prefix in the form list; the other labels
        // are unchanged.
        assertEquals(Arrays.asList("Presencia de productos*", "[X] Precios", "Stock en góndola", "Fotos", "Ubicación en el local"), items());
        clickItem(PRECIOS);
        // In the category list only the saved category, Alimento seco, is marked.
        assertEquals(Arrays.asList("Alimento húmedo", "[X] Alimento seco"), items());
    }

    @Test
    public void theFormRowsCarryTheFormAndTheTagApart() {
        firstPoint();
        FormDbAdapter db = new FormDbAdapter(RuntimeEnvironment.getApplication()).open();
        // A single Form row keeps both the form's id and name and the tag's id and name.
        Form row = db.fetchByFormularioIdAndPdvIdAndCategory(2, 1001, "Alimento seco").get(0);
        db.close();
        assertEquals(2, row.id_formulario);
        assertEquals("Precios", row.formulario);
        assertEquals(101, row.id_tag);
        assertEquals("Seco adulto 3 kg", row.tag);
    }

    @Test
    public void anInvalidPriceStopsTheSave() {
        FormActivity form = openForm(firstPoint(), PRECIOS, 1);
        EditText price = form.findViewById(101);
        price.setText("1.2345");
        // Calling onFocusChange with false runs the check that leaving the field would, which sets
        // the field's error.
        price.getOnFocusChangeListener().onFocusChange(price, false);
        // "1.2345" gives a format error, not a range error.
        assertEquals("Formato de valor inválido", price.getError().toString());
        save(form);

        assertEquals("Hay algunos valores invalidos. Por favor verifique los datos", ShadowToast.getTextOfLatestToast());
        // With an invalid value, the save only shows a toast: the form stays open and nothing is
        // stored.
        assertFalse(form.isFinishing());
        assertEquals(0, checkouts("1001").size());
    }

    @Test
    public void aPriceOutOfItsRangeIsFlagged() {
        FormActivity form = openForm(firstPoint(), PRECIOS, 1);
        EditText price = form.findViewById(101);
        price.setText("50000");
        price.getOnFocusChangeListener().onFocusChange(price, false);
        // 50000 passes the format check but is outside this tag's range.
        assertEquals("Valor fuera de rango", price.getError().toString());
    }

    @Test
    public void aLoneDecimalPointInARangedNumberIsNoRangeError() {
        FormActivity form = openForm(firstPoint(), STOCK, 1);
        EditText stock = form.findViewById(101);
        stock.setText(".");
        stock.getOnFocusChangeListener().onFocusChange(stock, false);
        // A lone "." in a ranged stock field sets no error at all.
        assertNull(stock.getError());
    }

    @Test
    public void theTotalsPopupAveragesTheFilledFields() {
        FormActivity form = openForm(firstPoint(), STOCK, 1);
        ((EditText) form.findViewById(101)).setText("10");
        ((EditText) form.findViewById(103)).setText("20");
        // The first child of the stock form is a header group; its second child opens the totals.
        ViewGroup header = (ViewGroup) ((LinearLayout) form.findViewById(R.id.layoutForm)).getChildAt(0);
        header.getChildAt(1).performClick();
        // Worked: fields 101 and 103 are filled, so the total is 10 + 20 = 30.0, and the average
        // is 30 / 2 = 15.000, shown with three decimals; empty fields are not counted.
        assertEquals("TOTAL: 30.0\nPROMEDIO: 15.000", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void theTotalsPopupSkipsALoneDecimalPoint() {
        FormActivity form = openForm(firstPoint(), STOCK, 1);
        ((EditText) form.findViewById(101)).setText("10");
        ((EditText) form.findViewById(103)).setText(".");
        ViewGroup header = (ViewGroup) ((LinearLayout) form.findViewById(R.id.layoutForm)).getChildAt(0);
        header.getChildAt(1).performClick();
        // The lone "." is skipped, so the total is 10.0 and the average is over one field: 10.000.
        assertEquals("TOTAL: 10.0\nPROMEDIO: 10.000", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void checkAndChoiceRowsSaveTheirValues() {
        PDVDataActivity pdv = firstPoint();
        FormActivity form = openForm(pdv, PRESENCIA, 0);
        // tag 105 is inactive at this point: red label, box disabled, saved as inactive
        CheckBox inactive = form.findViewById(105);
        // An inactive tag's checkbox is disabled, and its label, the second child of the box's
        // parent, is red.
        assertFalse(inactive.isEnabled());
        assertEquals(Color.RED, ((TextView) ((ViewGroup) inactive.getParent()).getChildAt(1)).getCurrentTextColor());
        ((CheckBox) form.findViewById(104)).setChecked(true);
        save(form);

        form = openForm(pdv, UBICACION, 0);
        ((Spinner) form.findViewById(401)).setSelection(2);
        save(form);

        ArrayList<Checkout> rows = checkouts("1001");
        // Four rows: the presence form's tags 104 and 105, then the location form's rows, with tag
        // 401 first.
        assertEquals(4, rows.size());
        // A checked box is stored as 1.0.
        assertEquals(1.0, rows.get(0).valor, 0);
        assertTrue(rows.get(0).active);
        assertEquals(105, rows.get(1).id_tag);
        assertFalse(rows.get(1).active);
        assertEquals(401, rows.get(2).id_tag);
        // A choice row stores the value from spinner_values at the selected index, not the index
        // itself.
        assertEquals(form.spinner_values[2], rows.get(2).valor, 0);
        // The untouched last row is saved as 0.
        assertEquals(0, rows.get(3).valor, 0);
    }

    @Test
    public void clearingTheFormResetsItsChoices() {
        FormActivity form = openForm(firstPoint(), UBICACION, 0);
        Spinner choice = form.findViewById(401);
        choice.setSelection(2);
        form.onOptionsItemSelected(new RoboMenuItem(R.id.menu_btn_clear));
        // Clearing only takes effect once confirmed, and it puts every choice back to position 0.
        clickButton(DialogInterface.BUTTON_POSITIVE);
        assertEquals(0, choice.getSelectedItemPosition());
    }

    @Test
    public void aTextRowSavesItsText() {
        MenuActivity menu = loginToMenu();
        syncRoute(menu, 0);
        // Index 1 is point 1002; form position 2 is given as a number because the constants
        // describe the first point's list only.
        FormActivity form = openForm(checkIn(menu, 1), 2, 0);
        ((EditText) form.findViewById(201)).setText("Pidió más stock");
        save(form);

        ArrayList<Checkout> rows = checkouts("1002");
        assertEquals("Pidió más stock", rows.get(0).texto);
        // The text row is saved under form id 4, with the typed text in texto.
        assertEquals(4, rows.get(0).id_formulario);
    }
}
