/*
 * Builds a form on screen from Form records, adding one labelled control per record according to
 * its numeric type code: checkbox, price or number input, text area, photo button or spinner. Each
 * control takes the record's id_tag as its view id, which is how displayTotal and the hosting
 * activity find it again later. drawFormRow is the entry point and stores the form and cluster ids
 * in static fields that getTagLabel reads, so it must run before any label is built. Photo buttons
 * start the camera or gallery with startActivityForResult and leave the chosen tag and temp file
 * in shared static and session state for the activity to read when the result arrives.
 */
package obrato.zenda3.masterfoods.helper;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import obrato.zenda3.masterfoods.main.FormActivity;
import obrato.zenda3.masterfoods.main.MainActivity;
import obrato.zenda3.masterfoods.main.R;
import obrato.zenda3.masterfoods.model.Form;

import java.io.File;
import java.io.IOException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class FormHelper {

    /**
     * Request codes for startActivityForResult; they differ so the activity's result handler can
     * tell a camera capture from a gallery pick.
     */
    public static final int TAKE_PICTURE = 2;
    public static final int SELECT_PICTURE = 1;

    /**
     * Type codes compared against Form.tipo in drawFormRow; the alert variants reuse the plain
     * checkbox, image and combo controls.
     */
    public static final int TIPO_TEXTO = 1;
    public static final int TIPO_PRECIO = 2;
    public static final int TIPO_CHECK = 3;
    public static final int TIPO_IMAGEN = 4;
    public static final int TIPO_NUMERICO = 5;
    public static final int TIPO_COMBO = 6;
    public static final int TIPO_ALERTAPROVEEDOR = 7;
    public static final int TIPO_CHECKCONALERTA = 8;
    public static final int TIPO_IMAGENCONALERTA = 9;

    /**
     * Shared by every call, written by drawFormRow and read by getTagLabel, so labels built
     * without a prior drawFormRow use whatever ids the last form left.
     */
    private static int clusterId;
    private static int formId;

    /**
     * Pone una fila para desplegar la sumatoria de los precios introducidos
     *
     * @param context contexto donde se dibujará el item
     * @param ll      layout donde se agregará la fila
     * @param forms   listado de objetos que se están totalizando
     */
    public static void drawTotalHeader(final Context context, TextView lblTotalValue, LinearLayout ll, final ArrayList<Form> forms) {
        LinearLayout l = new LinearLayout(context);
        ViewGroup.LayoutParams p = new ViewGroup.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        l.setLayoutParams(p);
        l.setOrientation(LinearLayout.HORIZONTAL);
        l.setPadding(0, 0, 0, 20);

        ImageView iv = new ImageView(context);
        Drawable drawable = context.getResources().getDrawable(R.drawable.ico_info);
        iv.setImageDrawable(drawable);
        iv.setPadding(0, 10, 10, 0);
        l.addView(iv);

        TextView label = new TextView(context);
        label.setText("(ver totales)");
        label.setTextSize(12);
        label.setTextColor(Color.GRAY);
        label.setPadding(0, 20, 0, 5);

        // The total is computed on tap rather than here, so it reflects whatever the inputs hold
        // at that moment.
        label.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                displayTotal(context, forms);
            }
        });

        l.addView(label);
        ll.addView(l);
    }

    /**
     * Genera la etiqueta que irá antes del control de formulario,
     * agrega color de acuerdo a su estado de activación
     *
     * @param context contexto donde se dibujará
     * @param obj     objeto a partir del cual se genera el label
     */
    public static TextView getTagLabel(Context context, Form obj) {
        TextView lbl = new TextView(context);
        // Bolding applies only to form 61 and only for clusters 13 and 14; in any other case the
        // list stays null and labels keep the normal weight.
        if (formId == 61) {
            List<Integer> boldTagsArray = null;
            if (clusterId == 13)
                boldTagsArray = Arrays.asList(new Integer[] {118, 116, 648, 1095, 21, 16, 19, 1058, 1059, 1056, 1060, 57, 55, 425, 1162, 1163, 1165, 1166});
            else if (clusterId == 14)
                boldTagsArray = Arrays.asList(new Integer[] {118, 116, 648, 1095, 21, 16, 19, 1231, 620, 1067, 1068, 1170, 1171, 1168, 1162, 1163, 1165, 1166});

            if (boldTagsArray != null) {
                if (boldTagsArray.contains(obj.id_tag))
                    lbl.setTypeface(null, Typeface.BOLD);
            }
        }
        lbl.setTextSize(12);
        /*
         * si el formulario se marcó como inactivo
         * será NO OBLIGATORIO, se marcará en ROJO
         */
        final int color = obj.inactive ? Color.RED : context.getResources().getColor(R.color.black);
        // Callers also disable the control when the record is inactive, so a red label always goes
        // with an uneditable field.
        lbl.setTextColor(color);
        lbl.setText(obj.tag);
        return lbl;
    }

    /**
     * Escribe a la interfaz de usuario un elemento de formulario,
     * de acuerdo al tipo que se le ha asignado en BD
     *
     * @param context       contexto donde el elemento será escrito
     * @param ll            linearlayout donde se agregará el elemento
     * @param obj           objeto con la información necesaria para armar el formulario
     * @param builder       builder para mostrar el cuadro de diálogo
     * @param forms         listado de formularios
     * @param id_usuario    id del usuario actual de la sesión
     * @param spinner_names valores a mostrar en spinner
     * @param spinner_values valores internos de los elementos de spinner
     */
    public static void drawFormRow(Context context,
                                   LinearLayout ll,
                                   final Form obj,
                                   AlertDialog.Builder builder,
                                   final ArrayList<Form> forms,
                                   TextView lblTotalValue,
                                   int id_usuario,
                                   String[] spinner_names,
                                   int[] spinner_values,
                                   int formulario_id,
                                   int cluster_id) {

        // Stored before dispatch because every draw method calls getTagLabel, which depends on
        // these values. Since tipo holds one value, at most one of the independent checks below
        // draws a control, and an unknown code draws nothing.
        formId = formulario_id;
        clusterId = cluster_id;

        /**
         * Verifica el tipo de control a generar
         */

        // CHECKBOX
        if (obj.tipo == TIPO_CHECK || obj.tipo == TIPO_CHECKCONALERTA)
            drawCheckFields(context, ll, obj);

        // IMPUTABLE MONETARIO
        if (obj.tipo == TIPO_PRECIO)
            drawPriceFields(context, ll, obj);

        // IMPUTABLE NUMÉRICO
        if (obj.tipo == TIPO_NUMERICO)
            drawNumericFields(context, ll, obj, lblTotalValue, forms);

        // CUADRO DE TEXTO
        if (obj.tipo == TIPO_TEXTO)
            drawTextareaFields(context, ll, obj);

        // IMAGEN
        if (obj.tipo == TIPO_IMAGEN || obj.tipo == TIPO_IMAGENCONALERTA)
            drawPictureFields(context, ll, obj, builder, id_usuario);

        // COMBO
        if (obj.tipo == TIPO_COMBO || obj.tipo == TIPO_ALERTAPROVEEDOR)
            drawSpinnerFields(context, ll, obj, spinner_names, spinner_values);
    }

    /**
     * Places the checkbox before its label in one horizontal row that is vertically centred.
     */
    public static void drawCheckFields(final Context context, LinearLayout ll, final Form obj) {
        LinearLayout l = new LinearLayout(context);
        ViewGroup.LayoutParams p = new ViewGroup.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        l.setLayoutParams(p);
        l.setOrientation(LinearLayout.HORIZONTAL);
        l.setGravity(Gravity.CENTER_VERTICAL);

        CheckBox element = new CheckBox(context);
        // The view id is the tag id, so tag ids must be unique within the screen for findViewById
        // to return the right control.
        element.setId(obj.id_tag);
        element.setFocusable(true);
        element.setGravity(Gravity.RIGHT);
        element.setEnabled(obj.inactive ? false : true);
        // Only a stored value of exactly 1 checks the box; 0 or any other value leaves it
        // unchecked.
        element.setChecked(obj.valor == 1 ? true : false);
        l.addView(element);

        l.addView(getTagLabel(context, obj));

        ll.addView(l);
    }

    /**
     * Adds the label above a one-row table holding a grey "$ " prefix followed by the input.
     */
    public static void drawPriceFields(final Context context, LinearLayout ll, final Form obj) {
        TableRow l = new TableRow(context);

        TextView lbl = new TextView(context);
        lbl.setText("$ ");
        lbl.setTextSize(12);
        lbl.setTextColor(Color.GRAY);
        lbl.setPadding(20, 0, 20, 0);
        l.addView(lbl);

        final EditText element = new EditText(context);
        // Width 0 with weight 1.0 makes the input take all the row width left after the prefix.
        element.setLayoutParams(new TableRow.LayoutParams(0, TableRow.LayoutParams.WRAP_CONTENT, 1.0f));
        element.setId(obj.id_tag);
        element.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        element.setEnabled(obj.inactive ? false : true);
        element.setTextColor(Color.GRAY);
        element.setHint("0.00");

        // Validation runs on every focus change, both gaining and losing it, and only sets an
        // error marker; it neither clears the text nor blocks saving.
        element.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            public void onFocusChange(View v, boolean hasFocus) {
                if (element.getText().toString().length() > 0) {
                    // Format is checked first and the range only for a valid format; for example
                    // "abc" gets the format error, while "150" with min 10 and max 100 gets the
                    // range error.
                    if (!validatePrice(element.getText().toString())) {
                        element.setError("Formato de valor inválido");
                    } else {
                        // The range applies only when both bounds are non-zero, so a record with
                        // min 0 is never range-checked even if max is set.
                        if (obj.max != 0 && obj.min != 0) {
                            if (obj.max < Double.valueOf(element.getText().toString()) ||
                                    obj.min > Double.valueOf(element.getText().toString())) {
                                element.setError("Valor fuera de rango");
                            }
                        }
                    }
                }
            }
        });

        // A stored value of 0 or less leaves the field empty so the "0.00" hint shows.
        if (obj.valor > 0) element.setText(String.valueOf(obj.valor));
        ll.addView(getTagLabel(context, obj));

        TableLayout ll2 = new TableLayout(context);

        ViewGroup.LayoutParams p = new ViewGroup.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        ll2.setLayoutParams(p);

        l.addView(element);
        ll2.addView(l);
        ll.addView(ll2);
    }

    /**
     * Unlike the price field, the input goes straight below its label with no prefix and no format
     * check, only the same min/max range check.
     */
    public static void drawNumericFields(final Context context, LinearLayout ll, final Form obj, TextView lblTotalValue, final ArrayList<Form> forms) {

        final EditText element = new EditText(context);

        element.setId(obj.id_tag);
        element.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        element.setEnabled(obj.inactive ? false : true);
        element.setTextColor(Color.GRAY);

        element.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            public void onFocusChange(View v, boolean hasFocus) {
                if (element.getText().toString().length() > 0) {
                    // Same rule as for prices: for example, min 5 and max 20 with "25" entered
                    // sets the range error, while min 0 disables the check. Text that is no number,
                    // such as a lone ".", is not range-checked.
                    if (obj.max != 0 && obj.min != 0 && validatePrice(element.getText().toString())) {
                        if (obj.max < Double.valueOf(element.getText().toString()) ||
                                obj.min > Double.valueOf(element.getText().toString())) {
                            element.setError("Valor fuera de rango");
                        }
                    }
                }
            }
        });

        // Values of 0 or less leave the field empty.
        if (obj.valor > 0) element.setText(String.valueOf(obj.valor));
        ll.addView(getTagLabel(context, obj));

        ll.addView(element);
    }

    public static void drawTextareaFields(final Context context, LinearLayout ll, final Form obj) {
        // The cast requires the caller to pass an Activity, because the display size is read
        // through its window manager.
        Activity activity = (Activity) context;
        final EditText element = new EditText(context);

        element.setId(obj.id_tag);
        element.setLines(3);
        // Caps the width at 30 percent of the display; on a 1080 px wide screen that is 324 px.
        element.setMaxWidth((int) (activity.getWindowManager().getDefaultDisplay().getWidth() * .3));
        element.setEnabled(obj.inactive ? false : true);
        element.setText(obj.texto);

        ll.addView(getTagLabel(context, obj));
        ll.addView(element);
    }

    /**
     * The button shows the record's stored text; tapping it reuses the caller's dialog builder to
     * offer gallery or camera as the image source.
     */
    public static void drawPictureFields(final Context context, LinearLayout ll, final Form obj, final AlertDialog.Builder builder, final int id_usuario) {
        Activity activity = (Activity) context;
        final Button element = new Button(context);
        element.setText("");
        element.setWidth((int) (activity.getWindowManager().getDefaultDisplay().getWidth() * .3));
        element.setHeight(32);
        element.setId(obj.id_tag);
        element.setEnabled(obj.inactive ? false : true);

        element.setText(obj.texto);

        ll.addView(getTagLabel(context, obj));
        ll.addView(element);

        element.setOnClickListener(new View.OnClickListener() {
            public void onClick(final View imgButtonElement) {
                try {
                    // The shared builder gets its message and buttons reset on each tap, so
                    // whichever field was tapped last owns the handlers when the dialog shows.
                    builder.setMessage(context.getString(R.string.msg_photo_selection));

                    builder.setPositiveButton("Galería", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            // The tag is stored before the picker starts because the result comes
                            // back later to the activity, which needs to know which field the
                            // image belongs to.
                            FormActivity.selected_tag = obj.id_tag;

                            try {
                                dispatchOpenGallery(context, imgButtonElement.getId());
                            } catch (IOException ex) {
                                Logger.getLogger(FormActivity.class.getName()).log(Level.SEVERE, null, ex);
                            }
                        }
                    });

                    builder.setNeutralButton("Cámara", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            FormActivity.selected_tag = obj.id_tag;

                            try {
                                // The camera path passes the user id so the temp file name belongs
                                // to this user, and uses TAKE_PICTURE as the request code.
                                dispatchTakePictureIntent(context, TAKE_PICTURE, id_usuario);
                            } catch (IOException ex) {
                                Logger.getLogger(FormActivity.class.getName()).log(Level.SEVERE, null, ex);
                            }
                        }
                    });

                    builder.show();
                } catch (Exception e) {
                    // Failures while building or showing the dialog are only logged; the tap then
                    // has no visible effect.
                    Logger.getLogger(FormActivity.class.getName()).log(Level.SEVERE, null, e);
                }
            }

        });

    }

    public static void drawSpinnerFields(final Context context, LinearLayout ll, final Form obj, String[] spinner_names, int[] spinner_values) {
        // The spinner is built with the tag id and its preselection, then disabled here if the
        // record is inactive.
        Spinner element = getSpinner(context, obj, spinner_names, spinner_values);

        element.setEnabled(obj.inactive ? false : true);
        ll.addView(getTagLabel(context, obj));
        ll.addView(element);
    }


    /**
     * Inicia el intent para lanzar la cámara del dispositivo
     * y obtener una fotografía
     *
     * @param context    contexto del activity
     * @param actionCode código de operación
     * @param id_usuario id del usuario, usado para el archivo temporal
     */
    private static void dispatchTakePictureIntent(Context context, int actionCode, int id_usuario) throws IOException {
        // inicia la cámara del dispositivo

        File f = FileHelper.getTempFile(context, String.valueOf(id_usuario));
        // The camera app writes the full image to the temp file URI given in EXTRA_OUTPUT rather
        // than returning it in the result intent.
        Intent takePictureIntent = new Intent(android.provider.MediaStore.ACTION_IMAGE_CAPTURE);
        takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(f));
        // The path is kept in a static field so the activity can open the file once the capture
        // result arrives.
        FormActivity.tmp_filename = f.getPath();
        ((Activity) context).startActivityForResult(takePictureIntent, actionCode);
    }

    /**
     * Inicia el intent para abrir la galería de imágenes del dispositivo
     *
     * @param context           contexto del activity
     * @param imgButtonElementId identificador del ImageButton
     */
    private static void dispatchOpenGallery(Context context, int imgButtonElementId) throws IOException {
        // abre el activity de la galería
        Intent intent = new Intent();
        intent.setType("image/*");
        intent.setAction(Intent.ACTION_GET_CONTENT);

        Activity formActivity = (Activity) context;
        // The call returns at once while the chooser opens, so the session write below still
        // happens before any result is delivered.
        formActivity.startActivityForResult(Intent.createChooser(intent, "Seleccione una Imagen"), SELECT_PICTURE);

        // The button's view id, which equals its tag id, is saved in the session for the result
        // handler of the SELECT_PICTURE request.
        MainActivity.session.set("tmp_tag_id", String.valueOf(imgButtonElementId));
    }

    /**
     * Despliega un popup promediando los precios ingresados en el formulario
     *
     * @param context contexto desde donde se llama al método
     */
    public static void displayTotal(Context context, ArrayList<Form> forms) {
        // Reads the current text of each record's input by its tag id, so every record in the list
        // needs an EditText with that id on the activity's screen.
        Activity activity = (Activity) context;
        double val_total = 0;
        int c = 0;
        for (Form obj : forms) {
            EditText element = (EditText) activity.findViewById(obj.id_tag);

            // Empty fields and text that is no number, such as a lone ".", are skipped and not
            // counted; for example 10, 20 and an empty field give total 30.0 and c = 2.
            if (validatePrice(element.getText().toString())) {
                val_total += Double.parseDouble(element.getText().toString());
                c++;
            }
        }

        DecimalFormat df = new DecimalFormat("#.000");
        // The average is total divided by the count of filled fields, formatted to three decimals:
        // 30.0 / 2 shows "15.000". When the total is not positive, 0 is shown instead of dividing.
        Toast.makeText(context, "TOTAL: " + val_total + "\nPROMEDIO: " + (val_total > 0 ? df.format(val_total / c) : 0), Toast.LENGTH_LONG).show();
    }

    /**
     * Names supply the visible items and values the matching stored codes at the same index, so
     * both arrays must be in the same order.
     */
    private static Spinner getSpinner(Context context, Form form, String[] names, int[] values) {
        Spinner spn = new Spinner(context);
        spn.setId(form.id_tag);
        spn.setAdapter(new ArrayAdapter<String>(context, android.R.layout.simple_spinner_dropdown_item, names));

        // When several entries match the stored value, the last match stays selected; with a
        // stored value of 0 or less nothing is selected and the spinner shows its first item.
        for (int i = 0; i < values.length; i++)
            if (form.valor > 0)
                if (values[i] == form.valor)
                    spn.setSelection(i);

        return spn;
    }


    /**
     * Comprueba si la cadena del parámetro concuerda con el formato de un precio
     *
     * @param valor cadena a comprobar
     * @return true si corresponde a un precio, false en caso contrario
     */
    private static boolean validatePrice(String valor) {
        // Allows up to five integer digits, possibly none, then a point and one to three decimals:
        // "12.5" and ".25" pass, "123456.1" and "1.2345" do not.
        final String regexDecimal = "\\d{0,5}\\.\\d{1,3}";
        // Whole numbers of any length are accepted, so "1234567" passes even though its decimal
        // form would not.
        final String regexInt = "\\d+";
        // String.matches must match the whole string, so the alternation needs no anchors.
        return valor.matches(regexDecimal + "|" + regexInt);
    }
}
