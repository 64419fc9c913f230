/*
 * Maps Alert objects to rows of the alerts table and back. open() must run before any query
 * because every method uses the database field it sets, and close() releases the helper
 * afterwards. loadFromJson replaces the whole table with the server list. fetchAll and fetchObj
 * read rows back through fillObjs and fillObj, and update is the only write that sets readed_at.
 */
package obrato.zenda3.masterfoods.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import obrato.zenda3.masterfoods.model.Alert;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AlertDbAdapter {
	private DatabaseHelper dbHelper;
	private SQLiteDatabase database;
	private Context context;

	public final static String KEY_ROWID = "_id";
	public final static String KEY_SUBJECT = "subject";
	public final static String KEY_BODY = "body";
	public final static String KEY_READEDAT = "readed_at";

	public AlertDbAdapter(Context context) {
		this.context = context;
	}

	/**
	 * Builds a generic DatabaseHelper rather than AlertDatabaseHelper; the table name is read from
	 * the static constant, so the subclass is not instantiated here.
	 */
	public AlertDbAdapter open() throws SQLException {
		dbHelper = new DatabaseHelper(context);
		database = dbHelper.getWritableDatabase();
		return this;
	}

	public void close() {
		dbHelper.close();
	}

	/**
	 * readed_at is left out, so a newly inserted alert has a null read time; the result is the new
	 * row id, or -1 if SQLite rejects the row, for example on a duplicate _id.
	 */
	public long insert(Alert obj) {
		ContentValues val = new ContentValues();
		val.put(KEY_ROWID, obj.id);
		val.put(KEY_SUBJECT, obj.subject);
		val.put(KEY_BODY, obj.body);
		return database.insert(AlertDatabaseHelper.DATABASE_TABLE, null, val);
	}

	/**
	 * Rewrites every column, readed_at included, of the row whose _id equals obj.id; the result is
	 * true only if a row changed, so an unknown id gives false.
	 */
	public boolean update(Alert obj) {
		ContentValues val = new ContentValues();
		val.put(KEY_ROWID, obj.id);
		val.put(KEY_SUBJECT, obj.subject);
		val.put(KEY_BODY, obj.body);
		val.put(KEY_READEDAT, obj.readed_at);
		return database.update(AlertDatabaseHelper.DATABASE_TABLE, val, KEY_ROWID+"="+obj.id, null) > 0;
	}

	/**
	 * Expects an "alerts" array whose items carry id, subject and body. The table is emptied
	 * first, so a JSONException part-way leaves only the items before it. The returned count is
	 * the array length, not the number of inserts that succeeded.
	 */
	public int loadFromJson(JSONObject json) throws JSONException
	{
		JSONArray arr = json.getJSONArray("alerts");
		this.deleteAll();
		for (int i = 0; i < arr.length(); i++) 
		{
			JSONObject c = arr.getJSONObject(i);
			Alert obj = new Alert();
			obj.id = c.getInt("id");
			obj.subject = c.getString("subject");
			obj.body = c.getString("body");
			this.insert(obj);
		}
		return arr.length();
	}

	public boolean delete(long rowId) {
		return database.delete(AlertDatabaseHelper.DATABASE_TABLE, KEY_ROWID+"="+rowId, null) > 0;
	}

	/**
	 * Deletes every row whose _id is nonzero and returns false when nothing was deleted, for
	 * example on an already empty table.
	 */
	public boolean deleteAll() {
		
		return database.delete(AlertDatabaseHelper.DATABASE_TABLE, KEY_ROWID+"<> 0", null) > 0;
	}

	public ArrayList<Alert> fetchAll() {
		Cursor cur = database.query(AlertDatabaseHelper.DATABASE_TABLE, new String[] { "*" },
				null, null, null, null, null);
		ArrayList<Alert> objs = this.fillObjs(cur);
		cur.close();
		return objs;
	}

	public Cursor fetch(long rowId) throws SQLException {
		Cursor mCursor = database.query(true, AlertDatabaseHelper.DATABASE_TABLE,
				new String[] { "*" }, KEY_ROWID+"=" + rowId, null,
				null, null, null, null);
		if (mCursor != null) {
			mCursor.moveToFirst();
		}
		return mCursor;
	}
	
	public Alert fetchObj(long rowId) {
		Alert obj = new Alert();
		Cursor cur = this.fetch(rowId);
		obj = this.fillObj(cur);
		cur.close();
		return obj;
	}
	public ArrayList<Alert> fillObjs(Cursor cur){
		ArrayList<Alert> objs = new ArrayList<Alert>();
		if (cur.moveToFirst()){ //Aquí se posiciona en la primera fila de resultados y comprueba si hay valores.
			do { //Recorre todas las filas el cursor
				Alert obj = new Alert();
				obj.id = cur.getInt(cur.getColumnIndex(KEY_ROWID)); // Asignamos en una variable de tipo entero el valor de la columna de la Base de Datos
				obj.subject = cur.getString(cur.getColumnIndex(KEY_SUBJECT));
				obj.body = cur.getString(cur.getColumnIndex(KEY_BODY));
				obj.readed_at= cur.getString(cur.getColumnIndex(KEY_READEDAT));
				objs.add(obj);
				
			} while(cur.moveToNext()); //Pasamos a la siguiente fila y si no hay valores finaliza.
		}
		return objs;
	}
	/**
	 * Walks every row of the cursor and overwrites the same object each time, so the last row
	 * wins; with no rows it returns an Alert with default fields.
	 */
	public Alert fillObj(Cursor cur){
		Alert obj = new Alert();
		if (cur.moveToFirst()){ //Aquí se posiciona en la primera fila de resultados y comprueba si hay valores.
			do { //Recorre todas las filas el cursor
				obj.id = cur.getInt(cur.getColumnIndex(KEY_ROWID)); // Asignamos en una variable de tipo entero el valor de la columna de la Base de Datos
				obj.subject = cur.getString(cur.getColumnIndex(KEY_SUBJECT));
				obj.body = cur.getString(cur.getColumnIndex(KEY_BODY));
				obj.readed_at= cur.getString(cur.getColumnIndex(KEY_READEDAT));
				
			} while(cur.moveToNext()); //Pasamos a la siguiente fila y si no hay valores finaliza.
		}
		return obj;
	}
}
