/*
 * Holds the SQL text for tags_inactives, a list of node_id and tag_id pairs with no key, so the
 * same pair can be stored twice. InactivesDbAdapter reads DATABASE_TABLE from here; the
 * constructor only forwards the Context.
 */
package obrato.zenda3.masterfoods.database;

import android.content.Context;

/**
 * Gestiona los PdV y Grupos inactivos a acceder desde la aplicación
 * @see DatabaseHelper
 */
public class InactivesDatabaseHelper extends DatabaseHelper{

	public static final String DATABASE_CREATE = "CREATE TABLE tags_inactives (" +
			"node_id integer not null," +
			"tag_id integer not null" +
			");";
	
	public static final String DATABASE_TABLE = "tags_inactives";
	public static final String DATABASE_DROP = "DROP TABLE IF EXISTS tags_inactives;";
	
	/** constructor de InactivesDatabase Helper
	 * @param context Contexto de la aplicación
	 */
	public InactivesDatabaseHelper(Context context) {
		super(context);
	}

}
