/*
 * Writes user activity records to the local database and later marks them as transmitted.
 * registerEvent builds a record from session values and the current time; changeState flags a list
 * of stored records. Both share one static adapter that is reopened and closed around every write.
 */
package obrato.zenda3.masterfoods.helper;

import android.content.Context;

import obrato.zenda3.masterfoods.database.UserHistoryDbAdapter;
import obrato.zenda3.masterfoods.main.MainActivity;
import obrato.zenda3.masterfoods.model.UserHistory;

import java.util.ArrayList;
import java.util.Date;
import java.util.logging.Level;
import java.util.logging.Logger;

public class HistoryHelper {
    /**
     * Reassigned on every call, so it only ever holds the adapter of the latest operation.
     */
    private static UserHistoryDbAdapter dba;

    /**
     * Almacena en la BD el registro de una actividad importante
     * del usuario de la sesión
     *
     * @param context   contexto desde donde se llama al método
     * @param id_evento identificador del evento a registrar
     */
    public static void registerEvent(Context context, int id_evento) {
        Date dateObj = new Date();
        UserHistory obj = new UserHistory();
        obj.event_id = id_evento;
        // Parsing happens before the try, so a missing or non-numeric session id throws to the
        // caller and nothing is stored.
        obj.user_id = Integer.valueOf(MainActivity.session.get("id"));
        obj.lat = MainActivity.session.get("lat");
        obj.lng = MainActivity.session.get("lng");
        // The time is saved as epoch milliseconds in string form.
        obj.date = String.valueOf(dateObj.getTime());

        dba = new UserHistoryDbAdapter(context);

        try {
            dba.open();
            dba.insert(obj);
        } catch (Exception e) {
            Logger.getLogger(context.getPackageName()).log(Level.SEVERE, null, e);
        } finally {
            // The adapter is closed whether or not the insert succeeded; insert errors are only
            // logged, never thrown.
            dba.close();
        }
    }

    /**
     * Marks each record as transmitted and saves it, opening and closing the database for every
     * record.
     */
    public static void changeState(Context context, ArrayList<UserHistory> activities) throws Exception {
        dba = new UserHistoryDbAdapter(context);

        for (UserHistory obj : activities) {
            try {
                dba.open();
                obj.transmitted = true;
                dba.update(obj);
            } catch (Exception e) {
                // The first failure stops the loop and reaches the caller, leaving earlier records
                // saved as transmitted and later ones untouched.
                throw e;
            } finally {
                dba.close();
            }
        }
    }
}
