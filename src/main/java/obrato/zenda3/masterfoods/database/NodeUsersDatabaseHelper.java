/*
 * Holds the create and drop statements for the nodes_users table, using NodeUsersDbAdapter's keys
 * as its column names.
 */
package obrato.zenda3.masterfoods.database;

import android.content.Context;

public class NodeUsersDatabaseHelper extends DatabaseHelper {

public static final String DATABASE_TABLE = "nodes_users";
	
	public NodeUsersDatabaseHelper(Context context) {
		super(context);
	}
	
	/**
	 * The table has no primary key, so the same node and user pair can be stored more than once.
	 */
	public static final String DATABASE_CREATE = "CREATE TABLE "+DATABASE_TABLE+" ("+NodeUsersDbAdapter.KEY_NODEID+" integer not null,"+NodeUsersDbAdapter.KEY_USERID+" integer not null,"+NodeUsersDbAdapter.KEY_USER+" varchar(250) not null,"+NodeUsersDbAdapter.KEY_PHONE+" varchar(250) not null,"+NodeUsersDbAdapter.KEY_ROLID+" integer null,"+NodeUsersDbAdapter.KEY_ROL+" varchar(250) null);";
	
	public static final String DATABASE_DROP = "DROP TABLE IF EXISTS "+DATABASE_TABLE+";";

}
