/*
 * Mirrors the tags_inactives table from a JSON payload and answers whether a node and tag pair is
 * listed there. After open(), loadFromJson replaces the table's contents with the array stored
 * under the table name, and isInactive checks a single pair. fetchAll returns every stored pair as
 * a cursor.
 */
package obrato.zenda3.masterfoods.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class InactivesDbAdapter {
	public static final String KEY_NODEID = "node_id";
	public static final String KEY_TAGID = "tag_id";
	
	private Context context = null;
	private DatabaseHelper dbHelper = null;
	private SQLiteDatabase database = null;

	public InactivesDbAdapter(Context context) {
		this.context = context;
	}

	public InactivesDbAdapter open() throws SQLException {
		dbHelper = new DatabaseHelper(context);
		database = dbHelper.getWritableDatabase();
		return this;
	}

	public void close() {
		dbHelper.close();
	}
	
	public long insert(int node_id, int tag_id) {
		ContentValues initialValues = createContentValues(node_id, tag_id);
		return database.insert(InactivesDatabaseHelper.DATABASE_TABLE, null, initialValues);
	}

	//load data from json
	public void loadFromJson(JSONObject json) throws JSONException {
		// Unlike the forms_tags and nodes_forms loaders, an empty array is accepted: the table is
		// cleared and stays empty.
		JSONArray arr = json.getJSONArray(InactivesDatabaseHelper.DATABASE_TABLE);
		
		this.deleteAll();
		for(int i = 0; i < arr.length(); i++) {
			JSONObject c = arr.getJSONObject(i);

			this.insert(c.getInt(KEY_NODEID), c.getInt(KEY_TAGID));
		}	
	}
	
	public boolean deleteAll() {
		// Rows whose node_id is 0 are kept; returns true only when at least one row was removed.
		return database.delete(InactivesDatabaseHelper.DATABASE_TABLE, KEY_NODEID + "<> 0",null) > 0;
	}
	

	
	public Cursor fetchAll() {
		String[] fields = { KEY_NODEID, KEY_TAGID };
		
		return database.query(InactivesDatabaseHelper.DATABASE_TABLE, fields,
				null, null, null, null, null);
	}
	
	/**
	 * Verifica si un PdV se encuentra como inactivo para esta cuenta
	 * @param node_id ID del PdV a verificar
	 * @param tag_id ID del Grupo al que pertenece el PdV a verificar
	 * @return true si se encuentra como inactivo
	 * @throws SQLException
	 */
	public boolean isInactive(int node_id, int tag_id) throws SQLException {
		// True when at least one matching pair exists; repeated pairs change nothing because the
		// query is DISTINCT and only the count is checked.
		String[] fields = { KEY_NODEID, KEY_TAGID };

		Cursor mCursor = database.query(true, InactivesDatabaseHelper.DATABASE_TABLE,
				fields, KEY_NODEID + "=" + node_id + " AND " + KEY_TAGID + "=" + tag_id, null, null, null, null, null);
		
		boolean inactive = mCursor.getCount() > 0;
		mCursor.close();
		return inactive;
	}
	
	private ContentValues createContentValues(int node_id, int tag_id) {
		ContentValues values = new ContentValues();
		values.put(KEY_NODEID, node_id);
		values.put(KEY_TAGID, tag_id);
		return values;
	}	
}
