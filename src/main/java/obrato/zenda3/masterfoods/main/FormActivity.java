/*
 * Shows a data-entry screen for one form at one point of sale, with the form, point and user ids
 * read from the shared login session. Creation loads the point of sale, then the form rows for
 * that point and the session category, and takes the form type from the first row. For types 7 and
 * 6 it then builds spinner choice arrays, fills the header labels and asks FormHelper to draw one
 * row per form entry. One AlertDialog.Builder is shared by row drawing and by the clear and close
 * confirmations, and the save menu item hands all rows to SaveForm.
 */
package obrato.zenda3.masterfoods.main;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import obrato.zenda3.masterfoods.database.CustomValuesDbAdapter;
import obrato.zenda3.masterfoods.database.FormDbAdapter;
import obrato.zenda3.masterfoods.database.InactivesDbAdapter;
import obrato.zenda3.masterfoods.database.PDVDbAdapter;
import obrato.zenda3.masterfoods.database.SupplierDbAdapter;
import obrato.zenda3.masterfoods.database.UserHistoryDbAdapter;
import obrato.zenda3.masterfoods.helper.FileHelper;
import obrato.zenda3.masterfoods.helper.FormHelper;
import obrato.zenda3.masterfoods.helper.HistoryHelper;
import obrato.zenda3.masterfoods.model.CustomValue;
import obrato.zenda3.masterfoods.model.Form;
import obrato.zenda3.masterfoods.model.Pdv;
import obrato.zenda3.masterfoods.model.Supplier;
import obrato.zenda3.masterfoods.sync.SaveForm;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

public class FormActivity extends Activity {

    private LinearLayout ll;
    private TextView lblLocalidad, lblNombre, lblDireccion, lblTotalValue;
    private Button btnCargarMas;

    private int type,
            id_formulario,
            id_pdv,
            id_usuario;

    /**
     * Choice labels and ids for spinner rows, filled in parallel; both stay null unless the form
     * type is 6 or 7.
     */
    public String[] spinner_names;
    public int[] spinner_values;
    private ArrayList<Form> forms;
    /**
     * Single dialog builder reused by every confirmation and handed to row drawing, so settings
     * left by one use remain for the next unless overwritten.
     */
    private AlertDialog.Builder builder;
    private Pdv pdv;
    private int offset = 0;
    private String selectedImagePath;
    /**
     * Static, so shared across instances; 0 means no pending button, and a positive value is the
     * view id whose text receives the file name in the request code 2 result.
     */
    public static int selected_tag;
    /**
     * Path read as a File in the request code 2 result; only its last name part is shown on the
     * button.
     */
    public static String tmp_filename;
    public static double current_value;
    public static double current_value_changed;

    SupplierDbAdapter dbs = new SupplierDbAdapter(this);
    CustomValuesDbAdapter dbcv = new CustomValuesDbAdapter(this);
    InactivesDbAdapter dbi = new InactivesDbAdapter(this);
    FormDbAdapter dba = new FormDbAdapter(this);
    PDVDbAdapter dbp = new PDVDbAdapter(this);

    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        setContentView(R.layout.select);

        ll = (LinearLayout) findViewById(R.id.layoutForm);
        lblLocalidad = (TextView) findViewById(R.id.lblLocalidad);
        lblNombre = (TextView) findViewById(R.id.lblNombre);
        lblDireccion = (TextView) findViewById(R.id.lblDireccion);

        builder = new AlertDialog.Builder(this);

        // The three ids come from the session as strings; Integer.valueOf throws
        // NumberFormatException if a key is missing or not numeric.
        id_formulario = Integer.valueOf(MainActivity.session.get("form_id"));
        id_pdv = Integer.valueOf(MainActivity.session.get("node_id"));
        id_usuario = Integer.valueOf(MainActivity.session.get("id"));

        // Order matters: the form query uses pdv.id, the spinner choice depends on the type set by
        // loadFormsArray, and loadForm passes the spinner arrays to each row. A failed load of the
        // point or of the rows finishes the screen, and nothing after it runs.
        loadPdvObject();
        if (this.isFinishing()) return;

        loadFormsArray();
        if (this.isFinishing()) return;

        if (this.type == FormHelper.TIPO_ALERTAPROVEEDOR) {
            loadSupplierNames();
        } else if (this.type == FormHelper.TIPO_COMBO) {
            loadCustomValuesNames();
        }

        loadPdvData();

        loadForm();
        HistoryHelper.registerEvent(
                FormActivity.this,
                UserHistoryDbAdapter.EVENT_INGRESO_A_PLANILLA_DE_CARGA
        );
    }

    private void loadPdvObject() {
        try {
            dbp.open();
            pdv = dbp.fetchObj(id_pdv);
        } catch (Exception e) {
            Logger.getLogger(FormActivity.class.getName()).log(Level.SEVERE, null, e);
            Toast.makeText(this, "No se pudo cargar datos de punto de venta", Toast.LENGTH_LONG).show();
            this.finish();
        } finally {
            // Runs on success and on failure, so the adapter is always closed.
            dbp.close();
        }
    }

    private void loadFormsArray() {
        try {
            dba.open();
            forms = dba.fetchByFormularioIdAndPdvIdAndCategory(id_formulario, pdv.id, MainActivity.session.get("category"));
            // the form type is taken from the first row
            for (Form form : forms) {
                // With no rows the loop body never runs and type keeps its default 0, so neither
                // spinner loader is called.
                this.type = form.tipo;
                break;
            }
        } catch (Exception e) {
            Logger.getLogger(FormActivity.class.getName()).log(Level.SEVERE, null, e);
            Toast.makeText(this, "No se pudo cargar planilla", Toast.LENGTH_LONG).show();
            this.finish();
        } finally {
            dba.close();
        }
    }

    private void loadPdvData() {
        lblLocalidad.setText(pdv.localidad);
        lblNombre.setText(pdv.nombre);
        lblDireccion.setText(pdv.direccion);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A cancelled or failed result leaves selected_tag and selectedImagePath untouched.
        if (resultCode == RESULT_OK) {
            if (requestCode == FormHelper.SELECT_PICTURE) {
                // Request 1: the picked content is decoded into a Bitmap and written to a fresh
                // temp file named for the session user id.
                Uri uri = data.getData();

                File new_file = FileHelper.getTempFile(this, MainActivity.session.get("id"));

                try {

                    InputStream is = getContentResolver().openInputStream(uri);
                    Bitmap bitmap = BitmapFactory.decodeStream(is);
                    is.close();

                    FileHelper.saveImageFromBitmap(this, bitmap, new_file);
                    Toast.makeText(this, new_file.getAbsoluteFile().getName(), Toast.LENGTH_LONG).show();

                    // The target button id is read as a string from the session key tmp_tag_id;
                    // its text becomes the new file name.
                    Button element = (Button) findViewById(Integer.valueOf(MainActivity.session.get("tmp_tag_id")));

                    element.setText(new_file.getAbsoluteFile().getName());

                } catch (FileNotFoundException e) {
                    Toast.makeText(this, e.getMessage(), Toast.LENGTH_LONG).show();
                } catch (Exception e) {
                    Toast.makeText(this, e.getMessage(), Toast.LENGTH_LONG).show();
                }

            } else if (requestCode == FormHelper.TAKE_PICTURE) {

                // Request 2 does no file work here; it only shows the name of tmp_filename on the
                // button whose id is in selected_tag.
                if (FormActivity.selected_tag > 0) {
                    File newFile = new File(tmp_filename);

                    Toast.makeText(this, newFile.getName(), Toast.LENGTH_LONG).show();

                    Button element = (Button) findViewById(FormActivity.selected_tag);

                    element.setText(newFile.getName());

                }
            }

            // Reset after every OK result, whatever the request code, so a later result does not
            // reuse the old target.
            FormActivity.selected_tag = 0;
            selectedImagePath = null;

        }
    }

    private void loadForm() {

        int c = 0;
        for (Form obj : forms) {

            // The total header is drawn only when the very first row is type 5, since c is 0 on
            // the first pass alone: types [5, 1] get a header, [1, 5] do not.
            if (obj.tipo == FormHelper.TIPO_NUMERICO && c == 0) {
                FormHelper.drawTotalHeader(this, lblTotalValue, ll, forms);
            }

            // Each row receives the shared builder, the full forms list and the spinner arrays,
            // which are null for form types other than 6 and 7.
            FormHelper.drawFormRow(this, ll, obj, this.builder, forms, lblTotalValue, id_usuario, this.spinner_names, this.spinner_values, id_formulario, pdv.id_cluster);

            c++;
        }

    }

    private void loadSupplierNames() {
        ArrayList<Supplier> objs = new ArrayList<Supplier>();
        try {
            dbs.open();
            objs = dbs.fetchAll();
        } catch (Exception e) {
            Logger.getLogger(FormActivity.class.getName()).log(Level.SEVERE, null, e);
            Toast.makeText(this, "Ocurrió un error al cargar proveedores", Toast.LENGTH_LONG).show();
            this.finish();
        } finally {
            dbs.close();
        }

        // Slot 0 is a blank entry with value 0, so the arrays are one longer than the list: three
        // suppliers give length 4, with supplier i at index i + 1. If the fetch fails, objs stays
        // empty and only the blank slot exists.
        this.spinner_names = new String[objs.size() + 1];
        this.spinner_values = new int[objs.size() + 1];

        this.spinner_names[0] = "";
        this.spinner_values[0] = 0;

        for (int i = 0; i < objs.size(); i++) {
            Supplier aux = objs.get(i);
            this.spinner_names[i + 1] = aux.name;
            this.spinner_values[i + 1] = aux.id;
        }

    }

    private void loadCustomValuesNames() {
        ArrayList<CustomValue> objs = new ArrayList<CustomValue>();
        try {
            dbcv.open();
            objs = dbcv.fetchByIdForm(id_formulario);
        } catch (Exception e) {
            Logger.getLogger(FormActivity.class.getName()).log(Level.SEVERE, null, e);
            Toast.makeText(this, "Ocurrió un error al cargar proveedores", Toast.LENGTH_LONG).show();
            this.finish();
        } finally {
            dbcv.close();
        }

        // Same layout as the supplier arrays, but the entries are the custom values stored for
        // this form id.
        this.spinner_names = new String[objs.size() + 1];
        this.spinner_values = new int[objs.size() + 1];

        this.spinner_names[0] = "";
        this.spinner_values[0] = 0;

        for (int i = 0; i < objs.size(); i++) {
            CustomValue aux = objs.get(i);
            this.spinner_names[i + 1] = aux.name;
            this.spinner_values[i + 1] = aux.id;
        }

    }

    private void clearFields() {
        this.builder.setMessage("Está a punto de borrar todos los datos ingresados. Desea continuar?");

        this.builder.setPositiveButton("Aceptar", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                for (Form obj : forms) {
                    // Each row is reset through the widget registered under its id_tag: types 1, 2
                    // and 5 as EditText, 3 and 8 as CheckBox, 6 and 7 as Spinner, 4 and 9 as
                    // Button; any other type is left as it is.
                    switch (obj.tipo) {
                        case FormHelper.TIPO_PRECIO:
                        case FormHelper.TIPO_NUMERICO:
                        case FormHelper.TIPO_TEXTO:
                            EditText txt = (EditText) findViewById(obj.id_tag);
                            txt.setText("");
                            break;
                        case FormHelper.TIPO_CHECK:
                        case FormHelper.TIPO_CHECKCONALERTA:
                            CheckBox chk = (CheckBox) findViewById(obj.id_tag);
                            chk.setChecked(false);
                            break;
                        case FormHelper.TIPO_COMBO:
                        case FormHelper.TIPO_ALERTAPROVEEDOR:
                            Spinner spn = (Spinner) findViewById(obj.id_tag);
                            spn.setSelection(0);
                            break;
                        case FormHelper.TIPO_IMAGEN:
                        case FormHelper.TIPO_IMAGENCONALERTA:
                            Button btn = (Button) findViewById(obj.id_tag);
                            btn.setText("");
                            break;
                    }

                }
            }
        });

        // A null listener makes Cancel just dismiss the dialog.
        this.builder.setNegativeButton("Cancelar", null);
        this.builder.show();
    }

    /**
     *  APPBAR HANDLING
     */

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_form, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Handle item selection
        switch (item.getItemId()) {
            case R.id.menu_btn_save:
                // Saves with the point id from the session, the route of the loaded point, the
                // session category and the same spinner_values array that the rows were drawn
                // with.
                new SaveForm(
                        this,
                        forms,
                        id_formulario,
                        id_pdv,
                        pdv.id_ruta,
                        MainActivity.session.get("category"),
                        id_usuario,
                        this.spinner_values
                ).execute(new String[]{null});
                break;
            case R.id.menu_btn_clear:
                this.clearFields();
                break;
            case R.id.menu_btn_prev:
                // Previous asks for confirmation the same way the back key does.
                this.close();
                break;
        }
        return true;
    }

    // BACK BUTTON ASKS BEFORE CLOSING
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // Back is consumed by returning true, so the activity does not close until the user
        // confirms in the dialog.
        if ((keyCode == KeyEvent.KEYCODE_BACK)) {
            this.close();
            return true;
        }

        return super.onKeyDown(keyCode, event);
    } // END KEYCODE_BACK OVERRIDE

    private void close() {
        // Title and neutral button are cleared because the shared builder may still hold them from
        // an earlier dialog.
        this.builder.setTitle(null);
        this.builder.setMessage("Se perderán todos los datos ingresados. ¿Desea continuar?");
        this.builder.setNeutralButton(null, null);

        this.builder.setPositiveButton("Aceptar", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                FormActivity.this.finish();
            }
        });

        this.builder.setNegativeButton("Cancelar", null);
        this.builder.show();
    }

}
