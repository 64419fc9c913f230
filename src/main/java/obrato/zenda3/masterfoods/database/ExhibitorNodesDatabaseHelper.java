/*
 * Holds the table name and the CREATE and DROP text for exhibitor_nodes. It opens the same
 * database file as DatabaseHelper, whose onCreate runs an identical CREATE statement, so a change
 * must be made in both places to keep them matching.
 */
package obrato.zenda3.masterfoods.database;

import android.content.Context;

public class ExhibitorNodesDatabaseHelper extends DatabaseHelper {

	public static final String DATABASE_TABLE = "exhibitor_nodes";
	public static final String DATABASE_CREATE = "CREATE TABLE exhibitor_nodes (_id integer primary key autoincrement, name varchar(250) not null," +
					"node_id integer not null," +
					"exhibitor_id integer not null," +
					"state_id integer not null," +
					"value integer default 0," +
					"updated_by integer not null," +
					"updated_at varchar(250) null," +
					"created_at varchar(250) null);";
	
	public static final String DATABASE_DROP = "DROP TABLE IF EXISTS exhibitor_nodes;";
	
	public ExhibitorNodesDatabaseHelper(Context context) {
		super(context);
	}

}
