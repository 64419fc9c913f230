/*
 * Holds the SQL text for nodes_forms, which pairs a node id with a form id plus a completo column
 * defaulting to 0; there is no key, so a pair can repeat. NodeFormDbAdapter reads DATABASE_TABLE
 * from here.
 */
package obrato.zenda3.masterfoods.database;

import android.content.Context;

/**
 * Gestiona las relaciones de Formularios y Pdv que han sido programadas
 * @see DatabaseHelper
 */
public class NodeFormDatabaseHelper extends DatabaseHelper {

	public static final String DATABASE_CREATE = "CREATE TABLE nodes_forms (" +
			"id_node integer not null, " +
			"id_form integer not null, " +
			"completo int(11) default 0 " +
			");";

	public static final String DATABASE_TABLE = "nodes_forms";
	public static final String DATABASE_DROP = "DROP TABLE IF EXISTS nodes_forms;";

	/** constructor de NodeFormDatabaseHelper
	 * @param context Contexto de la aplicación
	 */
	public NodeFormDatabaseHelper(Context context) {
		super(context);
	}

}
