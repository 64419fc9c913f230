/*
 * Fills and clears the tags table through the writable database that open() sets up; open() must
 * run before insert, loadFromJson or deleteAll. Each row uses the tag_id taken from the JSON as
 * its _id, not a generated key.
 */
package obrato.zenda3.masterfoods.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TagDbAdapter {
	public static final String KEY_ROWID = "_id";
	public static final String KEY_NOMBRE = "nombre";
	public static final String KEY_SUBCATEGORY = "subcategory";
	public static final String KEY_CATEGORY = "category";
	
	private Context context;
    private SQLiteDatabase database;
    private DatabaseHelper dbHelper;		
	
	public TagDbAdapter(Context context) {
		this.context = context;		
	}

	public TagDbAdapter open() throws SQLException {
		dbHelper = new DatabaseHelper(context);
		database = dbHelper.getWritableDatabase();
		return this;
	}
	
	public void close() {
		dbHelper.close();
	}
	
    public long insert(int id, String nombre, String subcategory, String category) {
        ContentValues initialValues = createContentValues(id, nombre, subcategory, category );
        return database.insert(TagDatabaseHelper.DATABASE_TABLE, null, initialValues);
    }

    public void loadFromJson(JSONObject json) throws JSONException, Exception{
        JSONArray arr = json.getJSONArray("tags");
        // An empty array throws before deleteAll runs, so the tags already stored stay in place. A
        // missing "tags" key throws JSONException even earlier.
        if(arr.length() == 0)
            throw new Exception("No hay tags disponibles");
        deleteAll();
        for(int i = 0 ; i < arr.length();  i++){
            JSONObject c   =  arr.getJSONObject(i);
            // getInt also accepts numeric strings. For example, {tag_id:3, tag:"a",
            // subcategory:"b", category:"c"} is stored as _id 3, nombre a, subcategory b, category
            // c.
            insert(c.getInt("tag_id"), c.getString("tag"), c.getString("subcategory"), c.getString("category"));
        }

    }

    public boolean deleteAll() {
        // Every row is removed, a tag loaded with tag_id 0 too.
        return database.delete(TagDatabaseHelper.DATABASE_TABLE, null, null) > 0 ;
    }
    private ContentValues createContentValues(int id, String nombre, String subcategory, String category) {
        ContentValues values = new ContentValues();
        values.put(KEY_ROWID, id);
        values.put(KEY_NOMBRE, nombre);
        values.put(KEY_SUBCATEGORY, subcategory);
        values.put(KEY_CATEGORY, category);

        return values;
    }

}
