/*
 * Holds the create and drop statements for the nodes_targets table, taking every column name from
 * NodeTargetsDbAdapter's keys so the schema and the adapter's queries always agree.
 */
package obrato.zenda3.masterfoods.database;

import android.content.Context;

public class NodeTargetsDatabaseHelper extends DatabaseHelper {

	public static final String DATABASE_TABLE = "nodes_targets";
	
	public NodeTargetsDatabaseHelper(Context context) {
		super(context);
	}
	
	public static final String DATABASE_CREATE = "CREATE TABLE "+DATABASE_TABLE+" ("+NodeTargetsDbAdapter.KEY_ROWID+" integer primary key autoincrement, "+NodeTargetsDbAdapter.KEY_NAME+" varchar(250) not null,"+NodeTargetsDbAdapter.KEY_NODEID+" integer not null,"+NodeTargetsDbAdapter.KEY_VALUE+" integer null,"+NodeTargetsDbAdapter.KEY_EXPIREAT+" varchar(250) null);";
	
	public static final String DATABASE_DROP = "DROP TABLE IF EXISTS "+DATABASE_TABLE+";";

}
