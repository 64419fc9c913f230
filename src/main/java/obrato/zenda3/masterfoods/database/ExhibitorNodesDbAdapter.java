/*
 * Reads and writes rows of the exhibitor_nodes table and maps them to ExhibitorNode objects.
 * Callers must call open first, which builds a DatabaseHelper and stores its writable database in
 * a field that every other method uses, and must call close when done; any call made before open
 * fails on the null field. Rows arrive either as strings from a JSON feed through loadFromJson or
 * as ints through the int overloads, and come back out through fillObjs or fillObj. The where
 * clauses are built by concatenating numbers; only getStateIdByExhibitorAndNode binds its
 * arguments.
 */
package obrato.zenda3.masterfoods.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import obrato.zenda3.masterfoods.model.ExhibitorNode;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ExhibitorNodesDbAdapter {

	public static final String KEY_ROWID = "_id";
	public static final String KEY_NODEID = "node_id";
	public static final String KEY_EXHIBITORID = "exhibitor_id";
	public static final String KEY_NAME = "name";
	public static final String KEY_STATEID = "state_id";
	public static final String KEY_VALUE = "value";
	public static final String KEY_UPDATEDBY = "updated_by";
	public static final String KEY_UPDATEDAT = "updated_at";
	public static final String KEY_CREATEDAT = "created_at";

	private DatabaseHelper dbHelper;
	private SQLiteDatabase database;
	private Context context;

	public ExhibitorNodesDbAdapter(Context ctx) {
		this.context = ctx;
	}

	public ExhibitorNodesDbAdapter open() throws SQLException {
		dbHelper = new DatabaseHelper(context);
		database = dbHelper.getWritableDatabase();
		return this;
	}

	public void close() {
		dbHelper.close();
	}

	/**
	 * String values go into integer columns as text, and SQLite's integer affinity stores numeric
	 * text such as "12" as 12. Passing 0 as the row id lets SQLite assign _id. Returns the new row
	 * id, or -1 if the insert fails.
	 */
	public long insert(String node_id, 
			String exhibitor_id, 
			String name, 
			String state_id, 
			String value, 
			String updated_by, 
			String updated_at,
			String created_at
			) {
		ContentValues initialValues = createContentValues(0,node_id, exhibitor_id, 
				name,
				state_id, 
				value, 
				updated_by,
				updated_at,
				created_at
				);

		return database.insert(ExhibitorNodesDatabaseHelper.DATABASE_TABLE, null,
				initialValues);
	}
	
	/**
	 * A rowid above 0 is written as the explicit _id, which keeps an id supplied from elsewhere.
	 * If a row with that _id already exists, the insert fails and returns -1.
	 */
	public long insert(String node_id, 
			String exhibitor_id, 
			String name, 
			String state_id, 
			String value, 
			String updated_by, 
			String updated_at,
			String created_at,
			long rowid
			) {
		ContentValues initialValues = createContentValues(rowid,node_id, exhibitor_id, 
				name,
				state_id, 
				value, 
				updated_by,
				updated_at,
				created_at
				);

		return database.insert(ExhibitorNodesDatabaseHelper.DATABASE_TABLE, null,
				initialValues);
	}
	
	/**
	 * Leaves updated_at and created_at null, because this overload's values omit them.
	 */
	public long insert(int node_id,int exhibitor_id,String name,int state_id,int value,int updated_by) {
		ContentValues initialValues = createContentValues(0, node_id , exhibitor_id, name, state_id, value, updated_by);

		return database.insert(ExhibitorNodesDatabaseHelper.DATABASE_TABLE, null,
				initialValues);
	}

	/**
	 * Rewrites every column of the row. rowId is also put into the values when above 0, which sets
	 * _id to itself. Returns true only if a row matched.
	 */
	public boolean update(long rowId,
			String node_id, 
			String exhibitor_id, 
			String name, 
			String state_id, 
			String value, 
			String updated_by, 
			String updated_at,
			String created_at
			) {
		ContentValues updateValues = createContentValues(rowId,node_id, exhibitor_id, 
				name,
				state_id, 
				value, 
				updated_by,
				updated_at,
				created_at
				);

		return database.update(ExhibitorNodesDatabaseHelper.DATABASE_TABLE, updateValues,
				KEY_ROWID + "=" + rowId, null) > 0;
	}
	
	/**
	 * Matches on node_id and exhibitor_id only, so state_id is written as a new value rather than
	 * used as a filter, and every row for that pair changes. Returns false when no row matched,
	 * for example a pair that was never loaded.
	 */
	public boolean updateValue(int value,int updated_by,int node_id,int exhibitor_id,int state_id) {
		ContentValues updateValues = createContentValues(value,state_id, updated_by);

		return database.update(ExhibitorNodesDatabaseHelper.DATABASE_TABLE, updateValues,
				KEY_NODEID + "=" + node_id + " AND " + KEY_EXHIBITORID + "=" + exhibitor_id, null) > 0;
	}
	
	/**
	 * The table is emptied before the loop, so the JSON array replaces the whole table, and an
	 * empty array leaves it empty. A missing "exhibitor_nodes" key throws before anything is
	 * deleted. An entry lacking one of the keys throws mid-loop, after the old rows are gone and
	 * with only the earlier entries inserted.
	 */
	public void loadFromJson(JSONObject json) throws JSONException {
		JSONArray arr = json.getJSONArray("exhibitor_nodes");
		deleteAll();
		for (int i = 0; i < arr.length(); i++) {
			JSONObject c = arr.getJSONObject(i);

			insert(c.getString(KEY_NODEID),
					c.getString(KEY_EXHIBITORID),
					c.getString(KEY_NAME),
					c.getString(KEY_STATEID),
					c.getString(KEY_VALUE),
					c.getString(KEY_UPDATEDBY),
					c.getString(KEY_UPDATEDAT),
					c.getString(KEY_CREATEDAT)
					);
		}
	}

	public boolean delete(long rowId) {
		return database.delete(ExhibitorNodesDatabaseHelper.DATABASE_TABLE, KEY_ROWID + "="
				+ rowId, null) > 0;
	}
	
	public boolean deleteByPdvIdAndExhibitorId(int pdv_id,int exhibitor_id) {
		return database.delete(ExhibitorNodesDatabaseHelper.DATABASE_TABLE, KEY_NODEID+ "="
				+ pdv_id + " AND "+  KEY_EXHIBITORID + " = " + exhibitor_id, null) > 0;
	}

	/**
	 * _id is never 0 for rows inserted through this adapter, since ids come from autoincrement or
	 * are set only when above 0, so the condition matches every row. Returns false on an already
	 * empty table.
	 */
	public boolean deleteAll() {
		return database.delete(ExhibitorNodesDatabaseHelper.DATABASE_TABLE, KEY_ROWID + "<> 0", null) > 0;
	}

	public ArrayList<ExhibitorNode> fetchAll() {
		Cursor cur = database.query(ExhibitorNodesDatabaseHelper.DATABASE_TABLE, new String[] {
				KEY_ROWID, 
				KEY_NODEID,
				KEY_EXHIBITORID,
				KEY_NAME,
				KEY_STATEID,
				KEY_VALUE,
				KEY_UPDATEDBY,
				KEY_UPDATEDAT,
				KEY_CREATEDAT
		},
				null, null, null, null, null);

		ArrayList<ExhibitorNode> objs = fillObjs(cur);
		cur.close();
		
		return objs;
	}
	
	public ArrayList<ExhibitorNode> fetchByPdvId(int pdv_id) {
		Cursor cur = database.query(ExhibitorNodesDatabaseHelper.DATABASE_TABLE, new String[] {
				KEY_ROWID, 
				KEY_NODEID,
				KEY_EXHIBITORID,
				KEY_NAME,
				KEY_STATEID,
				KEY_VALUE,
				KEY_UPDATEDBY,
				KEY_UPDATEDAT,
				KEY_CREATEDAT
		},
				KEY_NODEID + "=" + pdv_id , null, null, null, null);

		ArrayList<ExhibitorNode> objs = fillObjs(cur);
		cur.close();
		
		return objs;
	}

	public Cursor fetch(long rowId) throws SQLException {

		Cursor mCursor =

		database.query(true, ExhibitorNodesDatabaseHelper.DATABASE_TABLE, new String[] {
				KEY_ROWID, 
				KEY_NODEID,
				KEY_EXHIBITORID,
				KEY_NAME,
				KEY_STATEID,
				KEY_VALUE,
				KEY_UPDATEDBY,
				KEY_UPDATEDAT,
				KEY_CREATEDAT
		}, KEY_ROWID + "=" + rowId, null,
				null, null, null, null);
		if (mCursor != null) {
			mCursor.moveToFirst();
		}
		return mCursor;
	}

	public ExhibitorNode fetchObj(long rowId) {
		ExhibitorNode obj = new ExhibitorNode();
		Cursor cur = fetch(rowId);
		obj = fillObj(cur);
		cur.close();
		return obj;
	}

	/**
	 * Walks every row of the cursor, and an empty cursor gives an empty list. id is filled from
	 * the exhibitor_id column and id_pdv from node_id; the row's _id is not read.
	 */
	public ArrayList<ExhibitorNode> fillObjs(Cursor cur) {
		
		ArrayList<ExhibitorNode> objs = new ArrayList<ExhibitorNode>();
		
		if (cur.moveToFirst()) {
			do {
				ExhibitorNode obj = new ExhibitorNode();
				
				obj.id = cur.getInt(cur.getColumnIndex(KEY_EXHIBITORID));
				obj.id_pdv = cur.getInt(cur.getColumnIndex(KEY_NODEID));
				
				obj.exhibitor = cur.getString(cur.getColumnIndex(KEY_NAME));
				obj.state = cur.getInt(cur.getColumnIndex(KEY_STATEID));
				obj.value = cur.getInt(cur.getColumnIndex(KEY_VALUE));
				obj.updated_by = cur.getInt(cur.getColumnIndex(KEY_UPDATEDBY));
				obj.updated_at = cur.getString(cur.getColumnIndex(KEY_UPDATEDAT));
				obj.created_at = cur.getString(cur.getColumnIndex(KEY_CREATEDAT));

				objs.add(obj);
			} while (cur.moveToNext());
		}
		
		return objs;
	}
	
	/**
	 * The loop overwrites the same object for each row, so with several rows the last one wins;
	 * fetch selects by _id, so at most one row arrives. With no rows, the returned object keeps
	 * its default field values.
	 */
	public ExhibitorNode fillObj(Cursor cur) {
		ExhibitorNode obj = new ExhibitorNode();
		
		if (cur.moveToFirst()) {
			do {				
				obj.id = cur.getInt(cur.getColumnIndex(KEY_EXHIBITORID));
				obj.id_pdv = cur.getInt(cur.getColumnIndex(KEY_NODEID));
				
				obj.exhibitor = cur.getString(cur.getColumnIndex(KEY_NAME));
				obj.state = cur.getInt(cur.getColumnIndex(KEY_STATEID));
				obj.value = cur.getInt(cur.getColumnIndex(KEY_VALUE));
				obj.updated_by = cur.getInt(cur.getColumnIndex(KEY_UPDATEDBY));
				obj.updated_at = cur.getString(cur.getColumnIndex(KEY_UPDATEDAT));
				obj.created_at = cur.getString(cur.getColumnIndex(KEY_CREATEDAT));
			} while (cur.moveToNext());
		}
		
		return obj;
	}
	
	public int getStateIdByExhibitorAndNode(String exhibitor_id, String node_id) {
		// a null id never matches a row
		if (exhibitor_id == null || node_id == null) {
			return -1;
		}

		// Returns the state_id of the first matching row, or -1 when no row matches, so callers
		// cannot tell a missing row from a stored state_id of -1.
		Cursor mCursor = database.query(true, ExhibitorNodesDatabaseHelper.DATABASE_TABLE, new String[] {
				KEY_STATEID
		}, KEY_EXHIBITORID + "=? AND " + KEY_NODEID + "=?", new String[] { exhibitor_id, node_id },null, null, null, null);
		if (mCursor != null && mCursor.moveToFirst()) {
			return mCursor.getInt(mCursor.getColumnIndex(KEY_STATEID));
		}
		return -1;
	}

	private ContentValues createContentValues(long rowId,String node_id, 
			String exhibitor_id, 
			String name, 
			String state_id, 
			String value, 
			String updated_by, 
			String updated_at,
			String created_at
			) {
		ContentValues values = new ContentValues();
		if (rowId >0 ) {
			values.put(KEY_ROWID, rowId);
		}
		values.put(KEY_NODEID, node_id);
		values.put(KEY_EXHIBITORID, exhibitor_id);
		values.put(KEY_NAME, name);
		values.put(KEY_STATEID, state_id);
		values.put(KEY_VALUE, value);
		values.put(KEY_UPDATEDBY, updated_by);
		values.put(KEY_UPDATEDAT, updated_at);
		values.put(KEY_CREATEDAT, created_at);
		return values;
	}
	
	private ContentValues createContentValues(long rowId,int node_id, int exhibitor_id, String name, int state_id, int value, int updated_by) {
		ContentValues values = new ContentValues();
		if (rowId >0 ) {
			values.put(KEY_ROWID, rowId);
		}
		values.put(KEY_NODEID, node_id);
		values.put(KEY_EXHIBITORID, exhibitor_id);
		values.put(KEY_NAME, name);
		values.put(KEY_STATEID, state_id);
		values.put(KEY_VALUE, value);
		values.put(KEY_UPDATEDBY, updated_by);
		return values;
	}
	
	/**
	 * Contains only the three changing columns, so an update with these values leaves name, the
	 * ids and the timestamps as they are.
	 */
	private ContentValues createContentValues(int value,int state_id, int updated_by) {
		ContentValues values = new ContentValues();
		values.put(KEY_VALUE, value);
		values.put(KEY_STATEID, state_id);
		values.put(KEY_UPDATEDBY, updated_by);
		return values;
	}
}
