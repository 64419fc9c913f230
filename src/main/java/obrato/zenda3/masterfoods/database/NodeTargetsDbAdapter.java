/*
 * Stores per-node targets in the nodes_targets table and turns its rows into Target objects. After
 * open, rows arrive one by one through the insert and update overloads, which build their values
 * with the private createContentValues helpers, or in bulk through loadFromJson, which replaces
 * the whole table. A target counts as completed when value is 1 and as new when expire_at is set,
 * and the query and delete methods below rely on those two rules.
 */
package obrato.zenda3.masterfoods.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import obrato.zenda3.masterfoods.model.Target;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NodeTargetsDbAdapter {
	public static final String KEY_NODEID = "node_id";
    public static final String KEY_NAME = "name";
    public static final String KEY_VALUE = "value";
    public static final String KEY_EXPIREAT = "expire_at";
    public static final String KEY_ROWID = "_id";
	
	private DatabaseHelper dbHelper;
	private SQLiteDatabase database;
	private Context context;
	
	public NodeTargetsDbAdapter(Context c){
		this.context = c;
	}
	
	/**
	 * Must run before any other method, since every query uses the database field set here; it
	 * opens a plain DatabaseHelper, not NodeTargetsDatabaseHelper.
	 */
	public NodeTargetsDbAdapter open() throws SQLException{
        dbHelper = new DatabaseHelper(this.context);
        database = dbHelper.getWritableDatabase();
        return this;
    }
    
    public void close(){
        dbHelper.close();
    }
    
    /**
     * Row id 0 leaves _id out of the values, so SQLite assigns the next autoincrement id; the
     * return is that new id, or -1 if the insert fails.
     */
    public long insert(String node_id, String name){
    	ContentValues initialValues = createContentValues(0, node_id, name);
        return database.insert(NodeTargetsDatabaseHelper.DATABASE_TABLE, null, initialValues);
    }
    
    public long insert(int node_id, String name, String expire_at){
    	ContentValues initialValues = createContentValues(0, node_id, name, expire_at);
        return database.insert(NodeTargetsDatabaseHelper.DATABASE_TABLE, null, initialValues);
    }
    
    /**
     * A positive id is stored as _id. Inserting an id that already exists fails and returns -1
     * instead of replacing the row.
     */
    public long insert(String node_id, String name, long id){
    	ContentValues initialValues = createContentValues(id, node_id, name);
        return database.insert(NodeTargetsDatabaseHelper.DATABASE_TABLE, null, initialValues);
    }
    
    public long insert(int node_id, String name, String expire_at, long id){
    	ContentValues initialValues = createContentValues(id, node_id, name, expire_at);
        return database.insert(NodeTargetsDatabaseHelper.DATABASE_TABLE, null, initialValues);
    }
    
    /**
     * Changes only node_id and name, so value and expire_at keep their stored values. The row id
     * is also written into _id, which leaves it unchanged.
     */
    public boolean update(long rowId, String node_id, String name) {
        ContentValues updateValues = createContentValues(rowId, node_id, name);
        return database.update(NodeTargetsDatabaseHelper.DATABASE_TABLE, updateValues, KEY_ROWID + "=" + rowId, null) > 0;
    }
    
    public boolean update(long rowId, int node_id, String name, String expire_at) {
        ContentValues updateValues = createContentValues(rowId, node_id, name, expire_at);
        return database.update(NodeTargetsDatabaseHelper.DATABASE_TABLE, updateValues, KEY_ROWID + "=" + rowId, null) > 0;
    }
    
    /**
     * Writes every column except _id from the Target. The boolean completed is stored as 1 or 0,
     * which is what fillObjs and isComplete read back as completion.
     */
    public boolean update(Target obj) {
        ContentValues updateValues = new ContentValues();
        updateValues.put(KEY_EXPIREAT, obj.expire_at);
        updateValues.put(KEY_NAME, obj.name);
        updateValues.put(KEY_NODEID, obj.id_pdv);
        updateValues.put(KEY_VALUE, obj.completed);
        return database.update(NodeTargetsDatabaseHelper.DATABASE_TABLE, updateValues, KEY_ROWID + "=" + obj.id, null) > 0;
    }
    
    /**
     * Sets value and expire_at but leaves name untouched, since this createContentValues overload
     * does not put it.
     */
    public boolean update(long rowId, String node_id, int value, String expire_at) {
        ContentValues updateValues = createContentValues(rowId, node_id, value, expire_at);
        return database.update(NodeTargetsDatabaseHelper.DATABASE_TABLE, updateValues, KEY_ROWID + "=" + rowId, null) > 0;
    }
    
    /**
     * Replaces the table with the nodes_targets array: deleteAll runs first, then each entry is
     * inserted with its JSON id as _id. A missing key throws JSONException after the old rows are
     * gone, leaving only the entries read so far.
     */
    public void loadFromJson(JSONObject jsObj) throws JSONException{
		JSONArray arr = jsObj.getJSONArray("nodes_targets");
		
		this.deleteAll();
		
		for (int i = 0; i < arr.length(); i++) {
			JSONObject c = arr.getJSONObject(i);
			this.insert(c.getString("node_id"), c.getString("name"), c.getInt("id"));
		}
	}
    
    public boolean delete(long rowId) {
        return database.delete(NodeTargetsDatabaseHelper.DATABASE_TABLE, KEY_ROWID + "=" + rowId, null) > 0;
    }
    
    /**
     * node_id is bound as text against an integer column, so SQLite converts a numeric string such
     * as "12" before comparing, and it matches rows stored as 12.
     */
    public boolean deleteByPdvId(String node_id) {
        return database.delete(NodeTargetsDatabaseHelper.DATABASE_TABLE, KEY_NODEID + "=?", new String[] { String.valueOf(node_id) }) > 0;
    }
    
    /**
     * Removes only rows with this name that also have expire_at set, the same rows that isNew
     * reports as new.
     */
    public boolean deleteNewByName(String name) {
        return database.delete(NodeTargetsDatabaseHelper.DATABASE_TABLE, KEY_NAME + "=? AND "+KEY_EXPIREAT+" IS NOT NULL", new String[] { String.valueOf(name) }) > 0;
    }
    
    public boolean deleteAll() {
        // Rows written through this adapter never get _id 0, because createContentValues only puts
        // positive ids, so this condition removes every row.
        return database.delete(NodeTargetsDatabaseHelper.DATABASE_TABLE, KEY_ROWID + "<> 0", null) > 0;
    }
    
    public ArrayList<Target> fetchAll(){
		Cursor cur = database.query(NodeTargetsDatabaseHelper.DATABASE_TABLE, new String[] { "*" }, null, null, null, null, null);
		ArrayList<Target> objs = fillObjs(cur);
		cur.close();
		return objs;
	}
    
    public ArrayList<Target> fetchByPdvId(int pdv_id){
		Cursor cur = database.query(NodeTargetsDatabaseHelper.DATABASE_TABLE, new String[] { "*" }, KEY_NODEID+"="+pdv_id, null, null, null, null);
		ArrayList<Target> objs = fillObjs(cur);
		cur.close();
		return objs;
	}
    
    public Cursor fetch(long rowId) throws SQLException{
        // Returns an open cursor that the caller owns. Because _id is the primary key, it holds
        // zero or one row.
        return database.query(true, NodeTargetsDatabaseHelper.DATABASE_TABLE, new String[] { "*"}, KEY_ROWID + "=" + rowId, null, null, null, null, null);
    }
    
    /**
     * The Target built here is replaced by the one fillObj returns, so an unknown id gives a
     * Target with default field values rather than null.
     */
    public Target fetchObj(long rowId){
    	Target t = new Target();
    	
    	Cursor cur = this.fetch(rowId);
    	t = fillObj(cur);
    	cur.close();
    	
    	return t;
    }
    
    public ArrayList<Target> fillObjs(Cursor cur){
    	ArrayList<Target> objs = new ArrayList<Target>();
    	if(cur.moveToFirst())
    		do{
    			Target obj = new Target();
    			obj.id = cur.getInt(cur.getColumnIndex(KEY_ROWID));
    			obj.name = cur.getString(cur.getColumnIndex(KEY_NAME));
    			// completed is true only when value is exactly 1; any other number, such as 0 or
    			// 2, gives false.
    			obj.completed = cur.getInt(cur.getColumnIndex(KEY_VALUE)) == 1 ? true : false;
    			obj.expire_at = cur.getString(cur.getColumnIndex(KEY_EXPIREAT));
    			obj.id_pdv = cur.getInt(cur.getColumnIndex(KEY_NODEID));
    			
    			objs.add(obj);
    		}while(cur.moveToNext());
    	
    	return objs;
    }
    
    public Target fillObj(Cursor cur){
    	Target obj = new Target();
    	// Every row is copied into the same object, so with several rows the last one wins, and an
    	// empty cursor leaves all fields at their defaults.
    	if(cur.moveToFirst())
    		do{
    			obj.id = cur.getInt(cur.getColumnIndex(KEY_ROWID));
    			obj.name = cur.getString(cur.getColumnIndex(KEY_NAME));
    			obj.completed = cur.getInt(cur.getColumnIndex(KEY_VALUE)) == 1 ? true : false;
    			obj.expire_at = cur.getString(cur.getColumnIndex(KEY_EXPIREAT));
    			obj.id_pdv = cur.getInt(cur.getColumnIndex(KEY_NODEID));
    		}while(cur.moveToNext());
    	
    	return obj;
    }
    
    public Cursor getByNodeId(String node_id) throws SQLException {
        // The cursor is moved to its first row before it is returned. With no match, moveToFirst
        // just returns false and the cursor is still returned. The projection leaves out value, so
        // completion cannot be read from it.
        Cursor mCursor =
                database.query(true, NodeTargetsDatabaseHelper.DATABASE_TABLE, new String[] {KEY_ROWID, KEY_NODEID, KEY_NAME, KEY_EXPIREAT}, KEY_NODEID+"=?", new String[] { String.valueOf(node_id) }, null, null, null, null);
        if (mCursor != null) {
            mCursor.moveToFirst();
        }
        return mCursor;
    }
    
    public Cursor getByNodeIdPending(int node_id) throws SQLException {
        // Pending targets are those with no expire_at, the opposite of the new targets counted by
        // isNew.
        Cursor mCursor =
                database.query(true, NodeTargetsDatabaseHelper.DATABASE_TABLE, new String[] {KEY_ROWID, KEY_NODEID, KEY_NAME, KEY_EXPIREAT}, KEY_NODEID+"=" + node_id+" AND "+KEY_EXPIREAT+" IS NULL ", null, null, null, null, null);
        if (mCursor != null) {
            mCursor.moveToFirst();
        }
        return mCursor;
    }
    
    public int isComplete(long id){
    	// Works as a boolean: because _id is unique, the count is 1 when this row has value 1 and
    	// 0 otherwise.
    	Cursor mCursor = database.query(true, NodeTargetsDatabaseHelper.DATABASE_TABLE, new String[] {KEY_ROWID}, KEY_ROWID+"=" + id+" AND "+KEY_VALUE+" = 1", null, null, null, null, null);
    	int count = mCursor.getCount();
    	mCursor.close();
    	return count;
    }
    
    public int isNew(long id){
    	Cursor mCursor = database.query(true, NodeTargetsDatabaseHelper.DATABASE_TABLE, new String[] {KEY_ROWID}, KEY_ROWID+"=" + id+" AND "+KEY_EXPIREAT+" IS NOT NULL", null, null, null, null, null);
    	int count = mCursor.getCount();
    	mCursor.close();
    	return count;
    }
    
    /*
     * *****************
     * 		PRIVATES
     * *****************
     */
    
    private ContentValues createContentValues(long rowId, String node_id, String name){
    	// Rule shared by every overload: a rowId of 0 or less omits _id, letting SQLite choose it
    	// on insert and leaving it untouched on update.
    	ContentValues values = new ContentValues();
    	if(rowId > 0)
    		values.put(KEY_ROWID, rowId);
        values.put(KEY_NODEID, node_id);
        values.put(KEY_NAME, name);
        return values;
    }
    
    private ContentValues createContentValues(long rowId, int node_id, String name, String expire_at){
    	ContentValues values = new ContentValues();
    	if(rowId > 0)
    		values.put(KEY_ROWID, rowId);
        values.put(KEY_NODEID, node_id);
        values.put(KEY_NAME, name);
        values.put(KEY_EXPIREAT, expire_at);
        return values;
    }
    
    private ContentValues createContentValues(long rowId, int node_id, int value){
    	ContentValues values = new ContentValues();
    	if(rowId > 0)
    		values.put(KEY_ROWID, rowId);
        values.put(KEY_NODEID, node_id);
        values.put(KEY_VALUE, value);
        return values;
    }
    
    private ContentValues createContentValues(long rowId, String node_id, int value, String expire_at){
    	ContentValues values = new ContentValues();
    	if(rowId > 0)
    		values.put(KEY_ROWID, rowId);
        values.put(KEY_NODEID, node_id);
        values.put(KEY_VALUE, value);
        values.put(KEY_EXPIREAT, expire_at);
        return values;
    }
}
