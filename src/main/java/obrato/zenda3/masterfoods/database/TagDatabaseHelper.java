/*
 * Holds the create and drop SQL for the tags table, whose _id is a not-null integer with no
 * primary key or unique constraint. The same tag id can therefore appear in more than one row.
 */
package obrato.zenda3.masterfoods.database;

import android.content.Context;

public class TagDatabaseHelper extends DatabaseHelper{
    public static final String DATABASE_TABLE = "tags";
    public static final String DATABASE_CREATE =
        "CREATE TABLE "+ DATABASE_TABLE +" (_id integer not null, nombre varchar(100) not null, subcategory varchar(100) not null, category varchar(100) not null );";

    public static final String DATABASE_DROP = "DROP TABLE IF EXISTS " + DATABASE_TABLE +";";

    public TagDatabaseHelper(Context ctx){
        super(ctx);
    }
}
