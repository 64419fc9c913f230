/*
 * Gathers every locally stored record that still has to reach the server, joins it into one text
 * payload and posts it, showing progress and the outcome in dialogs. AsyncTask runs the steps in
 * order: onPreExecute opens a progress dialog, doInBackground calls the six load methods, then
 * getData to fill json, then send, and onPostExecute shows either error or responseString. Each
 * load method fills one list field that getData reads later, so getData must run after all of
 * them. A non-null node_id narrows every load except history to one point of sale and makes send
 * clean only that node's rows; null sends and cleans everything.
 */
package obrato.zenda3.masterfoods.sync;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.widget.Toast;

import obrato.zenda3.masterfoods.database.DbCleaner;
import obrato.zenda3.masterfoods.database.ExhibitorNodesDbAdapter;
import obrato.zenda3.masterfoods.database.NodeModificationsDbAdapter;
import obrato.zenda3.masterfoods.database.NodeTargetsDbAdapter;
import obrato.zenda3.masterfoods.database.PDVDbAdapter;
import obrato.zenda3.masterfoods.database.RelevosDbAdapter;
import obrato.zenda3.masterfoods.database.UserHistoryDbAdapter;
import obrato.zenda3.masterfoods.helper.HistoryHelper;
import obrato.zenda3.masterfoods.main.CustomHttpClient;
import obrato.zenda3.masterfoods.main.MainActivity;
import obrato.zenda3.masterfoods.main.R;
import obrato.zenda3.masterfoods.model.Checkout;
import obrato.zenda3.masterfoods.model.ExhibitorNode;
import obrato.zenda3.masterfoods.model.NodeModification;
import obrato.zenda3.masterfoods.model.Pdv;
import obrato.zenda3.masterfoods.model.Target;
import obrato.zenda3.masterfoods.model.UserHistory;

import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.json.JSONObject;

/**
 * The String result is only text for the user, and the uri arguments are ignored; onPostExecute
 * chooses what to show from the error and responseString fields.
 */
public class Transmit extends AsyncTask<String, String, String> {

    /**
     * Created in onPreExecute and then used by onProgressUpdate, onPostExecute and onCancelled, so
     * those callbacks depend on onPreExecute having run first.
     */
    public ProgressDialog dialog;
    /**
     * Set by send only after the server accepts the payload: the success string resource, a blank
     * line, then the server reply.
     */
    public String responseString = null;
    /**
     * A non-empty value makes onPostExecute show the failure dialog; in this class only the catch
     * in doInBackground sets it.
     */
    public String error = null;
    /**
     * When not null it must parse as an integer, because loadTargets and loadExhibitorNodes pass
     * it through Integer.valueOf; a non-numeric value fails the whole transmission.
     */
    public String node_id = null;
    public String message = "Sincronizando datos generales. Por favor espere...";
    /**
     * Payload text built by getData and sent by send as the data form field.
     */
    public String json = null;
    boolean isMultipleTransmission = false;
    private Context context;
    private RelevosDbAdapter dba;
    private PDVDbAdapter dbp;
    private ExhibitorNodesDbAdapter dbe;
    private UserHistoryDbAdapter dbh;
    private NodeModificationsDbAdapter dbm;
    private ArrayList<Checkout> checkouts;
    private ArrayList<Pdv> pdvs;
    private ArrayList<ExhibitorNode> exhibitor_nodes;
    private ArrayList<UserHistory> histories;
    private ArrayList<NodeModification> modifications;
    private HttpParams httpParameters;
    private NodeTargetsDbAdapter dbt;
    private ArrayList<Target> targets;


    /**
     * Only creates the adapters; no database is opened until the load methods run on the
     * background thread.
     */
    public Transmit(Context ctx, String n_id) {

        context = ctx;
        node_id = n_id;

        dba = new RelevosDbAdapter(context);
        dbp = new PDVDbAdapter(context);
        dbe = new ExhibitorNodesDbAdapter(context);
        dbt = new NodeTargetsDbAdapter(context);
        dbh = new UserHistoryDbAdapter(context);
        dbm = new NodeModificationsDbAdapter(context);

        httpParameters = new BasicHttpParams();
        // Both timeouts are 300000 ms, which is five minutes.
        HttpConnectionParams.setConnectionTimeout(httpParameters, 300000);
        HttpConnectionParams.setSoTimeout(httpParameters, 300000);

        HttpClient httpclient = new DefaultHttpClient(httpParameters);

    }

    /**
     * The order matters, because getData reads all six lists and send reads json. Any exception
     * from a load, from getData or from send reaches the catch. That includes a server rejection,
     * which send throws with the reply as its message, so local failures and server failures both
     * reach the user through error.
     */
    @Override
    protected String doInBackground(String... uri) {

        try {

            loadCheckouts();
            loadPdvs();
            loadExhibitorNodes();
            loadTargets();
            loadHistory();
            loadNodeModifications();

            getData();
            send();

            return responseString;

        } catch (Exception e) {

            Logger.getLogger(context.getPackageName()).log(Level.SEVERE, null, e);
            // Adds the line number of the innermost stack frame after the exception text, so the
            // dialog shows where the failure happened.
            error = "Se produjo un error al intentar transmitir (" + e.toString() + " :" + e.getStackTrace()[0].getLineNumber() + ")";

            return error;

        }

    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();

        dialog = ProgressDialog.show(context, "Cargando...", message, true);

    }

    @Override
    protected void onPostExecute(String result) {

        dialog.dismiss();

        AlertDialog.Builder builder = new AlertDialog.Builder(context);

        // A non-empty error means doInBackground failed. The OK button then only closes the alert,
        // and event 7 is recorded in the history.
        if (error != null && !error.equals("")) {

            builder.setPositiveButton(context.getString(R.string.msg_ok_btn), null);
            HistoryHelper.registerEvent(context, UserHistoryDbAdapter.EVENT_TRANSMISION_FALLIDA);
            builder.setMessage(error);

        } else {

            // On success, OK finishes the hosting Activity, so context must be an Activity here or
            // the cast throws ClassCastException.
            builder.setPositiveButton(context.getString(R.string.msg_ok_btn), new DialogInterface.OnClickListener() {

                public void onClick(DialogInterface dialog, int which) {

                    Activity act = (Activity) context;

                    act.finish();

                }

            });

            // Event 5 is recorded for a successful transmission.
            HistoryHelper.registerEvent(context, UserHistoryDbAdapter.EVENT_TRANSMISION_EXITOSA);
            builder.setMessage(responseString);

        }

        builder.show();

    }

    @Override
    protected void onProgressUpdate(String... values) {

        // Only values[0] is used; getData and send each publish a single string.
        dialog.setMessage(values[0]);

    }

    @Override
    protected void onCancelled() {

        dialog.dismiss();
        Toast.makeText(context, "No se ha podido completar la operación. Intente nuevamente", Toast.LENGTH_LONG).show();

    }

    /**
     * Opens the adapter, fetches the checkouts for one node or for all nodes, and closes the
     * adapter in finally even on failure. Exceptions are logged and rethrown so that
     * doInBackground reports them.
     */
    private void loadCheckouts() throws Exception {

        try {

            dba.open();
            if (node_id != null) {
                checkouts = dba.fetchByNodeId(node_id);
            } else {
                checkouts = dba.fetchAll();
            }

        } catch (Exception ex) {

            Logger.getLogger(context.getPackageName()).log(Level.SEVERE, null, ex);

            throw ex;

        } finally {

            dba.close();

        }

    }

    private void loadPdvs() throws Exception {

        try {

            dbp.open();

            if (node_id != null) {
                pdvs = dbp.fetchById(node_id);
            } else {
                // Without a node, only the rows that fetchAllCompletos returns are sent, while the
                // other loads use fetchAll.
                pdvs = dbp.fetchAllCompletos();
            }

        } catch (Exception ex) {

            Logger.getLogger(context.getPackageName()).log(Level.SEVERE, null, ex);

            throw ex;

        } finally {

            dbp.close();

        }

    }

    private void loadTargets() throws Exception {

        try {

            dbt.open();

            if (node_id != null) {
                // Integer.valueOf throws NumberFormatException on a non-numeric node_id, and
                // doInBackground's catch turns that into the error text.
                targets = dbt.fetchByPdvId(Integer.valueOf(node_id));
            } else {
                targets = dbt.fetchAll();
            }

        } catch (Exception ex) {

            Logger.getLogger(context.getPackageName()).log(Level.SEVERE, null, ex);

            throw ex;

        } finally {

            dbt.close();

        }

    }


    private void loadHistory() throws Exception {

        try {

            dbh.open();

            // History is never narrowed by node_id, so every event not yet transmitted is sent,
            // whichever node is being transmitted.
            histories = dbh.fetchAll();

            for (int i = 0; i < histories.size(); i++) {

                UserHistory obj = histories.get(i);

                // If the event was transmitted then remove it
                if (obj.transmitted == true) {
                    histories.remove(i);
                    // Moving i back keeps the element that shifted into slot i from being skipped.
                    // For example, with [transmitted, pending], removing index 0 sets i to -1, the
                    // loop increments it to 0, and the pending event is checked.
                    i--;
                }

            }

        } catch (Exception ex) {

            Logger.getLogger(context.getPackageName()).log(Level.SEVERE, null, ex);

            throw ex;

        } finally {

            dbh.close();

        }

    }

    /**
     * Loads pending column changes for one node or for all nodes; any exception goes straight up
     * to doInBackground.
     */
    private void loadNodeModifications() {

        dbm.open();

        if (node_id != null) {
            modifications = dbm.fetchByNodeId(node_id);
        } else {
            modifications = dbm.fetchAll();
        }

        dbm.close();

    }

    private void loadExhibitorNodes() throws Exception {

        try {

            dbe.open();

            if (node_id != null) {
                exhibitor_nodes = dbe.fetchByPdvId(Integer.valueOf(node_id));
            } else {
                exhibitor_nodes = dbe.fetchAll();
            }

        } catch (Exception ex) {

            Logger.getLogger(context.getPackageName()).log(Level.SEVERE, null, ex);

            throw ex;

        } finally {

            dbe.close();

        }

    }

    private void send() throws Exception {

        // The text replaces the dialog message through onProgressUpdate.
        publishProgress("Enviando datos al servidor. Por favor espere...");

        HttpClient client = new DefaultHttpClient();

        HttpConnectionParams.setConnectionTimeout(client.getParams(), 200000); // Timeout Limit

        ArrayList<NameValuePair> postParameters = new ArrayList<NameValuePair>();

        postParameters.add(new BasicNameValuePair("data", json));
        // The user id comes from the session that MainActivity holds, so a session must exist
        // before transmitting.
        postParameters.add(new BasicNameValuePair("usuario_id", MainActivity.session.get("id")));

        if (node_id != null) {
            postParameters.add(new BasicNameValuePair("node_id", node_id));
        }

        // Posts to the URL in the url_parse_json string resource through CustomHttpClient.
        String res = CustomHttpClient.executeHttpPost(context.getString(R.string.url_parse_json),
                postParameters);

        // Success is recognised only by the reply prefix "Cod. de Carga: ". Any other reply,
        // including an empty one, is thrown as an exception whose message becomes the error text
        // the user sees.
        if (res.startsWith("Cod. de Carga: ")) {

            // Update the state of the sent history events
            HistoryHelper.changeState(context, histories);

            responseString = context.getString(R.string.msg_transmit_success) + "\n\n" + res;

            // Local data is cleaned only after the server has confirmed. A single-node
            // transmission cleans only that node's rows; otherwise everything is cleaned.
            if (node_id != null) {

                DbCleaner.cleanByPdvId(context, node_id);

            } else {

                DbCleaner.clean(context);

            }

        } else {

            throw new Exception(res);

        }

    }

    /**
     * Builds the payload by joining fragments shaped like { "key": {...}}, each followed by a
     * comma, with no enclosing array or object. For example, one checkout gives { "user": {...}},{
     * "relevos": {...}}, . Sections come in this order: user, relevos, bocas, exhibitors,
     * objetivos, modifications, history.
     */
    private void getData() throws Exception {


        publishProgress("Preparando datos...");

        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);

        String JSONpost = "";
        String JSONend = "},";
        String JSONstart = "{ \"user\": ";

        JSONObject object;

        object = new JSONObject();
        object.put("id_usuario", MainActivity.session.get("id"));
        object.put("id_ruta", MainActivity.session.get("route_id"));
        object.put("username", MainActivity.session.get("username"));
        object.put("version", context.getString(R.string.version));
        object.put("device", Build.PRODUCT + " - " + Build.MODEL);
        // If TelephonyManager returns null for the device id or the line number, JSONObject.put
        // drops that key instead of writing null.
        object.put("imei", tm.getDeviceId());
        object.put("android_version", Build.VERSION.RELEASE);
        object.put("line_number", tm.getLine1Number());

        JSONpost += JSONstart + object.toString() + JSONend;

        for (Checkout obj : checkouts) {

            String currentLat = null;
            String currentLng = null;

            // The checkout's location comes from its point of sale. The loop has no break, so the
            // last matching pdv wins; if none matches, lat and lng stay null and put leaves them
            // out.
            for (Pdv pdv : pdvs) {
                if (pdv.id == obj.id_pdv) {
                    currentLat = pdv.lat_checkin;
                    currentLng = pdv.lng_checkin;
                }
            }

            JSONstart = "{ \"relevos\": ";

            object = new JSONObject();
            object.put("id_usuario", obj.id_usuario);
            object.put("id_boca", obj.id_pdv);
            object.put("id_ruta", obj.id_ruta);
            object.put("id_formulario", obj.id_formulario);
            object.put("id_referencia", obj.id_tag);
            object.put("valor", obj.valor);
            object.put("texto", removeNonUtf8CompliantCharacters(obj.texto));
            object.put("active", obj.active);
            object.put("lat", currentLat);
            object.put("lng", currentLng);

            // The timestamps come from the first pdv whose id matches the checkout's id_pdv.
            for (Pdv pdv : pdvs) {
                if (obj.id_pdv == pdv.id) {

                    object.put("created_at", pdv.checked_in_at);
                    object.put("left_at", pdv.checked_out_at);

                    break;

                }
            }

            JSONpost += JSONstart + object.toString() + JSONend;

        }

        for (Pdv obj : pdvs) {
            JSONstart = "{ \"bocas\": ";

            object = new JSONObject();
            object.put("id", obj.id);
            object.put("complete", obj.complete);
            object.put("name", removeNonUtf8CompliantCharacters(obj.nombre));
            object.put("comercial_name", removeNonUtf8CompliantCharacters(obj.commercial_name));
            object.put("manager", removeNonUtf8CompliantCharacters(obj.manager));
            object.put("phone", obj.phone);
            object.put("mail", removeNonUtf8CompliantCharacters(obj.mail));


            // Supplier, brand, location, origin and cluster codes are sent only when greater than
            // zero; zero or negative values leave the key out.
            if (obj.id_supplier > 0) {
                object.put("supplier_id", obj.id_supplier);
            }

            if (obj.brand_sunblind > 0) {
                object.put("brand_sunblind", obj.brand_sunblind);
            }

            if (obj.brand_awning > 0) {
                object.put("brand_awning", obj.brand_awning);
            }

            if (obj.brand_paint > 0) {
                object.put("brand_paint", obj.brand_paint);
            }

            if (obj.location > 0) {
                object.put("location", obj.location);
            }

            if(obj.origin>0){
                object.put("origin", obj.origin);
            }

            if (obj.id_cluster > 0) {
                object.put("cluster_id", obj.id_cluster);
            }

            object.put("branches", obj.branches);
            object.put("boxes", obj.boxes);

            object.put("m2_salon", obj.m2_salon);
            object.put("m2_deposit", obj.m2_deposit);
            object.put("m2_salon_category", obj.m2_salon_category);
            object.put("modules", obj.modules);
            object.put("has_sunblind", obj.has_sunblind);
            object.put("has_awning", obj.has_awning);
            object.put("has_paint", obj.has_paint);
            object.put("fractionated_product", obj.fractionated_product);
            object.put("closed_bag", obj.closed_bag);
            object.put("small_sizes", obj.small_sizes);
            object.put("veterinary", obj.veterinary);
            object.put("delivery", obj.delivery);
            object.put("pets", obj.pets);
            object.put("pet_washing", obj.pet_washing);
            object.put("petblock", obj.petblock);
            object.put("carrousel", obj.carrousel);
            object.put("eukanuba_stand", obj.eukanuba_stand);
            object.put("iams_stand", obj.iams_stand);
            object.put("sachets_stand", obj.sachets_stand);

            object.put("visited_at", obj.checked_in_at);
            object.put("left_at", obj.checked_out_at);

            object.put("lat", obj.lat_checkin);
            object.put("lng", obj.lng_checkin);

            JSONpost += JSONstart + object.toString() + JSONend;

        }

        for (ExhibitorNode obj : exhibitor_nodes) {

            JSONstart = "{ \"exhibitors\": ";

            object = new JSONObject();
            object.put("name", removeNonUtf8CompliantCharacters(obj.exhibitor));
            object.put("state", obj.state);
            object.put("node_id", obj.id_pdv);
            object.put("exhibitor_id", obj.id);
            object.put("value", obj.value);
            object.put("updated_by", MainActivity.session.get("id"));

            JSONpost += JSONstart + object.toString() + JSONend;

        }

        for (Target obj : targets) {
            JSONstart = "{ \"objetivos\": ";

            object = new JSONObject();
            object.put("id", obj.id);
            object.put("name", obj.name);
            object.put("pdv_id", obj.id_pdv);
            object.put("user_id", MainActivity.session.get("id"));
            object.put("expire_at", obj.expire_at);
            object.put("value", obj.completed ? 1 : 0);

            JSONpost += JSONstart + object.toString() + JSONend;

        }

        for (NodeModification modification : modifications) {

            JSONstart = "{ \"modifications\": ";

            object = new JSONObject();
            object.put("node_id", modification.getNodeId());
            object.put("column_name", modification.getColumnName());
            object.put("new_value", modification.getNewValue());
            object.put("created_at", modification.getCreatedAt());

            JSONpost += JSONstart + object.toString() + JSONend;

        }

        for (UserHistory obj : histories) {

            // We filter here the unwanted events
            if (obj.event_id != 10 && obj.event_id != 11 && obj.event_id != 5 && obj.event_id != 5) {

                JSONstart = "{ \"history\": ";

                object = new JSONObject();
                object.put("id", obj.id);
                object.put("user_id", obj.user_id);
                object.put("event_id", obj.event_id);
                object.put("lat", obj.lat);
                object.put("lng", obj.lng);
                object.put("date", obj.date);

                JSONpost += JSONstart + object.toString() + JSONend;

            }

        }



        // Kept in a field because send runs afterwards and reads it from there.
        this.json = JSONpost;

    }


    /**
     * Replaces Spanish accented vowels, ü and ñ with plain letters and deletes double quotes,
     * apostrophes and the ordinal marks º and ª. For example, Peña "Nº 1" becomes Pena N 1. Other
     * characters pass through unchanged, and null returns null.
     */
    private static String removeNonUtf8CompliantCharacters(String inString) {

        if (null == inString) {
            return null;
        }

        inString = inString.replace("á", "a");
        inString = inString.replace("é", "e");
        inString = inString.replace("í", "i");
        inString = inString.replace("ó", "o");
        inString = inString.replace("ú", "u");

        inString = inString.replace("Á", "A");
        inString = inString.replace("É", "E");
        inString = inString.replace("Í", "I");
        inString = inString.replace("Ó", "O");
        inString = inString.replace("Ú", "U");

        inString = inString.replace("ü", "u");
        inString = inString.replace("Ü", "U");

        inString = inString.replace("ñ", "n");
        inString = inString.replace("Ñ", "N");

        inString = inString.replace("\"", "");
        inString = inString.replace("º", "");
        inString = inString.replace("ª", "");

        inString = inString.replace("'", "");

        return inString;

    }


}
