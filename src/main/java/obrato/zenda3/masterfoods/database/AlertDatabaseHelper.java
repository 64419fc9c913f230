/*
 * Supplies the alerts table name and its create and drop SQL; readed_at is the only nullable
 * column, so it stays empty until an update sets it.
 */
package obrato.zenda3.masterfoods.database;

import android.content.Context;

public class AlertDatabaseHelper extends DatabaseHelper {

	public static final String DATABASE_TABLE = "alerts"; 
	public static final String DATABASE_CREATE = 
			"CREATE TABLE "+DATABASE_TABLE+" ("
    	  + "_id integer primary key autoincrement, "
    	  + "subject varchar(100) not null,"
    	  + "body text not null,"
    	  + "readed_at varchar(100) null"
    	  + ");";
	public static final String DATABASE_DROP = "DROP TABLE IF EXISTS "+DATABASE_TABLE+";";
	
	AlertDatabaseHelper(Context context) {
		super(context);
	}

}
