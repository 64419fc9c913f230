/*
 * Keeps the exhibitor_states table of id and name pairs in step with the server and reads it back
 * as ExhibitorState objects. A caller must call open() first: it creates a DatabaseHelper from the
 * stored Context and keeps its writable SQLiteDatabase in the database field. Every other method
 * uses that field and throws a NullPointerException if open() has not run. loadFromJson replaces
 * the table's contents with the entries of a JSON array, fetchAll and fetchObj turn cursor rows
 * into objects through fillObjs and fillObj, and close() releases the helper. Each write builds
 * its column values through createContentValues.
 */
package obrato.zenda3.masterfoods.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import obrato.zenda3.masterfoods.model.ExhibitorState;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ExhibitorStatesDbAdapter {

    // Database fields
    public static final String KEY_ROWID = "_id";
    public static final String KEY_NAME = "name";

    // Database table
    private static final String DATABASE_TABLE = "exhibitor_states";

    // Instancias de la clase DBHelper y SQLiteDatabase

    private Context context;
    /**
     * Set only by open() and null until then, so every query or write depends on open() having
     * run.
     */
    private SQLiteDatabase database;
    /**
     * Kept so that close() can release what open() created; calling close() before open() finds it
     * null.
     */
    private DatabaseHelper dbHelper;


    /**
     * Constructor - takes the context to allow the database to be
     * opened/created
     *
     * @param c Contexto
     */


    // -------------------------- Constructor de la clase -----------------------------------------------------------------
    public ExhibitorStatesDbAdapter(Context c) {
       this.context  = c;
    }

    // -------------------------- Constructor de la clase -----------------------------------------------------------------

    /**
     *
     * @return el objeto de la clase
     * @throws SQLException
     */
    // -------------------------- Open() -----------------------------------------------------------------
    public ExhibitorStatesDbAdapter open() throws SQLException {
        /*

        Instanciamos la clase DatabaseHelper y abrimos la base de datos en modo escritura
         */

        dbHelper = new DatabaseHelper(context);
        database = dbHelper.getWritableDatabase();

        return this;
    }
    // -------------------------- Open() -----------------------------------------------------------------




    // -------------------------- close() -----------------------------------------------------------------
    /**
     *  close() Cierra el acceso a la base de datos.
     */
    public void close() {
        dbHelper.close();
    }

    // -------------------------- close() -----------------------------------------------------------------


    // -------------------------- insert() -----------------------------------------------------------------
    /**
     *
     * insert() - Crea un objeto nuevo del tipo.
     *
     * @param name
     *            descripción
     * @return Integer - El ID de la nueva fila insertada, o -1 en caso de error
     */
    public long insert(String name) {


        ContentValues initialValues = createContentValues(0,name);

        return database.insert(DATABASE_TABLE, null, initialValues);
    }

    /**
     * Same as insert(name), but passes the caller's id so the row keeps that id; an id of 0 or
     * less is dropped by createContentValues. Returns the new row id, or -1 on failure, as
     * SQLiteDatabase.insert does.
     */
    public long insert(String name, long id) {

        ContentValues initialValues = createContentValues(id,name);

        return database.insert(DATABASE_TABLE, null, initialValues);
    }

    // -------------------------- insert() -----------------------------------------------------------------


    // -------------------------- update() -----------------------------------------------------------------
    /**
     * update() - Actualiza un objeto
     *
     * @param rowId
     *            - ID de fila a actualizar
     * @param name
     *            - Nuevo nombre del objeto
     * @return boolean - false si falla la actualizacion
     */
    public boolean update(long rowId, String name) {
        ContentValues args;

        // Because rowId is above 0 for any real row, the values also set _id to rowId, rewriting
        // the key with the value it already has.
        args = createContentValues(rowId, name);

        // True only when at least one row matched the id; an unknown id matches 0 rows and gives
        // false.
        return database.update(DATABASE_TABLE, args,
                KEY_ROWID + "=" + rowId, null) > 0;
    }
    // -------------------------- update() -----------------------------------------------------------------


    public void loadFromJson(JSONObject json) throws JSONException {
        JSONArray arr = json.getJSONArray("exhibitor_states");
        // The old rows are deleted only after getJSONArray succeeds, so a missing exhibitor_states
        // key throws before anything is deleted. An exception later in the loop leaves the rows
        // inserted so far, because no transaction spans these steps.
        this.deleteAll();
        for (int i = 0; i < arr.length(); i++) {
            JSONObject c = arr.getJSONObject(i);

            // The server's id is kept as the row id, so later lookups by id match the server's
            // values; for example {"id": 4, "name": "x"} becomes the row with _id 4.
            this.insert(c.getString("name"), c.getInt("id"));
        }
    }

    public void queryValues(String q){
        // Runs the caller's SQL text unchanged; execSQL returns nothing, so no result of the
        // statement reaches the caller.
        database.execSQL(q);
    }

    // -------------------------- delete() -----------------------------------------------------------------
    /**
     * delete() - Elimina un objeto por su ID
     *
     * @param rowId
     *            - ID del objeto a eliminar
     * @return boolean - false en caso de falla al eliminar el objeto
     */
    public boolean delete(long rowId) {

        return database.delete(DATABASE_TABLE, KEY_ROWID + "=" + rowId,
                null) > 0;
    }
    // -------------------------- delete() -----------------------------------------------------------------



    public boolean deleteAll() {

        // Removes every row whose _id is not 0, while rows with _id 0 or NULL stay. Returns true
        // only if at least one row was deleted, so an already empty table gives false.
        return database.delete(DATABASE_TABLE, KEY_ROWID + "<> 0",
                null) > 0;
    }



    // --------------------------fetchAll() --------------------------------------------------------
    /**
     * fetchAll() - Retorna una lista con todos los objetos de la base de datos.
     *
     * @return ArrayList - Lista con todos los elementos de la tabla.
     */
    public ArrayList<ExhibitorState> fetchAll() {
        Cursor cur;
        cur = database.query(DATABASE_TABLE, new String[]{
                KEY_ROWID, KEY_NAME}, null, null, null, null, null);
        ArrayList<ExhibitorState> objs;
        // With no WHERE or ORDER BY, the list holds all rows in the order SQLite returns them; an
        // empty table gives an empty list.
        objs = fillObjs(cur);
        cur.close();
        return objs;
    }
    // --------------------------fetchAll() ----------------------------------------------------------

    // --------------------------fetch() -------------------------------------------------------------
    /**
     * fetch() - Retorna un Cursor con el objeto solicitado
     *
     * @param rowId
     *            - ID del objeto solicitado.
     * @return cursor - Cursor con el objeto solicitado en la tabla. Si no se
     *         encuentra el objeto el cursor queda vacio.
     * @throws SQLException
     */
    public Cursor fetch(long rowId) throws SQLException {

        Cursor mCursor;

        mCursor = database.query(true, DATABASE_TABLE,
                new String[]{KEY_ROWID, KEY_NAME}, KEY_ROWID
                        + "=" + rowId, null, null, null, null, null);

        // Moves to the matching row so a caller can read columns directly; with no match
        // moveToFirst returns false and the cursor stays empty.
        if (mCursor != null) {
            mCursor.moveToFirst();
        }

        return mCursor;
    }


    public ExhibitorState fetchObj(long rowId) {

        ExhibitorState o;
        // This object is replaced by the result of fillObj below, which creates its own new
        // object.
        o = new ExhibitorState();

        Cursor cur;
        cur = this.fetch(rowId);

        // fillObj calls moveToFirst again, so the positioning done by fetch does not matter here;
        // an unknown rowId yields an ExhibitorState with default field values.
        o = fillObj(cur);
        cur.close();


        return o;
    }


    public ArrayList<ExhibitorState> fillObjs(Cursor cur) {

        ArrayList<ExhibitorState> objs;
        objs = new ArrayList<ExhibitorState>();


        // moveToFirst is false on an empty cursor, so no object is built and the list stays empty.
        if (cur.moveToFirst()) {

            do {
                ExhibitorState o;
                o = new ExhibitorState();

                o.id = cur.getInt(cur.getColumnIndex(KEY_ROWID));

                o.name = cur.getString(cur.getColumnIndex(KEY_NAME));

                objs.add(o);

            } while (cur.moveToNext());

        }


        return objs;
    }

    public ExhibitorState fillObj(Cursor cur) {

        ExhibitorState o;
        o = new ExhibitorState();

        // Every row writes into the same object, so with several rows the last row's values are
        // returned; with no rows the fresh object is returned unchanged.
        if (cur.moveToFirst()) {

            do {

                o.id = cur.getInt(cur.getColumnIndex(KEY_ROWID));

                o.name = cur.getString(cur.getColumnIndex(KEY_NAME));


            } while (cur.moveToNext());

        }


        return o;
    }


    // --------------------------fetch() ----------------------------------------------------------- -------------------------------------------------------------


    // ------------------------------ createContentValues() ------------------------------------------------------------
    /**
     * createContentValues - Crea un ContentValues con los valores de insercion a la base de datos.
     *
     * @param name
     *            - Nombre del objeto nuevo.
     * @return ContentValues - Objeto ContentValues con los datos para el insert
     */
    private ContentValues createContentValues(long rowId, String name) {
        ContentValues values = new ContentValues();

        // A rowId of 0 or less leaves _id out so the database decides it; the one-argument insert
        // always passes 0 here.
        if (rowId > 0) {
            values.put(KEY_ROWID, rowId);
        }
        values.put(KEY_NAME, name);


        return values;
    }
    // ------------------------------- createContentValues() -----------------------------------------------------------
}
