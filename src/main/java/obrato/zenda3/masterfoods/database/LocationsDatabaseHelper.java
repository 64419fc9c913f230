/*
 * Holds the SQL text for the locations table: an autoincrement id, a required time string, lat and
 * lng kept as text, an accuracy number and a faked flag defaulting to 0. LocationsDbAdapter reads
 * DATABASE_TABLE from here; the constructor forwards the Context.
 */
package obrato.zenda3.masterfoods.database;

import android.content.Context;

/**
 * Clase que gestiona las requests creadas para la base de datos de locaciones
 */
public class LocationsDatabaseHelper extends DatabaseHelper {

	public static final String DATABASE_CREATE = "CREATE TABLE locations ( " +
			"id INTEGER PRIMARY KEY AUTOINCREMENT, " +
			"time VARCHAR(50) NOT NULL, " +
			"lat VARCHAR(50), " +
			"lng VARCHAR(50), " +
			"accuracy TINYINT(6), " +
			"faked TINYINT(1) DEFAULT 0 " +
			");";

	public static final String DATABASE_TABLE = "locations";
	public static final String DATABASE_DROP = "DROP TABLE IF EXISTS locations;";

	/**Constructor de LocationsDatabaseHelper
	 * @param context Contexto de la aplicación para identificar el DBHelper
	 */
	public LocationsDatabaseHelper(Context context) {
		super(context);
	}
}
