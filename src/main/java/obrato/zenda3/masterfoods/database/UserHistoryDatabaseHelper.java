/*
 * Holds the create and drop SQL for user_histories, one row per logged event. Each row has an
 * autoincrement _id, user and event ids, optional lat, lng and date stored as text, and a
 * transmitted flag that defaults to 0.
 */
package obrato.zenda3.masterfoods.database;

import android.content.Context;

public class UserHistoryDatabaseHelper extends DatabaseHelper{
    public static final String DATABASE_TABLE = "user_histories";
    public static final String DATABASE_CREATE =
        "CREATE TABLE "+ DATABASE_TABLE +" ("+
        "_id integer primary key autoincrement, "+
        "user_id int(11) not null,"+
        "event_id int(11) not null,"+
        "lat varchar(100) null,"+
        "lng varchar(100) null,"+
        "date varchar(100) null,"+
        "transmitted int(11) DEFAULT 0" +
        ");";

    public static final String DATABASE_DROP = "DROP TABLE IF EXISTS " + DATABASE_TABLE +";";

    UserHistoryDatabaseHelper(Context ctx){
        super(ctx);
    }
}
