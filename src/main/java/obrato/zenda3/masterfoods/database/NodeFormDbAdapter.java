/*
 * Keeps the nodes_forms pairs in step with a JSON payload. After open(), loadFromJson rejects an
 * empty array, otherwise clears the table and inserts each node_id and form_id pair; fetchAll then
 * returns every distinct row.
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

public class NodeFormDbAdapter {

	public static final String KEY_IDNODE = "id_node";
	public static final String KEY_IDFORM = "id_form";
	public static final String KEY_COMPLETO = "completo";

	private Context context = null;
	private DatabaseHelper dbHelper = null;
	private SQLiteDatabase database = null;

	public NodeFormDbAdapter(Context context) {
		this.context = context;
	}

	public NodeFormDbAdapter open() throws SQLException {
		dbHelper = new DatabaseHelper(context);
		database = dbHelper.getWritableDatabase();
		return this;
	}

	public void close() {
		dbHelper.close();
	}

	/**
	 * completo is not written, so new rows take the default of 0 declared in
	 * NodeFormDatabaseHelper.
	 */
	public long insert(int id_node, int id_form) {
		ContentValues initialValues = createContentValues(id_node, id_form);
		return database.insert(NodeFormDatabaseHelper.DATABASE_TABLE, null, initialValues);
	}

	//load data from json
	public void loadFromJson(JSONObject json) throws JSONException, Exception {
		JSONArray arr = json.getJSONArray(NodeFormDatabaseHelper.DATABASE_TABLE);

		// Throwing before deleteAll leaves the previous pairs in place when the array is empty.
		if (arr.length() == 0)
			throw new Exception("No hay formularios disponibles");

		this.deleteAll();
		for (int i = 0; i < arr.length(); i++) {
			JSONObject c = arr.getJSONObject(i);

			this.insert(c.getInt("node_id"), c.getInt("form_id"));
		}
	}

	public boolean deleteAll() {
		// Rows whose id_node is 0 are kept; true only when something was removed.
		return database.delete(NodeFormDatabaseHelper.DATABASE_TABLE, KEY_IDNODE + "<> 0", null) > 0;
	}

	public Cursor fetchAll() throws SQLException {
		// DISTINCT over all columns folds repeated pairs into one row, and the cursor is moved to
		// its first row.
		Cursor mCursor = database.query(true, NodeFormDatabaseHelper.DATABASE_TABLE, new String[] { "*" }, null, null, null, null, null, null);

		if (mCursor != null) {
			mCursor.moveToFirst();
		}
		return mCursor;
	}

	private ContentValues createContentValues(int id_node, int id_form) {
		ContentValues values = new ContentValues();
		values.put(KEY_IDNODE, id_node);
		values.put(KEY_IDFORM, id_form);

		return values;
	}
}
