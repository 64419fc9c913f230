/*
 * Loads the category names for one form and point-of-sale pair in the background, then shows them
 * in a pick list whose choice is saved in the shared session under "category". onPreExecute shows
 * a blocking progress dialog, doInBackground fills category_names through loadCategories, and
 * onPostExecute dismisses the dialog and shows either a toast for a load error or an empty result,
 * or the list.
 * Choosing an entry opens FormActivity, unless the picker was started from a FormActivity.
 */
package obrato.zenda3.masterfoods.picker;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.widget.Toast;

import obrato.zenda3.masterfoods.database.FormDbAdapter;
import obrato.zenda3.masterfoods.main.FormActivity;
import obrato.zenda3.masterfoods.main.MainActivity;

import java.util.logging.Level;
import java.util.logging.Logger;

public class CategoryPicker extends AsyncTask<String, String, String> {
    public String responseString = null;
    public String form_id = null;
    public String pdv_id = null;

    private FormDbAdapter dba;
    private String[] category_names;
    private AlertDialog ad;
    private AlertDialog.Builder builder;

    private Context context;
    ProgressDialog dialog;

    /**
     * The ids are stored as strings, the form in which loadCategories passes them to the adapter
     * query. The adapter is only opened later, on the background thread.
     */
    public CategoryPicker(Context c, int form_id, int pdv_id) {
        this.context = c;
        this.form_id = String.valueOf(form_id);
        this.pdv_id = String.valueOf(pdv_id);
        dba = new FormDbAdapter(c);
    }

    @Override
    protected String doInBackground(String... uri) {
        try {
            loadCategories();
        } catch (Exception e) {
            e.printStackTrace();
            // Kept for onPostExecute, since no toast can be shown off the UI thread.
            responseString = "Error al cargar categorías";
        }

        return responseString;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();

        dialog = ProgressDialog.show(this.context, "Cargando", "Cargando categorías...", true);
    }

    @Override
    protected void onPostExecute(String result) {
        // Clears any earlier category before the list appears, so a dismissed dialog leaves no
        // stale choice in the session.
        MainActivity.session.set("category", null);
        dialog.dismiss();

        if(result != null) {
            Toast.makeText(context, result, Toast.LENGTH_LONG).show();
        } else if(category_names.length == 0) {
            Toast.makeText(context, "No hay categorías disponibles", Toast.LENGTH_LONG).show();
        } else {
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setTitle("Seleccione una Categoría");
            builder.setItems(category_names, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface arg0, int position) {
                    // The "[X] " marker added in loadCategories is removed, so the session holds
                    // the plain name: "[X] Snacks" is stored as "Snacks".
                    MainActivity.session.set("category", category_names[position].replace("[X] ", ""));

                    // This compares exact classes, so a subclass of FormActivity would still start
                    // a new FormActivity.
                    if(context.getClass() != FormActivity.class) {
                        context.startActivity(new Intent(context, FormActivity.class));
                    }
                }
            });

            builder.show();
        }
    }

    @Override
    protected void onProgressUpdate(String... values) {
        super.onProgressUpdate(values);
    }

    @Override
    protected void onCancelled() {
        if(this.ad != null)
            this.ad.dismiss();

        // The progress dialog is only assigned in onPreExecute, so it may still be null here.
        if(this.dialog != null)
            this.dialog.dismiss();
    }

    private void loadCategories() throws Exception {
        try
        {
            dba.open();
            Cursor cur = dba.fetchCategoriesByFormularioIdAndPdvId(this.form_id, this.pdv_id);
            // The array is sized from the cursor count, so each row fills exactly one slot. With
            // no rows it is empty, and onPostExecute shows the no-categories toast.
            category_names = new String[cur.getCount()];

            int i = 0;

            if (cur.moveToFirst()) {
                int nameCol = cur.getColumnIndex("category");
                int relevoCol = cur.getColumnIndex("_id");

                do {
                    // A row whose "_id" is positive gets the "[X] " prefix, and any other value
                    // gives the bare name. For example, _id 5 with category "Snacks" gives "[X]
                    // Snacks".
                    category_names[i] = (cur.getInt(relevoCol) > 0 ? "[X] " : "") + cur.getString(nameCol);
                    i++;
                } while (cur.moveToNext());
            }
            cur.close();
        } catch (Exception ex) {
            // Failures are logged under the package name and rethrown to doInBackground's catch.
            // The finally block closes the adapter on both paths.
            Logger lgr = Logger.getLogger(context.getPackageName());
            lgr.log(Level.SEVERE, null, ex);
            throw ex;
        } finally {
            dba.close();
        }
    }
}
