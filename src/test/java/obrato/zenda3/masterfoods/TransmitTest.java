/*
 * Transmit: the menu refuses while a point is not checked out; TransmitActivity sends a
 * checked-out point (its pending photos first, then its data) or all of them, shows the server's
 * load code and cleans what was sent; a failed upload or a refused transmission keeps the data.
 */
package obrato.zenda3.masterfoods;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.Spinner;
import android.widget.TableLayout;

import obrato.zenda3.masterfoods.database.ImagesDbAdapter;
import obrato.zenda3.masterfoods.database.PDVDbAdapter;
import obrato.zenda3.masterfoods.database.RelevosDbAdapter;
import obrato.zenda3.masterfoods.helper.FileHelper;
import obrato.zenda3.masterfoods.main.FormActivity;
import obrato.zenda3.masterfoods.main.MenuActivity;
import obrato.zenda3.masterfoods.main.PDVDataActivity;
import obrato.zenda3.masterfoods.main.R;
import obrato.zenda3.masterfoods.main.TargetActivity;
import obrato.zenda3.masterfoods.main.TransmitActivity;
import obrato.zenda3.masterfoods.model.Pdv;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Map;
import java.util.TreeSet;

import stubserver.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Each test drives the activities from the menu against StubServer, then reads the local tables to
 * see what was sent and what stayed.
 */
public class TransmitTest extends AppTestBase {

    @Test
    public void transmitsACheckedOutPointWithItsPhoto() throws Exception {
        MenuActivity menu = loginToMenu();
        syncRoute(menu, 0);
        PDVDataActivity pdv = checkIn(menu, 0);
        String photo = savePhotoForm(pdv, "Fotos");
        tickTheTargetBesideANewOne(pdv);
        checkOut(pdv);
        // Points 1002 and 1003 are checked out as well, both justified as closed, so only point
        // 1001 carries a photo and targets.
        checkOut(checkIn(menu, 1));
        checkOut(checkIn(menu, 2));

        TransmitActivity transmit = openTransmit(menu);
        // Only row 0, point 1001, is sent; the other two points must stay in the table.
        sendRow(transmit, 0);

        // The photo file reached the server's upload folder, and the upload request names it.
        assertTrue(new File(StubServer.uploadDir(), photo).isFile());
        assertEquals(photo, StubServer.received("handle_upload").get(0).get("filename"));
        // node_id names the single point sent; the transmit-all test shows it left out.
        Map<String, String> sent = StubServer.received("parse_json").get(0);
        assertEquals("1001", sent.get("node_id"));
        // The data field is a run of JSON objects, each followed by a comma: "{a},{b}," loses its
        // last comma and gains brackets, becoming "[{a},{b}]".
        JSONArray payload = new JSONArray("[" + sent.get("data").trim().replaceAll(",$", "") + "]");
        JSONObject boca = section(payload, "bocas").get(0);
        assertEquals(1001, boca.getInt("id"));
        // the point has fractionated_product 0 and closed_bag 1: each goes in its own field
        assertFalse(boca.getBoolean("fractionated_product"));
        assertTrue(boca.getBoolean("closed_bag"));
        // The relevos entry's texto holds the photo's file name, which links the data to the
        // uploaded file.
        assertEquals(photo, section(payload, "relevos").get(0).optString("texto"));
        ArrayList<JSONObject> targets = section(payload, "objetivos");
        // The pending target is ticked as 1 and the one added beside it is sent as 0, in that
        // order.
        assertEquals(2, targets.size());
        assertEquals(1, targets.get(0).getInt("id"));
        assertEquals(1, targets.get(0).getInt("value"));
        assertEquals(0, targets.get(1).getInt("value"));

        String shown = shadowOf(dialog()).getMessage().toString();
        assertTrue(shown, shown.startsWith(menu.getString(R.string.msg_transmit_success)));
        // The load code the server returned is shown after the success text.
        assertTrue(shown, shown.contains("Cod. de Carga: 1"));
        // Only 1001 is gone from the table.
        assertEquals("[1002, 1003]", pdvIds().toString());
        // imageCount counts every row, so the photo's row was deleted, not just marked as
        // uploaded.
        assertEquals(0, imageCount());
        RelevosDbAdapter relevos = new RelevosDbAdapter(RuntimeEnvironment.getApplication()).open();
        assertEquals(0, relevos.getCountByPdvId("1001"));
        relevos.close();

        clickButton(DialogInterface.BUTTON_POSITIVE);
        // The positive button of the result dialog finishes TransmitActivity.
        assertTrue(transmit.isFinishing());
    }

    @Test
    public void transmitIsRefusedWhileAPointIsNotCheckedOut() {
        MenuActivity menu = loginToMenu();
        syncRoute(menu, 0);
        checkOut(checkIn(menu, 0));
        // Leaving point 1002 checked in is enough to block transmit.
        checkIn(menu, 1);

        menu.findViewById(R.id.btn_transmitir).performClick();

        assertEquals(menu.getString(R.string.msg_transmit_validate), ShadowToast.getTextOfLatestToast());
        // The toast is shown in place of starting TransmitActivity.
        assertNull(shadowOf(menu).getNextStartedActivity());
    }

    @Test
    public void failedUploadShowsTheErrorAndKeepsTheData() throws Exception {
        MenuActivity menu = loginToMenu();
        syncRoute(menu, 0);
        checkOutAll(menu);
        // a photo of the point's photo form, kept as SaveForm keeps it
        File photo = FileHelper.getTempFile(menu, "1");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            Bitmap.createBitmap(200, 150, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        ImagesDbAdapter images = new ImagesDbAdapter(RuntimeEnvironment.getApplication()).open();
        // 301 is the view id of the photo field in the form that savePhotoForm fills, and 1001 is
        // the point; the row starts out not uploaded, as countUnUploaded shows below.
        images.insert(photo.getPath(), photo.getName(), "Fotos", 5, 301, 1001);
        images.close();
        StubServer.refuse("handle_upload", "No se pudo guardar la imagen");

        sendRow(openTransmit(menu), 0);

        assertEquals("Se produjo un error al enviar imágenes. Vuelva a intentarlo.", shadowOf(dialog()).getMessage().toString());
        // tried 15 times, then nothing transmitted
        assertEquals(15, StubServer.received("handle_upload").size());
        // Photos go first, so a failed upload means the data is never posted.
        assertTrue(StubServer.received("parse_json").isEmpty());
        // The points and the image row both stay, ready for another attempt.
        assertEquals("[1001, 1002, 1003]", pdvIds().toString());
        images.open();
        assertEquals(1, images.countUnUploaded());
        images.close();
    }

    @Test
    public void refusedTransmissionKeepsTheData() {
        MenuActivity menu = loginToMenu();
        syncRoute(menu, 0);
        checkOutAll(menu);
        StubServer.refuse("parse_json", "Usuario sin permiso para transmitir");

        sendRow(openTransmit(menu), 0);

        String shown = shadowOf(dialog()).getMessage().toString();
        // The server's refusal text is shown after the app's own error message.
        assertTrue(shown, shown.startsWith("Se produjo un error al intentar transmitir"));
        assertTrue(shown, shown.contains("Usuario sin permiso para transmitir"));
        assertEquals("[1001, 1002, 1003]", pdvIds().toString());
    }

    @Test
    public void transmitAllSendsEveryPointAndCleansAll() throws Exception {
        MenuActivity menu = loginToMenu();
        syncRoute(menu, 0);
        checkOutAll(menu);
        TransmitActivity transmit = openTransmit(menu);
        // the item shows from ten points on; its handler sends them all
        RoboMenu options = new RoboMenu(transmit);
        // Called by hand on a RoboMenu so the item's visibility can be read; with three points it
        // stays hidden.
        transmit.onCreateOptionsMenu(options);
        assertFalse(options.findItem(R.id.menu_btn_transmit_all).isVisible());

        // clickMenuItem runs the activity's item handler directly, so the hidden item can still be
        // exercised.
        shadowOf(transmit).clickMenuItem(R.id.menu_btn_transmit_all);
        idle();

        Map<String, String> sent = StubServer.received("parse_json").get(0);
        // No node_id: the request covers every point.
        assertNull(sent.get("node_id"));
        JSONArray payload = new JSONArray("[" + sent.get("data").trim().replaceAll(",$", "") + "]");
        assertEquals(3, section(payload, "bocas").size());
        assertTrue(shadowOf(dialog()).getMessage().toString().contains("Cod. de Carga: 1"));
        // Every point is removed after the all-points send.
        assertTrue(pdvIds().isEmpty());
    }

    /** Forms, the named form, its only category, then a gallery image on its first photo row, and save. */
    private static String savePhotoForm(PDVDataActivity pdv, String formName) {
        // The next item opens a list dialog of the point's forms.
        shadowOf(pdv).clickMenuItem(R.id.menu_btn_next);
        idle();
        int i = 0;
        // Picks the first list item whose text starts with the form name, since the item text may
        // carry more after it.
        while (!dialog().getListView().getAdapter().getItem(i).toString().startsWith(formName))
            i++;
        clickItem(i);
        // Row 0 of the category dialog is the form's only category.
        clickItem(0);
        // The intent PDVDataActivity started is fed to a new FormActivity, which setup() takes
        // through its full lifecycle.
        FormActivity form = Robolectric.buildActivity(FormActivity.class, shadowOf(pdv).getNextStartedActivity()).setup().get();

        // 301 is the view id of the form's photo field, a button whose text later holds the file
        // name.
        form.findViewById(301).performClick();
        // Confirming this dialog starts the gallery picker for a result.
        clickButton(DialogInterface.BUTTON_POSITIVE);
        Intent gallery = shadowOf(form).getNextStartedActivityForResult().intent;
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        Bitmap.createBitmap(200, 150, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
        Uri picked = Uri.parse("content://media/external/images/media/7");
        // The shadow resolver serves these JPEG bytes for the picked URI, so the form can read the
        // image when the result arrives.
        shadowOf(form.getContentResolver()).registerInputStream(picked, new ByteArrayInputStream(jpeg.toByteArray()));
        shadowOf(form).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(picked));
        String photo = ((Button) form.findViewById(301)).getText().toString();
        // The form has copied the image into FileHelper's folder under the name shown on the
        // button.
        assertTrue(photo, new File(FileHelper.getFilePath(form), photo).isFile());

        shadowOf(form).clickMenuItem(R.id.menu_btn_save);
        idle();
        // Saving finishes the form.
        assertTrue(form.isFinishing());
        return photo;
    }

    /** Objetivos: adds a new target, ticks the pending one (id 1) and goes back, which saves the tick. */
    private static void tickTheTargetBesideANewOne(PDVDataActivity pdv) {
        shadowOf(pdv).clickMenuItem(R.id.menu_btn_target);
        TargetActivity targets = TargetsTest.add(TargetsTest.restarted(pdv), "Sumar una punta de góndola");
        ((CheckBox) targets.findViewById(1)).setChecked(true);
        // The back key is dispatched as down and then up, the pair a real key press makes.
        targets.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        targets.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertTrue(targets.isFinishing());
    }

    /** Check-out with the point justified as closed, so no form is required. */
    private static void checkOut(PDVDataActivity pdv) {
        ((Spinner) pdv.findViewById(R.id.spnComplete)).setSelection(1);
        shadowOf(pdv).clickMenuItem(R.id.menu_btn_checkout);
        // The check-out item asks for confirmation, and the positive button accepts it.
        clickButton(DialogInterface.BUTTON_POSITIVE);
        assertTrue(pdv.isFinishing());
    }

    private static void checkOutAll(MenuActivity menu) {
        // checkIn indexes 0 to 2 cover the route's three points, 1001 to 1003, as pdvIds shows in
        // the tests.
        for (int i = 0; i < 3; i++)
            checkOut(checkIn(menu, i));
    }

    private static TransmitActivity openTransmit(MenuActivity menu) {
        menu.findViewById(R.id.btn_transmitir).performClick();
        // The intent the menu started builds a TransmitActivity through setup().
        return Robolectric.buildActivity(TransmitActivity.class, shadowOf(menu).getNextStartedActivity()).setup().get();
    }

    /** Taps the point's row and confirms. */
    private static void sendRow(TransmitActivity transmit, int row) {
        ViewGroup ll = transmit.findViewById(R.id.layoutForm);
        // The table of points is the second child of layoutForm, with one row per point in order,
        // so row 0 is point 1001 in these tests.
        TableLayout table = (TableLayout) ll.getChildAt(1);
        table.getChildAt(row).performClick();
        // Tapping the row asks for confirmation before anything is sent.
        clickButton(DialogInterface.BUTTON_POSITIVE);
    }

    /**
     * Keeps the inner object under name from each element that has one, in array order, and skips
     * the elements without it.
     */
    private static ArrayList<JSONObject> section(JSONArray payload, String name) throws Exception {
        ArrayList<JSONObject> items = new ArrayList<>();
        for (int i = 0; i < payload.length(); i++)
            if (payload.getJSONObject(i).has(name))
                items.add(payload.getJSONObject(i).getJSONObject(name));
        return items;
    }

    private static TreeSet<Integer> pdvIds() {
        PDVDbAdapter pdvs = new PDVDbAdapter(RuntimeEnvironment.getApplication()).open();
        // A TreeSet sorts the ids, so toString gives a fixed order such as [1001, 1002, 1003].
        TreeSet<Integer> ids = new TreeSet<>();
        for (Pdv p : pdvs.fetchAll())
            ids.add(p.id);
        pdvs.close();
        return ids;
    }

    private static int imageCount() {
        ImagesDbAdapter images = new ImagesDbAdapter(RuntimeEnvironment.getApplication()).open();
        // Counts every row, uploaded or not.
        Cursor cur = images.fetchAll();
        int n = cur.getCount();
        cur.close();
        images.close();
        return n;
    }
}
