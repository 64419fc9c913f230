/*
 * Holds the user's routes in the routes table. The server answers the route sync with one INSERT
 * statement per route, each starting with insertStatement() followed by (<id>, '<name>'), separated
 * by <br />; SyncRoute and SyncCheckin send that prefix as "ins", clear the table with deleteAll
 * and run every row through queryValues. RoutePicker then reads _id and nombre from fetchAll.
 * open() must be called before any other method and close() when done.
 */
package obrato.zenda3.masterfoods.database;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

public class RoutesDbAdapter {
	public static final String DATABASE_TABLE = "routes";

	public static final String KEY_ROWID = "_id";
	public static final String KEY_NOMBRE = "nombre";

	/**
	 * database and dbHelper stay null until open() runs.
	 */
	private Context context = null;
	private DatabaseHelper dbHelper = null;
	private SQLiteDatabase database = null;

	public RoutesDbAdapter(Context context) {
		this.context = context;
	}

	public RoutesDbAdapter open() throws SQLException {
		dbHelper = new DatabaseHelper(context);
		database = dbHelper.getWritableDatabase();
		return this;
	}

	public void close() {
		dbHelper.close();
	}

	/**
	 * The INSERT prefix that the server puts before each route it answers, e.g. prefix +
	 * "(3, 'Ruta 3')".
	 */
	public static String insertStatement() {
		return "INSERT INTO " + DATABASE_TABLE + " (" + KEY_ROWID + ", " + KEY_NOMBRE + ") VALUES ";
	}

	/**
	 * Runs one statement of the server's answer through execSQL; a malformed row throws
	 * SQLException.
	 */
	public void queryValues(String row) {
		database.execSQL(row);
	}

	/**
	 * Removes every row whose _id is not 0; returns true only when something was deleted.
	 */
	public boolean deleteAll() {
		return database.delete(DATABASE_TABLE, KEY_ROWID + "<> 0", null) > 0;
	}

	/**
	 * Every route with _id and nombre, the cursor still before its first row.
	 */
	public Cursor fetchAll() {
		return database.query(DATABASE_TABLE, new String[] { KEY_ROWID, KEY_NOMBRE }, null, null, null, null, null);
	}
}
