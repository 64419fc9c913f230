/*
 * Defines the custom_values table; its _id is required but is neither a primary key nor unique,
 * and each row is tied to a form through the required formulario_id.
 */
package obrato.zenda3.masterfoods.database;

import android.content.Context;

public class CustomValuesDatabaseHelper extends DatabaseHelper {

	public static final String DATABASE_TABLE = "custom_values"; 
	public static final String DATABASE_CREATE = 
			"CREATE TABLE "+DATABASE_TABLE+" ("
    	  + "_id integer not null,"
    	  + "formulario_id integer not null,"
    	  + "name varchar(100) not null"
    	  + ");";
	public static final String DATABASE_DROP = "DROP TABLE IF EXISTS "+DATABASE_TABLE+";";
	
	CustomValuesDatabaseHelper(Context context) {
		super(context);
	}

}
