/*
 * Stores the named options that belong to each form and reads them back per form. open() must be
 * called first to set the shared database field, and close() releases the helper. loadFromJson
 * replaces the whole table from a "custom_values" array. fetchByIdForm returns the options of one
 * form as CustomValue objects built by fillObjs.
 */
package obrato.zenda3.masterfoods.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import obrato.zenda3.masterfoods.model.CustomValue;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Contiene todas las consultas para la tabla de valores personalizados.
 */
public class CustomValuesDbAdapter {
	// Llama al constructor de la tabla
	private DatabaseHelper dbHelper;
	// Genera un objeto para ejecutar las queries
	private SQLiteDatabase database;
	private Context context;

	// Nombres de las columnas en la Base de Datos
	public final static String KEY_ROWID = "_id";
	public final static String KEY_NAME = "name";
	public final static String KEY_FORMULARIOID = "formulario_id";

	// Constructor que inicializa las variables
	public CustomValuesDbAdapter(Context context) {
		this.context = context;
	}

	public CustomValuesDbAdapter open() throws SQLException {
		dbHelper = new DatabaseHelper(context);
		database = dbHelper.getWritableDatabase();
		return this;
	}

	public void close() {
		dbHelper.close();
	}

	/**
	 * The row id comes from the caller, since this table has no autoincrement; the result is the
	 * SQLite row id, or -1 if the insert fails.
	 */
	public long insert(int rowId, int formulario_id, String name) {
		ContentValues initialValues = createContentValues(rowId, formulario_id, name);

		return database.insert(CustomValuesDatabaseHelper.DATABASE_TABLE, null, initialValues);
	}
	

	/**
	 * Matches on _id alone, and because _id may repeat in this table, every row with that id is
	 * rewritten, its formulario_id included.
	 */
	public boolean update(long rowId, int formulario_id, String name) {
		ContentValues updateValues = createContentValues(rowId, formulario_id, name);
		return database.update(CustomValuesDatabaseHelper.DATABASE_TABLE, updateValues, KEY_ROWID+"="+rowId, null) > 0;
	}

	public void loadFromJson(JSONObject json) throws JSONException
	{
		JSONArray arr = json.getJSONArray("custom_values");
		this.deleteAll();
		for (int i = 0; i < arr.length(); i++) 
		{
			JSONObject c = arr.getJSONObject(i);
			// The JSON key is form_id while the column is formulario_id; each item must also carry
			// id and name, or a JSONException is thrown after the table has already been cleared.
			this.insert(c.getInt("id"), c.getInt("form_id"), c.getString("name"));
		}
	}

	public boolean delete(long rowId) {
		return database.delete(CustomValuesDatabaseHelper.DATABASE_TABLE, KEY_ROWID+"="+rowId, null) > 0;
	}

	/**
	 * Removes every row whose _id is nonzero; the result is false when no row was removed.
	 */
	public boolean deleteAll() {
		
		return database.delete(CustomValuesDatabaseHelper.DATABASE_TABLE, KEY_ROWID+"<> 0", null) > 0;
	}

	/**
	 * Selects only _id and name, so the returned objects carry no form id; the int form id is
	 * concatenated into the WHERE clause.
	 */
	public ArrayList<CustomValue> fetchByIdForm(int id_formulario) {
		Cursor cur = database.query(CustomValuesDatabaseHelper.DATABASE_TABLE, new String[] { KEY_ROWID,
				KEY_NAME }, KEY_FORMULARIOID+"= "+ id_formulario, null, null, null, null);
		ArrayList<CustomValue> objs = this.fillObjs(cur);
		cur.close();
		return objs;
	}
	
	public ArrayList<CustomValue> fillObjs(Cursor cur){
		ArrayList<CustomValue> objs = new ArrayList<CustomValue>();
		if (cur.moveToFirst()){ //Aquí se posiciona en la primera fila de resultados y comprueba si hay valores.
			do { //Recorre todas las filas el cursor
				CustomValue obj = new CustomValue();
				obj.id = cur.getInt(cur.getColumnIndex(KEY_ROWID)); // Asignamos en una variable de tipo entero el valor de la columna de la Base de Datos
				obj.name = cur.getString(cur.getColumnIndex(KEY_NAME));
				objs.add(obj);
				
			} while(cur.moveToNext()); //Pasamos a la siguiente fila y si no hay valores finaliza.
		}
		return objs;
	}
	
	/**
	 * Keeps only the last row's values in a single object; an empty cursor returns a CustomValue
	 * with default fields.
	 */
	public CustomValue fillObj(Cursor cur){
		CustomValue obj = new CustomValue();
		if (cur.moveToFirst()){ //Aquí se posiciona en la primera fila de resultados y comprueba si hay valores.
			do { //Recorre todas las filas el cursor
				obj.id = cur.getInt(cur.getColumnIndex(KEY_ROWID)); // Asignamos en una variable de tipo entero el valor de la columna de la Base de Datos
				obj.name = cur.getString(cur.getColumnIndex(KEY_NAME));
				
			} while(cur.moveToNext()); //Pasamos a la siguiente fila y si no hay valores finaliza.
		}
		return obj;
	}

	/**
	 * _id is written only when rowId is positive, while formulario_id and name are always written.
	 */
	private ContentValues createContentValues(long rowId, int formulario_id, String name) {
		ContentValues values = new ContentValues();
		if (rowId > 0) {
			values.put(KEY_ROWID, rowId);
		}
		values.put(KEY_FORMULARIOID, formulario_id);
		values.put(KEY_NAME, name);
		return values;
	}
}
