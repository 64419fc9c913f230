/*
 * Reads and writes the justifications list, turning rows into Justification objects. After open(),
 * loadFromJson replaces the table with the payload's entries while keeping their ids, fetchAll and
 * fetchObj build objects from cursors through fillObjs and fillObj, and getIdByName maps a shown
 * name back to its id. insert, update and delete work on single rows by _id.
 */
package obrato.zenda3.masterfoods.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import obrato.zenda3.masterfoods.model.Justification;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JustificationDbAdapter {
	public static final String KEY_ROWID = "_id";
	public static final String KEY_NAME = "name";
	
	private Context context = null;
	private DatabaseHelper dbHelper = null;
	private SQLiteDatabase database = null;

	public JustificationDbAdapter(Context context) {
		this.context = context;
	}
	
	public JustificationDbAdapter open() throws SQLException {
		dbHelper = new DatabaseHelper(context);
		database = dbHelper.getWritableDatabase();
		return this;
	}
	
	public void close() {
		dbHelper.close();
	}
	
	/**
	 * Passes row id 0 so _id is left out and SQLite assigns it.
	 */
	public long insert(String name) {
		ContentValues initialValues = createContentValues(0, name);
		return database.insert(JustificationDatabaseHelper.DATABASE_TABLE, null, initialValues);
	}

	/**
	 * A positive rowId is stored as _id; if that id is already taken the insert fails and returns
	 * -1.
	 */
	public long insert(String name, long rowId) {
		ContentValues initialValues = createContentValues(rowId, name);
		return database.insert(JustificationDatabaseHelper.DATABASE_TABLE, null, initialValues);
	}
		
	/**
	 * Returns true only when a row with that _id existed and was changed.
	 */
	public boolean update(long rowId, String name) {
		ContentValues updateValues = createContentValues(rowId, name);
		return database.update(JustificationDatabaseHelper.DATABASE_TABLE, updateValues, KEY_ROWID + "=" + rowId, null) > 0;
	}
		
	//load data from json
	public void loadFromJson(JSONObject json) throws JSONException {
		JSONArray arr = json.getJSONArray(JustificationDatabaseHelper.DATABASE_TABLE);
		
		// Cleared first, then each entry is inserted with its JSON id as _id, so local ids match
		// the payload; an id of 0 or less gets an assigned id instead.
		this.deleteAll();
		for(int i = 0; i < arr.length(); i++) {
			JSONObject c = arr.getJSONObject(i);

			this.insert(c.getString(KEY_NAME), c.getInt("id"));
		}
	}
	
	public boolean delete(long rowId) {
		return database.delete(JustificationDatabaseHelper.DATABASE_TABLE, KEY_ROWID + "=" + rowId, null) > 0;
	}
	
	public boolean deleteAll() {
		return database.delete(JustificationDatabaseHelper.DATABASE_TABLE, KEY_ROWID + "<> 0", null) > 0;
	}
	
	/**
	 * Obtiene todas las Justificaciones disponibles
	 */
	public ArrayList<Justification> fetchAll() {
		String[] fields = { KEY_ROWID, KEY_NAME };
		
		Cursor cur = database.query(JustificationDatabaseHelper.DATABASE_TABLE, fields,
				null, null, null, null, null);
		
		ArrayList<Justification> objs = fillObjs(cur);
		cur.close();
		
		return objs;
	}
	
	/**
	 * The cursor is moved to the first row before it is returned.
	 */
	public Cursor fetch(long rowId) throws SQLException {
		String[] fields = { KEY_ROWID, KEY_NAME };

		Cursor mCursor = database.query(true, JustificationDatabaseHelper.DATABASE_TABLE,
				fields, KEY_ROWID + "=" + rowId, null, null, null, null, null);
		
		if (mCursor != null) {
			mCursor.moveToFirst();
		}
		
		return mCursor;
	}
	
	public Justification fetchObj(long rowId) {
		Justification obj = new Justification();
		// fillObj moves the cursor to its first row again itself; with no matching row the result
		// is a Justification with default field values.
		Cursor cur = fetch(rowId);
		
		obj = fillObj(cur);
		cur.close();
		return obj;
	}
	
	/**
	 * Llena un arreglo con todos los datos existentes
	 */
	public ArrayList<Justification> fillObjs(Cursor cur) {
		ArrayList<Justification> objs = new ArrayList<Justification>();
		if (cur.moveToFirst()) {
			do {
				Justification obj = new Justification();
				obj.id = cur.getInt(cur.getColumnIndex("_id"));
				obj.name = cur.getString(cur.getColumnIndex("name"));
				objs.add(obj);

			} while (cur.moveToNext());

		}
		
		return objs;
	}
	
	/**
	 * Obtiene una justificación
	 */
	public Justification fillObj(Cursor cur) {
		Justification obj = new Justification();
		if (cur.moveToFirst()) {
			do {
				obj.id = cur.getInt(cur.getColumnIndex("_id"));
				obj.name = cur.getString(cur.getColumnIndex("name"));
				
			} while (cur.moveToNext());

		}
		
		return obj;
	}
	
	/**
	 * Obtiene el ID de una Justificación según su nombre
	 * @param name Nombre de la Justificación
	 */
	public String getIdByName(String name) {
		String[] fields = { KEY_ROWID };
		
		Cursor mCursor = database.query(true, JustificationDatabaseHelper.DATABASE_TABLE,
				fields, KEY_NAME + "= ?", new String[] { String.valueOf(name) }, null, null, null, null);
		
		String id = "";
		if (mCursor != null) {
			if (mCursor.moveToFirst()){
				id = mCursor.getString(mCursor.getColumnIndex("_id"));
			}
			mCursor.close();
		}
		return id;
	}
	
	/**
	 * A rowId of 0 or below leaves _id out, so inserts get an assigned id and updates change only
	 * name.
	 */
	private ContentValues createContentValues(long rowId, String name) {
		ContentValues values = new ContentValues();
		if (rowId > 0) values.put(KEY_ROWID, rowId);
		
		values.put(KEY_NAME, name);
		return values;
	}
}
