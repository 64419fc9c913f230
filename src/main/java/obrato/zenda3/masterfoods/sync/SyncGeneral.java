/*
 * Refreshes the device's reference data in one background pass. A single POST to the general sync
 * URL returns one JSON object, and then a fixed sequence of seventeen database adapters each loads
 * its part of that object. Every load step opens its adapter, calls loadFromJson with the shared
 * json field and closes the adapter in finally, rethrowing any failure so that doInBackground
 * stops at the first error. The json field is filled by retrieveJsonData, which must run before
 * any load step. Progress text, button locking and the final message use the activity's loading,
 * error and success panels, and history events are recorded at construction and at the end.
 */
package obrato.zenda3.masterfoods.sync;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import obrato.zenda3.masterfoods.database.BrandDbAdapter;
import obrato.zenda3.masterfoods.database.ClusterDbAdapter;
import obrato.zenda3.masterfoods.database.CustomValuesDbAdapter;
import obrato.zenda3.masterfoods.database.ExhibitorNodesDbAdapter;
import obrato.zenda3.masterfoods.database.ExhibitorStatesDbAdapter;
import obrato.zenda3.masterfoods.database.ExhibitorsDbAdapter;
import obrato.zenda3.masterfoods.database.FormDbAdapter;
import obrato.zenda3.masterfoods.database.FormTagDbAdapter;
import obrato.zenda3.masterfoods.database.InactivesDbAdapter;
import obrato.zenda3.masterfoods.database.JustificationDbAdapter;
import obrato.zenda3.masterfoods.database.NodeFormDbAdapter;
import obrato.zenda3.masterfoods.database.NodeTargetsDbAdapter;
import obrato.zenda3.masterfoods.database.NodeUsersDbAdapter;
import obrato.zenda3.masterfoods.database.PDVDbAdapter;
import obrato.zenda3.masterfoods.database.SupplierDbAdapter;
import obrato.zenda3.masterfoods.database.SupplierTagDbAdapter;
import obrato.zenda3.masterfoods.database.TagDbAdapter;
import obrato.zenda3.masterfoods.database.UserHistoryDbAdapter;
import obrato.zenda3.masterfoods.helper.HistoryHelper;
import obrato.zenda3.masterfoods.main.MainActivity;
import obrato.zenda3.masterfoods.main.R;
import obrato.zenda3.masterfoods.user.JSONParser;

import java.io.IOException;
import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.json.JSONObject;

public class SyncGeneral extends AsyncTask<String, String, String> {

    /**
     * Returned from doInBackground on success; the outcome shown to the user is decided from
     * error, not from this value.
     */
    public String responseString = null;
    /**
     * Null or empty means success in onPostExecute; doInBackground sets it to a fixed message on
     * any exception.
     */
    public String error = null;
    public String message = "Sincronizando datos generales...";
    int progress = 0;
    private Context context;
    private Activity activity;
    /**
     * Stored from the constructor, while retrieveJsonData sends the ids read from
     * MainActivity.session instead.
     */
    public int route_id;
    public int rol_id;
    public int user_id;
    private HttpParams httpParameters;
    /**
     * Holds the whole server reply, shared by all load steps; each adapter reads its own part of
     * it.
     */
    private JSONObject json;

    //bar
    private LinearLayout loadingField;
    private TextView loadingText;
    private LinearLayout errorField;
    private TextView errorText;
    private LinearLayout successField;
    private TextView successText;
    private Button btn_sincronizar, btn_logout, btn_clear, btn_rutas, btn_gallery, btn_performance, btn_ayuda, btn_transmitir, btn_clave;

    /**
     * c must be the Activity holding the panel and button ids, because it is cast and each
     * looked-up view is used without a null check.
     */
    public SyncGeneral(Context c, int r_id, int rol, int user_id) {
        this.context = c;
        this.activity = (Activity) c;
        this.route_id = r_id;
        this.rol_id=rol;
        this.user_id=user_id;

        httpParameters = new BasicHttpParams();
        // Both the connect and the read timeout are 180 seconds.
        HttpConnectionParams.setConnectionTimeout(httpParameters, 180000);
        HttpConnectionParams.setSoTimeout(httpParameters, 180000);


        //barra
        loadingField = (LinearLayout) activity.findViewById(R.id.loadingField);
        // The panel is shown as soon as the task is constructed, before onPreExecute runs.
        loadingField.setVisibility(View.VISIBLE);

        loadingText = (TextView) activity.findViewById(R.id.loadingText);

        errorField = (LinearLayout) activity.findViewById(R.id.errorField);
        errorText = (TextView) activity.findViewById(R.id.errorText);

        successField = (LinearLayout) activity.findViewById(R.id.successField);
        successText = (TextView) activity.findViewById(R.id.successText);


        btn_sincronizar = (Button) activity.findViewById(R.id.btn_sincronizar);
        btn_logout = (Button) activity.findViewById(R.id.btn_logout);
        btn_clear = (Button) activity.findViewById(R.id.btn_clear);
        btn_rutas = (Button) activity.findViewById(R.id.btn_rutas);
        btn_gallery = (Button) activity.findViewById(R.id.btn_gallery);
        btn_performance = (Button) activity.findViewById(R.id.btn_performance);
        btn_ayuda = (Button) activity.findViewById(R.id.btn_ayuda);
        btn_transmitir = (Button) activity.findViewById(R.id.btn_transmitir);
        btn_clave = (Button) activity.findViewById(R.id.btn_clave);

        // The attempt is recorded in the constructor, so it is logged even if execute is never
        // called.
        HistoryHelper.registerEvent(context, UserHistoryDbAdapter.EVENT_INTENTO_DE_SINCRONIZACION);
    }

    @Override
    protected String doInBackground(String... uri) {

        try {

            // Must run first, because every later step reads the json field that this call fills.
            retrieveJsonData();
            // The steps run one after another in this order, which differs from the order the
            // methods are declared in below. A failure skips all remaining steps, and this class
            // does not undo the steps that already ran.
            getPdvs();
            getPdvUsers();
            getBrands();
            getClusters();
            getJustifications();
            getExhibitors();
            getExhibitorNodeData();
            getExhibitorStates();
            getSupplierData();
            getSupplierTagData();
            getTargets();
            getForms();
            getFormsTags();
            getNodesForms();
            getTags();
            getCustomValuesData();
            getInactivesData();


        } catch (Exception e) {
            error = "Se produjo un error al sincronizar datos generales. Por favor vuelva a intentarlo.";
            // The underlying exception goes only to the log; the user sees a fixed message, and
            // the same text is returned as the task's result.
            Log.e("SYNC GENERAL", e.toString());
            return error;
        }


        return responseString;

    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        setButtonsEnabled(false);
        loadingText.setText("Cargando...");
    }

    @Override
    protected void onPostExecute(String result) {

        loadingField.setVisibility(View.GONE);
        setButtonsEnabled(true);

        // Only error decides the outcome: null or empty records a successful-sync event and shows
        // success, otherwise a failed-sync event is recorded and the message shown.
        if (error == null || error.equals("")) {
            HistoryHelper.registerEvent(context, UserHistoryDbAdapter.EVENT_SINCRONIZACION_EXITOSA);
            successField.setVisibility(View.VISIBLE);
            successText.setText("Todos los datos han sido sincronizados exitosamente!");
        } else {
            HistoryHelper.registerEvent(context, UserHistoryDbAdapter.EVENT_SINCRONIZACION_FALLIDA);
            errorField.setVisibility(View.VISIBLE);
            errorText.setText(error);

        }
    }

    @Override
    protected void onProgressUpdate(String... values) {

        // Fed by publishProgress in each step, so the loading text names the step that is running.
        loadingText.setText(values[0]);
    }

    @Override
    protected void onCancelled() {
        // Restores the panel and buttons, but unlike onPostExecute it records no history event.
        loadingField.setVisibility(View.GONE);
        errorField.setVisibility(View.VISIBLE);
        errorText.setText("No se ha podido completar la operación. Intente nuevamente.");
        setButtonsEnabled(true);
    }

    /**
     * Builds the POST form from the session ids, app version, device name, device id, Android
     * release and phone line number, then stores the parsed reply in json.
     */
    private void retrieveJsonData() throws ClientProtocolException, IOException, Exception {
        //cargando datos
        publishProgress("Sincronizando datos generales...");

        ArrayList<NameValuePair> postParameters = new ArrayList<NameValuePair>();


        // All three ids are read as strings from the session map.
        postParameters.add(new BasicNameValuePair("user_id", MainActivity.session.get("id")));
        postParameters.add(new BasicNameValuePair("rol_id", MainActivity.session.get("rol_id")));
        postParameters.add(new BasicNameValuePair("route_id", MainActivity.session.get("route_id")));

        postParameters.add(new BasicNameValuePair("version", context.getString(R.string.version)));
        // Build.PRODUCT and Build.MODEL are joined with " - "; for example, product "x" and model
        // "y" give "x - y".
        postParameters.add(new BasicNameValuePair("device", Build.PRODUCT + " - " + Build.MODEL));

        TelephonyManager tManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        postParameters.add(new BasicNameValuePair("imei", tManager.getDeviceId()));

        postParameters.add(new BasicNameValuePair("android_version", Build.VERSION.RELEASE));
        // getLine1Number can return null when the number is not available from the SIM.
        postParameters.add(new BasicNameValuePair("line_number", tManager.getLine1Number()));

        // getting JSON Object from URL
        JSONParser jParser = new JSONParser();
        // This one request serves every load step; the URL comes from a string resource.
        json = jParser.getJSONFromUrl(context.getString(R.string.url_sync_general), postParameters);
    }

    /**
     * Every load step follows the same pattern. The exception is logged through java.util.logging
     * under the package name and rethrown so doInBackground aborts the rest, and doInBackground
     * logs it again with Log.e.
     */
    private void getClusters() throws ClientProtocolException, IOException, Exception {
        //cargando datos
        publishProgress("Sincronizando clusters...");
        ClusterDbAdapter dbt = new ClusterDbAdapter(context);
        try {
            dbt.open();
            dbt.loadFromJson(json);
        } catch (Exception e) {
            Logger.getLogger(context.getPackageName()).log(Level.SEVERE, null, e);
            throw e;
        } finally {
            // Closing in finally releases the adapter on both the success and the failure path.
            dbt.close();
        }
    }

    /**
     * Fifth load step, after clusters.
     */
    private void getJustifications() throws ClientProtocolException, IOException, Exception {
        //cargando datos
        publishProgress("Sincronizando justificaciones...");
        JustificationDbAdapter dbt = new JustificationDbAdapter(context);
        try {
            dbt.open();
            dbt.loadFromJson(json);
        } catch (Exception e) {
            Logger.getLogger(context.getPackageName()).log(Level.SEVERE, null, e);
            throw e;
        } finally {
            dbt.close();
        }
    }

    /**
     * Third load step, after the PDV users.
     */
    private void getBrands() throws ClientProtocolException, IOException, Exception {
        //cargando datos
        publishProgress("Sincronizando marcas...");
        BrandDbAdapter dbt = new BrandDbAdapter(context);
        try {
            dbt.open();
            dbt.loadFromJson(json);
        } catch (Exception e) {
            Logger.getLogger(context.getPackageName()).log(Level.SEVERE, null, e);
            throw e;
        } finally {
            dbt.close();
        }
    }

    /**
     * Sixth load step; the exhibitor placements and states follow it.
     */
    private void getExhibitors() throws ClientProtocolException, IOException, Exception {
        //cargando datos
        publishProgress("Sincronizando Exhibidores...");
        ExhibitorsDbAdapter dbt = new ExhibitorsDbAdapter(context);
        try {
            dbt.open();
            dbt.loadFromJson(json);
        } catch (Exception e) {
            Logger.getLogger(context.getPackageName()).log(Level.SEVERE, null, e);
            throw e;
        } finally {
            dbt.close();
        }
    }

    /**
     * Seventh load step, between exhibitors and exhibitor states.
     */
    private void getExhibitorNodeData() throws ClientProtocolException, IOException, Exception {
        //cargando datos
        publishProgress("Sincronizando Colocaciones...");
        ExhibitorNodesDbAdapter dbt = new ExhibitorNodesDbAdapter(context);
        try {
            dbt.open();
            dbt.loadFromJson(json);
        } catch (Exception e) {
            Logger.getLogger(context.getPackageName()).log(Level.SEVERE, null, e);
            throw e;
        } finally {
            dbt.close();
        }
    }

    /**
     * Eighth load step, followed by the supplier data.
     */
    private void getExhibitorStates() throws ClientProtocolException, IOException, Exception {
        //cargando datos
        publishProgress("Sincronizando estados de Exhibidores...");
        ExhibitorStatesDbAdapter dbt = new ExhibitorStatesDbAdapter(context);
        try {
            dbt.open();
            dbt.loadFromJson(json);
        } catch (Exception e) {
            Logger.getLogger(context.getPackageName()).log(Level.SEVERE, null, e);
            throw e;
        } finally {
            dbt.close();
        }
    }

    /**
     * Twelfth load step; the form tags and node forms follow it.
     */
    private void getForms() throws ClientProtocolException, IOException, Exception {
        //cargando datos
        publishProgress("Sincronizando formularios...");
        FormDbAdapter dbt = new FormDbAdapter(context);
        try {
            dbt.open();
            dbt.loadFromJson(json);
        } catch (Exception e) {
            Logger.getLogger(context.getPackageName()).log(Level.SEVERE, null, e);
            throw e;
        } finally {
            dbt.close();
        }
    }

    /**
     * Fourteenth load step, after the form tags.
     */
    private void getNodesForms() throws ClientProtocolException, IOException, Exception {
        //cargando datos
        publishProgress("Sincronizando datos de formularios...");
        NodeFormDbAdapter dbt = new NodeFormDbAdapter(context);
        try {
            dbt.open();
            dbt.loadFromJson(json);
        } catch (Exception e) {
            Logger.getLogger(context.getPackageName()).log(Level.SEVERE, null, e);
            throw e;
        } finally {
            dbt.close();
        }
    }

    /**
     * Thirteenth load step; it shares its progress text with getNodesForms, so on screen the two
     * look like one step.
     */
    private void getFormsTags() throws ClientProtocolException, IOException, Exception {
        //cargando datos
        publishProgress("Sincronizando datos de formularios...");
        FormTagDbAdapter dbt = new FormTagDbAdapter(context);
        try {
            dbt.open();
            dbt.loadFromJson(json);
        } catch (Exception e) {
            Logger.getLogger(context.getPackageName()).log(Level.SEVERE, null, e);
            throw e;
        } finally {
            dbt.close();
        }
    }

    /**
     * Fifteenth load step, before custom values and inactives.
     */
    private void getTags() throws ClientProtocolException, IOException, Exception {
        //cargando datos
        publishProgress("Sincronizando tags...");
        TagDbAdapter dbt = new TagDbAdapter(context);
        try {
            dbt.open();
            dbt.loadFromJson(json);
        } catch (Exception e) {
            Logger.getLogger(context.getPackageName()).log(Level.SEVERE, null, e);
            throw e;
        } finally {
            dbt.close();
        }
    }

    /**
     * Last load step; once it returns without error, doInBackground ends normally.
     */
    private void getInactivesData() throws ClientProtocolException, IOException, Exception {
        //cargando datos
        publishProgress("Sincronizando inactivos...");
        InactivesDbAdapter dbt = new InactivesDbAdapter(context);
        try {
            dbt.open();
            dbt.loadFromJson(json);
        } catch (Exception e) {
            Logger.getLogger(context.getPackageName()).log(Level.SEVERE, null, e);
            throw e;
        } finally {
            dbt.close();
        }
    }

    /**
     * Sixteenth load step; it shows the same progress text as getForms.
     */
    private void getCustomValuesData() throws ClientProtocolException, IOException, Exception {
        //cargando datos
        publishProgress("Sincronizando formularios...");
        CustomValuesDbAdapter dbt = new CustomValuesDbAdapter(context);
        try {
            dbt.open();
            dbt.loadFromJson(json);
        } catch (Exception e) {
            Logger.getLogger(context.getPackageName()).log(Level.SEVERE, null, e);
            throw e;
        } finally {
            dbt.close();
        }
    }

    /**
     * First load step, right after the fetch, ahead of the PDV users that getPdvUsers loads next.
     */
    private void getPdvs() throws ClientProtocolException, IOException, Exception {

        publishProgress("Sincronizando puntos de venta...");
        PDVDbAdapter dbt = new PDVDbAdapter(context);
        try {
            dbt.open();
            dbt.loadFromJson(json);
        } catch (Exception e) {
            Logger.getLogger(context.getPackageName()).log(Level.SEVERE, null, e);
            throw e;
        } finally {
            dbt.close();
        }
    }

    /**
     * Ninth load step, followed by the supplier tags.
     */
    private void getSupplierData() throws ClientProtocolException, IOException, Exception {
        //cargando datos
        publishProgress("Sincronizando proveedores...");
        SupplierDbAdapter dbt = new SupplierDbAdapter(context);
        try {
            dbt.open();
            dbt.loadFromJson(json);
        } catch (Exception e) {
            Logger.getLogger(context.getPackageName()).log(Level.SEVERE, null, e);
            throw e;
        } finally {
            dbt.close();
        }
    }

    /**
     * Tenth load step, after the suppliers.
     */
    private void getSupplierTagData() throws ClientProtocolException, IOException, Exception {
        //cargando datos
        publishProgress("Sincronizando tags de proveedores...");
        SupplierTagDbAdapter dbt = new SupplierTagDbAdapter(context);
        try {
            dbt.open();
            dbt.loadFromJson(json);
        } catch (Exception e) {
            Logger.getLogger(context.getPackageName()).log(Level.SEVERE, null, e);
            throw e;
        } finally {
            dbt.close();
        }
    }

    /**
     * Eleventh load step, between the supplier tags and the forms.
     */
    private void getTargets() throws ClientProtocolException, IOException, Exception {
        //cargando datos
        publishProgress("Sincronizando objetivos...");
        NodeTargetsDbAdapter dbt = new NodeTargetsDbAdapter(context);
        try {
            dbt.open();
            dbt.loadFromJson(json);
        } catch (Exception e) {
            Logger.getLogger(context.getPackageName()).log(Level.SEVERE, null, e);
            throw e;
        } finally {
            dbt.close();
        }
    }

    /**
     * Second load step, right after getPdvs.
     */
    private void getPdvUsers() throws ClientProtocolException, IOException, Exception {
        //cargando datos
        publishProgress("Sincronizando usuarios para pdvs...");
        NodeUsersDbAdapter dbt = new NodeUsersDbAdapter(context);
        try {
            dbt.open();
            dbt.loadFromJson(json);
        } catch (Exception e) {
            Logger.getLogger(context.getPackageName()).log(Level.SEVERE, null, e);
            throw e;
        } finally {
            dbt.close();
        }
    }

    /**
     * Toggles all nine buttons: false in onPreExecute, and true in onPostExecute and onCancelled.
     */
    private void setButtonsEnabled(boolean v) {

        btn_sincronizar.setEnabled(v);
        btn_logout.setEnabled(v);
        btn_clear.setEnabled(v);
        btn_rutas.setEnabled(v);
        btn_gallery.setEnabled(v);
        btn_performance.setEnabled(v);
        btn_ayuda.setEnabled(v);
        btn_transmitir.setEnabled(v);
        btn_clave.setEnabled(v);

    }

}
