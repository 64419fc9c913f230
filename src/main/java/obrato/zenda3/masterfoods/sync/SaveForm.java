/*
 * Saves one form's answers for a point of sale from the on-screen widgets into local tables, off
 * the UI thread. save walks the Form list, finds each widget by the entry's id_tag and reads it
 * according to its tipo into a Checkout, and records camera files in ImagesDbAdapter. It then
 * replaces the stored RelevosDbAdapter rows for the same pdv, form and category and logs history
 * event 11. A failure becomes responseString, which onPostExecute shows as a toast; a null
 * responseString means success and finishes the activity.
 */
package obrato.zenda3.masterfoods.sync;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import obrato.zenda3.masterfoods.database.ImagesDbAdapter;
import obrato.zenda3.masterfoods.database.RelevosDbAdapter;
import obrato.zenda3.masterfoods.database.UserHistoryDbAdapter;
import obrato.zenda3.masterfoods.helper.FileHelper;
import obrato.zenda3.masterfoods.helper.HistoryHelper;
import obrato.zenda3.masterfoods.main.MainActivity;
import obrato.zenda3.masterfoods.model.Checkout;
import obrato.zenda3.masterfoods.model.Form;

import java.io.File;
import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

public class SaveForm extends AsyncTask<String, String, String> {

    public String responseString = null;
    public ProgressDialog dialog;
    public String category = null;

    private Context context;
    private Activity activity;
    private ArrayList<Form> forms;
    private int form_id;
    private int pdv_id;
    private int id_usuario;
    /**
     * Indexed by a spinner's selected position, so it must have at least as many entries as the
     * largest spinner it serves.
     */
    private int[] spinner_values;
    private int route_id;
    private int type;

    public SaveForm(Context c, ArrayList<Form> forms, int form_id, int pdv_id, int id_ruta, String category, int id_usuario, int[] spinner_values) {
        this.context = c;
        this.activity = (Activity) c;
        this.forms = forms;
        this.form_id = form_id;
        this.pdv_id = pdv_id;
        this.id_usuario = id_usuario;
        this.category = category;
        this.spinner_values = spinner_values;
        this.route_id = id_ruta;
    }

    @Override
    protected String doInBackground(String... uri) {
        try {
            save();
        } catch (Exception e) {
            e.printStackTrace();
            // Assigning here as well as returning lets onPostExecute read the field instead of its
            // argument.
            return responseString = e.getMessage() != null ? e.getMessage() : e.toString();
        }

        return responseString;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();

        dialog = ProgressDialog.show(context, "Guardando datos...", "Por favor espere...", true);
    }

    @Override
    protected void onPostExecute(String result) {
        dialog.dismiss();

        // On failure the activity stays open so the user can correct the flagged values; on
        // success it is closed.
        if (responseString != null) {
            Toast.makeText(context, responseString, Toast.LENGTH_LONG).show();
        } else {
            activity.finish();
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

    private void save() throws Exception {

        // Creating a DB instance
        ImagesDbAdapter dbimg = new ImagesDbAdapter(context);

        try {

            dbimg.open();
            // Old image rows for this pdv, form and category are dropped first, so each camera
            // field below inserts its row afresh and repeated saves do not pile up duplicates.
            dbimg.deleteByPdvIdAndFormIdAndCategory(this.pdv_id, this.form_id, this.category);

        } catch (Exception e) {
            Logger.getLogger(context.getPackageName()).log(Level.SEVERE, null, e);
            throw new Exception("Se produjo un error al actualizar relevamientos");
        } finally {
            dbimg.close();
        }

        ArrayList<Checkout> checkouts = new ArrayList<Checkout>();

        //Recorremos los formularios
        for (Form obj : this.forms) {

            Checkout checkout = new Checkout();
            checkout.active = (obj.inactive) ? false : true;
            checkout.categoria = obj.categoria;
            checkout.id_formulario = this.form_id;
            checkout.id_pdv = this.pdv_id;
            checkout.id_ruta = this.route_id;
            checkout.id_tag = obj.id_tag;
            checkout.id_usuario = this.id_usuario;
            // Every checkout carries the same location, read from MainActivity.session at save
            // time.
            checkout.lat = MainActivity.session.get("lat");
            checkout.lng = MainActivity.session.get("lng");
            checkout.tipo = obj.tipo;

            // Checkboxes store 1.0 when checked and 0.0 otherwise.
            if (obj.tipo == 3 || obj.tipo == 8) {
                // Buscando valor de campo booleano
                CheckBox element = (CheckBox) activity.findViewById(obj.id_tag);
                checkout.valor = 0.0;
                if (element.isChecked()) {
                    checkout.valor = 1.0;
                }
            } else if (obj.tipo == 2) {
                // Buscando valor de campo float
                EditText element = (EditText) activity.findViewById(obj.id_tag);

                // Commas become dots, so "12,5" is parsed as 12.5 and can match validatePrice.
                String v = element.getText().toString().replace(",", ".");

                if(v.equals("")) {
                    // An empty price field skips the rest of the loop body, so no checkout at all
                    // is saved for it, unlike the other types.
                    continue;
                }

                if(!validatePrice(v)) {
                    element.setFocusable(true);
                    // The first invalid value aborts the whole save before the RelevosDbAdapter
                    // rows are replaced; its message becomes the toast.
                    throw new Exception("Hay algunos valores invalidos. Por favor verifique los datos");
                }

                if(validatePriceRange(v, obj.id_tag)) {
                    element.setFocusable(true);
                    throw new Exception("Hay algunos valores que superan el precio promedio");
                }

                checkout.valor = Double.parseDouble(v);
            } else if (obj.tipo == 5) {
                // Buscando valor de EditText numérico
                EditText element = (EditText) activity.findViewById(obj.id_tag);
                // An empty numeric field still yields a checkout, with valor not set here.
                if (!element.getText().toString().equals("")) {
                    String v = element.getText().toString().replace(",", ".");
                    if(!validatePrice(v)) {
                        element.setFocusable(true);
                        throw new Exception("Hay algunos valores invalidos. Por favor verifique los datos");
                    }
                    checkout.valor = Double.parseDouble(v);
                }
            } else if (obj.tipo == 1) {
                // Buscando valor de EditText de texto
                EditText element = (EditText) activity.findViewById(obj.id_tag);
                if (!element.getText().toString().equals("")) {
                    checkout.texto = element.getText().toString();
                }
            } else if (obj.tipo == 4 || obj.tipo == 9) {
                // Buscando valor del botón de cámara
                Button element = (Button) activity.findViewById(obj.id_tag);

                // The button text is taken as the photo's file name, resolved under
                // FileHelper.getFilePath; both the full path and the bare name go into the image
                // table.
                File file = new File(FileHelper.getFilePath(this.context), element.getText().toString());
                String originalFilePath = file.getPath();

                if (!element.getText().toString().equals("")) {
                    checkout.texto = element.getText().toString();

                    try {
                        // Reopened for each photo because the adapter was closed after the delete
                        // above.
                        dbimg.open();
                        dbimg.insert(originalFilePath, checkout.texto, checkout.categoria, this.form_id, obj.id_tag, this.pdv_id);
                    } catch (Exception e) {
                        throw e;
                    } finally {
                        dbimg.close();
                    }
                }

            } else if (obj.tipo == 6 || obj.tipo == 7) {
                // Buscando valor de Spinner
                Spinner element = (Spinner) activity.findViewById(obj.id_tag);
                // Position 0 counts as no choice, and a mapped value of 0 or less leaves valor
                // unset; e.g. position 2 with spinner_values[2] = 15 gives valor 15.0.
                if (element.getSelectedItemPosition() > 0 && this.spinner_values[element.getSelectedItemPosition()] > 0) {
                    checkout.valor = this.spinner_values[element.getSelectedItemPosition()];
                }
            }
            checkouts.add(checkout);
        }

        RelevosDbAdapter dbr = new RelevosDbAdapter(context);
        try {
            dbr.open();
            // Delete then insert replaces the checkouts for this pdv, form and category as one
            // whole set.
            dbr.deleteByPdvIdAndFormIdAndCategory(this.pdv_id, this.form_id, this.category);
            dbr.insert(checkouts);

        } catch (Exception e) {
            throw e;
        } finally {
            dbr.close();
        }
        HistoryHelper.registerEvent(context, UserHistoryDbAdapter.EVENT_GUARDADO_DE_PLANILLA_DE_CARGA);
    }

    /**
     * Accepts either digits only, of any length, or up to five digits, a dot and one to three
     * decimals, matched against the whole string: "12.5", ".5" and "120" pass, while "123456.1",
     * "12." and "-3" fail.
     */
    private boolean validatePrice(String v) {
        String regexDecimal = "\\d{0,5}\\.\\d{1,3}";
        String regexInt = "\\d+";

        if(v.matches(regexDecimal + "|" + regexInt)) {
            return true;
        }

        return false;
    }

    private boolean validatePriceRange(String v, int id) {
        return false;
    }
}
