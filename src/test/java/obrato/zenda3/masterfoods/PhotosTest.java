/*
 * Photos and gallery: a photo row of a form takes a camera picture or a gallery image into
 * the app's picture folder, its name shows on the button, saving records it in the images table,
 * and the menu's gallery shows the photos taken.
 */
package obrato.zenda3.masterfoods;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.widget.Button;
import android.widget.GridView;

import obrato.zenda3.masterfoods.database.ImagesDbAdapter;
import obrato.zenda3.masterfoods.helper.FileHelper;
import obrato.zenda3.masterfoods.main.FormActivity;
import obrato.zenda3.masterfoods.main.GalleryActivity;
import obrato.zenda3.masterfoods.main.MenuActivity;
import obrato.zenda3.masterfoods.main.PDVDataActivity;
import obrato.zenda3.masterfoods.main.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;

import javax.imageio.ImageIO;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class PhotosTest extends AppTestBase {

    /**
     * Encodes a black 8 by 8 RGB image as JPEG through ImageIO. This gives real, non-empty image
     * bytes for both the camera file and the gallery stream, which the size asserts rely on.
     */
    static byte[] jpeg() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "jpg", out);
        return out.toByteArray();
    }

    /**
     * The device's media provider, which the platform asks to scan the camera's output file when a
     * target below SDK 30 passes a file Uri: it hands the file Uri back, so the file is written as is.
     */
    public static class MediaProvider extends ContentProvider {
        @Override
        public Bundle call(String method, String arg, Bundle extras) {
            // The path received in arg is returned as a file Uri under EXTRA_STREAM.
            Bundle out = new Bundle();
            out.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(arg)));
            return out;
        }

        /**
         * Only call does anything; every other operation is a no-op returning null, zero or true.
         */
        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
        @Override public String getType(Uri u) { return null; }
        @Override public Uri insert(Uri u, ContentValues v) { return null; }
        @Override public int delete(Uri u, String s, String[] a) { return 0; }
        @Override public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
    }

    /** Taps the photo button and picks the source in its dialog; returns the started picker. */
    static ShadowActivity.IntentForResult choose(FormActivity form, int tag, int source) {
        // The photo button opens a source dialog. In these tests the neutral button picks the
        // camera and the positive button picks the gallery.
        form.findViewById(tag).performClick();
        clickButton(source);
        return shadowOf(form).getNextStartedActivityForResult();
    }

    static void takePicture(FormActivity form, int tag) throws Exception {
        // Registers the media provider under the media store authority before the camera intent is
        // made.
        Robolectric.buildContentProvider(MediaProvider.class).create(MediaStore.AUTHORITY);
        ShadowActivity.IntentForResult camera = choose(form, tag, DialogInterface.BUTTON_NEUTRAL);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        // Camera requests use request code 2, and gallery requests use 1 (see below).
        assertEquals(2, camera.requestCode);
        // The form picks the output file itself. The test writes JPEG bytes there, as a camera
        // would, before delivering RESULT_OK with no data intent.
        Uri output = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        FileOutputStream out = new FileOutputStream(output.getPath());
        out.write(jpeg());
        out.close();
        shadowOf(form).receiveResult(camera.intent, Activity.RESULT_OK, null);
    }

    @Test
    public void photosAreTakenSavedAndShownInTheGallery() throws Exception {
        MenuActivity menu = loginToMenu();
        syncRoute(menu, 0);
        PDVDataActivity pdv = checkIn(menu, 0);
        FormActivity form = FormsTest.openForm(pdv, FormsTest.FOTOS, 0);
        // a camera shot given up leaves the camera's output file empty in the folder
        Robolectric.buildContentProvider(MediaProvider.class).create(MediaStore.AUTHORITY);
        // A cancelled shot leaves the output file at tmp_filename created but empty.
        ShadowActivity.IntentForResult cancelled = choose(form, 301, DialogInterface.BUTTON_NEUTRAL);
        shadowOf(form).receiveResult(cancelled.intent, Activity.RESULT_CANCELED, null);
        assertEquals(0, new File(FormActivity.tmp_filename).length());
        assertTrue(new File(FormActivity.tmp_filename).isFile());
        Thread.sleep(2);

        takePicture(form, 301);
        // After a successful shot, the button text is the file name of the picture inside the
        // app's picture folder.
        String camera = ((Button) form.findViewById(301)).getText().toString();
        File folder = new File(FileHelper.getFilePath(form));
        assertTrue(new File(folder, camera).length() > 0);

        // The gallery route reads the stream registered for the picked content Uri. It copies that
        // stream into the folder and shows the copy's name on the second button.
        ShadowActivity.IntentForResult gallery = choose(form, 302, DialogInterface.BUTTON_POSITIVE);
        assertEquals(1, gallery.requestCode);
        Uri picked = Uri.parse("content://media/external/images/media/7");
        shadowOf(form.getContentResolver()).registerInputStream(picked, new ByteArrayInputStream(jpeg()));
        shadowOf(form).receiveResult(gallery.intent, Activity.RESULT_OK, new Intent().setData(picked));
        String copy = ((Button) form.findViewById(302)).getText().toString();
        assertTrue(new File(folder, copy).length() > 0);

        // Saving records one images row per filled photo button, camera shot first, with the full
        // path in column 1. The first checkout entry holds the camera file's name.
        FormsTest.save(form);
        ImagesDbAdapter db = new ImagesDbAdapter(form).open();
        Cursor images = db.fetchAllNotUploadedByNodeId("1001");
        assertEquals(2, images.getCount());
        images.moveToFirst();
        assertEquals(new File(folder, camera).getPath(), images.getString(1));
        images.moveToNext();
        assertEquals(new File(folder, copy).getPath(), images.getString(1));
        db.close();
        assertEquals(camera, FormsTest.checkouts("1001").get(0).texto);

        // The menu's gallery grid then counts both saved pictures.
        menu.findViewById(R.id.btn_gallery).performClick();
        Intent started = shadowOf(menu).getNextStartedActivity();
        GalleryActivity shown = Robolectric.buildActivity(GalleryActivity.class, started).setup().get();
        assertEquals(2, ((GridView) shown.findViewById(R.id.gridview)).getAdapter().getCount());
    }

    /**
     * Counts the point's images rows not yet uploaded. Only the adapter is closed; the cursor is
     * left open.
     */
    static int imageRows(String node) {
        ImagesDbAdapter db = new ImagesDbAdapter(RuntimeEnvironment.getApplication()).open();
        int count = db.fetchAllNotUploadedByNodeId(node).getCount();
        db.close();
        return count;
    }

    @Test
    public void aCancelledPictureLeavesTheRowEmpty() {
        FormActivity form = FormsTest.openForm(FormsTest.firstPoint(), FormsTest.FOTOS, 0);
        Robolectric.buildContentProvider(MediaProvider.class).create(MediaStore.AUTHORITY);
        // A cancelled camera result leaves the button text empty, and saving then records no
        // images row.
        ShadowActivity.IntentForResult camera = choose(form, 301, DialogInterface.BUTTON_NEUTRAL);
        shadowOf(form).receiveResult(camera.intent, Activity.RESULT_CANCELED, null);
        assertEquals("", ((Button) form.findViewById(301)).getText().toString());
        FormsTest.save(form);
        assertEquals(0, imageRows("1001"));
    }

    @Test
    public void aReopenedPhotoFormShowsItsPhotoAndSavesItOnce() throws Exception {
        PDVDataActivity pdv = FormsTest.firstPoint();
        FormActivity form = FormsTest.openForm(pdv, FormsTest.FOTOS, 0);
        takePicture(form, 301);
        String name = ((Button) form.findViewById(301)).getText().toString();
        FormsTest.save(form);

        // Reopening the saved form shows the file name on the button again. Saving a second time
        // must not add a row, so the count stays 1.
        form = FormsTest.openForm(pdv, FormsTest.FOTOS, 0);
        assertEquals(name, ((Button) form.findViewById(301)).getText().toString());
        FormsTest.save(form);
        assertEquals(1, imageRows("1001"));
    }
}
