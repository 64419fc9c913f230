/*
 * Mirrors the server's cluster list in the local clusters table and reads it back as Cluster
 * objects. open() must be called first, since it fills the shared database field that every query
 * uses, and close() releases the helper. loadFromJson wipes the table and stores each cluster
 * under its server id. fetchAll returns a list through fillObjs, fetchObj returns a single object
 * through fillObj, and getIdByName maps a name back to an id.
 */
package obrato.zenda3.masterfoods.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import obrato.zenda3.masterfoods.model.Cluster;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Contiene todas las consultas para la tabla de Clusters.
 */
public class ClusterDbAdapter {
	// Llama al constructor de la tabla
	private DatabaseHelper dbHelper;
	// Genera un objeto para ejecutar las queries
	private SQLiteDatabase database;
	private Context context;

	// Nombres de las columnas en la Base de Datos
	public final static String KEY_ROWID = "_id";
	public final static String KEY_NAME = "name";

	// Constructor que inicializa las variables
	public ClusterDbAdapter(Context context) {
		this.context = context;
	}

	/**
	 * Creates a generic DatabaseHelper; the clusters table is reached only through
	 * ClusterDatabaseHelper's static name.
	 */
	public ClusterDbAdapter open() throws SQLException {
		dbHelper = new DatabaseHelper(context);
		database = dbHelper.getWritableDatabase();
		return this;
	}

	public void close() {
		dbHelper.close();
	}

	/**
	 * Row id 0 makes createContentValues skip _id, so the autoincrement chooses the new key; the
	 * result is that key or -1 on failure.
	 */
	public long insert(String name) {
		ContentValues initialValues = createContentValues(0, name);

		return database.insert(ClusterDatabaseHelper.DATABASE_TABLE, null, initialValues);
	}
	
	public long insert(String name, long rowId) {
		ContentValues initialValues = createContentValues(rowId, name);

		return database.insert(ClusterDatabaseHelper.DATABASE_TABLE, null, initialValues);
	}

	/**
	 * A rowId of 0 or less leaves _id out of the values and only renames the matching row; false
	 * means no row had that id.
	 */
	public boolean update(long rowId, String name) {
		ContentValues updateValues = createContentValues(rowId, name);
		return database.update(ClusterDatabaseHelper.DATABASE_TABLE, updateValues, KEY_ROWID+"="+rowId, null) > 0;
	}

	/**
	 * Reads the "clusters" array, each item needing name and id; a cluster with id 3 is stored as
	 * row 3. Deleting first means a malformed item aborts the loop with only the earlier clusters
	 * present.
	 */
	public void loadFromJson(JSONObject json) throws JSONException
	{
		JSONArray arr = json.getJSONArray("clusters");
		this.deleteAll();
		for (int i = 0; i < arr.length(); i++) 
		{
			JSONObject c = arr.getJSONObject(i);
			this.insert(c.getString("name"), c.getInt("id"));
		}
	}

	public boolean delete(long rowId) {
		return database.delete(ClusterDatabaseHelper.DATABASE_TABLE, KEY_ROWID+"="+rowId, null) > 0;
	}

	public boolean deleteAll() {
		
		return database.delete(ClusterDatabaseHelper.DATABASE_TABLE, KEY_ROWID+"<> 0", null) > 0;
	}
	
	public ArrayList<Cluster> fetchAll() {
		Cursor cur = database.query(ClusterDatabaseHelper.DATABASE_TABLE, new String[] { KEY_ROWID,
				KEY_NAME }, null, null, null, null, null);
		ArrayList<Cluster> objs = this.fillObjs(cur);
		cur.close();
		return objs;
	}

	/**
	 * The returned cursor is already moved to its first row, and it is empty when no cluster has
	 * that id.
	 */
	public Cursor fetch(long rowId) throws SQLException {
		Cursor mCursor = database.query(true, ClusterDatabaseHelper.DATABASE_TABLE,
				new String[] { KEY_ROWID, KEY_NAME }, KEY_ROWID+"=" + rowId, null,
				null, null, null, null);
		if (mCursor != null) {
			mCursor.moveToFirst();
		}
		return mCursor;
	}

	/**
	 * fillObj moves to the first row again and keeps the last row it sees, which for a single-id
	 * query is the matching cluster.
	 */
	public Cluster fetchObj(long rowId) {
		Cluster obj = new Cluster();
		Cursor cur = this.fetch(rowId);
		obj = this.fillObj(cur);
		cur.close();
		return obj;
	}
	public ArrayList<Cluster> fillObjs(Cursor cur){
		ArrayList<Cluster> objs = new ArrayList<Cluster>();
		if (cur.moveToFirst()){ //Aquí se posiciona en la primera fila de resultados y comprueba si hay valores.
			do { //Recorre todas las filas el cursor
				Cluster obj = new Cluster();
				obj.id = cur.getInt(cur.getColumnIndex(KEY_ROWID)); // Asignamos en una variable de tipo entero el valor de la columna de la Base de Datos
				obj.name = cur.getString(cur.getColumnIndex(KEY_NAME));
				objs.add(obj);
				
			} while(cur.moveToNext()); //Pasamos a la siguiente fila y si no hay valores finaliza.
		}
		return objs;
	}
	/**
	 * Reuses one object for every row, so the last row's values are returned; with an empty cursor
	 * the Cluster keeps its default fields.
	 */
	public Cluster fillObj(Cursor cur){
		Cluster obj = new Cluster();
		if (cur.moveToFirst()){ //Aquí se posiciona en la primera fila de resultados y comprueba si hay valores.
			do { //Recorre todas las filas el cursor
				obj.id = cur.getInt(cur.getColumnIndex(KEY_ROWID)); // Asignamos en una variable de tipo entero el valor de la columna de la Base de Datos
				obj.name = cur.getString(cur.getColumnIndex(KEY_NAME));
				
			} while(cur.moveToNext()); //Pasamos a la siguiente fila y si no hay valores finaliza.
		}
		return obj;
	}
	
	/**
	 * Looks up the cluster by exact name with a bound parameter and returns its _id as text from
	 * the first match, or an empty string when nothing matches.
	 */
	public String getIdByName(String name) {
		Cursor mCursor = database.query(true, ClusterDatabaseHelper.DATABASE_TABLE,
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
	 * _id is written only for a positive rowId, so 5 yields _id 5 and name, while 0 yields just
	 * the name.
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
