/*
 * Declares the forms table as constants: its name, a DROP statement, and a CREATE statement whose
 * _id is required but is not a primary key, so the schema itself does not reject repeated ids.
 * FormDbAdapter uses DATABASE_TABLE, and the constructor only passes the Context to
 * DatabaseHelper.
 */
package obrato.zenda3.masterfoods.database;

import android.content.Context;

/**
 * Clase que hereda de DatabaseHelper
 * Define la tabla a la que hare query- sentece: crear tabla SQL - y droptable
 * 
 */
public class FormDatabaseHelper extends DatabaseHelper {
	// Database table
	public static final String DATABASE_TABLE = "forms";

	// Database drop SQL statement
	public static final String DATABASE_DROP = "DROP TABLE IF EXISTS " + DATABASE_TABLE + ";";


	//Creación tabla "forms"
	public static final String DATABASE_CREATE = "CREATE TABLE "
			+ DATABASE_TABLE + " (_id integer not null, tipo int(11) not null , "
			+ "nombre varchar(200) not null, mandatory int(11) default 0, ordering int(11) default 0 );";




	public FormDatabaseHelper(Context context) {
		super(context);

	}

}
