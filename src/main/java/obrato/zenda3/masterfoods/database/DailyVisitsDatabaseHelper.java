/*
 * Defines the daily_visits table, which holds one row per visit to a node: the check-in time and
 * position are required, while the leaving time and position stay null until a checkout fills
 * them.
 */
package obrato.zenda3.masterfoods.database;

import android.content.Context;

public class DailyVisitsDatabaseHelper extends DatabaseHelper {
	
	public static final String DATABASE_TABLE = "daily_visits";
	
	/**
	 * The key column is id, not _id. Sized types such as INT(11), TINYINT(1) and VARCHAR(25) are
	 * accepted by SQLite through type affinity. Times and coordinates are stored as text, and
	 * faked defaults to 0.
	 */
	public static final String DATABASE_CREATE = "CREATE TABLE " + DATABASE_TABLE + " ("
                                     + "id INTEGER PRIMARY KEY AUTOINCREMENT, "
                                     + "node_id INT(11) NOT NULL,"
                                     + "date VARCHAR(25) NOT NULL,"
                                     + "visited_at VARCHAR(25) NOT NULL,"
                                     + "left_at VARCHAR(25) DEFAULT NULL,"
                                     + "in_latitude VARCHAR(25) NOT NULL,"
                                     + "in_longitude VARCHAR(25) NOT NULL,"
                                     + "out_latitude VARCHAR(25) DEFAULT NULL,"
                                     + "out_longitude VARCHAR(25) DEFAULT NULL,"
                                     + "faked TINYINT(1) DEFAULT 0"
                                     + ");";
	
	public static final String DATABASE_DROP = "DROP TABLE IF EXISTS " + DATABASE_TABLE + ";";
	
	public DailyVisitsDatabaseHelper(Context context) {
		super(context);
	}
	

}
