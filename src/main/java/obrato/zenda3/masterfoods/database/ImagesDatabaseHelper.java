/*
 * Holds the SQL text for the images table, which records each image's src path, optional name, pdv
 * and categoria, its formulario_id and referencia_id, and an uploaded flag that starts at 0. The
 * constructor only forwards the Context to DatabaseHelper; ImagesDbAdapter reads DATABASE_TABLE
 * from here.
 */
package obrato.zenda3.masterfoods.database;

import android.content.Context;

/**
 * Gestiona las imagenes tomadas en los formularios
 * @see DatabaseHelper
 */
public class ImagesDatabaseHelper extends DatabaseHelper{
	
	public static final String DATABASE_CREATE = "CREATE TABLE images (" +
			"_id integer primary key autoincrement, " +
			"pdv_id integer not null, " +
			"pdv varchar(100) null," +
			"categoria varchar(100) null," +
			"formulario_id integer not null, " +
			"referencia_id integer not null, " +
			"src varchar(255) not null," +
			"name varchar(255) null," +
			"uploaded integer default 0 " +
			");";

	public static final String DATABASE_TABLE = "images";
	public static final String DATABASE_DROP = "DROP TABLE IF EXISTS images;";

	/** constructor de ImagesDatabaseHelper
	 * @param context Contexto de la aplicación
	 */
	public ImagesDatabaseHelper(Context context) {
		super(context);
	}

}
