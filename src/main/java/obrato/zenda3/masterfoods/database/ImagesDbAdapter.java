/*
 * Stores and queries rows of the images table, tracking which image files still wait to be
 * uploaded. After open() gets a writable database through DatabaseHelper, callers insert rows,
 * later flag them with setUploaded by row id or by src, and use countUnUploaded or
 * fetchAllNotUploadedByNodeId to find pending work. Deletes can target one row, every row, or rows
 * filtered by pdv_id, form and category. Cursors returned by the fetch methods are handed to the
 * caller.
 */
package obrato.zenda3.masterfoods.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

public class ImagesDbAdapter {

	public static final String KEY_ROWID = "_id";
	public static final String KEY_SRC = "src";
	public static final String KEY_PDVID = "pdv_id";
	public static final String KEY_PDV = "pdv";
	public static final String KEY_FORMULARIOID = "formulario_id";
	public static final String KEY_REFERENCIAID = "referencia_id";
	public static final String KEY_NAME = "name";
	public static final String KEY_CATEGORIA = "categoria";
	public static final String KEY_UPLOADED = "uploaded";
	
	/**
	 * dbHelper and database stay null until open(), so every query, insert or delete needs open()
	 * first.
	 */
	private Context context = null;
	private DatabaseHelper dbHelper = null;
	private SQLiteDatabase database = null;

	public ImagesDbAdapter(Context context){
		this.context = context;
	}
	
	public ImagesDbAdapter open() throws SQLException {
		dbHelper = new DatabaseHelper(context);
		database = dbHelper.getWritableDatabase();
		return this;
	}

	public void close() {
		dbHelper.close();		
	}
	
	/**
	 * Passes row id 0 so createContentValues leaves _id out and SQLite assigns it; uploaded is not
	 * written, so the default of 0 in ImagesDatabaseHelper's CREATE statement marks the image as
	 * pending.
	 */
	public long insert(String src, String name, String categoria, int formulario_id, int referencia_id, int pdv_id) {
		ContentValues initialValues = createContentValues(0, src, name,categoria, formulario_id, referencia_id, pdv_id);
		return database.insert(ImagesDatabaseHelper.DATABASE_TABLE, null, initialValues);
	}

	/**
	 * Re-creates a row with a chosen _id and upload state: rowId 42 stores _id 42, while a rowId
	 * of 0 or less falls back to an assigned id. The ids arrive as strings and are put as text
	 * values into integer columns.
	 */
	public long insert(String src, String name, String categoria, String formulario_id, String referencia_id, String pdv_id, int uploaded, long rowId) {
		ContentValues initialValues = createContentValues(rowId, src, name,categoria, formulario_id, referencia_id, pdv_id, uploaded);
		return database.insert(ImagesDatabaseHelper.DATABASE_TABLE, null, initialValues);
	}
	
	/**
	 * Sets uploaded to 1 for that row; returns false when no row has the id.
	 */
	public boolean setUploaded(long rowId) {
		ContentValues updateValues = new ContentValues();
		updateValues.put(KEY_UPLOADED, 1);
		return database.update(ImagesDatabaseHelper.DATABASE_TABLE, updateValues, KEY_ROWID + "=" + rowId, null) > 0;
	}

	/**
	 * Flags every row sharing this src path, so several rows for the same file are all marked; src
	 * is bound as an argument, and String.valueOf turns a null src into the text null.
	 */
	public boolean setUploaded(String src) {
		ContentValues updateValues = new ContentValues();
		updateValues.put(KEY_UPLOADED, 1);
		return database.update(ImagesDatabaseHelper.DATABASE_TABLE, updateValues, KEY_SRC + "= ?", new String[] { String.valueOf(src) }) > 0;
	}
	
	/**
	 * Counts pending images: src must be non-null and non-empty and uploaded must be 0, so rows
	 * saved with an empty path never count.
	 */
	public int countUnUploaded(){
		String[] fields = { KEY_ROWID, KEY_SRC };

		Cursor rs = database.query(ImagesDatabaseHelper.DATABASE_TABLE,
				fields, KEY_SRC + " is not null AND " + KEY_UPLOADED + " = 0 AND " + KEY_SRC + " <> ''"	,
				null, null, null, null);
		
		int count = rs.getCount();
		rs.close();
		return count;
	}
	/**
	 * Runs any statement that returns no rows through execSQL.
	 */
	public void queryValues(String query) {
		database.execSQL( query );
	}
	public boolean delete(long rowId) {
		return database.delete(ImagesDatabaseHelper.DATABASE_TABLE, KEY_ROWID + "=" + rowId,null) > 0;
	}
	
	/**
	 * Removes every row whose _id is not 0; returns true only when something was deleted.
	 */
	public boolean deleteAll() {
		return database.delete(ImagesDatabaseHelper.DATABASE_TABLE, KEY_ROWID + "<> 0",null) > 0;
	}	
	
	public boolean deleteByPdvId(String pdv_id) {
		return database.delete(ImagesDatabaseHelper.DATABASE_TABLE, KEY_PDVID + "=" + pdv_id, null) > 0;
	}
	public boolean deleteByPdvIdAndFormId(String pdv_id, String formulario_id) {
		return database.delete(ImagesDatabaseHelper.DATABASE_TABLE, KEY_PDVID + "=" + pdv_id + " AND " + KEY_FORMULARIOID + " = " + formulario_id, null) > 0;
	}
	/**
	 * The category is bound as an argument while both ids are written into the clause; a null
	 * category becomes the text null and matches only that literal value.
	 */
	public boolean deleteByPdvIdAndFormIdAndCategory(int pdv_id, int formulario_id, String category) {
		return database.delete(ImagesDatabaseHelper.DATABASE_TABLE, KEY_PDVID + "=" + pdv_id + " AND " + KEY_FORMULARIOID + " = " + formulario_id+ " AND " + KEY_CATEGORIA + " = ?", new String[] { String.valueOf(category) }) > 0;
	}
	
	
	/**
	 * Returns every row with a non-null src, uploaded or not, with the cursor still before the
	 * first row.
	 */
	public Cursor fetchAll() {
		String[] fields = { KEY_ROWID, KEY_NAME, KEY_CATEGORIA, KEY_PDV, KEY_SRC, KEY_UPLOADED };				
		return database.query(ImagesDatabaseHelper.DATABASE_TABLE,
				fields, KEY_SRC + " is not null "	,
				null, null, null, null);
	}
	
	/**
	 * node_id is compared against pdv_id, giving the pending images of one pdv.
	 */
	public Cursor fetchAllNotUploadedByNodeId(String node_id) {
		String[] fields = { KEY_ROWID, KEY_SRC };

		return database.query(ImagesDatabaseHelper.DATABASE_TABLE,
				fields, KEY_SRC + " is not null "	+ " and " + KEY_UPLOADED + " = 0 AND " + KEY_PDVID + " = " + node_id,
				null, null, null, null);
	}
	
	/**
	 * Uses a DISTINCT query and moves to the first row so callers can read columns at once; when
	 * nothing matches, moveToFirst returns false and the cursor is empty.
	 */
	public Cursor fetch(long rowId) throws SQLException {
		String[] fields = { KEY_ROWID, KEY_SRC };

		Cursor mCursor = database.query(true, ImagesDatabaseHelper.DATABASE_TABLE,
				fields, KEY_ROWID + "=" + rowId, null, null, null, null, null);
		
		if (mCursor != null) {
			mCursor.moveToFirst();
		}
		
		return mCursor;	
	}

	/**
	 * Same lookup as fetch(long), but the id arrives as text and is written into the clause as
	 * given.
	 */
	public Cursor fetch(String rowId) throws SQLException {
		String[] fields = { KEY_ROWID, KEY_SRC };

		Cursor mCursor = database.query(true, ImagesDatabaseHelper.DATABASE_TABLE,
				fields, KEY_ROWID + "=" + rowId, null, null, null, null, null);
		
		if (mCursor != null) {
			mCursor.moveToFirst();
		}
		
		return mCursor;	
	}	
    
	/**
	 * A rowId of 0 or below leaves _id out so SQLite assigns it; uploaded is not written.
	 */
	private ContentValues createContentValues(long rowId, String src, String name, String categoria, int formulario_id, int referencia_id, int pdv_id) {

		ContentValues values = new ContentValues();
		if (rowId > 0) values.put(KEY_ROWID, rowId);

		values.put(KEY_SRC, src);
		values.put(KEY_NAME, name);
		values.put(KEY_PDVID, pdv_id);
		values.put(KEY_CATEGORIA, categoria);
		values.put(KEY_FORMULARIOID, formulario_id);
		values.put(KEY_REFERENCIAID, referencia_id);
		return values;
	}
	/**
	 * Differs from the int version only by also writing uploaded, so re-created rows keep their
	 * upload state.
	 */
	private ContentValues createContentValues(long rowId, String src, String name, String categoria, String formulario_id, String referencia_id, String pdv_id, int uploaded) {

		ContentValues values = new ContentValues();
		if (rowId > 0) values.put(KEY_ROWID, rowId);

		values.put(KEY_SRC, src);
		values.put(KEY_NAME, name);
		values.put(KEY_PDVID, pdv_id);
		values.put(KEY_CATEGORIA, categoria);
		values.put(KEY_FORMULARIOID, formulario_id);
		values.put(KEY_REFERENCIAID, referencia_id);
		values.put(KEY_UPLOADED, uploaded);
		return values;
	}	
}
