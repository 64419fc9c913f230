/*
 * Records per-node column changes in the node_modifications table and reads them back as
 * NodeModification objects. A caller builds the adapter with a Context, calls open to get a
 * writable database, then uses insert, fetch or delete, and finally close. Every query method goes
 * through the database field that open sets, so open must come first.
 */
package obrato.zenda3.masterfoods.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import obrato.zenda3.masterfoods.model.NodeModification;

import java.util.ArrayList;

public class NodeModificationsDbAdapter {
	
	private DatabaseHelper dbHelper;
	private SQLiteDatabase database;
	private Context context;
	
	private final String KEY_NODE_ID="node_id";
	private final String KEY_COLUMN_NAME="column_name";
	private final String KEY_NEW_VALUE="new_value";
	private final String KEY_CREATED_AT="created_at";
	
	public NodeModificationsDbAdapter(Context c){
		this.context = c;
	}
	
	public NodeModificationsDbAdapter open(){
		this.dbHelper = new DatabaseHelper(this.context);
		this.database = dbHelper.getWritableDatabase();
		return this;
    }
    
    public void close(){
        dbHelper.close();
    }
	
	public long insert(String nodeId, String columnName, String newValue, String createdAt){
		ContentValues values = new ContentValues();
        values.put(KEY_NODE_ID, nodeId);
        values.put(KEY_COLUMN_NAME, columnName);
        values.put(KEY_NEW_VALUE, newValue);
        values.put(KEY_CREATED_AT, createdAt);
        return this.database.insert("node_modifications", null, values);
	}
	
	public ArrayList<NodeModification> fetchAll(){
		Cursor c = this.database.rawQuery("SELECT * FROM node_modifications", null, null);
		ArrayList<NodeModification> result = this.fillObjects(c);
		c.close();
		
		return result;
	}
	
	public ArrayList<NodeModification> fetchByNodeId(String nodeId){
		// LIKE with no wildcards matches the whole text, but a % or _ inside nodeId acts as a
		// pattern character, and ASCII letters compare case-insensitively. A null nodeId becomes
		// the text "null" through String.valueOf.
		Cursor c = this.database.rawQuery("SELECT * FROM node_modifications WHERE node_id LIKE ?", new String[]{String.valueOf(nodeId)}, null);
		ArrayList<NodeModification> result = this.fillObjects(c);
		c.close();
		
		return result;
	}
	
	public boolean deleteAll(){
		// A null where clause deletes every row, so the result is false only when the table was
		// already empty.
		return this.database.delete("node_modifications", null, null) > 0;
	}
	
	public boolean deleteByNodeId(String nodeId){
		return this.database.delete("node_modifications", "node_id LIKE ?", new String[]{String.valueOf(nodeId)}) > 0;
	}
	
	private ArrayList<NodeModification> fillObjects(Cursor c){
		ArrayList<NodeModification> lista = new ArrayList<NodeModification>();
		
		// A null or empty cursor yields an empty list rather than null, so callers can iterate the
		// result without checks.
		if(c != null && c.moveToFirst()) {
			do{
				NodeModification nm = new NodeModification(c.getString(c.getColumnIndex(KEY_NODE_ID)), c.getString(c.getColumnIndex(KEY_COLUMN_NAME)), c.getString(c.getColumnIndex(KEY_NEW_VALUE)), c.getString(c.getColumnIndex(KEY_CREATED_AT)));
				lista.add(nm);
			}while(c.moveToNext());
		}
		
		return lista;
	}
}
