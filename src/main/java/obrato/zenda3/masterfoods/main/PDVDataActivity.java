/*
 * Shows and edits one point-of-sale record during a visit, and closes the visit with a check-out
 * that carries a location. onCreate loads the record whose id is stored in MainActivity.session
 * under node_id. It then fills the cluster and justification lookup arrays from the local
 * database, binds them to spinners, and shows or hides field groups according to the record's
 * cluster set and channel. save copies the form back into the shared pdv object, logs changed
 * checkbox flags as node modifications and writes the record through PDVDbAdapter. The check-out
 * path checks forms and mail, reads the last fused location, saves, records the daily visit and
 * closes the screen, while a Google API client keeps the session coordinates updated in the
 * background.
 */
package obrato.zenda3.masterfoods.main;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Typeface;
import android.location.Location;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;

import obrato.zenda3.masterfoods.database.BrandDbAdapter;
import obrato.zenda3.masterfoods.database.ClusterDbAdapter;
import obrato.zenda3.masterfoods.database.DailyVisitsDbAdapter;
import obrato.zenda3.masterfoods.database.FormDbAdapter;
import obrato.zenda3.masterfoods.database.JustificationDbAdapter;
import obrato.zenda3.masterfoods.database.NodeModificationsDbAdapter;
import obrato.zenda3.masterfoods.database.NodeUsersDbAdapter;
import obrato.zenda3.masterfoods.database.PDVDbAdapter;
import obrato.zenda3.masterfoods.database.RelevosDbAdapter;
import obrato.zenda3.masterfoods.database.UserHistoryDbAdapter;
import obrato.zenda3.masterfoods.helper.HistoryHelper;
import obrato.zenda3.masterfoods.model.Brand;
import obrato.zenda3.masterfoods.model.Cluster;
import obrato.zenda3.masterfoods.model.Justification;
import obrato.zenda3.masterfoods.model.Pdv;
import obrato.zenda3.masterfoods.picker.CategoryPicker;
import obrato.zenda3.masterfoods.picker.FormPicker;
import obrato.zenda3.masterfoods.util.HardCoded;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The activity implements the GoogleApiClient callbacks itself, so onConnected starts location
 * updates once connectGoogleApiClient succeeds. Almost every method here reads the pdv field, so
 * none of them may run before loadObject has set it.
 */
public class PDVDataActivity extends Activity implements GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener {
    /**
     * Used only by doCheckout for a one-shot last known location. It is separate from the periodic
     * updates that the GoogleApiClient path writes into the session.
     */
    FusedLocationProviderClient fusedLocationClient;
    private String [] origins_names = {"Nacional", "Asiático"};
    private String [] locations_names = {"Avenida", "Calle", "Esquina"};
    /**
     * Replaced in onCreate by setJustificationArray with the names from the justification table,
     * so these literals only hold until then.
     */
    private String [] complete_names= {"Relevado", "Cerrado", "Otra actividad asignada por supervisor",
    "No permite ingreso", "No relevado", "Baja", "Potencial", "No llegué a visitar PdV", "Tareas administrativas",
    "Retiro de la ruta con autorización"};
    private String [] sr_m2_category_values = {"Sin Datos", "A (2 módulos o más)", "B (Entre 1 y 2 módulos)",
            "C (Menos de 1 módulo)"};
    private String [] spt_m2_category_values = {"Sin Datos", "A (Más de 50 m2)", "B (Entre 20 y 50 m2)",
            "C (Menos de 20 m2)"};
    private String[] clusters_names;
    private String[] brands_names;
    private int[] origins_values = {1,2};
    private int[] locations_values = {1, 2, 3};
    /**
     * Kept parallel to complete_names by index and also replaced by setJustificationArray. save
     * and doCheckout turn the spinner position into a justification id through this array.
     */
    private int[] complete_values = {1, 2, 3, 4, 5, 6,7,14,15,16};
    /**
     * Cluster ids that make a record SMK or SPT. isSMK, isSPT, both cluster filters and the
     * visibility rules in onCreate all read these two arrays, so editing them changes which
     * widgets appear and which clusters can be chosen.
     */
    private int[] smk_cluster_ids = {5,6,7,8,9,10,11,12};
    private int[] spt_cluster_ids = {13,14,15};
    /**
     * Parallel to clusters_names: spinner position i shows name i and saves id i. Both arrays are
     * rebuilt by setClusterArray.
     */
    private int[] clusters_values;
    private int[] brands_values;
    RelevosDbAdapter dbr = new RelevosDbAdapter(this);
    /**
     * Shared by loadObject and save. Each use opens the adapter and closes it in a finally block.
     */
    PDVDbAdapter dba = new PDVDbAdapter(this);
    ClusterDbAdapter dbc = new ClusterDbAdapter(this);
    JustificationDbAdapter dbj = new JustificationDbAdapter(this);
    BrandDbAdapter dbb = new BrandDbAdapter(this);
    /**
     * Loaded once in onCreate and changed in place by save. Nearly every method reads it, so a
     * failed load leaves the rest of the screen without a record.
     */
    private Pdv pdv;

    private Spinner spnComplete;
    private EditText txtName;
    private EditText txtPdvAddress;
    private EditText txtPdvManager;
    private EditText txtPdvPhone;
    private EditText txtPdvMail;
    private EditText txtBoxes;
    private EditText txtModules;
    private TextView lblSalonSize;
    private TextView lblMail;
    private TextView lblPhone;
    private Spinner spnCluster;
    private Spinner spnM2Category;
    private CheckBox checkVeterinary;
    private CheckBox checkPetblock;
    private CheckBox checkcarrousel;
    private CheckBox checkEukanubaStand;
    private CheckBox checkIamsStand;
    private CheckBox checkSachetsStand;

    /**
     * Reassigned on every doCheckout call, so it only ever holds the most recent confirmation
     * dialog.
     */
    AlertDialog.Builder builder;

    /**
     * Null until createGoogleApiClient builds it. The connect and disconnect helpers check for
     * that.
     */
    private GoogleApiClient googleApiClient;


    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        setContentView(R.layout.pdv_data);
        fusedLocationClient = LocationServices.getFusedLocationProviderClient(this);
        lblSalonSize = findViewById(R.id.txtSalonSize);
        lblMail = findViewById(R.id.lblPdvMail);
        lblPhone = findViewById(R.id.lblPdvPhone);
        spnComplete = (Spinner) findViewById(R.id.spnComplete);
        txtName = (EditText) findViewById(R.id.txtPdvName);
        txtPdvAddress = (EditText) findViewById(R.id.txtPdvAddress);
        txtPdvManager = (EditText) findViewById(R.id.txtPdvManager);
        txtPdvPhone = (EditText) findViewById(R.id.txtPdvPhone);
        txtPdvMail = (EditText) findViewById(R.id.txtPdvMail);
        txtBoxes = (EditText) findViewById(R.id.txtBoxes);
        txtModules = (EditText) findViewById(R.id.txtModules);
        spnCluster = (Spinner) findViewById(R.id.spnCluster);
        spnM2Category = (Spinner) findViewById(R.id.spnM2salon);


        checkVeterinary = (CheckBox) findViewById(R.id.checkVeterinary);
        checkPetblock = (CheckBox) findViewById(R.id.checkPetblock);
        checkcarrousel = (CheckBox) findViewById(R.id.checkcarrousel);
        checkEukanubaStand = (CheckBox) findViewById(R.id.checkEukanubaStand);
        checkIamsStand = (CheckBox) findViewById(R.id.checkIamsStand);
        checkSachetsStand = (CheckBox) findViewById(R.id.checkSachetsStand);

        // loadObject must come first, because the cluster check below, the cluster filter and
        // every spinner read pdv.
        loadObject();
        // SMK records cannot change cluster here. The spinner still lists the filtered SMK
        // clusters, and save still reads its selection.
        spnCluster.setEnabled(!isSMK(pdv.id_cluster));

        // The lookup arrays must be filled before loadSpinners, which searches clusters_values and
        // complete_values for the stored ids. loadFields comes last and only copies plain values.
        this.setClusterArray();
        this.setJustificationArray();
        this.setBrandArray();
        this.loadSpinners();
        this.loadFields();

        LinearLayout llModules = (LinearLayout) findViewById(R.id.llModules);
        LinearLayout llBoxes = (LinearLayout) findViewById(R.id.llBoxes);
        LinearLayout llSptQuestions = (LinearLayout) findViewById(R.id.llSptQuestions);
        LinearLayout llM2Salon = (LinearLayout) findViewById(R.id.llM2Salon);

        // Example: a record whose cluster is in spt_cluster_ids shows the SPT questions, mail,
        // phone and salon size, and hides modules and boxes. A record in the SMK set does the
        // reverse and shows salon size only when its channel passes isSmallRetail.
        llModules.setVisibility(isSMK(pdv.id_cluster)? View.VISIBLE : View.GONE);
        llBoxes.setVisibility(isSMK(pdv.id_cluster)? View.VISIBLE : View.GONE);
        llSptQuestions.setVisibility(isSPT(pdv.id_cluster)? View.VISIBLE : View.GONE);
        llM2Salon.setVisibility(isSPT(pdv.id_cluster) || isSmallRetail(pdv.id_canal)? View.VISIBLE : View.GONE);
        txtPdvMail.setVisibility(isSPT(pdv.id_cluster)? View.VISIBLE : View.GONE);
        txtPdvPhone.setVisibility(isSPT(pdv.id_cluster)? View.VISIBLE : View.GONE);
        lblPhone.setVisibility(isSPT(pdv.id_cluster)? View.VISIBLE : View.GONE);
        lblMail.setVisibility(isSPT(pdv.id_cluster)? View.VISIBLE : View.GONE);
        // The same widget holds a module count for small retail and a floor area otherwise, which
        // matches the two category arrays used by getSpinnerM2SalonCategory.
        lblSalonSize.setText(isSmallRetail(pdv.id_canal)? "Cantidad de Módulos" : "M2 del Salón");

        // Started after the screen is built. onConnected fires later and asynchronously, not
        // within onCreate.
        createGoogleApiClient();
        connectGoogleApiClient();
    }

    private void showAlert()
    {
        HardCoded data = new HardCoded();

        // SMK seller reminders
        if(data.getOpcion1().contains(pdv.id))
        {

            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("Recordatorio");
            builder.setMessage("Combo: C.Surtido \nVendedor: Pablo \nTelefono: 1500000001");
            builder.setPositiveButton("Aceptar", null);
            builder.show();
        }

        if(data.getOpcion2().contains(pdv.id))
        {

            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("Recordatorio");
            builder.setMessage("Combo: C.Surtido \nVendedor: Martin \nTelefono: 1500000002");
            builder.setPositiveButton("Aceptar", null);
            builder.show();
        }
        if(data.getOpcion3().contains(pdv.id))
        {

            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("Recordatorio");
            builder.setMessage("Combo: C.Surtido \nVendedor: Lucas \nTelefono: 1500000003");
            builder.setPositiveButton("Aceptar", null);
            builder.show();
        }
        if(data.getOpcion4().contains(pdv.id))
        {

            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("Recordatorio");
            builder.setMessage("Combo: C.Surtido \nVendedor: Andres \nTelefono: 1500000004");
            builder.setPositiveButton("Aceptar", null);
            builder.show();
        }
        if(data.getOpcion5().contains(pdv.id))
        {

            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("Recordatorio");
            builder.setMessage("Combo: C.Surtido \nVendedor: Federico \nTelefono: 1500000005");
            builder.setPositiveButton("Aceptar", null);
            builder.show();
        }
        if(data.getOpcion6().contains(pdv.id))
        {

            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("Recordatorio");
            builder.setMessage("Combo: C.Surtido \nVendedor: Sofia \nTelefono: 1500000006");
            builder.setPositiveButton("Aceptar", null);
            builder.show();
        }
        if(data.getOpcion7().contains(pdv.id))
        {

            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("Recordatorio");
            builder.setMessage("Combo: C.Surtido \nVendedor: Laura \nTelefono: 1500000007");
            builder.setPositiveButton("Aceptar", null);
            builder.show();
        }


        // SPT seller reminders
        if(data.getOpcion8().contains(pdv.id))
        {

            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("Recordatorio");
            builder.setMessage("Combo: DRY x 21kg + C&T \nVendedor: Pablo \nTelefono: 1500000001");
            builder.setPositiveButton("Aceptar", null);
            builder.show();
        }

        if(data.getOpcion9().contains(pdv.id))
        {

            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("Recordatorio");
            builder.setMessage("Combo: DRY x 21kg + C&T \nVendedor: Martin \nTelefono: 1500000002");
            builder.setPositiveButton("Aceptar", null);
            builder.show();
        }
        if(data.getOpcion10().contains(pdv.id))
        {

            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("Recordatorio");
            builder.setMessage("Combo: DRY x 21kg + C&T \nVendedor: Lucas \nTelefono: 1500000003");
            builder.setPositiveButton("Aceptar", null);
            builder.show();
        }
        if(data.getOpcion11().contains(pdv.id))
        {

            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("Recordatorio");
            builder.setMessage("Combo: DRY x 21kg + C&T \nVendedor: Andres \nTelefono: 1500000004");
            builder.setPositiveButton("Aceptar", null);
            builder.show();
        }
        if(data.getOpcion12().contains(pdv.id))
        {

            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("Recordatorio");
            builder.setMessage("Combo: DRY x 21kg + C&T \nVendedor: Federico \nTelefono: 1500000005");
            builder.setPositiveButton("Aceptar", null);
            builder.show();
        }
        if(data.getOpcion13().contains(pdv.id))
        {

            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("Recordatorio");
            builder.setMessage("Combo: DRY x 21kg + C&T \nVendedor: Sofia \nTelefono: 1500000006");
            builder.setPositiveButton("Aceptar", null);
            builder.show();
        }
        if(data.getOpcion14().contains(pdv.id))
        {

            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("Recordatorio");
            builder.setMessage("Combo: DRY x 21kg + C&T \nVendedor: Laura \nTelefono: 1500000007");
            builder.setPositiveButton("Aceptar", null);
            builder.show();
        }

    }
    /**
     * Builds the client only once, so repeated calls keep the existing instance and do not
     * register the callbacks twice.
     */
    private void createGoogleApiClient() {
        if(googleApiClient == null) {
            googleApiClient = new GoogleApiClient.Builder(this)
                    .addConnectionCallbacks(this)
                    .addOnConnectionFailedListener(this)
                    .addApi(LocationServices.API)
                    .build();
        }
    }

    /**
     * Skips the call when the client is already connected or was never built.
     */
    private void connectGoogleApiClient() {
        if(googleApiClient != null && !googleApiClient.isConnected()) {
            googleApiClient.connect();
        }
    }

    /**
     * The guard makes this harmless when the client was never built or never connected.
     */
    private void disconnectGoogleApiClient() {
        if(googleApiClient != null && googleApiClient.isConnected()) {
            googleApiClient.disconnect();
            Log.d("GOOGLE_API", "Disconnected");
        }
    }

    /**
     * Reads node_id from the session and fetches that record. A missing or non-numeric id makes
     * Integer.valueOf throw, which is caught here just like a database failure: a toast is shown
     * and pdv keeps its previous value, which is null on the first load. The adapter is closed in
     * finally on every path.
     */
    private void loadObject() {
        try {
            dba.open();
            pdv = dba.fetchObj(Integer.valueOf(MainActivity.session.get("node_id")));
        } catch (Exception ex) {
            Logger.getLogger(PDVDataActivity.class.getName()).log(Level.SEVERE, null, ex);
            Toast.makeText(this, "No se pudo cargar ficha de punto de venta", Toast.LENGTH_LONG).show();
        } finally{
            dba.close();
        }
    }

    /**
     * Each helper reads pdv and the lookup arrays but not the other spinners, so their order here
     * does not matter.
     */
    private void loadSpinners() {
        getSpinnerClusters();
        getSpinnerM2SalonCategory();
        getSpinnerMerch();
        getSpinnerComplete();
    }


    /**
     * Boxes and modules are shown as decimal strings, so an unchanged form parses back to the same
     * ints in save.
     */
    private void loadFields() {
        txtName.setText(pdv.nombre);
        txtPdvAddress.setText(pdv.direccion);
        txtPdvManager.setText(pdv.manager);
        txtBoxes.setText(String.valueOf(pdv.boxes));
        txtModules.setText(String.valueOf(pdv.modules));
        checkVeterinary.setChecked(pdv.veterinary);
        checkPetblock.setChecked(pdv.petblock);
        checkcarrousel.setChecked(pdv.carrousel);
        checkEukanubaStand.setChecked(pdv.eukanuba_stand);
        checkIamsStand.setChecked(pdv.iams_stand);
        checkSachetsStand.setChecked(pdv.sachets_stand);
        txtPdvPhone.setText(pdv.phone);
        txtPdvMail.setText(pdv.mail);
    }

    /**
     * Copies every widget into pdv, logs only checkbox changes, and then writes the whole record.
     * The checks that come before it are done by the callers, onOptionsItemSelected and
     * onCheckoutLocationObtained.
     */
    private void save() {
        NodeModificationsDbAdapter dbNodeMods = new NodeModificationsDbAdapter(this);
        dbNodeMods.open();

        // The spinner position indexes complete_values, so the saved value is the justification
        // id, not the position. With an empty justification list the spinner has no selection and
        // the lookup goes out of range.
        pdv.complete = complete_values[spnComplete.getSelectedItemPosition()];
        String name = txtName.getText().toString();
        // Text fields are copied whether or not they changed. Unlike the checkboxes below, a
        // change here never creates a modification record.
        if (pdv.nombre == null || !pdv.nombre.equals(name)) {
            pdv.nombre = name;
        }
        String address = txtPdvAddress.getText().toString();
        if (pdv.direccion == null || !pdv.direccion.equals(address)) {
            pdv.direccion = address;
        }
        String manager = txtPdvManager.getText().toString();
        if(pdv.manager == null || !pdv.manager.equals(manager)) {
            pdv.manager = manager;
        }
        String phone = txtPdvPhone.getText().toString();
        if(pdv.phone == null || !pdv.phone.equals(phone)) {
            pdv.phone = phone;
        }
        String mail = txtPdvMail.getText().toString();
        if(pdv.mail == null || !pdv.mail.equals(mail)) {
            pdv.mail = mail;
        }
        // Like complete, this stores the cluster id taken from the parallel array, never the
        // spinner position.
        int cluster = clusters_values[spnCluster.getSelectedItemPosition()];

        if (pdv.id_cluster != cluster) {
            pdv.id_cluster = cluster;
        }
        // An empty boxes or modules field is saved as 0 instead of failing to parse.
        int boxes = txtBoxes.getText().toString().equals("") ? 0 : Integer.valueOf(txtBoxes.getText().toString());
        if (pdv.boxes != boxes) {
            pdv.boxes = boxes;
        }
        int modules = txtModules.getText().toString().equals("") ? 0 : Integer.valueOf(txtModules.getText().toString());
        if (pdv.modules != modules) {
            pdv.modules = modules;
        }
        // Only these six flags go through registerModification, and only when they differ from the
        // loaded value. For example, ticking a veterinary box that was unticked inserts one row
        // with the value "true".
        boolean veterinary = checkVeterinary.isChecked();
        if (pdv.veterinary != veterinary) {
            pdv.veterinary = veterinary;
            registerModification(dbNodeMods, "veterinary", String.valueOf(veterinary));
        }
        boolean petblock = checkPetblock.isChecked();
        if (pdv.petblock != petblock) {
            pdv.petblock = petblock;
            registerModification(dbNodeMods, "petblock", String.valueOf(petblock));
        }
        boolean carrousel = checkcarrousel.isChecked();
        if (pdv.carrousel != carrousel) {
            pdv.carrousel = carrousel;
            registerModification(dbNodeMods, "carrousel", String.valueOf(carrousel));
        }
        boolean eukanuba = checkEukanubaStand.isChecked();
        if (pdv.eukanuba_stand != eukanuba) {
            pdv.eukanuba_stand = eukanuba;
            registerModification(dbNodeMods, "eukanuba_stand", String.valueOf(eukanuba));
        }
        boolean iams = checkIamsStand.isChecked();
        if (pdv.iams_stand != iams) {
            pdv.iams_stand = iams;
            registerModification(dbNodeMods, "iams_stand", String.valueOf(iams));
        }
        boolean sachets = checkSachetsStand.isChecked();
        if (pdv.sachets_stand != sachets) {
            pdv.sachets_stand = sachets;
            registerModification(dbNodeMods, "sachets_stand", String.valueOf(sachets));
        }
        // Uses the same condition under which getSpinnerM2SalonCategory gave the spinner an
        // adapter. Otherwise the stored category is left as loaded.
        if(isSPT(pdv.id_cluster) || isSmallRetail(pdv.id_canal)) {
            // first letter of the selected category; "S" stands for "Sin Datos"
            String m2_salon_category = spnM2Category.getSelectedItem().toString().substring(0, 1);
            // For example, "B (Entre 20 y 50 m2)" gives "B", while "Sin Datos" gives "S", which is
            // stored as null.
            if(m2_salon_category.equals("S"))
                m2_salon_category = null;
            if (pdv.m2_salon_category == null || !pdv.m2_salon_category.equals(m2_salon_category)) {
                pdv.m2_salon_category = m2_salon_category;
            }
        }

        // The modification adapter is closed before the record is written, so flag rows already
        // inserted remain even if dba.update fails below.
        dbNodeMods.close();

        // A failed update is logged and shown with the exception text. pdv keeps the form values
        // in memory either way.
        try {
            dba.open();
            dba.update(pdv);
        } catch (Exception ex) {
            Logger.getLogger(PDVDataActivity.class.getName()).log(Level.SEVERE, null, ex);
            Toast.makeText(getApplicationContext(), "Error al guardar punto de venta" + " (" + ex + ")", Toast.LENGTH_LONG).show();
        } finally{
            dba.close();
        }
    }

    /**
     * Stores the record id, the column name and the new value as strings, with the current local
     * time in yyyy-MM-dd HH:mm:ss form. The caller opens and closes the adapter.
     */
    private void registerModification(NodeModificationsDbAdapter dbAdapter, String columnName, String newValue) {
        String nodeId = String.valueOf(pdv.id);
        String createdAt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", new Locale("es", "AR")).format(new Date());
        dbAdapter.insert(nodeId, columnName, newValue, createdAt);
    }

    /**
     * Loads every cluster and keeps only the ones in the same set as the record's current cluster,
     * so the spinner can only move a record within its own set.
     */
    private void setClusterArray() {
        ArrayList<Cluster> objs = new ArrayList<Cluster>();

        try{
            dbc.open();
            objs = dbc.fetchAll();
        } catch (Exception ex) {
            Logger.getLogger(PDVDataActivity.class.getName()).log(Level.SEVERE, null, ex);
            Toast.makeText(this, "Ocurrió un error al cargar clusters", Toast.LENGTH_LONG).show();
        } finally{
            dbc.close();
        }

        // filter by type:
        ArrayList<Cluster> filteredObjs = new ArrayList<Cluster>();

        if(isSMK(pdv.id_cluster)) {
            filteredObjs = getSMKClusters(objs);
        }
        else if (isSPT(pdv.id_cluster)) {
            filteredObjs = getSPTClusters(objs);
        }
        else {
            // A record in neither set keeps its own cluster as the only choice.
            for (Cluster cluster : objs) {
                if (cluster.id == pdv.id_cluster)
                    filteredObjs.add(cluster);
            }
        }

        // Used when no table rows matched: the list falls back to the first cluster of the full
        // table alone. This needs at least one cluster row, since an empty table or a failed fetch
        // makes get(0) throw.
        if (filteredObjs.isEmpty()) {
            clusters_names = new String[1];
            clusters_values = new int[1];

            clusters_names[0] = objs.get(0).name;
            clusters_values[0] = objs.get(0).id;
        }
        else {
            // Fills the parallel arrays in table order, which is also the spinner order.
            clusters_names = new String[filteredObjs.size()];
            clusters_values = new int[filteredObjs.size()];

            for (int i = 0; i < filteredObjs.size(); i++) {
                Cluster aux = filteredObjs.get(i);
                clusters_names[i] = aux.name;
                clusters_values[i] = aux.id;
            }
        }
    }

    /**
     * Keeps table order and checks each row against every SPT id. A row is added once for each
     * matching id, so rows duplicated in the table stay duplicated.
     */
    private ArrayList<Cluster> getSPTClusters(ArrayList<Cluster> clusters) {
        ArrayList<Cluster> sptClusters = new ArrayList<>();

        for (Cluster cluster : clusters) {
            for (int id : spt_cluster_ids) {
                if (cluster.id == id)
                    sptClusters.add(cluster);
            }
        }

        return sptClusters;
    }

    /**
     * Same scan as getSPTClusters, using smk_cluster_ids.
     */
    private ArrayList<Cluster> getSMKClusters(ArrayList<Cluster> clusters) {
        ArrayList<Cluster> smkClusters = new ArrayList<>();

        for (Cluster cluster : clusters) {
            for (int id : smk_cluster_ids) {
                if (cluster.id == id)
                    smkClusters.add(cluster);
            }
        }

        return smkClusters;
    }

    /**
     * Overwrites the literal justification arrays with the table contents in fetch order. If the
     * fetch fails, both arrays become empty and the completion spinner has nothing to show.
     */
    private void setJustificationArray() {
        ArrayList<Justification> objs = new ArrayList<Justification>();

        try{
            dbj.open();
            objs = dbj.fetchAll();
        } catch (Exception ex) {
            Logger.getLogger(PDVDataActivity.class.getName()).log(Level.SEVERE, null, ex);
            Toast.makeText(this, "Ocurrió un error al cargar justificaciones", Toast.LENGTH_LONG).show();
        } finally{
            dbj.close();
        }

        complete_names = new String[objs.size()];
        complete_values = new int[objs.size()];

        for (int i = 0; i < objs.size(); i++) {
            Justification aux = objs.get(i);
            complete_names[i] = aux.name;
            complete_values[i] = aux.id;
        }
    }

    /**
     * Fills brands_names and brands_values as parallel arrays from the brand table, in fetch
     * order. Both are empty when the fetch fails.
     */
    private void setBrandArray() {
        ArrayList<Brand> objs = new ArrayList<Brand>();

        try{
            dbb.open();
            objs = dbb.fetchAll();
        } catch (Exception ex) {
            Logger.getLogger(PDVDataActivity.class.getName()).log(Level.SEVERE, null, ex);
            Toast.makeText(this, "Ocurrió un error al cargar marcas", Toast.LENGTH_LONG).show();
        } finally{
            dbb.close();
        }

        brands_names = new String[objs.size()];
        brands_values = new int[objs.size()];

        for (int i = 0; i < objs.size(); i++) {
            Brand aux = objs.get(i);
            brands_names[i] = aux.name;
            brands_values[i] = aux.id;
        }
    }



    /**
     * Finds the index of the stored cluster id, with the last match winning. If the id is not in
     * the filtered list, as can happen with the single fallback cluster, the spinner stays on
     * position 0 and save writes that position's id.
     */
    private void getSpinnerClusters() {
        spnCluster.setPadding(5, 0, 30, 0);
        int selected_pos = 0;

        for (int i=0; i < clusters_values.length; i++) {
            if (pdv.id_cluster == clusters_values[i]) {
                selected_pos = i;
            }
        }

        ArrayAdapter adapter = new ArrayAdapter(this,
                android.R.layout.simple_spinner_item, clusters_names);

        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spnCluster.setAdapter(adapter);
        // Position 0 is already selected after setAdapter, so only other positions need
        // setSelection.
        if (selected_pos>0)
            spnCluster.setSelection(selected_pos);
    }

    private void getSpinnerM2SalonCategory() {
        spnM2Category.setPadding(5, 0, 30, 0);
        int selected_pos = 0;

        if (pdv.m2_salon_category != null) {
            int m2Category = -1;

            // Letters map to 0 to 2 and then to spinner positions 1 to 3, because position 0 in
            // both category arrays is "Sin Datos". For example, a stored "C" selects position 3,
            // while any other string, or null, selects 0.
            switch(pdv.m2_salon_category) {
                case "A": m2Category = 0;
                    break;
                case "B": m2Category = 1;
                    break;
                case "C": m2Category = 2;
                    break;
            }

            switch (m2Category) {
                case 0: selected_pos = 1;
                    break;
                case 1: selected_pos = 2;
                    break;
                case 2: selected_pos = 3;
                    break;
                default: selected_pos = 0;
                    break;
            }
        }

        // SPT takes priority over small retail when both apply. When neither applies no adapter is
        // set, which matches the hidden llM2Salon layout and the condition in save.
        if(isSPT(pdv.id_cluster)) {
            ArrayAdapter adapter = new ArrayAdapter(this,
                    android.R.layout.simple_spinner_item, spt_m2_category_values);

            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            spnM2Category.setAdapter(adapter);
            spnM2Category.setSelection(selected_pos);
        } else if(isSmallRetail(pdv.id_canal)) {
            ArrayAdapter adapter = new ArrayAdapter(this,
                    android.R.layout.simple_spinner_item, sr_m2_category_values);

            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            spnM2Category.setAdapter(adapter);
            spnM2Category.setSelection(selected_pos);
        }
    }


    /**
     * Looks the spinner up again by id, but it is the same view as spnComplete. Selection follows
     * the same rule as the cluster spinner (last match wins, default 0), searching the
     * justification ids loaded in onCreate.
     */
    private void getSpinnerComplete() {
        Spinner spn = (Spinner) findViewById(R.id.spnComplete);
        spn.setPadding(5, 0, 30, 0);
        int selected_pos = 0;

        for (int i = 0; i < complete_values.length; i++) {
            if (pdv.complete == complete_values[i]) {
                selected_pos = i;
            }
        }

        ArrayAdapter adapter = new ArrayAdapter(this, android.R.layout.simple_spinner_item, complete_names);

        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spn.setAdapter(adapter);

        if (selected_pos > 0) {
            spn.setSelection(selected_pos);
        }
    }

    private void getSpinnerMerch() {
        NodeUsersDbAdapter dbc = new NodeUsersDbAdapter(this);

        try{
            dbc.open();
            Cursor cur = dbc.fetchByPdvId(pdv.id);
            int i = 1;
            String text = "";

            if (cur.moveToFirst()) {
                int colPhone = cur.getColumnIndex("phone");
                int colName = cur.getColumnIndex("user");

                do {
                    if (i > 1)
                        text += "\n";
                    text += cur.getString(colName) + " (" + cur.getString(colPhone) + ")";
                    i++;
                } while (cur.moveToNext());
            }
        } catch (Exception ex) {
            Logger.getLogger(PDVDataActivity.class.getName()).log(Level.SEVERE, null, ex);
            Toast.makeText(this, "Ocurrió un error al cargar usuarios para puntos de venta", Toast.LENGTH_LONG).show();
        } finally{
            dbc.close();
        }
    }

    /**
     * True only when the record has at least one checkout row and no pending mandatory forms. Any
     * database error counts as false, after a toast.
     */
    private boolean hasCheckouts() {
        boolean has = false;
        RelevosDbAdapter dbr = new RelevosDbAdapter(getApplicationContext());

        try{
            dbr.open();
            int totalCheckouts = dbr.getCountByPdvId(String.valueOf(pdv.id));
            boolean hasPending = dbr.hasPendingMandatoryForms(pdv.id);

            if (totalCheckouts > 0 && !hasPending)
                has = true;
        } catch (Exception ex) {
            Logger.getLogger(PDVDataActivity.class.getName()).log(Level.SEVERE, null, ex);
            Toast.makeText(this, "Ocurrió un error al obtener relevamientos", Toast.LENGTH_LONG).show();
        } finally{
            dbr.close();
        }

        return has;
    }

    /**
     * True when at least one form row exists for this record id. Errors count as false, after a
     * toast.
     */
    private boolean hasForms() {
        boolean has = false;
        FormDbAdapter dba = new FormDbAdapter(this);

        try{
            dba.open();
            Cursor cur = dba.fetchByPdvId(String.valueOf(pdv.id));

            if (cur.getCount() > 0)
                has = true;
        } catch (Exception ex) {
            Logger.getLogger(PDVDataActivity.class.getName()).log(Level.SEVERE, null, ex);
            Toast.makeText(this, "Ocurrió un error al obtener formularios", Toast.LENGTH_LONG).show();
        } finally{
            dba.close();
        }
        return has;
    }

    /**
     * Asks for confirmation first. All checking and saving happens in the positive button handler,
     * and nothing runs when the user cancels.
     */
    public void doCheckout() {
        builder = new AlertDialog.Builder(this);
        builder.setMessage("¿Confirma que desea hacer el CHECK-OUT?");
        builder.setPositiveButton(getString(R.string.msg_ok_btn),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // The condition reduces to: forms exist, the selected justification id is
                        // 1, and hasCheckouts is false. For example, with forms assigned,
                        // justification 1 selected and a mandatory form still pending, the toast
                        // is shown and nothing is saved. Any other justification id goes straight
                        // to the mail check.
                        if (PDVDataActivity.this.hasForms() && ((!PDVDataActivity.this.hasCheckouts() || PDVDataActivity.this.complete_values[spnComplete.getSelectedItemPosition()] != 1) && PDVDataActivity.this.complete_values[spnComplete.getSelectedItemPosition()] == 1)) {
                            Toast.makeText(PDVDataActivity.this.getApplicationContext(), "Debe completar todos los formularios obligatorios (*), tener al menos un formulario relevado o el PDV justificado", Toast.LENGTH_LONG).show();
                            return;
                        }
                        else if(mailValido()) {
                            // getLastLocation can succeed with a null location, for example when
                            // no fix is cached, so both the null case and failure show a retry
                            // toast. Only a non-null location saves the record and checks out.
                            fusedLocationClient.getLastLocation()
                                    .addOnSuccessListener(new OnSuccessListener<Location>() {
                                        @Override
                                        public void onSuccess(Location location) {
                                            if (location != null) {
                                                onCheckoutLocationObtained(location);
                                            } else
                                                Toast.makeText(PDVDataActivity.this, "No se pudo completar la acción. Por favor intente nuevamente.", Toast.LENGTH_LONG).show();
                                            dialog.dismiss();
                                        }
                                    })
                                    .addOnFailureListener(new OnFailureListener() {
                                        @Override
                                        public void onFailure(@NonNull Exception e) {
                                            Toast.makeText(PDVDataActivity.this, "No se pudo completar la acción. Por favor intente nuevamente.", Toast.LENGTH_LONG).show();
                                            dialog.dismiss();
                                        }
                                    });
                            // The dialog is dismissed as soon as the request is started, so the
                            // listeners run after it has closed and their own dismiss calls find
                            // it already closed.
                            dialog.dismiss();
                        }
                    }
                });

        // A null listener means Cancel just closes the dialog without saving anything.
        builder.setNegativeButton("Cancelar", null);
        builder.show();

    }


    /**
     * An empty mail is accepted, so the field is optional. A non-empty mail that fails isValidMail
     * turns the label red and bold, shows a toast and returns false. A valid or empty mail
     * restores the normal label, which clears any earlier error mark. The check reads the field
     * even when it is hidden for non-SPT records, where it holds the loaded pdv.mail.
     */
    private boolean mailValido() {
        String mail = txtPdvMail.getText().toString();

        if(!isValidMail(mail) && !mail.isEmpty()) {
            lblMail.setText(R.string.invalid_mail);
            lblMail.setTextColor(getResources().getColor(R.color.red));
            lblMail.setTypeface(Typeface.DEFAULT_BOLD);
            Toast.makeText(PDVDataActivity.this, getResources().getString(R.string.check_mail), Toast.LENGTH_SHORT).show();
            return false;
        }

        lblMail.setText(R.string.lbl_mail);
        lblMail.setTextColor(getResources().getColor(R.color.black));
        lblMail.setTypeface(Typeface.DEFAULT);

        return true;
    }

    private boolean isValidMail(String email) {
        String EMAIL_PATTERN = "^[\\w-_\\.+]*[\\w-_\\.]\\@([\\w]+\\.)+[\\w]+[\\w]$";
        return email.matches(EMAIL_PATTERN);
    }

    /**
     * checked_out_at keeps the first check-out time as epoch milliseconds, and a repeated
     * check-out leaves it unchanged. The same Date supplies the HH:mm:ss time sent to the daily
     * visit row, so both values refer to one instant.
     */
    private void onCheckoutLocationObtained(Location location) {
        Date date = new Date();
        if (pdv.checked_out_at == null)
            pdv.checked_out_at = String.valueOf(date.getTime());

        // save runs before the visit is recorded. Its database errors only show a toast, so the
        // visit row and finish still follow after a failed update.
        save();
        HistoryHelper.registerEvent(this, UserHistoryDbAdapter.EVENT_CHECKOUT_EN_PUNTO_DE_VENTA);
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("HH:mm:ss", new Locale("es", "AR"));
        DailyVisitsDbAdapter dbDailyVisits = new DailyVisitsDbAdapter(this);
        dbDailyVisits.open();
        dbDailyVisits.checkout(
                String.valueOf(pdv.id),
                simpleDateFormat.format(date), // check out time as HH:MM:SS
                String.valueOf(location.getLatitude()),
                String.valueOf(location.getLongitude())
        );
        dbDailyVisits.close();
        // Closes the screen only after the daily visit row has been written and its adapter
        // closed.
        finish();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_pdv_data, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Every branch returns true, including unknown items. The next item saves only after the
        // mail passes, then hands the record id to FormPicker.
        switch (item.getItemId()) {
            case R.id.menu_btn_next:
                if(mailValido()) {
                    save();
                    new FormPicker(this, pdv.id).execute((String) null);
                }
                break;
            case R.id.menu_btn_exhibitors:
                startActivity(new Intent(this, ExhibitorsActivity.class));
                break;
            case R.id.menu_btn_target:
                startActivity(new Intent(this, TargetActivity.class));
                break;
            case R.id.menu_btn_checkout:
                doCheckout();
                break;
        }

        return true;
    }

    @Override
    public void onResume() {
        // Reopens the category picker only when the session holds both a category and a form id
        // and the loaded record has a positive id. The form id comes from the session, not from
        // this screen.
        if (MainActivity.session.get("category") != null && MainActivity.session.get("form_id") != null && pdv.id > 0)
            new CategoryPicker(this, Integer.valueOf(MainActivity.session.get("form_id")), pdv.id).execute((String) null);

        super.onResume();
    }



    @Override
    protected void onDestroy() {
        // Disconnects after the superclass teardown. The guard in the helper covers a client that
        // never connected.
        super.onDestroy();
        this.disconnectGoogleApiClient();
    }

    @Override
    public void onConnected(Bundle bundle) {
        Log.d("GOOGLE_API", "Connected");
        // Requests high-accuracy updates every 180000 ms (three minutes). Each non-null fix
        // overwrites the lat and lng entries in MainActivity.session as decimal strings.
        LocationRequest locationRequest = new LocationRequest();
        locationRequest.setInterval(180000);
        locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        LocationServices.FusedLocationApi.requestLocationUpdates(
                googleApiClient,
                locationRequest,
                new LocationListener() {
                    @Override
                    public void onLocationChanged(Location location) {
                        if(location != null) {
                            MainActivity.session.set("lat", String.valueOf(location.getLatitude()));
                            MainActivity.session.set("lng", String.valueOf(location.getLongitude()));
                            Log.d("GOOGLE_API", "Location Updated! Lat.: " + String.valueOf(location.getLatitude()) + " Lng.: " + String.valueOf(location.getLongitude()));
                        }
                    }
                }
        );
    }

    /**
     * Only logs. The client is not reconnected from here, so session coordinates stay at their
     * last value.
     */
    @Override
    public void onConnectionSuspended(int i) {
        Log.d("GOOGLE_API", "Connection suspended");
    }

    /**
     * Only logs. Check-out does not depend on this connection, because doCheckout reads its
     * location through fusedLocationClient.
     */
    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
        Log.d("GOOGLE_API", "Connection failed");
    }


    /**
     * Linear membership tests over the id arrays. Any id not listed, including 0, is in neither
     * set, so both SMK and SPT widgets stay hidden for it.
     */
    private boolean isSMK(int clusterID) {
        for (int id : smk_cluster_ids) {
            if(id == clusterID) return true;
        }

        return false;
    }

    private boolean isSPT(int clusterID) {
        for (int id : spt_cluster_ids) {
            if(id == clusterID) return true;
        }

        return false;
    }

    /**
     * Used for the M2 spinner, its label and the save condition. Only channel id 2 passes.
     */
    private boolean isSmallRetail(int channelID) {
        return channelID == 2;
    }
}
