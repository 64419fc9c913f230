/*
 * Records device location samples and reads them back as UserLocation objects. After open(),
 * callers insert one sample or a list of them, fetchAll returns every stored sample, and
 * fetchLocationDisabledDates lists the distinct times whose lat is stored as the text 0. deleteAll
 * empties the table.
 */
package obrato.zenda3.masterfoods.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import obrato.zenda3.masterfoods.model.UserLocation;

import java.util.ArrayList;

/**
 * Clase a través de la cual se guardan y consultan las locaciones tomadas por dispositivo
 */
public class LocationsDbAdapter {

	/**
	 * Only KEY_ID is public, and the read path never reads it, so the UserLocation objects built
	 * here carry no row id.
	 */
	public static final String KEY_ID = "id";
	private static final String KEY_TIME = "time";
	private static final String KEY_LAT = "lat";
	private static final String KEY_LNG = "lng";
	private static final String KEY_ACCURACY = "accuracy";
	private static final String KEY_FAKED = "faked";

	private Context context = null;
	private DatabaseHelper dbHelper = null;
	private SQLiteDatabase database = null;

	/**
	 * Constructor de LocationsDbAdapter
	 * @param context Contexto de la aplicación. Se obtendrá la referencia del <code>SQLiteOpenHelper</code> instanciado
	 */
	public LocationsDbAdapter(Context context) {
		this.context = context;
	}

	/**
	 * Abre la conexión con la base de datos
	 * @return <code>LocationsDbAdapter</code> para la base de datos
	 * @throws SQLException
	 */
	public LocationsDbAdapter open() throws SQLException {
		dbHelper = new DatabaseHelper(context);
		database = dbHelper.getWritableDatabase();
		return this;
	}

	/**
	 * Cierra la base de datos
	 */
	public void close() {
		dbHelper.close();
	}

	/** Inserta una nueva locacion
	 * @param time Fecha y hora de locación como String formateado
	 * @param lat Latitud como String
	 * @param lng Longitud como String
	 * @param accuracy Precisión como integer
	 * @param faked 0 para ubicación real, 1 para ubicación simulada
	 * @return id de la nueva locacion
	 */
	public long insert(String time, String lat, String lng, int accuracy, int faked) {
		ContentValues initialValues = createContentValues(time, lat, lng, accuracy, faked);
		return database.insert(LocationsDatabaseHelper.DATABASE_TABLE, null, initialValues);
	}

	/**
	 * Inserta una nueva locación en la base de datos
	 * @param userLocation Locación nueva para insertar
	 * @return id de la nueva locacion
	 */
	public long insert(UserLocation userLocation) {
		// Copies the UserLocation getters into the five-column insert; the result is -1 when the
		// insert fails.
		return this.insert(
				userLocation.getTime(),
				userLocation.getLatitude(),
				userLocation.getLongitude(),
				userLocation.getAccuracy(),
				userLocation.getFaked()
				);
	}

	/**
	 * Inserta una lista de ubicaciones en la base de datos
	 * @param userLocations Arreglo con las ubicaciones a insertar
	 */
	public void insert(ArrayList<UserLocation> userLocations){
		// Each sample is inserted on its own and the returned ids are ignored, so a failed row
		// does not stop the remaining ones.
		for (UserLocation userLocation: userLocations){
			this.insert(userLocation);
		}
	}

	/**
	 * Obtiene todas las locaciones
	 * @return <code>ArrayList</code> con todas las UserLocation
	 * @throws SQLException
	 */
	public ArrayList<UserLocation> fetchAll() throws SQLException{
		ArrayList<UserLocation> locations;
		// Selects every column; fillObjects finds each one by name, so column order does not
		// matter. The cursor is closed here once the list is built.
		Cursor cursor = database.rawQuery("SELECT * FROM " + LocationsDatabaseHelper.DATABASE_TABLE, null);
		locations = fillObjects(cursor);
		cursor.close();
		return locations;
	}

	/**
	 * Obtiene las fechas con registro de ubicación desactivado
	 * @return <code>ArrayList</code> con todas las <code>String</code> con fechas inactivas
	 * @throws SQLException
	 */
	public ArrayList<String> fetchLocationDisabledDates() throws SQLException{
		// LIKE '0' has no wildcard, so it matches a lat stored as exactly 0, not 0.0; DISTINCT
		// drops repeated times, so rows with lat 0 at times A, A and B give A and B.
		Cursor cursor = database.rawQuery("SELECT DISTINCT " + KEY_TIME + " FROM " + LocationsDatabaseHelper.DATABASE_TABLE + " WHERE " + KEY_LAT + " LIKE '0'" + ";", null);

		ArrayList<String> dates = new ArrayList<>();
		if ( ! cursor.moveToFirst()) { cursor.close(); return dates; }

		do {
			dates.add(cursor.getString(cursor.getColumnIndex(KEY_TIME)));
		}
		while (cursor.moveToNext());
		cursor.close();
		return dates;
	}

	/**
	 * Expects the cursor to hold the time, lat, lng, accuracy and faked columns and leaves closing
	 * it to the caller; an empty cursor gives an empty list.
	 */
	private ArrayList<UserLocation> fillObjects(Cursor cursor) {
		ArrayList<UserLocation> locations = new ArrayList<>();
		if ( ! cursor.moveToFirst()) return locations;

		do {
			UserLocation loc = new UserLocation(
					cursor.getString(cursor.getColumnIndex(KEY_TIME)),
					cursor.getString(cursor.getColumnIndex(KEY_LAT)),
					cursor.getString(cursor.getColumnIndex(KEY_LNG)),
					cursor.getInt(cursor.getColumnIndex(KEY_ACCURACY)),
					cursor.getInt(cursor.getColumnIndex(KEY_FAKED))
			);

			locations.add(loc);
		}
		while (cursor.moveToNext());
		return locations;
	}

	/** Crea la estructura de datos para guardar en la base de datos
	 * @param time Fecha y hora de locación como String formateado
	 * @param lat Latitud como String
	 * @param lng Longitud como String
	 * @param accuracy Precisión como integer
	 * @param faked 0 para ubicación real, 1 para ubicación simulada
	 * @return instancia de <code>ContentValues</code> con la información a guardar
	 */
	private ContentValues createContentValues(String time, String lat, String lng, int accuracy, int faked) {
		ContentValues values = new ContentValues();

		values.put(KEY_TIME, time);
		values.put(KEY_LAT, lat);
		values.put(KEY_LNG, lng);
		values.put(KEY_ACCURACY, accuracy);
		values.put(KEY_FAKED, faked);

		return values;
	}

	/**
	 * Elimina todas las ubicaciones guardadas en la base de datos
	 * @return true si borra correctamente
	 */
	public boolean deleteAll() {
		// A null where clause deletes every row; true only when at least one row existed.
		return database.delete(LocationsDatabaseHelper.DATABASE_TABLE, null, null) > 0;
	}
}
