/*
 * Defines create and drop SQL for a "checkouts" table and passes the Context straight to
 * DatabaseHelper.
 */
package obrato.zenda3.masterfoods.database;

import android.content.Context;

public class RelevosDatabaseHelper extends DatabaseHelper {

	public static final String DATABASE_TABLE = "checkouts";
	/**
	 * Each row links a user, point of sale, form and reference to a value, a text or a file path;
	 * active defaults to 1.
	 */
	public static final String DATABASE_CREATE = "CREATE TABLE "+ DATABASE_TABLE +" (_id integer primary key autoincrement, usuario_id int(11) not null, pdv_id int(11) not null, route_id int(11) null, categoria varchar(100) null,formulario_id int(11) not null, referencia_id int(11) not null, valor double null, texto varchar(500) null,filepath varchar(500) null,active int(11) default 1,lat varchar(100) null,lng varchar(100) null,created_at varchar(250) null);";
	public static final String DATABASE_DROP = "DROP TABLE IF EXISTS "+ DATABASE_TABLE +";";

	public RelevosDatabaseHelper(Context context) {
		super(context);
	}
}
