/*
 * Loads every point of sale into a check-in picker and drives an activity's loading and error
 * panels instead of a progress dialog. The constructor casts the context to Activity and looks up
 * those views, so it needs an Activity whose layout contains them. doInBackground runs loadPdvs
 * and turns any exception into a message in responseString. onPostExecute then shows that message,
 * goes straight to PDVDataActivity for a visit checked in but not out, or offers the list.
 * Choosing an entry stores its id under "node_id", then starts a map check-in or opens the point's
 * data screen.
 */
package obrato.zenda3.masterfoods.picker;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import obrato.zenda3.masterfoods.database.FormDbAdapter;
import obrato.zenda3.masterfoods.database.PDVDbAdapter;
import obrato.zenda3.masterfoods.main.MainActivity;
import obrato.zenda3.masterfoods.main.MapsActivity;
import obrato.zenda3.masterfoods.main.PDVDataActivity;
import obrato.zenda3.masterfoods.main.R;
import obrato.zenda3.masterfoods.model.Pdv;

import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

public class PdvPicker extends AsyncTask<String, String, String> {
    public String responseString = null;

    public String[] pdv_names;
    public int[] pdv_ids;
    public int[] pdv_checkins;

    private Context context;
    private Activity activity;

    /**
     * The last point of sale found with a check-in time and no check-out time. When it is set, the
     * list is skipped.
     */
    private Pdv pdv_pending;

    private PDVDbAdapter dba;
    private FormDbAdapter dbf;

    private LinearLayout loadingField;
    private TextView loadingText;

    private LinearLayout errorField;
    private TextView errorText;

    /**
     * Kept after loading so the click handler can read the chosen point's coordinates. It matches
     * the parallel arrays index for index.
     */
    private ArrayList<Pdv> pdvs;

    public PdvPicker(Context c) {
        this.context = c;

        this.activity = (Activity) c;
        this.loadingField = (LinearLayout) activity.findViewById(R.id.loadingField);
        // The loading panel becomes visible when the task is created, not when it executes.
        this.loadingField.setVisibility(View.VISIBLE);

        this.loadingText = (TextView) activity.findViewById(R.id.loadingText);

        this.errorText = (TextView) activity.findViewById(R.id.errorText);
        this.errorField = (LinearLayout) activity.findViewById(R.id.errorField);

        this.pdvs = new ArrayList<>();

        this.dba = new PDVDbAdapter(c);
        this.dbf = new FormDbAdapter(c);
    }

    @Override
    protected String doInBackground(String... uri) {
        try {
            loadPdvs();
        } catch (Exception ex) {
            // Only the message is kept. onPostExecute treats a non-null responseString as the
            // failure signal and ignores the returned value.
            responseString = ex.getMessage();
        }

        return null;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        loadingText.setText("Cargando...");
    }

    @Override
    protected void onPostExecute(String result) {
        loadingField.setVisibility(View.GONE);

        // The order of checks sets priority: an error wins over a pending visit, and a pending
        // visit wins over the list.
        if(responseString != null)
            Toast.makeText(this.context, responseString, Toast.LENGTH_LONG).show();
        else if(pdv_pending != null) {
            MainActivity.session.set("node_id", String.valueOf(pdv_pending.id));
            context.startActivity(new Intent(context, PDVDataActivity.class));
        }
        else {
            if(pdvs.size() == 0) {
                Toast.makeText(context, "No hay puntos de venta disponibles", Toast.LENGTH_LONG).show();
            } else {
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setTitle("¿En qué PDV desea hacer CHECK-IN?");
                builder.setItems(pdv_names, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface arg0, int position) {
                        MainActivity.session.set("node_id", String.valueOf(pdv_ids[position]));

                        // A zero means the point has no check-out time, so the user goes through
                        // check-in on the map with its coordinates. Otherwise the data screen
                        // opens directly.
                        if(pdv_checkins[position] == 0) {
                            dispatchCheckin(pdvs.get(position).lat, pdvs.get(position).lng);
                        } else {
                            context.startActivity(new Intent(context, PDVDataActivity.class));
                        }
                    }
                });

                builder.show();
            }
        }
    }

    @Override
    protected void onProgressUpdate(String... values) {
        super.onProgressUpdate(values);
    }

    @Override
    protected void onCancelled() {
        // On cancellation the loading panel is swapped for the error panel, which carries a retry
        // message.
        this.loadingField.setVisibility(View.GONE);

        this.errorField.setVisibility(View.VISIBLE);
        this.errorText.setText("No se ha podido completar la operación. Intente nuevamente.");
    }

    public void loadPdvs() throws Exception {
        Pdv obj;

        try {
            this.dba.open();
            this.pdvs = dba.fetchAll();

            this.pdv_ids = new int[this.pdvs.size()];
            this.pdv_checkins = new int[this.pdvs.size()];
            this.pdv_names = new String[this.pdvs.size()];

            for(int i=0; i < this.pdvs.size(); i++) {
                obj = this.pdvs.get(i);

                // If several rows match, a later row in fetchAll order overwrites an earlier one.
                if(obj.checked_out_at == null && obj.checked_in_at != null) {
                    this.pdv_pending = obj;
                }

                this.pdv_ids[i] = obj.id;
                // Example: a checked-out point with nombre "Kiosco", localidad "centro" and
                // direccion "Av 1" gives "[X] Kiosco - CENTRO - Av 1". A point without a check-out
                // time gets no prefix.
                this.pdv_names[i] = (obj.checked_out_at == null ? "" : "[X] ") + obj.nombre + " - " + obj.localidad.toUpperCase() + " - " + obj.direccion;
                // A 1 marks a point with a check-out time, and the click handler branches on this
                // value.
                this.pdv_checkins[i] = (obj.checked_out_at == null ? 0 : 1);
            }
        } catch (Exception ex) {
            Logger lgr = Logger.getLogger(context.getPackageName());
            lgr.log(Level.SEVERE, null, ex);
            // Logged under the package name and rethrown, so doInBackground turns the exception
            // into responseString. The finally block closes the adapter either way.
            throw ex;
        } finally {
            dba.close();
        }
    }

    /**
     * Passes the chosen point's coordinates to MapsActivity as string extras under the two keys
     * used here.
     */
    private void dispatchCheckin(String nodeLatitude, String nodeLongitude) {
        Intent checkIn = new Intent(this.context, MapsActivity.class);
        checkIn.putExtra("INTENT_NODE_LATITUDE", nodeLatitude);
        checkIn.putExtra("INTENT_NODE_LONGITUDE", nodeLongitude);
        context.startActivity(checkIn);
    }
}
