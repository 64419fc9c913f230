/*
 * Stores user event log rows in user_histories and reads them back as UserHistory objects. open()
 * must run before any other call, because it sets the database field that every method uses.
 * insert lets the table assign _id, while update and delete match on a known _id. fetchAll and
 * fetchObj build objects through fillObjs and fillObj, which look up each column by name and turn
 * transmitted into a boolean.
 */
package obrato.zenda3.masterfoods.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import obrato.zenda3.masterfoods.model.UserHistory;

import java.util.ArrayList;

public class UserHistoryDbAdapter {
    public static final String KEY_ROWID = "_id";
    public static final String KEY_USERID = "user_id";
    public static final String KEY_EVENTID = "event_id";
    public static final String KEY_LAT = "lat";
    public static final String KEY_LNG = "lng";
    public static final String KEY_DATE = "date";
    public static final String KEY_TRANSMITTED = "transmitted";

    /**
     * These codes are written into event_id as plain ints, and the table does not check that a
     * stored value is one of them.
     */
    public static final int EVENT_LOGIN = 1;
    public static final int EVENT_LOGOUT = 2;
    public static final int EVENT_INTENTO_DE_SINCRONIZACION = 3;
    public static final int EVENT_SINCRONIZACION_EXITOSA = 4;
    public static final int EVENT_TRANSMISION_EXITOSA = 5;
    public static final int EVENT_SINCRONIZACION_FALLIDA = 6;
    public static final int EVENT_TRANSMISION_FALLIDA = 7;
    public static final int EVENT_CHECKIN_EN_PUNTO_DE_VENTA = 8;
    public static final int EVENT_CHECKOUT_EN_PUNTO_DE_VENTA = 9;
    public static final int EVENT_INGRESO_A_PLANILLA_DE_CARGA = 10;
    public static final int EVENT_GUARDADO_DE_PLANILLA_DE_CARGA = 11;
    public static final int EVENT_CAMBIO_DE_PASSWORD = 12;
    public static final int EVENT_FOTO_SELECCIONADA_DESDE_GALERIA = 13;
    public static final int EVENT_FOTO_TOMADA_DESDE_CAMARA = 14;
    public static final int EVENT_EXHIBIDOR_DADO_DE_ALTA = 15;
    public static final int EVENT_EXHIBIDOR_ACTUALIZADO = 16;
    public static final int EVENT_OBJETIVO_DADO_DE_ALTA = 17;
    public static final int EVENT_OBJETIVO_ACTUALIZADO = 18;
    public static final int EVENT_BASE_DE_DATOS_ELIMINADA = 19;
    public static final int EVENT_GEOLOCALIZACION = 20;
    public static final int EVENT_ALERTA_LEIDA = 21;
    public static final int EVENT_LOGIN_FALLIDO = 22;
    public static final int EVENT_ALERTA_RECIBIDA = 23;

    private Context context;
    private SQLiteDatabase database;
    private DatabaseHelper dbHelper;

    public UserHistoryDbAdapter(Context context) {
        this.context = context;
    }

    public UserHistoryDbAdapter open() throws SQLException {
        dbHelper = new DatabaseHelper(context);
        database = dbHelper.getWritableDatabase();
        return this;
    }

    public void close() {
        dbHelper.close();
    }

        /**
         * Inserts a new user history row. If the row is successfully created
         * return the new rowId, otherwise return a -1 to indicate failure.
         *
         * @param obj
         * @return rowId or -1 if failed
         */

    public long insert(UserHistory obj) {
        // _id is not put, so the autoincrement key is assigned and returned; obj.id is ignored
        // here.
        ContentValues val = new ContentValues();
        val.put(KEY_USERID, obj.user_id);
        val.put(KEY_EVENTID, obj.event_id);
        val.put(KEY_LAT, obj.lat);
        val.put(KEY_LNG, obj.lng);
        val.put(KEY_DATE, obj.date);
        // SQLite stores a boolean as 1 or 0, which matches the == 1 test used when reading rows
        // back.
        val.put(KEY_TRANSMITTED, obj.transmitted);
        return database.insert(UserHistoryDatabaseHelper.DATABASE_TABLE, null, val);
    }

    public boolean update(UserHistory obj) {
        ContentValues val = new ContentValues();
        // The WHERE clause uses obj.id. A UserHistory that was never read from the table has id 0,
        // so its update matches no row and returns false.
        val.put(KEY_ROWID, obj.id);
        val.put(KEY_USERID, obj.user_id);
        val.put(KEY_EVENTID, obj.event_id);
        val.put(KEY_LAT, obj.lat);
        val.put(KEY_LNG, obj.lng);
        val.put(KEY_DATE, obj.date);
        val.put(KEY_TRANSMITTED, obj.transmitted);

        return database.update(UserHistoryDatabaseHelper.DATABASE_TABLE, val, KEY_ROWID + "="
                + obj.id, null) > 0;
    }

    public boolean delete(long rowId) {
        return database.delete(UserHistoryDatabaseHelper.DATABASE_TABLE, KEY_ROWID + "="
                + rowId, null) > 0;
    }

    public boolean deleteAll() {
        // insert never writes _id and autoincrement starts at 1, so in practice this removes every
        // row. It returns false when the table was already empty.
        return database.delete(UserHistoryDatabaseHelper.DATABASE_TABLE, KEY_ROWID + "<> 0", null) > 0 ;
    }
    public ArrayList<UserHistory> fetchAll() {
        // All columns are selected so that fillObjs can find each one by name.
        Cursor cur = database.query(UserHistoryDatabaseHelper.DATABASE_TABLE, new String[] {"*"}, null, null, null, null, null);

        ArrayList<UserHistory> objs = fillObjs(cur);
        cur.close();

        return objs;
    }

    public Cursor fetch(long rowId) throws SQLException {
        Cursor mCursor =
                database.query(true, UserHistoryDatabaseHelper.DATABASE_TABLE, new String[] {"*"}, KEY_ROWID + "=" + rowId, null, null, null, null, null);
        if (mCursor != null) {
            mCursor.moveToFirst();
        }
        return mCursor;
    }

    public UserHistory fetchObj(long rowId) {
        // If no row has this _id, fillObj returns a fresh UserHistory with default fields instead
        // of null, so a missing row cannot be detected by a null check.
        UserHistory obj = new UserHistory();
        Cursor cur = fetch(rowId);
        obj = fillObj(cur);
        cur.close();
        return obj;
    }

    public ArrayList<UserHistory> fillObjs(Cursor cur){
        ArrayList<UserHistory> objs = new ArrayList<UserHistory>();
        // moveToFirst rewinds the cursor, so it does not matter where the caller left it. An empty
        // cursor yields an empty list.
        if (cur.moveToFirst()) {
            do {
                UserHistory obj         = new UserHistory();
                obj.id                 = cur.getInt(cur.getColumnIndex(KEY_ROWID));
                obj.user_id            = cur.getInt(cur.getColumnIndex(KEY_USERID));
                obj.event_id           = cur.getInt(cur.getColumnIndex(KEY_EVENTID));
                obj.lat                 = cur.getString(cur.getColumnIndex(KEY_LAT));
                obj.lng               = cur.getString(cur.getColumnIndex(KEY_LNG));
                obj.date                = cur.getString(cur.getColumnIndex(KEY_DATE));
                // Any stored value other than 1 is read as false.
                obj.transmitted         = cur.getInt(cur.getColumnIndex(KEY_TRANSMITTED)) == 1;
                objs.add(obj);
            }while(cur.moveToNext());
        }
        return objs;
    }
    public UserHistory fillObj(Cursor cur){
        UserHistory obj = new UserHistory();
        // Every row is copied into the same object, so with several rows the last row's values
        // remain. fetchObj's cursor matches a single autoincrement _id and so holds at most one
        // row.
        if (cur.moveToFirst()) {
            do {
                obj.id                 = cur.getInt(cur.getColumnIndex(KEY_ROWID));
                obj.user_id            = cur.getInt(cur.getColumnIndex(KEY_USERID));
                obj.event_id           = cur.getInt(cur.getColumnIndex(KEY_EVENTID));
                obj.lat                 = cur.getString(cur.getColumnIndex(KEY_LAT));
                obj.lng               = cur.getString(cur.getColumnIndex(KEY_LNG));
                obj.date                = cur.getString(cur.getColumnIndex(KEY_DATE));
                obj.transmitted         = cur.getInt(cur.getColumnIndex(KEY_TRANSMITTED)) == 1;
            }while(cur.moveToNext());
        }
        return obj;
    }
}
