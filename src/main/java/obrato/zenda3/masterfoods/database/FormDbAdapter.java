/*
 * Stores forms from the server and answers the queries that build a form for a point of sale,
 * joining forms with forms_tags, tags, nodes_forms, checkouts and tags_inactives. open() must be
 * called first; it opens a writable SQLiteDatabase through a new DatabaseHelper, and every method
 * uses that field. loadFromJson replaces all forms, and the list queries pass their joined rows to
 * fillObjs to get one Form per form and tag pair. The small getters return a single value, or 0
 * when nothing matches. Ids are placed directly into the SQL text, while category names are bound
 * as ? arguments.
 */
package obrato.zenda3.masterfoods.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import obrato.zenda3.masterfoods.model.Form;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * clase para manejo las instancias de la clase Data Base.
 * 
 * 
 */
public class FormDbAdapter {

	// Database fields
	public static final String KEY_ROWID = "_id";
	public static final String KEY_NOMBRE = "nombre";
	public static final String KEY_TIPO = "tipo";
    public static final String KEY_MANDATORY = "mandatory";
    public static final String KEY_ORDERING = "ordering";

	// Instancias de la clase DBHelper y SQLiteDatabase
	
	private Context context;
	/**
	 * Set by open(); until then, every method that touches it throws a NullPointerException.
	 */
	private SQLiteDatabase database;
	private DatabaseHelper dbHelper;




	// -------------------------- Constructor de la clase -----------------------------------------------------------------
	public FormDbAdapter(Context c) {
		this.context  = c;
	}

	// -------------------------- Constructor de la clase -----------------------------------------------------------------




	// -------------------------- Open() -----------------------------------------------------------------
	public FormDbAdapter open() throws SQLException {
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
		// Releases the helper created by open(); calling it before open() finds dbHelper null.
		dbHelper.close();
	}

	// -------------------------- close() -----------------------------------------------------------------


	// -------------------------- insert() -----------------------------------------------------------------
	/**
	 *
	 * insert() - Crea un objeto nuevo del tipo.
	 *
	 * @param nombre
	 *            descripción
	 * @return Integer - El ID de la nueva fila insertada, o -1 en caso de error
	 */
	public long insert(long rowId, String nombre, int tipo, int mandatory, int ordering) {
		ContentValues initialValues;

		// A rowId of 0 or less is left out of the values.
		initialValues = createContentValues(rowId, nombre,tipo,mandatory, ordering);

		return database.insert(FormDatabaseHelper.DATABASE_TABLE, null, initialValues);
	}
	// -------------------------- insert() -----------------------------------------------------------------




	public void loadFromJson(JSONObject json) throws JSONException, Exception {
		JSONArray arr = json.getJSONArray("forms");
		// This check runs before deleteAll, so an empty server list throws and the forms already
		// stored stay as they are.
		if(arr.length()==0){throw new Exception("No hay formularios disponibles"); }
		this.deleteAll();
		for (int i = 0; i < arr.length(); i++) {
			JSONObject c = arr.getJSONObject(i);

			// Maps server keys to columns: id to _id, name to nombre and type_id to tipo;
			// mandatory and ordering are stored as ints.
			this.insert(c.getInt("id"), c.getString("name"),c.getInt("type_id"), c.getInt("mandatory"), c.getInt("ordering"));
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

		return database.delete(FormDatabaseHelper.DATABASE_TABLE, KEY_ROWID + "=" + rowId,
				null) > 0;
	}
	// -------------------------- delete() -----------------------------------------------------------------




	public boolean deleteAll() {

		// Deletes each row whose _id is not 0 and returns true only when at least one row was
		// removed.
		return database.delete(FormDatabaseHelper.DATABASE_TABLE, KEY_ROWID + "<> 0",
				null) > 0;
	}

	

	// --------------------------fetch() --------------------------------------------------------
	/**
	 * fetch() - Retorna un Cursor con el objeto solicitado
	 * 
	 * @param rowId
	 *            - ID del objeto solicitado.
	 * @return cursor - Cursor con el objeto solicitado en la tabla. Si no se
	 *         encuentra el objeto el cursor queda vacio.
	 * @throws SQLException
	 */
	public Cursor fetch(long rowId) throws SQLException {

		Cursor mCursor;

		// Distinct query on one _id; because _id is not a primary key, repeated ids can give more
		// than one row.
		mCursor = database.query(true, FormDatabaseHelper.DATABASE_TABLE,
				new String[]{KEY_ROWID, KEY_NOMBRE, KEY_TIPO, KEY_MANDATORY, KEY_ORDERING}, KEY_ROWID
						+ "=" + rowId, null, null, null, null, null);

		if (mCursor != null) {
			mCursor.moveToFirst();
		}

		return mCursor;
	}

	// --------------------------fetch() ----------------------------------------------------------- -------------------------------------------------------------



	
	
	// --------------------------fetchFormulariosId() -------------------------------------------------------------
	/**
	 * fetchFormulariosId() - Retorna un Cursor con los IDs de todos los formularios
	 * 
	 * @return cursor - Cursor con los IDs de la tabla.
	 * @throws SQLException
	 */
	public Cursor fetchFormulariosId() throws SQLException {

		Cursor mCursor;

		// Distinct on _id alone, so each form id appears once even if it is stored twice.
		mCursor = database.query(true, FormDatabaseHelper.DATABASE_TABLE, new String[]{KEY_ROWID}, null,
				null, null, null, null, null);

		if (mCursor != null) {
			mCursor.moveToFirst();
		}

		return mCursor;
	}
	
	// --------------------------fetchFormulariosId() ----------------------------------------------------------- -------------------------------------------------------------




    public Cursor fetchFormularios() throws SQLException {

        Cursor mCursor;

        // Returns the id, name and mandatory flag of every distinct form, positioned on the first
        // row when one exists.
        mCursor = database.query(true, FormDatabaseHelper.DATABASE_TABLE, new String[]{
                        KEY_ROWID, KEY_NOMBRE, KEY_MANDATORY}, null,
                null, null, null, null, null);

        if (mCursor != null) {
            mCursor.moveToFirst();
        }

        return mCursor;
    }



	// --------------------------fetchByFormularioIdAndPdvId() ------------------------------------------------------------------
	/**
	 * fetchByFormularioIdAndPdvId() - Retorna un Cursor con los tags del formulario en el punto de venta
	 * 
	 * @param formulario_id
	 *            - ID del formulario solicitado.
	 * @param pdv_id
	 *            - ID del punto de venta.
	 * @return cursor - Cursor con las filas encontradas.
	 * @throws SQLException
	 */
	public Cursor fetchByFormularioIdAndPdvId(String formulario_id, String pdv_id) throws SQLException {

		Cursor mCursor;

		// Inner joins keep a row only when the form has a tag in forms_tags, the tag exists in
		// tags and the form is assigned in nodes_forms; a missing link in any of these drops the
		// row. The forms_tags name comes from FormTagDatabaseHelper, but the column list spells it
		// out, so the two must stay equal.
		mCursor = database.query(
		        true, FormDatabaseHelper.DATABASE_TABLE + 
						" INNER JOIN "+ FormTagDatabaseHelper.DATABASE_TABLE
						+ " ON (" + FormTagDatabaseHelper.DATABASE_TABLE + ".id_form = " + FormDatabaseHelper.DATABASE_TABLE + "._id) "
						+ " INNER JOIN tags"
						+ " ON (tags._id = " + FormTagDatabaseHelper.DATABASE_TABLE + ".id_tag) "
						+ " INNER JOIN nodes_forms"
						+ " ON (nodes_forms.id_form = " + FormDatabaseHelper.DATABASE_TABLE + "._id) "
		        ,
				new String[]{
                    "forms._id",
                    "forms.nombre",
                    "forms.tipo",
                    "forms.mandatory",
                    "tags._id",
                    "tags.nombre",
                    "tags.category",
                    "tags.subcategory",
                    "nodes_forms.id_node",
                    "forms_tags.maxval",
                    "forms_tags.minval",
                    "forms_tags.ordering"
                    }, 
				"forms._id=" + formulario_id + " AND nodes_forms.id_node=" + pdv_id, null, null, null, null, null);

		if (mCursor != null) {
			mCursor.moveToFirst();
		}

		return mCursor;
	}

	// --------------------------fetchByFormularioIdAndPdvId() ----------------------------------------------------------- -------------------------------------------------------------


    public ArrayList<Form> fetchByPdvId( int pdv_id) throws SQLException {

        Cursor mCursor;

        // Same joins as fetchByFormularioIdAndPdvId, plus a LEFT JOIN to checkouts matched on tag,
        // form and point of sale, so a tag with no saved checkout still appears with null valor
        // and texto. Rows are sorted by forms_tags.ordering across all forms of the node.
        mCursor = database.query(
                true, "forms"
                        + " INNER JOIN forms_tags"
                        + " ON (forms_tags.id_form = forms._id) "
                        + " INNER JOIN tags"
                        + " ON (tags._id = forms_tags.id_tag) "
                        + " INNER JOIN nodes_forms"
                        + " ON (nodes_forms.id_form = forms._id) "
                        + " LEFT JOIN checkouts"
                        + " ON (checkouts.referencia_id = forms_tags.id_tag"
                        + " AND checkouts.formulario_id = forms_tags.id_form"
                        + " AND checkouts.pdv_id = nodes_forms.id_node"
                        + ") "
                ,
                new String[]{
                        "forms._id AS id_formulario",
                        "forms.nombre AS formulario",
                        "forms.tipo",
                        "forms.mandatory",
                        "tags._id",
                        "tags.nombre",
                        "tags.category",
                        "tags.subcategory",
                        "nodes_forms.id_node",
                        "forms_tags.maxval",
                        "forms_tags.minval",
                        "forms_tags.ordering",
                        "checkouts.valor",
                        "checkouts.texto",
                        // fillObjs lee la columna "inactive"
                        " (SELECT count(*) FROM tags_inactives WHERE tag_id = tags._id AND node_id = nodes_forms.id_node) as inactive"
                },
                "nodes_forms.id_node=" + pdv_id, null, null, null, "forms_tags.ordering", null);


        ArrayList<Form> objs;
        objs = fillObjs(mCursor);
        mCursor.close();


        return objs;

    }




    public ArrayList<Form> fetchAll() throws SQLException {

        Cursor mCursor;

        // Same query as fetchByPdvId without the node filter, so it returns every form, tag and
        // node combination, again sorted by forms_tags.ordering.
        mCursor = database.query(
                true, "forms"
                        + " INNER JOIN forms_tags"
                        + " ON (forms_tags.id_form = forms._id) "
                        + " INNER JOIN tags"
                        + " ON (tags._id = forms_tags.id_tag) "
                        + " INNER JOIN nodes_forms"
                        + " ON (nodes_forms.id_form = forms._id) "
                        + " LEFT JOIN checkouts"
                        + " ON (checkouts.referencia_id = forms_tags.id_tag"
                        + " AND checkouts.formulario_id = forms_tags.id_form"
                        + " AND checkouts.pdv_id = nodes_forms.id_node"
                        + ") "
                ,
                new String[]{
                        "forms._id AS id_formulario",
                        "forms.nombre AS formulario",
                        "forms.tipo",
                        "forms.mandatory",
                        "tags._id",
                        "tags.nombre",
                        "tags.category",
                        "tags.subcategory",
                        "nodes_forms.id_node",
                        "forms_tags.maxval",
                        "forms_tags.minval",
                        "forms_tags.ordering",
                        "checkouts.valor",
                        "checkouts.texto",
                        " (SELECT count(*) FROM tags_inactives WHERE tag_id = tags._id AND node_id = nodes_forms.id_node) as inactive"
                },
                null, null, null, null, "forms_tags.ordering", null);


        ArrayList<Form> objs;
        objs = fillObjs(mCursor);
        mCursor.close();


        return objs;

    }




	public ArrayList<Form> fetchByFormularioIdAndPdvIdAndCategory( int formulario_id, int pdv_id, String category) throws SQLException {

		Cursor mCursor;

		// Narrows the joined rows to one form, one node and one tag category; the category is
		// bound as ? so it may contain any characters.
		mCursor = database.query(
		        true, "forms"
						+ " INNER JOIN forms_tags"
						+ " ON (forms_tags.id_form = forms._id) "
						+ " INNER JOIN tags"
						+ " ON (tags._id = forms_tags.id_tag) "
						+ " INNER JOIN nodes_forms"
						+ " ON (nodes_forms.id_form = forms._id) "
						+ " LEFT JOIN checkouts"
						+ " ON (checkouts.referencia_id = forms_tags.id_tag"
                        + " AND checkouts.formulario_id = forms_tags.id_form"
                        + " AND checkouts.pdv_id = nodes_forms.id_node"
                        +") "
		        ,
				new String[]{
		        "forms._id AS id_formulario",
		        "forms.nombre AS formulario",
                "forms.tipo",
                "forms.mandatory",
		        "tags._id",
		        "tags.nombre",
		        "tags.category",
                "tags.subcategory",
				"nodes_forms.id_node",
                "forms_tags.maxval",
                "forms_tags.minval",
                "forms_tags.ordering",
                "checkouts.valor",
                "checkouts.texto",
                " (SELECT count(*) FROM tags_inactives WHERE tag_id = tags._id AND node_id = nodes_forms.id_node) as inactive"
                },
                "forms._id=" + formulario_id + " AND nodes_forms.id_node=" + pdv_id
		        		+ " AND tags.category= ? ", new String[]{category}, null, null, "forms_tags.ordering", null);


		ArrayList<Form> objs;
		objs = fillObjs(mCursor);
		mCursor.close();


		return objs;

	}

	
	
	/**
	 * Builds one Form per joined row in cursor order; an empty cursor gives an empty list. Every
	 * column is looked up by its bare name, so the query must select id_formulario, formulario,
	 * category, subcategory, maxval, minval, valor, texto and inactive.
	 */
	public ArrayList<Form> fillObjs(Cursor cur){
		
		ArrayList<Form> objs;
		objs = new ArrayList<Form>();
			
		
		if(cur.moveToFirst()) {
			
			do{
				Form obj;
				obj= new Form();
				
				// forms._id and forms.nombre come back as id_formulario and formulario, so _id and
				// nombre name only the tag's columns.
				obj.id_formulario= cur.getInt(cur.getColumnIndex("id_formulario"));
				
				obj.formulario= cur.getString(cur.getColumnIndex("formulario"));

                obj.tipo = cur.getInt(cur.getColumnIndex(KEY_TIPO));

                // Only a stored 1 counts as mandatory; 0 or any other value gives false.
                obj.mandatory = (cur.getInt(cur.getColumnIndex(KEY_MANDATORY)) == 1) ? true:false;

				obj.categoria= cur.getString(cur.getColumnIndex("category"));

				obj.subcategoria= cur.getString(cur.getColumnIndex("subcategory"));

				obj.id_tag = cur.getInt(cur.getColumnIndex(KEY_ROWID));

				obj.tag = cur.getString(cur.getColumnIndex(KEY_NOMBRE));

				// KEY_ORDERING resolves to forms_tags.ordering here, the only ordering column
				// these queries select.
				obj.orden = cur.getInt(cur.getColumnIndex(KEY_ORDERING));

				obj.max = cur.getDouble(cur.getColumnIndex("maxval"));

				obj.min = cur.getDouble(cur.getColumnIndex("minval"));

				// When no checkout matches, the LEFT JOIN leaves valor and texto null.
				obj.valor = cur.getDouble(cur.getColumnIndex("valor"));

				obj.texto= cur.getString(cur.getColumnIndex("texto"));

                // inactive is the count from the tags_inactives subquery; any count above 0, for
                // example 2, marks the tag as inactive for this node.
                obj.inactive= (cur.getInt(cur.getColumnIndex("inactive")) > 0) ? true:false;


				objs.add(obj);
				
			}while(cur.moveToNext());
	
		}
		
		
		return objs;
	}
	
	

	
	
	
	//PARA OBTENER TODAS LAS CATEGORIAS EXISTENTES EN UN DETERMINADO FORMULARIO
	public Cursor fetchCategoriesByFormularioIdAndPdvId(String formulario_id, String pdv_id) throws SQLException {

		Cursor mCursor;

		// Returns one row per category of the form's tags at this node, through GROUP BY category.
		// checkouts._id is null in a row when no checkout matches that category, form and node, so
		// a caller can see which categories have a saved checkout.
		mCursor = database.query(
		        true, "forms_tags"
						+ " INNER JOIN tags"
						+ " ON (tags._id = forms_tags.id_tag) "
						+ " INNER JOIN nodes_forms"
                        + " ON (nodes_forms.id_form = forms_tags.id_form) "
                        + " LEFT JOIN checkouts"
                        + " ON (checkouts.categoria = tags.category"
                        + " AND checkouts.formulario_id = forms_tags.id_form"
                        + " AND checkouts.pdv_id = nodes_forms.id_node"
                        + ") "
		        ,
				new String[]{
		        "tags.category",
                "checkouts._id"
                },
                "forms_tags.id_form=" + formulario_id + " AND nodes_forms.id_node=" + pdv_id, null, "category", null, null, null);

		if (mCursor != null) {
			mCursor.moveToFirst();
		}

		return mCursor;
	}

	// --------------------------fetchCategoriesByFormularioIdAndPdvId() ----------------------------------------------------------- -------------------------------------------------------------

	
	
	
	

	// --------------------------fetchByPdvId() ------------------------------------------------------------------
	/**
	 * fetchByPdvId() - Retorna un Cursor con los formularios del punto de venta
	 * 
	 * @param pdv_id
	 *            - ID del punto de venta.
	 * @return cursor - Cursor con los formularios encontrados.
	 * @throws SQLException
	 */
	public Cursor fetchByPdvId(String pdv_id) throws SQLException {

		Cursor mCursor;

		// Lists the forms assigned to the node ordered by forms.ordering, not by
		// forms_tags.ordering as the Form list queries are.
		mCursor = database.query(
		        true, "forms"
						+ " INNER JOIN nodes_forms"
                        + " ON (nodes_forms.id_form = forms._id) "
		        ,
				new String[]{
		        "forms._id",
		        "forms.nombre",
				"forms.mandatory"
                },
                "nodes_forms.id_node=" + pdv_id, null, null, null, "forms.ordering", null);

		if (mCursor != null) {
			mCursor.moveToFirst();
		}

		return mCursor;
	}


	
	

	
	
	
	
	
	// ------------------------------ createContentValues() ------------------------------------------------------------
	/**
	 * createContentValues - Crea un ContentValues con los valores de insercion a la base de datos.
	 * 
	 * @param nombre
	 *            - Nombre del objeto nuevo.
	 * @return ContentValues - Objeto ContentValues con los datos para el insert
	 */
	private ContentValues createContentValues(long rowId, String nombre, int tipo, int mandatory, int ordering) {
		ContentValues values = new ContentValues();
		
		// Only a positive rowId is written as _id.
		if(rowId > 0){
			values.put(KEY_ROWID, rowId);
		}

		values.put(KEY_NOMBRE, nombre);
		values.put(KEY_TIPO, tipo);
        values.put(KEY_MANDATORY, mandatory);
        values.put(KEY_ORDERING, ordering);
	
		return values;
	}
	// ------------------------------- createContentValues() -----------------------------------------------------------


	
	public int getType(String form_id){
		
		int t = 0;
		Cursor mCursor; 
		 // Returns the tipo of the first row with this _id, or 0 if no such row exists.
		 mCursor = database.query(true, FormDatabaseHelper.DATABASE_TABLE,
	             new String[]{KEY_TIPO}, KEY_ROWID
	                     + "= " + form_id, null,null, null, null, null);
		 
		 
	     if(mCursor!=null && mCursor.moveToFirst()){
            t= mCursor.getInt(mCursor
	                     .getColumnIndex(FormDbAdapter.KEY_TIPO));
         }
		return t;
		
	}
	
	public int getCompleto(String form_id, String pdv_id, String category){
		
		int t = 0;
		Cursor mCursor; 
		 // Counts the checkouts for this form, node and category. t becomes the row count, and any
		 // count above 0 is folded to 1, so 3 rows give 1 and no rows leave 0.
		 mCursor = database.query(true, "checkouts",
	             new String[]{"_id"}, "formulario_id"
	                     + "= " + form_id + " AND pdv_id=" +   pdv_id + " AND categoria=?", new String[]{category},null, null, null, null);
		 
		 
	     if(mCursor!=null && mCursor.moveToFirst()){
            t= mCursor.getCount();
	    	 if(t > 0){
	    		 t=1;
	    	 }
         }
		return t;
	
	}


	

    public double getMaxVal(String form_id, String ref_id){

        double t = 0;
        Cursor mCursor;
        // Looks up the tag's upper limit for this form in forms_tags; returns 0 when the pair has
        // no row, the same value as the column default.
        mCursor = database.query(true, FormTagDatabaseHelper.DATABASE_TABLE,
                new String[]{"maxval"}, "id_tag"
                        + "= " + ref_id + " AND id_form=" +   form_id, null,null, null, null, null);


        if(mCursor!=null && mCursor.moveToFirst()){
            t= mCursor.getDouble(mCursor
                    .getColumnIndex("maxval"));
        }
        return t;

    }

    public double getMinVal(String form_id, String ref_id){

        double t = 0;
        Cursor mCursor;
        // Reads the lower limit from the same forms_tags row; returns 0 when no row exists.
        mCursor = database.query(true, FormTagDatabaseHelper.DATABASE_TABLE,
                new String[]{"minval"}, "id_tag"
                        + "= " + ref_id + " AND id_form=" +   form_id, null,null, null, null, null);


        if(mCursor!=null && mCursor.moveToFirst()){
            t= mCursor.getDouble(mCursor
                    .getColumnIndex("minval"));
        }
        return t;

    }

    public int isLoaded(String form_id, String pdv_id){

        int t = 0;
        Cursor mCursor;
        // The WHERE clause already requires completo = 1, so the result is 1 when such a
        // nodes_forms row exists and 0 otherwise; the form id is compared against nodes_forms.id_form.
        mCursor = database.query(true, "nodes_forms",
                new String[]{"completo"}, "id_form"
                        + "= " + form_id + " AND id_node=" +   pdv_id + " AND completo = 1", null,null, null, null, null);


        if(mCursor!=null && mCursor.moveToFirst()){
            t= mCursor.getInt(mCursor
                    .getColumnIndex("completo"));
        }
        return t;

    }




}
