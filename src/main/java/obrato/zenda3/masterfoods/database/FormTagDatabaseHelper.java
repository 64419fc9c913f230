/*
 * Declares the forms_tags link table as constants: its name, plus DROP and CREATE statements for
 * rows that tie a form to a tag, with maxval, minval and ordering all defaulting to 0.
 * FormDbAdapter joins on this table name, and the constructor only passes the Context to
 * DatabaseHelper.
 */
package obrato.zenda3.masterfoods.database;

import android.content.Context;

/**
 * Clase que hereda de DatabaseHelper
 * Define la tabla a la que hare query- sentece: crear tabla SQL - y droptable
 * 
 */
public class FormTagDatabaseHelper extends DatabaseHelper {
	// Database table
	public static final String DATABASE_TABLE = "forms_tags";

	// Database drop SQL statement
	public static final String DATABASE_DROP = "DROP TABLE IF EXISTS " + DATABASE_TABLE + ";";


	//Creación tabla "forms_tags"
	public static final String DATABASE_CREATE = "CREATE TABLE "
			+ DATABASE_TABLE + " (id_form integer not null, id_tag integer not null, "
			+ "maxval double default 0, minval double default 0, ordering int(11) default 0 );";




	public FormTagDatabaseHelper(Context context) {
		super(context);

	}

}
