/*
 * Checks whether the device sets its clock automatically and, if it does not, shows a blocking
 * dialog whose only button opens the system date and time settings.
 */
package obrato.zenda3.masterfoods.helper;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.provider.Settings;

/**
 * Métodos comunes transversales a la app
 *
 */
public class CommonHelper {

    public static void checkAutoDateAndTime(final Context context) {
        // checkea si la opción de fecha y hora automática están habilidadas,
        // si no, obliga a habilitarlas...
        int state = Settings.System.getInt(context.getContentResolver(), Settings.Global.AUTO_TIME, 0);

        // Any value other than 1 counts as disabled, including the default 0 returned when the
        // setting cannot be read.
        if (state != 1) {
            AlertDialog.Builder builder = new AlertDialog.Builder(context);

            builder.setTitle(null);
            builder.setMessage(
                    "Debe activar la opción \"Fecha y hora automática\" y \"Zona horaria automática\"");

            builder.setPositiveButton("Configurar", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            context.startActivity(new Intent(android.provider.Settings.ACTION_DATE_SETTINGS));
                        }
                    }
            );

            // With cancelling turned off, back and outside taps do nothing, so the settings button
            // is the only way to close the dialog; the setting is checked again only on the next
            // call.
            builder.setCancelable(false);
            builder.show();
        }
    }
}
