/*
 * Holds the SQL text for node_modifications, a log of changes to nodes: each row stores a node_id,
 * an optional column_name, the required new_value and a created_at time, with an autoincrement id
 * that follows insertion order. The constructor only forwards the Context to DatabaseHelper.
 */
package obrato.zenda3.masterfoods.database;

import android.content.Context;

/**
 * Gestiona las modificaciones realizadas a los PdV.
 */
public class NodeModificationsDatabaseHelper extends DatabaseHelper {

	public static final String DATABASE_CREATE = "CREATE TABLE node_modifications (" +
			"id integer primary key autoincrement, " +
			"node_id int(11) not null, " +
			"column_name varchar(50) null," +
			"new_value varchar(100) not null, " +
			"created_at datetime not null " +
			");";

	public static final String DATABASE_TABLE = "node_modifications";
	public static final String DATABASE_DROP = "DROP TABLE IF EXISTS node_modifications;";

	/** constructor de NodeModificationsDatabaseHelper
	 * @param context Contexto de la aplicación
	 */
	public NodeModificationsDatabaseHelper(Context context) {
		super(context);
	}

}
