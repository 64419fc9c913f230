/*
 * Stores the values a rep records on the forms (relevos) in the checkouts table and reads them
 * back as Checkout objects. After open(), SaveForm replaces the rows of one point of sale, form
 * and category with deleteByPdvIdAndFormIdAndCategory followed by insert; FormPicker and
 * PDVDataActivity count what was recorded, Transmit reads the rows to send, and DbCleaner removes
 * them once sent. Values are bound as ? arguments.
 */
package obrato.zenda3.masterfoods.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import obrato.zenda3.masterfoods.model.Checkout;

import java.util.ArrayList;

public class RelevosDbAdapter {

	public static final String KEY_ROWID = "_id";
	public static final String KEY_USUARIOID = "usuario_id";
	public static final String KEY_PDVID = "pdv_id";
	public static final String KEY_ROUTEID = "route_id";
	public static final String KEY_CATEGORIA = "categoria";
	public static final String KEY_FORMULARIOID = "formulario_id";
	public static final String KEY_REFERENCIAID = "referencia_id";
	public static final String KEY_VALOR = "valor";
	public static final String KEY_TEXTO = "texto";
	public static final String KEY_FILEPATH = "filepath";
	public static final String KEY_ACTIVE = "active";
	public static final String KEY_LAT = "lat";
	public static final String KEY_LNG = "lng";
	public static final String KEY_CREATEDAT = "created_at";

	/**
	 * dbHelper and database stay null until open(), so every query, insert or delete needs open()
	 * first.
	 */
	private Context context = null;
	private DatabaseHelper dbHelper = null;
	private SQLiteDatabase database = null;

	public RelevosDbAdapter(Context context) {
		this.context = context;
	}

	public RelevosDbAdapter open() throws SQLException {
		dbHelper = new DatabaseHelper(context);
		database = dbHelper.getWritableDatabase();
		return this;
	}

	public void close() {
		dbHelper.close();
	}

	/**
	 * Inserts one row per Checkout, letting SQLite assign _id. tipo has no column and is not
	 * stored; filename goes to filepath and active is stored as 1 or 0.
	 */
	public void insert(ArrayList<Checkout> checkouts) {
		for (Checkout obj : checkouts) {
			ContentValues initialValues = createContentValues(obj);
			database.insert(RelevosDatabaseHelper.DATABASE_TABLE, null, initialValues);
		}
	}

	/**
	 * Removes the rows of one point of sale, form and category; a null category matches the rows
	 * saved without one. Returns true only when something was deleted.
	 */
	public boolean deleteByPdvIdAndFormIdAndCategory(int pdv_id, int formulario_id, String category) {
		String where = KEY_PDVID + " = ? AND " + KEY_FORMULARIOID + " = ? AND ";
		String[] whereArgs;
		if (category == null) {
			where += KEY_CATEGORIA + " IS NULL";
			whereArgs = new String[] { String.valueOf(pdv_id), String.valueOf(formulario_id) };
		} else {
			where += KEY_CATEGORIA + " = ?";
			whereArgs = new String[] { String.valueOf(pdv_id), String.valueOf(formulario_id), category };
		}
		return database.delete(RelevosDatabaseHelper.DATABASE_TABLE, where, whereArgs) > 0;
	}

	public boolean deleteByPdvId(String pdv_id) {
		return database.delete(RelevosDatabaseHelper.DATABASE_TABLE, KEY_PDVID + " = ?", new String[] { String.valueOf(pdv_id) }) > 0;
	}

	/**
	 * Removes every row whose _id is not 0; returns true only when something was deleted.
	 */
	public boolean deleteAll() {
		return database.delete(RelevosDatabaseHelper.DATABASE_TABLE, KEY_ROWID + "<> 0", null) > 0;
	}

	/**
	 * The rows recorded for one form at one point of sale, with only _id projected; the cursor is
	 * moved to its first row and is empty when nothing was recorded.
	 */
	public Cursor fetchByFormularioIdAndPdvId(String formulario_id, String pdv_id) throws SQLException {
		Cursor mCursor = database.query(RelevosDatabaseHelper.DATABASE_TABLE, new String[] { KEY_ROWID },
				KEY_FORMULARIOID + " = ? AND " + KEY_PDVID + " = ?",
				new String[] { String.valueOf(formulario_id), String.valueOf(pdv_id) }, null, null, null);

		if (mCursor != null) {
			mCursor.moveToFirst();
		}
		return mCursor;
	}

	/**
	 * Number of rows recorded at one point of sale, over every form and category.
	 */
	public int getCountByPdvId(String pdv_id) {
		Cursor mCursor = database.rawQuery("SELECT count(*) FROM " + RelevosDatabaseHelper.DATABASE_TABLE
				+ " WHERE " + KEY_PDVID + " = ?", new String[] { String.valueOf(pdv_id) });

		int count = 0;
		if (mCursor.moveToFirst()) {
			count = mCursor.getInt(0);
		}
		mCursor.close();
		return count;
	}

	/**
	 * True when the point of sale has a form assigned in nodes_forms whose forms.mandatory is 1
	 * and no checkout row exists for that form at that point.
	 */
	public boolean hasPendingMandatoryForms(int pdv_id) {
		Cursor mCursor = database.rawQuery("SELECT count(*) FROM " + NodeFormDatabaseHelper.DATABASE_TABLE
				+ " INNER JOIN " + FormDatabaseHelper.DATABASE_TABLE
				+ " ON (forms._id = nodes_forms.id_form)"
				+ " WHERE nodes_forms.id_node = ? AND forms.mandatory = 1"
				+ " AND NOT EXISTS (SELECT 1 FROM " + RelevosDatabaseHelper.DATABASE_TABLE
				+ " WHERE checkouts.pdv_id = nodes_forms.id_node"
				+ " AND checkouts.formulario_id = nodes_forms.id_form)",
				new String[] { String.valueOf(pdv_id) });

		int pending = 0;
		if (mCursor.moveToFirst()) {
			pending = mCursor.getInt(0);
		}
		mCursor.close();
		return pending > 0;
	}

	/**
	 * Every row recorded at one point of sale, as Checkout objects.
	 */
	public ArrayList<Checkout> fetchByNodeId(String node_id) {
		Cursor cur = database.query(RelevosDatabaseHelper.DATABASE_TABLE, null,
				KEY_PDVID + " = ?", new String[] { String.valueOf(node_id) }, null, null, null);
		ArrayList<Checkout> objs = fillObjs(cur);
		cur.close();
		return objs;
	}

	public ArrayList<Checkout> fetchAll() {
		Cursor cur = database.query(RelevosDatabaseHelper.DATABASE_TABLE, null, null, null, null, null, null);
		ArrayList<Checkout> objs = fillObjs(cur);
		cur.close();
		return objs;
	}

	/**
	 * One Checkout per row in cursor order; an empty cursor gives an empty list. A null route_id
	 * or valor reads as 0, and tipo stays at its default.
	 */
	public ArrayList<Checkout> fillObjs(Cursor cur) {
		ArrayList<Checkout> objs = new ArrayList<Checkout>();
		if (cur.moveToFirst()) {
			do {
				Checkout obj = new Checkout();
				obj.id = cur.getInt(cur.getColumnIndex(KEY_ROWID));
				obj.id_usuario = cur.getInt(cur.getColumnIndex(KEY_USUARIOID));
				obj.id_pdv = cur.getInt(cur.getColumnIndex(KEY_PDVID));
				obj.id_ruta = cur.getInt(cur.getColumnIndex(KEY_ROUTEID));
				obj.categoria = cur.getString(cur.getColumnIndex(KEY_CATEGORIA));
				obj.id_formulario = cur.getInt(cur.getColumnIndex(KEY_FORMULARIOID));
				obj.id_tag = cur.getInt(cur.getColumnIndex(KEY_REFERENCIAID));
				obj.valor = cur.getDouble(cur.getColumnIndex(KEY_VALOR));
				obj.texto = cur.getString(cur.getColumnIndex(KEY_TEXTO));
				obj.filename = cur.getString(cur.getColumnIndex(KEY_FILEPATH));
				obj.active = cur.getInt(cur.getColumnIndex(KEY_ACTIVE)) == 1;
				obj.lat = cur.getString(cur.getColumnIndex(KEY_LAT));
				obj.lng = cur.getString(cur.getColumnIndex(KEY_LNG));
				obj.created_at = cur.getString(cur.getColumnIndex(KEY_CREATEDAT));
				objs.add(obj);
			} while (cur.moveToNext());
		}
		return objs;
	}

	private ContentValues createContentValues(Checkout obj) {
		ContentValues values = new ContentValues();
		values.put(KEY_USUARIOID, obj.id_usuario);
		values.put(KEY_PDVID, obj.id_pdv);
		values.put(KEY_ROUTEID, obj.id_ruta);
		values.put(KEY_CATEGORIA, obj.categoria);
		values.put(KEY_FORMULARIOID, obj.id_formulario);
		values.put(KEY_REFERENCIAID, obj.id_tag);
		values.put(KEY_VALOR, obj.valor);
		values.put(KEY_TEXTO, obj.texto);
		values.put(KEY_FILEPATH, obj.filename);
		values.put(KEY_ACTIVE, obj.active ? 1 : 0);
		values.put(KEY_LAT, obj.lat);
		values.put(KEY_LNG, obj.lng);
		values.put(KEY_CREATEDAT, obj.created_at);
		return values;
	}
}
