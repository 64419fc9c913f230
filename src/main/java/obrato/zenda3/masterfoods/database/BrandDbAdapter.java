/*
 * Keeps the local brands table in step with the server list and reads it back as Brand objects.
 * open() must run before any other method because it sets the shared database field. loadFromJson
 * clears the table and reinserts each brand under its server id. fetchAll and fetchObj turn
 * cursors into objects, and getIdByName finds an id from a name.
 */
package obrato.zenda3.masterfoods.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import obrato.zenda3.masterfoods.model.Brand;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Contiene todas las consultas para la tabla de Marcas.
 */
public class BrandDbAdapter {
	// Llama al constructor de la tabla
	private DatabaseHelper dbHelper;
	// Genera un objeto para ejecutar las queries
	private SQLiteDatabase database;
	private Context context;

	// Nombres de las columnas en la Base de Datos
	public final static String KEY_ROWID = "_id";
	public final static String KEY_NAME = "name";

	// Constructor que inicializa las variables
	public BrandDbAdapter(Context context) {
		this.context = context;
	}

	public BrandDbAdapter open() throws SQLException {
		dbHelper = new DatabaseHelper(context);
		database = dbHelper.getWritableDatabase();
		return this;
	}

	public void close() {
		dbHelper.close();
	}

	/**
	 * Passes 0 as the row id, so createContentValues omits _id and SQLite assigns the next
	 * autoincrement value.
	 */
	public long insert(String name) {
		ContentValues initialValues = createContentValues(0, name);

		return database.insert(BrandDatabaseHelper.DATABASE_TABLE, null, initialValues);
	}
	
	public long insert(String name, long rowId) {
		ContentValues initialValues = createContentValues(rowId, name);

		return database.insert(BrandDatabaseHelper.DATABASE_TABLE, null, initialValues);
	}

	/**
	 * When rowId is 0 or less, _id is not put into the values, so only the name is rewritten in
	 * the matching row; the result is false when no row matched.
	 */
	public boolean update(long rowId, String name) {
		ContentValues updateValues = createContentValues(rowId, name);
		return database.update(BrandDatabaseHelper.DATABASE_TABLE, updateValues, KEY_ROWID+"="+rowId, null) > 0;
	}

	/**
	 * Needs a "brands" array of objects with name and id, and each brand keeps its server id: an
	 * item with id 7 becomes row 7. The table is cleared first, so a missing field stops the loop
	 * with only the earlier items stored.
	 */
	public void loadFromJson(JSONObject json) throws JSONException
	{
		JSONArray arr = json.getJSONArray("brands");
		this.deleteAll();
		for (int i = 0; i < arr.length(); i++) 
		{
			JSONObject c = arr.getJSONObject(i);
			this.insert(c.getString("name"), c.getInt("id"));
		}
	}

	public boolean delete(long rowId) {
		return database.delete(BrandDatabaseHelper.DATABASE_TABLE, KEY_ROWID+"="+rowId, null) > 0;
	}

	public boolean deleteAll() {
		
		return database.delete(BrandDatabaseHelper.DATABASE_TABLE, KEY_ROWID+"<> 0", null) > 0;
	}
	
	public ArrayList<Brand> fetchAll() {
		Cursor cur = database.query(BrandDatabaseHelper.DATABASE_TABLE, new String[] { KEY_ROWID,
				KEY_NAME }, null, null, null, null, null);
		ArrayList<Brand> objs = this.fillObjs(cur);
		cur.close();
		return objs;
	}

	public Cursor fetch(long rowId) throws SQLException {
		Cursor mCursor = database.query(true, BrandDatabaseHelper.DATABASE_TABLE,
				new String[] { KEY_ROWID, KEY_NAME }, KEY_ROWID+"=" + rowId, null,
				null, null, null, null);
		if (mCursor != null) {
			mCursor.moveToFirst();
		}
		return mCursor;
	}
	
	/**
	 * Routes the cursor to fillObj, which returns one Brand; the Brand created first is
	 * replaced.
	 */
	public Brand fetchObj(long rowId) {
		Brand obj = new Brand();
		Cursor cur = this.fetch(rowId);
		obj = this.fillObj(cur);
		cur.close();
		return obj;
	}
	public ArrayList<Brand> fillObjs(Cursor cur){
		ArrayList<Brand> objs = new ArrayList<Brand>();
		if (cur.moveToFirst()){ //Aquí se posiciona en la primera fila de resultados y comprueba si hay valores.
			do { //Recorre todas las filas el cursor
				Brand obj = new Brand();
				obj.id = cur.getInt(cur.getColumnIndex(KEY_ROWID)); // Asignamos en una variable de tipo entero el valor de la columna de la Base de Datos
				obj.name = cur.getString(cur.getColumnIndex(KEY_NAME));
				objs.add(obj);
				
			} while(cur.moveToNext()); //Pasamos a la siguiente fila y si no hay valores finaliza.
		}
		return objs;
	}
	/**
	 * Overwrites one Brand with each row in turn, so only the last row survives; an empty cursor
	 * yields a Brand with default fields.
	 */
	public Brand fillObj(Cursor cur){
		Brand obj = new Brand();
		if (cur.moveToFirst()){ //Aquí se posiciona en la primera fila de resultados y comprueba si hay valores.
			do { //Recorre todas las filas el cursor
				obj.id = cur.getInt(cur.getColumnIndex(KEY_ROWID)); // Asignamos en una variable de tipo entero el valor de la columna de la Base de Datos
				obj.name = cur.getString(cur.getColumnIndex(KEY_NAME));
				
			} while(cur.moveToNext()); //Pasamos a la siguiente fila y si no hay valores finaliza.
		}
		return obj;
	}
	
	/**
	 * Returns, as text, the _id of the first row whose name matches exactly, or an empty string
	 * when none does; the name is bound as a query parameter.
	 */
	public String getIdByName(String name) {
		Cursor mCursor = database.query(true, BrandDatabaseHelper.DATABASE_TABLE,
				new String[] { KEY_ROWID }, KEY_NAME+" = ?", new String[] { name },
				null, null, null, null); 
		String id = "";
		if (mCursor != null && mCursor.moveToFirst()) {
			id = mCursor.getString(mCursor.getColumnIndex(KEY_ROWID));
		}
		mCursor.close();
		return id;
	}

	/**
	 * rowId 7 gives _id 7 plus the name, while rowId 0 gives only the name, which lets the
	 * autoincrement choose the id.
	 */
	private ContentValues createContentValues(long rowId, String name) {
		ContentValues values = new ContentValues();
		if (rowId > 0) {
			values.put(KEY_ROWID, rowId);
		}
		values.put(KEY_NAME, name);
		return values;
	}
}
