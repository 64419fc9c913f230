/*
 * Lists the forms available at one point of sale in a background task, then starts a
 * CategoryPicker for the chosen form. doInBackground builds parallel names and ids arrays. It
 * marks forms that already have relevos records with "[X] " and mandatory forms with a trailing
 * "*". onPostExecute dismisses the progress dialog shown by onPreExecute, then shows either a
 * toast when nothing loaded or the pick list.
 */
package obrato.zenda3.masterfoods.picker;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.AsyncTask;
import android.widget.Toast;

import obrato.zenda3.masterfoods.database.FormDbAdapter;
import obrato.zenda3.masterfoods.database.RelevosDbAdapter;
import obrato.zenda3.masterfoods.main.MainActivity;

public class FormPicker extends AsyncTask<String, String, String> {
    public String responseString = null;
    public String pdv_id = null;

    public String[] names;
    public int[] ids;

    private Context context;
    ProgressDialog dialog;
    /**
     * Counts the rows written on the background thread, and onPostExecute reads it as the check
     * for an empty result.
     */
    int i = 0;

    public FormPicker(Context c, int pdv_id) {
        this.context = c;
        this.pdv_id = String.valueOf(pdv_id);
    }

    @Override
    protected String doInBackground(String... uri) {
        FormDbAdapter dba = new FormDbAdapter(this.context);

        dba.open();

        Cursor cur = dba.fetchByPdvId(this.pdv_id);
        names = new String[cur.getCount()];
        ids = new int[cur.getCount()];

        if (cur.moveToFirst()) {
            int nameCol = cur.getColumnIndex("nombre");
            int mandatoryCol = cur.getColumnIndex("mandatory");
            int idCol = cur.getColumnIndex("_id");

            do {
                // A separate relevos adapter is opened and closed for each form row, only to count
                // the existing records for this form and point of sale.
                RelevosDbAdapter dbr = new RelevosDbAdapter(this.context);
                dbr.open();

                Cursor c2 = dbr.fetchByFormularioIdAndPdvId(cur.getString(idCol), this.pdv_id);
                int count = c2.getCount();
                c2.close();

                dbr.close();

                // Example: form "Precios" with 2 records and mandatory 1 becomes "[X] Precios*".
                // With 0 records and mandatory 0 it stays "Precios".
                if(count > 0) {
                    names[i] = "[X] " + cur.getString(nameCol);
                } else {
                    names[i] = cur.getString(nameCol);
                }

                if(cur.getInt(mandatoryCol) == 1)
                    names[i] += "*";

                // ids stays index-aligned with names, so the clicked list position selects the
                // matching form id.
                ids[i] = cur.getInt(idCol);
                i++;
            } while (cur.moveToNext());
        }

        if (cur != null && !cur.isClosed())
            cur.close();

        dba.close();

        return responseString;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        this.dialog = ProgressDialog.show(this.context, "Cargando", "Cargando formularios...", true);
    }

    @Override
    protected void onPostExecute(String result) {
        dialog.dismiss();
        if(i == 0) {
            Toast.makeText(context, "No hay formularios disponibles", Toast.LENGTH_LONG).show();
        } else {
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setTitle("Seleccione un Formulario");
            builder.setItems(names, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface arg0, int position) {
                    MainActivity.session.set("form_id", String.valueOf(ids[position]));

                    // The point-of-sale id comes from the session's "node_id", not from this
                    // picker's pdv_id. Integer.valueOf throws if that key does not hold an integer
                    // string.
                    new CategoryPicker(context, ids[position], Integer.valueOf(MainActivity.session.get("node_id"))).execute(new String[]{null});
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
        dialog.dismiss();
    }
}
