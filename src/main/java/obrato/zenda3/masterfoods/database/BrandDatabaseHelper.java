/*
 * Supplies the brands table name and its create and drop SQL: an autoincrement _id and a required
 * name of up to 100 characters.
 */
package obrato.zenda3.masterfoods.database;

import android.content.Context;

public class BrandDatabaseHelper extends DatabaseHelper {

	public static final String DATABASE_TABLE = "brands"; 
	public static final String DATABASE_CREATE = 
			"CREATE TABLE "+DATABASE_TABLE+" ("
    	  + "_id integer primary key autoincrement, "
    	  + "name varchar(100) not null"
    	  + ");";
	public static final String DATABASE_DROP = "DROP TABLE IF EXISTS "+DATABASE_TABLE+";";
	
	BrandDatabaseHelper(Context context) {
		super(context);
	}

}
