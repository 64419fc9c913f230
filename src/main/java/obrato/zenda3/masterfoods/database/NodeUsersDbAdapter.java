/*
 * Keeps the users linked to each node in the nodes_users table. After open, the table is refilled
 * by loadFromJson, and the fetch methods return raw cursors over all six columns.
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

public class NodeUsersDbAdapter {
    public static final String KEY_NODEID = "node_id";
    public static final String KEY_USERID = "user_id";
    public static final String KEY_USER = "user";
    public static final String KEY_PHONE = "phone";
    public static final String KEY_ROLID = "rol_id";
    public static final String KEY_ROL = "rol";
	
	private DatabaseHelper dbHelper;
	private SQLiteDatabase database;
	private Context context;
	
	public NodeUsersDbAdapter(Context c){
		this.context = c;
	}
	
	public NodeUsersDbAdapter open() throws SQLException{
        dbHelper = new DatabaseHelper(this.context);
        database = dbHelper.getWritableDatabase();
        return this;
    }
    
    public void close(){
        dbHelper.close();
    }
    
    public long insert(String node_id, String user_id, String user, String phone, String rol_id, String rol){
    	ContentValues initialValues = createContentValues(node_id, user_id, user, phone, rol_id, rol);
        return database.insert(NodeUsersDatabaseHelper.DATABASE_TABLE, null, initialValues);
    }
    
    /**
     * Clears the table first, then inserts every entry of nodes_users. The JSON field fullname
     * goes into the user column, and every value, including the numeric ids, is read as a string.
     * A missing key throws JSONException partway through, leaving only the entries already
     * inserted.
     */
    public void loadFromJson(JSONObject jsObj) throws JSONException{
		JSONArray arr = jsObj.getJSONArray("nodes_users");
		
		this.deleteAll();
		
		for (int i = 0; i < arr.length(); i++) {
			JSONObject c = arr.getJSONObject(i);
			this.insert(c.getString("node_id"), c.getString("user_id"), c.getString("fullname"), c.getString("phone"), c.getString("rol_id"), c.getString("rol"));
		}
	}
    
    public boolean deleteAll() {
        // A null where clause removes all rows, so false means the table was already empty.
        return database.delete(NodeUsersDatabaseHelper.DATABASE_TABLE, null, null) > 0;
    }
    
    public boolean deleteByPdvId(String pdv_id) {
        return database.delete(NodeUsersDatabaseHelper.DATABASE_TABLE, KEY_NODEID + "=?", new String[] { String.valueOf(pdv_id) }) > 0;
    }
    
    public Cursor fetchAll(){
		// The caller owns the returned cursor and must close it; the cursor starts before the
		// first row.
		return database.query(NodeUsersDatabaseHelper.DATABASE_TABLE, new String[] { KEY_NODEID, KEY_USERID, KEY_USER, KEY_PHONE, KEY_ROLID, KEY_ROL }, null, null, null, null, null);
	}
    
    public Cursor fetchByPdvId(int pdv_id){
		// pdv_id is joined into the where clause as a number, so the cursor holds only that node's
		// users.
		return database.query(NodeUsersDatabaseHelper.DATABASE_TABLE, new String[] { KEY_NODEID, KEY_USERID, KEY_USER, KEY_PHONE, KEY_ROLID, KEY_ROL }, KEY_NODEID+"="+pdv_id, null, null, null, null);
	}
    
    private ContentValues createContentValues(String node_id, String user_id, String user, String phone, String rol_id, String rol){
    	ContentValues values = new ContentValues();
        values.put(KEY_NODEID, node_id);
        values.put(KEY_USERID, user_id);
        values.put(KEY_USER, user);
        values.put(KEY_PHONE, phone);
        values.put(KEY_ROLID, rol_id);
        values.put(KEY_ROL, rol);
        return values;
    }
}
