/*
 * Keeps the forms_tags table, which links a form id to a tag id with text max and min values and
 * an ordering, in step with a JSON payload. A caller builds the adapter with a Context, calls
 * open() to create a DatabaseHelper and get a writable database, then uses loadFromJson or insert,
 * and finally close(). loadFromJson clears the table through deleteAll before inserting every
 * array entry, so the table ends up holding only the latest payload.
 */
package obrato.zenda3.masterfoods.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FormTagDbAdapter {

	/**
	 * Column names; KEY_MAXVAL, KEY_MINVAL and KEY_ORDERING are also the JSON keys read in
	 * loadFromJson, while the two ids are read from form_id and tag_id instead.
	 */
	public static final String KEY_IDFORM = "id_form";
	public static final String KEY_IDTAG = "id_tag";
	public static final String KEY_MAXVAL = "maxval";
	public static final String KEY_MINVAL = "minval";
	public static final String KEY_ORDERING = "ordering";

	private static final String DATABASE_TABLE = "forms_tags";

	/**
	 * context comes from the constructor; dbHelper and database stay null until open() runs, so
	 * open() must come before any insert, load, delete or close call.
	 */
	private Context context = null;
	private DatabaseHelper dbHelper = null;
	private SQLiteDatabase database = null;

	public FormTagDbAdapter(Context context) {
		this.context = context;
	}

	public FormTagDbAdapter open() throws SQLException {
		dbHelper = new DatabaseHelper(context);
		database = dbHelper.getWritableDatabase();
		return this;
	}

	public void close() {
		dbHelper.close();
	}

	/**
	 * Returns the new row id from SQLiteDatabase.insert, or -1 when the insert fails.
	 */
	public long insert(int id_form, int id_tag, String maxval, String minval, int ordering) {
		ContentValues initialValues = createContentValues(id_form, id_tag, maxval, minval, ordering);
		return database.insert(DATABASE_TABLE, null, initialValues);
	}

	//load data from json
	public void loadFromJson(JSONObject json) throws JSONException, Exception {
		// The table name doubles as the payload key; a missing key throws JSONException before
		// anything is deleted.
		JSONArray arr = json.getJSONArray(DATABASE_TABLE);

		// An empty array is rejected before deleteAll, so the existing rows survive when the
		// payload carries nothing.
		if (arr.length() == 0)
			throw new Exception("No hay datos disponibles");

		// Rows are cleared first so a second load does not duplicate entries; entries are inserted
		// one at a time, so a JSONException partway through leaves only the earlier entries
		// stored.
		this.deleteAll();
		for (int i = 0; i < arr.length(); i++) {
			JSONObject c = arr.getJSONObject(i);

			this.insert(c.getInt("form_id"), c.getInt("tag_id"), c.getString(KEY_MAXVAL), c.getString(KEY_MINVAL), c.getInt(KEY_ORDERING));
		}
	}

	public boolean deleteAll() {
		// Deletes only rows whose id_tag is not 0, so rows with id_tag 0 or null stay; returns
		// true only when at least one row was removed.
		return database.delete(DATABASE_TABLE, KEY_IDTAG + "<> 0", null) > 0;
	}

	private ContentValues createContentValues(int id_form, int id_tag, String maxval, String minval, int ordering) {
		ContentValues values = new ContentValues();
		values.put(KEY_IDTAG, id_tag);
		values.put(KEY_IDFORM, id_form);
		values.put(KEY_MAXVAL, maxval);
		values.put(KEY_MINVAL, minval);
		values.put(KEY_ORDERING, ordering);
		return values;
	}


	
}
