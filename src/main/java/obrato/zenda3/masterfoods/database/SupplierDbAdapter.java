/*
 * Keeps the local suppliers table in step with the server list and reads it back as Supplier
 * objects. open() must run before any other method because it sets the shared database field.
 * loadFromJson clears the table and reinserts each supplier under its server id; fetchAll turns
 * the rows into a list through fillObjs.
 */
package obrato.zenda3.masterfoods.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import obrato.zenda3.masterfoods.model.Supplier;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Contiene todas las consultas para la tabla de Proveedores.
 */
public class SupplierDbAdapter {
	public static final String DATABASE_TABLE = "suppliers";

	// Nombres de las columnas en la Base de Datos
	public static final String KEY_ROWID = "_id";
	public static final String KEY_NAME = "name";

	private Context context = null;
	private DatabaseHelper dbHelper = null;
	private SQLiteDatabase database = null;

	public SupplierDbAdapter(Context context) {
		this.context = context;
	}

	public SupplierDbAdapter open() throws SQLException {
		dbHelper = new DatabaseHelper(context);
		database = dbHelper.getWritableDatabase();
		return this;
	}

	public void close() {
		dbHelper.close();
	}

	/**
	 * A positive rowId is stored as _id, so the local id matches the server's; 0 lets SQLite
	 * assign it.
	 */
	public long insert(String name, long rowId) {
		ContentValues initialValues = createContentValues(rowId, name);
		return database.insert(DATABASE_TABLE, null, initialValues);
	}

	/**
	 * Needs a "suppliers" array of objects with id and name; a supplier with id 4 becomes row 4.
	 * The table is cleared first, so a missing field stops the loop with only the earlier items
	 * stored.
	 */
	public void loadFromJson(JSONObject json) throws JSONException {
		JSONArray arr = json.getJSONArray(DATABASE_TABLE);
		this.deleteAll();
		for (int i = 0; i < arr.length(); i++) {
			JSONObject c = arr.getJSONObject(i);
			this.insert(c.getString(KEY_NAME), c.getInt("id"));
		}
	}

	public boolean deleteAll() {
		return database.delete(DATABASE_TABLE, KEY_ROWID + "<> 0", null) > 0;
	}

	/**
	 * Obtiene todos los Proveedores disponibles
	 */
	public ArrayList<Supplier> fetchAll() {
		Cursor cur = database.query(DATABASE_TABLE, new String[] { KEY_ROWID, KEY_NAME }, null, null, null, null, null);
		ArrayList<Supplier> objs = this.fillObjs(cur);
		cur.close();
		return objs;
	}

	/**
	 * One Supplier per row in cursor order; an empty cursor gives an empty list.
	 */
	public ArrayList<Supplier> fillObjs(Cursor cur) {
		ArrayList<Supplier> objs = new ArrayList<Supplier>();
		if (cur.moveToFirst()) {
			do {
				Supplier obj = new Supplier();
				obj.id = cur.getInt(cur.getColumnIndex(KEY_ROWID));
				obj.name = cur.getString(cur.getColumnIndex(KEY_NAME));
				objs.add(obj);
			} while (cur.moveToNext());
		}
		return objs;
	}

	/**
	 * _id is written only for a positive rowId.
	 */
	private ContentValues createContentValues(long rowId, String name) {
		ContentValues values = new ContentValues();
		if (rowId > 0) {
			values.put(KEY_ROWID, rowId);
		}
		values.put(KEY_NAME, name);
		return values;
	}
}
