/*
 * Declares the exhibitors table as constants: its name, a DROP statement, and a CREATE statement
 * in which _id is an autoincrementing primary key and name, channel_id and created_at are
 * required. ExhibitorsDbAdapter reads DATABASE_TABLE from here, and the constructor only hands the
 * Context to DatabaseHelper.
 */
package obrato.zenda3.masterfoods.database;

import android.content.Context;

/**
 * Clase que hereda de DatabaseHelper
 * Define la tabla a la que hare query- sentece: crear tabla SQL - y droptable
 *
 */
public class ExhibitorsDatabaseHelper extends DatabaseHelper {
    // Database table
    public static final String DATABASE_TABLE = "exhibitors";

    // Database drop SQL statement
    public static final String DATABASE_DROP = "DROP TABLE IF EXISTS " + DATABASE_TABLE + ";";


    //Creación tabla "exhibitors"
    public static final String DATABASE_CREATE = "CREATE TABLE "
            + DATABASE_TABLE + " (_id integer primary key autoincrement, name varchar(100) not null," +
            "channel_id integer not null," +
            "created_at varchar(250) not null" +
            ");";

    public ExhibitorsDatabaseHelper(Context context) {
        super(context);

    }
}
