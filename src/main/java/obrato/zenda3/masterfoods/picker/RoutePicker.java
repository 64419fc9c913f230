/*
 * Reads all routes from the local database in the background and shows them as a list. Choosing
 * one stores its id under "route_id" in the session and starts a SyncGeneral task for that route.
 * That task also gets the user's role and id from the session. Unlike the other pickers, this one
 * shows no progress dialog, and its cancellation handler does nothing.
 */
package obrato.zenda3.masterfoods.picker;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.AsyncTask;
import android.widget.Toast;

import obrato.zenda3.masterfoods.database.RoutesDbAdapter;
import obrato.zenda3.masterfoods.main.MainActivity;
import obrato.zenda3.masterfoods.sync.SyncGeneral;

public class RoutePicker extends AsyncTask<String, String, String> {
    public String responseString = null;

    public String[] names;
    public int[] ids;

    private Context context;
    /**
     * Counts the rows copied. A zero makes onPostExecute show the no-routes toast instead of the
     * list.
     */
    int i = 0;

    public RoutePicker(Context c) {
        this.context = c;
    }

    @Override
    protected String doInBackground(String... uri) {
        RoutesDbAdapter dba = new RoutesDbAdapter(this.context);

        dba.open();

        Cursor cur = dba.fetchAll();
        // names and ids are parallel arrays sized from the cursor, so the clicked position indexes
        // both.
        names = new String[cur.getCount()];
        ids = new int[cur.getCount()];

        if (cur.moveToFirst()) {
            int nameCol = cur.getColumnIndex("nombre");
            int idCol = cur.getColumnIndex("_id");

            do {
                names[i] = cur.getString(nameCol);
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
    }

    @Override
    protected void onPostExecute(String result) {
        if(i == 0) {
            Toast.makeText(context, "No hay rutas disponibles", Toast.LENGTH_LONG).show();
        } else {
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setTitle("Selección de Ruta");
            builder.setItems(names, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface arg0, int position) {
                    MainActivity.session.set("route_id", String.valueOf(ids[position]));

                    // The session values "rol_id" and "id" must both hold integer strings, or
                    // Integer.valueOf throws inside the click handler.
                    SyncGeneral sync = new SyncGeneral(context, ids[position], Integer.valueOf(MainActivity.session.get("rol_id")), Integer.valueOf(MainActivity.session.get("id")));
                    sync.execute();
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
    }
}
