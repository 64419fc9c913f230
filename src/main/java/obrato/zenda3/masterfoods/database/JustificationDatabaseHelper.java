/*
 * Holds the SQL text for the justifications table, an autoincrement _id plus a required name. Its
 * constructor is package-private, so only this package can create it; it just forwards the Context
 * to DatabaseHelper.
 */
package obrato.zenda3.masterfoods.database;

import android.content.Context;

/**
 * Gestiona las Justificaciones disponibles
 * @see DatabaseHelper
 */
public class JustificationDatabaseHelper extends DatabaseHelper {
	
	public static final String DATABASE_CREATE = "CREATE TABLE justifications (" +
			"_id integer primary key autoincrement, " +
			"name varchar(100) not null);";

	public static final String DATABASE_TABLE = "justifications";
	public static final String DATABASE_DROP = "DROP TABLE IF EXISTS justifications;";
	
	/** constructor de JustificationDatabaseHelper
	 * @param context Contexto de la aplicación
	 */
	JustificationDatabaseHelper(Context context){
		super(context);
	}

}
