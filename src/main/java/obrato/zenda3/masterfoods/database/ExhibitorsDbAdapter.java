/*
 * Mirrors the exhibitors table and reads it back as Exhibitor objects or raw cursors, taking the
 * table name from ExhibitorsDatabaseHelper. open() must run first: it builds a DatabaseHelper from
 * the stored Context and keeps the writable SQLiteDatabase that every query and write uses.
 * loadFromJson clears the table and inserts each server entry with its own id. fetchByChannelId
 * and fetchObj copy columns into objects through fillObjs and fillObj, and getExhibitorIdByName
 * maps a name back to its id.
 */
package obrato.zenda3.masterfoods.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import obrato.zenda3.masterfoods.model.Exhibitor;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * clase para manejo las instancias de la clase Data Base.
 *
 */
public class ExhibitorsDbAdapter {

	// Database fields
	public static final String KEY_ROWID = "_id";
	public static final String KEY_NAME = "name";
	public static final String KEY_CHANNELID = "channel_id";
	public static final String KEY_CREATEDAT= "created_at";

	// Instancias de la clase DBHelper y SQLiteDatabase
	
	private Context context;
	/**
	 * Null until open(); any method called before then throws a NullPointerException.
	 */
	private SQLiteDatabase database;
	private DatabaseHelper dbHelper;




	// -------------------------- Constructor de la clase -----------------------------------------------------------------
	public ExhibitorsDbAdapter(Context c) {
		this.context  = c;
	}

	// -------------------------- Constructor de la clase -----------------------------------------------------------------




	// -------------------------- Open() -----------------------------------------------------------------
	public ExhibitorsDbAdapter open() throws SQLException {
		/*

		Instanciamos la clase DatabaseHelper y abrimos la base de datos en modo escritura
		 */

		dbHelper = new DatabaseHelper(context);
		database = dbHelper.getWritableDatabase();

		return this;
	}
	// -------------------------- Open() -----------------------------------------------------------------




	// -------------------------- close() -----------------------------------------------------------------
	/**
	 *  close() Cierra el acceso a la base de datos.
	 */
	public void close() {
		dbHelper.close();
	}

	// -------------------------- close() -----------------------------------------------------------------


	// -------------------------- insert() -----------------------------------------------------------------
	/**
	 *
	 * insert() - Crea un objeto nuevo del tipo.
	 *
	 * @param name
	 *            descripción
	 * @return Integer - El ID de la nueva fila insertada, o -1 en caso de error
	 */
	public long insert(String name, int channel_id, String created_at, long id) {


		// A positive id is written as _id, so the server's id is kept; 0 or less is left out and
		// the autoincrement key picks the next value.
		ContentValues initialValues = createContentValues(id, name, channel_id, created_at);

		return database.insert(ExhibitorsDatabaseHelper.DATABASE_TABLE, null, initialValues);
	}
	// -------------------------- insert() -----------------------------------------------------------------


	// -------------------------- update() -----------------------------------------------------------------
	/**
	 * update() - Actualiza un objeto
	 *
	 * @param rowId
	 *            - ID de fila a actualizar
	 * @param name
	 *            - Nuevo nombre del objeto
	 * @return boolean - false si falla la actualizacion
	 */
	public boolean update(long rowId, String name, int channel_id, String created_at) {
		ContentValues args;

		// All columns are set, so update always rewrites name, channel_id and created_at together,
		// with _id set to the id it already has.
		args = createContentValues(rowId, name, channel_id, created_at);

		return database.update(ExhibitorsDatabaseHelper.DATABASE_TABLE, args,
				KEY_ROWID + "=" + rowId, null) > 0;
	}
	// -------------------------- update() -----------------------------------------------------------------

	public void loadFromJson(JSONObject json) throws JSONException {
		JSONArray arr = json.getJSONArray("exhibitors");
		// Runs only after the exhibitors array is found, so a missing key throws before any row is
		// deleted; a failure partway through the loop leaves the rows already inserted.
		this.deleteAll();
		for (int i = 0; i < arr.length(); i++) {
			JSONObject c = arr.getJSONObject(i);

			// getInt("id") is widened to long for the id argument, and created_at is stored as the
			// text the server sent.
			this.insert(c.getString("name"), c.getInt("channel_id"), c.getString("created_at"), c.getInt("id"));
		}
	}

	// -------------------------- delete() -----------------------------------------------------------------
	/**
	 * delete() - Elimina un objeto por su ID
	 *
	 * @param rowId
	 *            - ID del objeto a eliminar
	 * @return boolean - false en caso de falla al eliminar el objeto
	 */
	public boolean delete(long rowId) {

		return database.delete(ExhibitorsDatabaseHelper.DATABASE_TABLE, KEY_ROWID + "=" + rowId,
				null) > 0;
	}
	// -------------------------- delete() -----------------------------------------------------------------



	public boolean deleteAll() {

		// Deletes every row whose _id is not 0 and returns true only if at least one row was
		// removed, so an empty table gives false.
		return database.delete(ExhibitorsDatabaseHelper.DATABASE_TABLE, KEY_ROWID + "<> 0",
				null) > 0;
	}

	// --------------------------fetchAll() --------------------------------------------------------
	/**
	 * fetchAll() - Retorna un cursor con todos los objetos de la base de datos.
	 *
	 * @return cursor - Cursor con todos los elementos de la tabla.
	 */
	public Cursor fetchAll() {
		// Unlike fetch, the cursor comes back unpositioned, before the first row, and the caller
		// moves it.
		return database.query(ExhibitorsDatabaseHelper.DATABASE_TABLE, new String[]{
				KEY_ROWID, KEY_NAME, KEY_CHANNELID, KEY_CREATEDAT}, null, null, null, null, null);
	}
	// --------------------------fetchAll() ----------------------------------------------------------





	
	// --------------------------fetchByChannelId() -------------------------------------------------------------
	/**
	 * fetchByChannelId() - Retorna una lista con los objetos del canal solicitado
	 *
	 * @param channel_id
	 *            - ID del canal.
	 * @return ArrayList - Lista con los objetos del canal.
	 */
	public ArrayList<Exhibitor> fetchByChannelId(int channel_id) {

		Cursor cur;

		// Selecting * is enough because fillObjs looks up columns by name. channel_id is placed
		// into the SQL text as a number, and a channel with no exhibitors gives an empty list.
		cur = database.query(ExhibitorsDatabaseHelper.DATABASE_TABLE, new String[]{"*"}, KEY_CHANNELID
						+ "=" + channel_id, null, null, null, null);

		ArrayList<Exhibitor> objs;
		objs = fillObjs(cur);
		cur.close();

		return objs;

	}


	
	
	
	
	
	public Exhibitor fetchObj(long rowId){
		
		Exhibitor o;
		o=new Exhibitor();

		Cursor cur;
		// An unknown id leaves the cursor empty, so fillObj returns an Exhibitor with default
		// field values.
		cur= this.fetch(rowId);
		
		o=fillObj(cur);
		cur.close();
				
		
		return o;
	}

	
	public ArrayList<Exhibitor> fillObjs(Cursor cur){
			
		ArrayList<Exhibitor> objs;
		objs = new ArrayList<Exhibitor>();
			
		
		// An empty cursor gives an empty list; otherwise one new Exhibitor is added per row, in
		// cursor order.
		if(cur.moveToFirst()) {
			
			do{
				Exhibitor o;
				o= new Exhibitor();
				
				o.id= cur.getInt(cur.getColumnIndex(KEY_ROWID));
				
				o.name= cur.getString(cur.getColumnIndex(KEY_NAME));
				
				o.channel_id = cur.getInt(cur.getColumnIndex(KEY_CHANNELID));

				o.created_at = cur.getString(cur.getColumnIndex(KEY_CREATEDAT));
				
				objs.add(o);
				
				
			}while(cur.moveToNext());
	
		}
		
		
		return objs;
	}
	

	public Exhibitor fillObj(Cursor cur){
		
		Exhibitor o;
		o= new Exhibitor();
		
		// All rows write into one object, so the last row's values win; fetch matches at most one
		// row, because _id is the primary key.
		if(cur.moveToFirst()) {
			
			do{
			
				o.id= cur.getInt(cur.getColumnIndex(KEY_ROWID));
				
				o.name= cur.getString(cur.getColumnIndex(KEY_NAME));
				
				o.channel_id= cur.getInt(cur.getColumnIndex(KEY_CHANNELID));

				o.created_at= cur.getString(cur.getColumnIndex(KEY_CREATEDAT));


			}while(cur.moveToNext());
	
		}
		
		
		return o;
	}
	
	
	// --------------------------fetch() ----------------------------------------------------------- -------------------------------------------------------------
	public Cursor fetch(long rowId) throws SQLException {

		Cursor mCursor;

		mCursor = database.query(true, ExhibitorsDatabaseHelper.DATABASE_TABLE,
				new String[]{KEY_ROWID, KEY_NAME, KEY_CHANNELID, KEY_CREATEDAT}, KEY_ROWID
						+ "=" + rowId, null, null, null, null, null);

		// Positions on the matching row; if none matches, the cursor is empty and moveToFirst
		// returns false.
		if (mCursor != null) {
			mCursor.moveToFirst();
		}

		return mCursor;
	}

	// --------------------------fetch() -------------------------------------------------------------



	public String getExhibitorIdByName(String name){

		String id = "";
		// The name is passed as a bound ? argument rather than placed in the SQL text, so quotes
		// in it need no escaping; the id is read back as a string.
		Cursor mCursor = database.query(true, ExhibitorsDatabaseHelper.DATABASE_TABLE, new String[]{KEY_ROWID}, KEY_NAME
				+ "= ?", new String[]{name}, null, null, null, null);

		// With no match, the initial value of id is returned unchanged. If several rows share the
		// name, the first one in cursor order is used.
		if (mCursor != null && mCursor.moveToFirst()) {
			id= mCursor.getString(mCursor
					.getColumnIndex(ExhibitorsDbAdapter.KEY_ROWID));
		}
		mCursor.close();

		return id;

	}


	// ------------------------------ createContentValues() ------------------------------------------------------------
	/**
	 * createContentValues - Crea un ContentValues con los valores de insercion a la base de datos.
	 *
	 * @param name
	 *            - Nombre del objeto nuevo.
	 * @return ContentValues - Objeto ContentValues con los datos para el insert
	 */
	private ContentValues createContentValues(long rowId, String name, int channel_id, String created_at) {
		ContentValues values = new ContentValues();

		// A positive rowId is written as _id; 0 or less is left out so the autoincrement key is
		// used.
		if (rowId > 0) {
			values.put(KEY_ROWID, rowId);
		}
		values.put(KEY_NAME, name);
		values.put(KEY_CHANNELID, channel_id);
		values.put(KEY_CREATEDAT, created_at);

		return values;
	}
	// ------------------------------- createContentValues() -----------------------------------------------------------
}
