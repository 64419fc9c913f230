/*
 * Wraps a writable SQLite handle around the suppliers_tags table, which links a supplier id to a
 * tag id and a name. A caller builds it with a Context, calls open() before any read or write, and
 * calls close() when done. Every other method uses the database field that open() sets.
 * loadFromJson replaces the whole table from a JSON array, mapping supplier_id to id and tag_id to
 * referencia_id. The fetch methods return Cursors already moved to their first row.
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

public class SupplierTagDbAdapter {	
	public static final String KEY_ROWID = "_id";
	public static final String KEY_ID = "id";
    public static final String KEY_REFERENCIAID = "referencia_id";
	public static final String KEY_NAME = "name";		

	/**
	 * database and dbHelper stay null until open() runs, so calling close() or any query before
	 * open() throws NullPointerException.
	 */
	private Context context;
    private SQLiteDatabase database;
    private DatabaseHelper dbHelper;		

	public SupplierTagDbAdapter(Context context) {
		this.context = context;		
	}

	public SupplierTagDbAdapter open() throws SQLException {
		dbHelper = new DatabaseHelper(context);
		database = dbHelper.getWritableDatabase();
		return this;
	}

    public void close() {
		dbHelper.close();
	}
    /**
	 * Inserts a new supplier tag row. If the row is successfully created
	 * return the new rowId, otherwise return a -1 to indicate failure.
	 * 
	 * @param id
	 * @param referencia_id
     * @param name
	 * @return rowId or -1 if failed
	 */

    public long insert(String id, String referencia_id, String name) {
        // A rowId of 0 keeps _id out of the values, so the row is written without an explicit _id.
        ContentValues initialValues = createContentValues(0, id, referencia_id, name);
        return database.insert("suppliers_tags", null, initialValues);
    }

    /**
     * Same as the three-argument insert, except that the given _id is written when it is above 0.
     */
    public long insert(String id, String referencia_id, String name, long _id)  {
        ContentValues initialValues = createContentValues(_id, id,referencia_id, name);
        return database.insert("suppliers_tags", null, initialValues);
    }

	public boolean update(long rowId, String id, String referencia_id, String name) {
		// The values include _id only when rowId > 0, which sets the key to its current value. The
		// other three columns are always overwritten, even with null.
		ContentValues updateValues = createContentValues(rowId, id, referencia_id, name);

		// Returns true when at least one row with that _id was changed.
		return database.update("suppliers_tags", updateValues, KEY_ROWID
				+ "=" + rowId, null) > 0;
	}

    public void loadFromJson(JSONObject json) throws JSONException{
        JSONArray arr = json.getJSONArray("suppliers_tags");
        // The table is cleared before any insert runs, so a JSONException on a later element
        // leaves only the rows inserted before it.
        deleteAll();
        for(int i = 0 ; i < arr.length();  i++){
            JSONObject c   =  arr.getJSONObject(i);
            // Each element needs supplier_id, tag_id and name, or getString throws. For example,
            // {supplier_id:"5", tag_id:"9", name:"x"} is stored as id 5, referencia_id 9, name x.
            insert(c.getString("supplier_id"), c.getString("tag_id"), c.getString("name"));
        }

    }

	public boolean delete(long rowId) {
		return database.delete("suppliers_tags", KEY_ROWID + "="
				+ rowId, null) > 0;
	}

    public boolean deleteAll() {
        // Removes every row whose _id is not 0. Returns false when nothing was deleted, for
        // example when the table is empty.
        return database.delete("suppliers_tags", KEY_ROWID + "<> 0", null) > 0 ;
    }

	public Cursor fetchAll() {
		// Only _id and name are projected, so this cursor cannot be used to read id or
		// referencia_id.
		return database.query("suppliers_tags", new String[] { KEY_ROWID, KEY_NAME }, null, null, null, null, null);
	}

	public Cursor fetch(long rowId) throws SQLException {
		Cursor mCursor =
                database.query(true, "suppliers_tags", new String[] {KEY_ROWID,
                                KEY_ID, KEY_REFERENCIAID, KEY_NAME }, KEY_ROWID + "=" + rowId, null, null, null,
						null, null);
		// When no row matches, moveToFirst returns false and the cursor has no row, so callers
		// must check getCount before reading columns.
		if (mCursor != null) {
			mCursor.moveToFirst();
		}
		return mCursor;
	}

    public Cursor getByTagId(String referencia_id) {
        // bind the value instead of concatenating it; a null id matches nothing
        String selection = referencia_id == null ? KEY_REFERENCIAID + "= NULL" : KEY_REFERENCIAID + "= ?";
        // selectionArgs is null exactly when the selection has no ? placeholder, which keeps
        // placeholders and arguments in step.
        String[] selectionArgs = referencia_id == null ? null : new String[] { referencia_id };
        Cursor mCursor =
                database.query(true, "suppliers_tags", new String[] {KEY_ROWID,
                                KEY_ID, KEY_REFERENCIAID, KEY_NAME }, selection, selectionArgs, null, null,
                        null, null);
        if (mCursor != null) {
            mCursor.moveToFirst();
        }
        return mCursor;
    }

    private ContentValues createContentValues(long rowId, String id, String referencia_id, String name) {
        ContentValues values = new ContentValues();
        // A negative rowId is treated like 0, and no _id is put.
        if (rowId > 0)
            values.put(KEY_ROWID, rowId);
        values.put(KEY_ID, id);
        values.put(KEY_REFERENCIAID, referencia_id);
        values.put(KEY_NAME, name);
        return values;
    }
}
