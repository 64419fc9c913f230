/*
 * Gathers the not-yet-uploaded image paths for one node and hands them to the next sync step.
 * setImagesArray fills images_originals from ImagesDbAdapter, and doInBackground derives a bare
 * file name for each path into images_generated while posting progress text to the dialog.
 * onPostExecute then shows the stored error, starts Transmit when no image is pending, or starts
 * Upload with both lists.
 */
package obrato.zenda3.masterfoods.sync;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import obrato.zenda3.masterfoods.database.ImagesDbAdapter;
import obrato.zenda3.masterfoods.main.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;

public class ProcessImages extends AsyncTask<String, String, String> {

    ProgressDialog dialog;
    private Context context;

    public String responseString = null;
    /**
     * Set only when the background step throws; onPostExecute branches on this field rather than
     * on its result argument.
     */
    public String error = null;
    /**
     * Parallel lists: index i of images_generated holds the file name of the path at index i of
     * images_originals, e.g. "/x/y/a.jpg" gives "a.jpg".
     */
    private ArrayList<String> images_originals;
    private ArrayList<String> images_generated;
    String node_id = null;
    String message = "Procesando imágenes. Por favor espere...";

    int progress = 0;

    public ProcessImages(Context c, int n_id) {
        context = c;
        node_id = String.valueOf(n_id);
        images_originals = new ArrayList<String>();
        images_generated = new ArrayList<String>();
    }

    @Override
    protected String doInBackground(String... uri) {

        try {
            setImagesArray();

            Date date = new Date();
            int c = 1;

            for (String src : images_originals) {
                Log.i("PROCESS IMAGES", "Procesando imagen \"" + src + "\"");
                // Each message reaches onProgressUpdate on the UI thread and replaces the dialog
                // text.
                publishProgress("Procesando imagen \"" + src + "\"");

                File file = new File(src);

                images_generated.add(file.getName());

                c++;

            }
        } catch (Exception e) {
            error = e.getMessage() != null ? e.getMessage() : e.toString();
            return error;
        }

        return responseString;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();

        dialog = ProgressDialog.show(context, "Cargando...", message,
                true);
    }

    @Override
    protected void onPostExecute(String result) {

        dialog.dismiss();

        if(error != null && !error.equals("")) {
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setPositiveButton(context.getString(R.string.msg_ok_btn), null);

            builder.setMessage(error);

            builder.show();
        }
        else if(images_originals.size() == 0){
            new Transmit(context, node_id).execute((String) null);
        }
        else{
            Log.i("PROCESS IMAGES", "Preparando envío");

            new Upload(context, node_id, images_originals, images_generated).execute((String) null);
        }
    }

    @Override
    protected void onProgressUpdate(String... values) {
        dialog.setMessage(values[0]);
    }

    @Override
    protected void onCancelled() {
        dialog.dismiss();
        Toast.makeText(context, "No se ha podido completar la operación. Intente nuevamente", Toast.LENGTH_LONG).show();

    }

    /**
     * Rows with an empty src are skipped. The adapter is closed in finally whether the fetch
     * succeeds or fails, and any exception goes up to doInBackground, which keeps its message for
     * onPostExecute.
     */
    private void setImagesArray() throws Exception {
        ImagesDbAdapter dba = new ImagesDbAdapter(context);
        Cursor cur = null;

        try {
            dba.open();

            cur = dba.fetchAllNotUploadedByNodeId(node_id);

            if (cur.moveToFirst()) {
                int srcColumn = cur.getColumnIndex("src");
                do {
                    if (!cur.getString(srcColumn).equals("")) {
                        images_originals.add(cur.getString(srcColumn));
                    }
                } while (cur.moveToNext());
            }

        } catch (Exception e) {
            throw e;
        } finally {
            if (cur != null) cur.close();
            dba.close();
        }
    }
}
