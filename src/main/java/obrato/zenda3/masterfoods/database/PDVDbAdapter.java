/*
 * Keeps a local SQLite table "nodes" of points of sale and tracks visits to them. A caller builds
 * the adapter with a Context and calls open() before anything else, because every query uses the
 * database handle that open() sets. loadFromJson empties the table and reinserts each element of
 * the payload's "nodes" array through insert. Reads map each cursor row into a Pdv, one column at
 * a time, through fillObjs, or through fillObj for a single row. Visits live in the same rows:
 * checkin stamps checked_in_at and coordinates, checkout stamps checked_out_at, and hasPending and
 * the complete/incomplete fetches filter on those two columns.
 */
package obrato.zenda3.masterfoods.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import obrato.zenda3.masterfoods.model.Pdv;

import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PDVDbAdapter {

    /**
     * Primary key column. insert stores the payload's id here, and every single-row update, delete
     * and fetch matches on it.
     */
    public static final String KEY_ROWID = "_id";
    public static final String KEY_NOMBREPDV = "nombre_pdv";
    public static final String KEY_COMERCIALNAME = "comercial_name";
    public static final String KEY_DIRECCION = "direccion";
    public static final String KEY_LOCALIDAD = "localidad";
    public static final String KEY_IDRUTA = "id_ruta";
    /**
     * The planned coordinates are private, so other classes can't name these columns. insert fills
     * them from the JSON "lat" and "lng", and only fillObjs reads them back into Pdv.lat and
     * Pdv.lng.
     */
    private static final String KEY_LATITUDE = "latitude";
    private static final String KEY_LONGITUDE = "longitude";
    /**
     * insert never writes the check-in coordinates. Only checkin and setLocation write them, so
     * they fill in once a visit starts.
     */
    public static final String KEY_LATITUD_CHECKIN = "latitud_checkin";
    public static final String KEY_LONGITUD_CHECKIN = "longitud_checkin";
    public static final String KEY_IDCANAL = "id_canal";
    public static final String KEY_IDCADENA = "id_cadena";
    public static final String KEY_CADENA = "cadena";
    public static final String KEY_MANAGER = "manager";
    public static final String KEY_PHONE = "phone";
    public static final String KEY_MAIL = "mail";
    /**
     * loadFromJson always inserts "0" here, and update copies Pdv.complete back.
     */
    public static final String KEY_COMPLETE = "complete";
    /**
     * insert never writes this column. Every update sets it to true, and it is read back as true
     * only when the stored value equals 1.
     */
    public static final String KEY_MODIFIED = "modified";
    public static final String KEY_IDCLUSTER = "id_cluster";
    public static final String KEY_SUPPLIERID = "supplier_id";
    /**
     * Epoch milliseconds stored as text. A row with checked_in_at set and checked_out_at null is
     * an open visit, which is what hasPending looks for.
     */
    public static final String KEY_CHECKEDINAT = "checked_in_at";
    public static final String KEY_CHECKEDOUTAT = "checked_out_at";

    /**
     * The list fetches sort on this column first, then on direccion.
     */
    public static final String KEY_PLANNINGDATE = "planning_date";

    /**
     * insert passes every survey attribute from here down as a string. The has_*, service and
     * stand columns are read back as booleans, true only for 1, and the brand_*, size and count
     * columns as ints.
     */
    public static final String KEY_BRANCHES = "branches";
    public static final String KEY_ORIGIN = "origin";
    public static final String KEY_BOXES = "boxes";
    public static final String KEY_LOCATION = "location";
    public static final String KEY_M2SALON = "m2_salon";
    public static final String KEY_M2DEPOSIT = "m2_deposit";
    public static final String KEY_M2SALONCATEGORY = "m2_salon_category";
    public static final String KEY_MODULES = "modules";
    public static final String KEY_HASSUNBLIND = "has_sunblind";
    public static final String KEY_BRANDSUNBLIND = "brand_sunblind";
    public static final String KEY_HASAWNING = "has_awning";
    public static final String KEY_BRANDAWNING = "brand_awning";
    public static final String KEY_HASPAINT = "has_paint";
    public static final String KEY_BRANDPAINT = "brand_paint";
    public static final String KEY_FRACTIONATEDPRODUCT = "fractionated_product";
    public static final String KEY_CLOSEDBAG = "closed_bag";
    public static final String KEY_SMALLSIZES = "small_sizes";
    public static final String KEY_VETERINARY = "veterinary";
    public static final String KEY_DELIVERY = "delivery";
    public static final String KEY_PETS = "pets";
    public static final String KEY_PETWASHING = "pet_washing";
    public static final String KEY_PETBLOCK = "petblock";
    public static final String KEY_carrousel = "carrousel";
    public static final String KEY_EUKANUBA_STAND = "eukanuba_stand";
    public static final String KEY_IAMS_STAND = "iams_stand";
    public static final String KEY_SACHETS_STAND = "sachets_stand";

    /**
     * Created in open() and released in close(), so close() must follow a successful open().
     */
    private DatabaseHelper dbHelper;

    /**
     * The writable handle from open(). Every read and write below depends on it being set.
     */
    private SQLiteDatabase database;

    private Context context;

    /**
     * Only keeps the Context; no database work happens until open().
     */
    public PDVDbAdapter(Context context)
    {
        this.context = context;
    }

    /**
     * Returns this so construction and opening can be chained in one expression.
     */
    public PDVDbAdapter open() {
        dbHelper = new DatabaseHelper(context);
        database = dbHelper.getWritableDatabase();
        return this;
    }

    public void close() {
        dbHelper.close();
    }

    /**
     * Builds one row from positional values, taken in the order loadFromJson supplies them. It
     * returns the new SQLite row id, or -1 if SQLite rejects the row. The check-in stamps,
     * check-in coordinates and modified are not set here.
     */
    public long insert(int idPDV, String pdv_name,String commercial_name,String direccion,String localidad, String id_ruta, String lat, String lng, String id_canal,  String id_cadena,String cadena, String manager, String phone, String mail, String supplier, String cluster, String branches, String origin, String boxes, String location, String m2_salon, String m2_deposit, String m2_salon_category, String modules, String has_sunblind, String brand_sunblind, String has_awning, String brand_awning, String has_paint, String brand_paint, String fractionated_product, String closed_bag, String small_sizes, String veterinary, String delivery, String pets, String pet_washing, String petblock, String carrousel, String eukanuba_stand, String iams_stand, String sachets_stand, String planning_date, String complete) {
        ContentValues initialValues = new ContentValues();

        // The payload id becomes the key, which update, checkin, checkout and the fetches later
        // match on.
        initialValues.put(KEY_ROWID, idPDV);
        initialValues.put(KEY_NOMBREPDV, pdv_name);
        initialValues.put(KEY_COMERCIALNAME, commercial_name);
        initialValues.put(KEY_DIRECCION, direccion);
        initialValues.put(KEY_LOCALIDAD, localidad);
        initialValues.put(KEY_IDRUTA, id_ruta);
        initialValues.put(KEY_LATITUDE, lat);
        initialValues.put(KEY_LONGITUDE, lng);
        initialValues.put(KEY_IDCANAL, id_canal);
        initialValues.put(KEY_IDCADENA, id_cadena);
        initialValues.put(KEY_CADENA, cadena);
        initialValues.put(KEY_MANAGER, manager);
        initialValues.put(KEY_PHONE, phone);
        initialValues.put(KEY_MAIL, mail);
        initialValues.put(KEY_SUPPLIERID, supplier);
        initialValues.put(KEY_IDCLUSTER, cluster);
        initialValues.put(KEY_BRANCHES, branches);
        initialValues.put(KEY_ORIGIN, origin);
        initialValues.put(KEY_BOXES, boxes);
        initialValues.put(KEY_LOCATION, location);
        initialValues.put(KEY_M2SALON, m2_salon);
        initialValues.put(KEY_M2DEPOSIT, m2_deposit);
        initialValues.put(KEY_M2SALONCATEGORY, m2_salon_category);
        initialValues.put(KEY_MODULES, modules);
        initialValues.put(KEY_HASSUNBLIND, has_sunblind);
        initialValues.put(KEY_BRANDSUNBLIND, brand_sunblind);
        initialValues.put(KEY_HASAWNING, has_awning);
        initialValues.put(KEY_BRANDAWNING, brand_awning);
        initialValues.put(KEY_HASPAINT, has_paint);
        initialValues.put(KEY_BRANDPAINT, brand_paint);
        initialValues.put(KEY_FRACTIONATEDPRODUCT, fractionated_product);
        initialValues.put(KEY_CLOSEDBAG, closed_bag);
        initialValues.put(KEY_SMALLSIZES, small_sizes);
        initialValues.put(KEY_VETERINARY, veterinary);
        initialValues.put(KEY_DELIVERY, delivery);
        initialValues.put(KEY_PETS, pets);
        initialValues.put(KEY_PETWASHING, pet_washing);
        initialValues.put(KEY_PETBLOCK, petblock);
        initialValues.put(KEY_carrousel, carrousel);
        initialValues.put(KEY_EUKANUBA_STAND, eukanuba_stand);
        initialValues.put(KEY_IAMS_STAND, iams_stand);
        initialValues.put(KEY_SACHETS_STAND, sachets_stand);
        initialValues.put(KEY_PLANNINGDATE, planning_date);
        initialValues.put(KEY_COMPLETE, complete);

        return database.insert("nodes", null, initialValues);
    }

    /**
     * Writes a Pdv's editable fields back to the row matched by obj.id and returns true when at
     * least one row changed. lat, lng, localidad, route, channel, chain and check-in coordinates
     * are left as stored. checked_in_at and checked_out_at are copied from the object, so it must
     * carry the current stamps or they are replaced.
     */
    public boolean update(Pdv obj) {
        ContentValues args = new ContentValues();
        args.put(KEY_ROWID, obj.id);
        args.put(KEY_NOMBREPDV, obj.nombre);
        args.put(KEY_COMERCIALNAME, obj.commercial_name);
        args.put(KEY_DIRECCION, obj.direccion);
        args.put(KEY_MANAGER, obj.manager);
        args.put(KEY_PHONE, obj.phone);
        args.put(KEY_MAIL, obj.mail);
        args.put(KEY_SUPPLIERID, obj.id_supplier);
        args.put(KEY_IDCLUSTER, obj.id_cluster);
        args.put(KEY_BRANCHES, obj.branches);
        args.put(KEY_ORIGIN, obj.origin);
        args.put(KEY_BOXES, obj.boxes);
        args.put(KEY_LOCATION, obj.location);
        args.put(KEY_M2SALON, obj.m2_salon);
        args.put(KEY_M2DEPOSIT, obj.m2_deposit);
        args.put(KEY_M2SALONCATEGORY, obj.m2_salon_category);
        args.put(KEY_MODULES, obj.modules);
        args.put(KEY_HASSUNBLIND, obj.has_sunblind);
        args.put(KEY_BRANDSUNBLIND, obj.brand_sunblind);
        args.put(KEY_HASAWNING, obj.has_awning);
        args.put(KEY_BRANDAWNING, obj.brand_awning);
        args.put(KEY_HASPAINT, obj.has_paint);
        args.put(KEY_BRANDPAINT, obj.brand_paint);
        args.put(KEY_FRACTIONATEDPRODUCT, obj.fractionated_product);
        args.put(KEY_CLOSEDBAG, obj.closed_bag);
        args.put(KEY_SMALLSIZES, obj.small_sizes);
        args.put(KEY_VETERINARY, obj.veterinary);
        args.put(KEY_DELIVERY, obj.delivery);
        args.put(KEY_PETS, obj.pets);
        args.put(KEY_PETWASHING, obj.pet_washing);
        args.put(KEY_PETBLOCK, obj.petblock);
        args.put(KEY_carrousel, obj.carrousel);
        args.put(KEY_EUKANUBA_STAND, obj.eukanuba_stand);
        args.put(KEY_IAMS_STAND, obj.iams_stand);
        args.put(KEY_SACHETS_STAND, obj.sachets_stand);
        args.put(KEY_PLANNINGDATE, obj.planning_date);
        args.put(KEY_CHECKEDOUTAT, obj.checked_out_at);
        args.put(KEY_CHECKEDINAT, obj.checked_in_at);
        args.put(KEY_COMPLETE, obj.complete);
        // Flags the row as edited on the device. fillObjs later turns this back into Pdv.modified.
        args.put(KEY_MODIFIED, true);
        // The id is concatenated into the WHERE clause; for obj.id = 12 it reads "_id=12".
        return database.update("nodes", args, KEY_ROWID + "=" + obj.id, null) > 0;
    }

    /**
     * Replaces the table's contents with the payload: deleteAll runs first, then each element is
     * inserted with complete fixed at "0". Local stamps and modified flags are therefore lost on
     * every reload. A missing key throws JSONException partway through the loop. By then the old
     * rows are deleted and the earlier elements are already inserted, since no transaction wraps
     * the loop.
     */
    public void loadFromJson(JSONObject json) throws JSONException {
        // This throws before deleteAll when the payload has no "nodes" key, so that case leaves
        // the table unchanged.
        JSONArray nodes = json.getJSONArray("nodes");
        deleteAll();
        for (int i = 0; i < nodes.length(); i++) {
            JSONObject c = nodes.getJSONObject(i);
            // Some JSON keys differ from the column names: "nombre" fills nombre_pdv and
            // "cluster_id" fills id_cluster. getString on a JSON null yields the text "null",
            // which is stored as is.
            insert(c.getInt("id"), c.getString("nombre"), c.getString("comercial_name"), c.getString("direccion"), c.getString("localidad"), c.getString("id_ruta"), c.getString("lat"), c.getString("lng"), c.getString("id_canal"), c.getString("id_cadena"), c.getString("cadena"), c.getString("manager"), c.getString("phone"), c.getString("mail"), c.getString("supplier_id"), c.getString("cluster_id"), c.getString("branches"), c.getString("origin"), c.getString("boxes"), c.getString("location"), c.getString("m2_salon"), c.getString("m2_deposit"), c.getString("m2_salon_category"), c.getString("modules"), c.getString("has_sunblind"), c.getString("brand_sunblind"), c.getString("has_awning"), c.getString("brand_awning"), c.getString("has_paint"), c.getString("brand_paint"), c.getString("fractionated_product"), c.getString("closed_bag"), c.getString("small_sizes"), c.getString("veterinary"), c.getString("delivery"), c.getString("pets"), c.getString("pet_washing"), c.getString("petblock"), c.getString("carrousel"), c.getString("eukanuba_stand"), c.getString("iams_stand"), c.getString("sachets_stand"), c.getString("planning_date"), "0");
        }
    }

    /**
     * execSQL is meant for statements that return no rows, so nothing comes back to the caller.
     */
    public void queryValues(String query) {
        database.execSQL(query);
    }

    /**
     * Returns true only when a row with that id was removed.
     */
    public boolean delete(long rowId) {
        return database.delete("nodes", KEY_ROWID + "=" + rowId, null) > 0;
    }

    public boolean deleteAll() {
        // Because a WHERE clause is given, delete returns the real count. "_id <> 0" removes every
        // row except one whose id is 0, and false means nothing matched.
        return database.delete("nodes", KEY_ROWID + "<> 0", null) > 0;
    }

    /**
     * Returns all rows sorted by planning date, then address, both ascending. SQLite puts null
     * planning dates first.
     */
    public ArrayList<Pdv> fetchAll() {
        Cursor mCursor = database.query("nodes",
                new String[] {
                        "*"
                }, null, null, null, null, KEY_PLANNINGDATE + " ASC," + KEY_DIRECCION + " ASC");



        ArrayList<Pdv> objs = fillObjs(mCursor);
        mCursor.close();
        return objs;
    }

    public ArrayList<Pdv> fetchAllCompletos() {
        // Here a row counts as complete once checkout has stamped checked_out_at. The complete
        // column plays no part.
        Cursor mCursor = database.query("nodes",
                new String[] {
                        "*"
                }, KEY_CHECKEDOUTAT + " IS NOT NULL", null, null, null, KEY_PLANNINGDATE + "," + KEY_DIRECCION );


        ArrayList<Pdv> objs = fillObjs( mCursor );
        mCursor.close();
        return objs;
    }

    public ArrayList<Pdv> fetchAllIncompletos() {
        // This covers rows never checked in as well as an open visit, since only checked_out_at is
        // tested.
        Cursor mCursor = database.query("nodes",
                new String[] {
                        "*"
                }, KEY_CHECKEDOUTAT + " IS NULL", null, null, null, KEY_PLANNINGDATE + "," + KEY_DIRECCION);


        ArrayList<Pdv> objs = fillObjs( mCursor );
        mCursor.close();
        return objs;
    }

    /**
     * Binds the id as a parameter instead of concatenating it, and returns an empty list when no
     * row matches.
     */
    public ArrayList<Pdv> fetchById(String pdv_id)
    {
        Cursor mCursor = database.query(true, "nodes", new String[] {
                        "*"
                }, KEY_ROWID + "=?", new String[] { String.valueOf(pdv_id) },
                null, null, null, null);



        ArrayList<Pdv> objs = fillObjs( mCursor );
        mCursor.close();
        return objs;
    }

    /**
     * Returns the cursor already moved to its first row. On an empty result, moveToFirst returns
     * false and the cursor stays off any row. The caller owns the cursor.
     */
    public Cursor fetch(int rowId) throws SQLException {

        Cursor mCursor = database.query(true, "nodes", new String[] {
                        "*"
                }, KEY_ROWID + "=" + rowId, null,
                null, null, null, null);

        if (mCursor != null) {
            mCursor.moveToFirst();
        }

        return mCursor;

    }

    /**
     * When no row matches, the result is a fresh Pdv left at its defaults, because fillObj only
     * assigns fields inside its loop.
     */
    public Pdv fetchObj(int rowId) {
        Pdv obj = new Pdv();

        Cursor mCursor = this.fetch(rowId);
        obj = fillObj( mCursor );
        mCursor.close();

        return obj;

    }
    /**
     * Fills a single Pdv and overwrites the same object on every iteration, so with several rows
     * the last one wins. Unlike fillObjs, it skips the planned lat and lng columns.
     */
    public Pdv fillObj(Cursor mCursor) {
        Pdv obj = new Pdv();
        // This moves back to the first row wherever fetch left the cursor, and returns false on an
        // empty cursor.
        if (mCursor.moveToFirst()) {
            do {
                obj.id = mCursor.getInt( mCursor.getColumnIndex( KEY_ROWID ) );
                obj.direccion = mCursor.getString( mCursor.getColumnIndex( KEY_DIRECCION ) );
                obj.localidad = mCursor.getString( mCursor.getColumnIndex( KEY_LOCALIDAD ) );
                // insert stores these values as strings, and getInt converts them; text that isn't
                // a number reads as 0.
                obj.id_ruta = mCursor.getInt( mCursor.getColumnIndex( KEY_IDRUTA ));
                obj.lat_checkin = mCursor.getString( mCursor.getColumnIndex( KEY_LATITUD_CHECKIN ) );
                obj.lng_checkin = mCursor.getString( mCursor.getColumnIndex( KEY_LONGITUD_CHECKIN ) );
                obj.id_canal = mCursor.getInt( mCursor.getColumnIndex( KEY_IDCANAL )  );
                obj.id_cadena = mCursor.getInt( mCursor.getColumnIndex( KEY_IDCADENA ) );
                obj.id_cluster = mCursor.getInt( mCursor.getColumnIndex( KEY_IDCLUSTER ) );
                obj.nombre = mCursor.getString( mCursor.getColumnIndex( KEY_NOMBREPDV ) );
                obj.manager = mCursor.getString( mCursor.getColumnIndex( KEY_MANAGER )  );
                obj.commercial_name = mCursor.getString( mCursor.getColumnIndex( KEY_COMERCIALNAME ) );
                obj.phone = mCursor.getString( mCursor.getColumnIndex( KEY_PHONE )  );
                obj.mail = mCursor.getString( mCursor.getColumnIndex( KEY_MAIL ) );
                // Flags are true only for a stored 1. Null and any other value read as false.
                obj.modified = mCursor.getInt(mCursor.getColumnIndex( KEY_MODIFIED ) )==1;
                obj.complete = mCursor.getInt( mCursor.getColumnIndex( KEY_COMPLETE )  );
                obj.id_supplier = mCursor.getInt( mCursor.getColumnIndex( KEY_SUPPLIERID )  );
                obj.checked_in_at = mCursor.getString( mCursor.getColumnIndex( KEY_CHECKEDINAT ) );
                obj.checked_out_at = mCursor.getString( mCursor.getColumnIndex( KEY_CHECKEDOUTAT ) );
                obj.branches = mCursor.getInt(mCursor.getColumnIndex( KEY_BRANCHES ));
                obj.origin = mCursor.getInt(mCursor.getColumnIndex( KEY_ORIGIN ));
                obj.boxes = mCursor.getInt(mCursor.getColumnIndex( KEY_BOXES ));
                obj.location = mCursor.getInt(mCursor.getColumnIndex( KEY_LOCATION ));
                obj.m2_salon = mCursor.getInt(mCursor.getColumnIndex( KEY_M2SALON ));
                obj.m2_deposit = mCursor.getInt(mCursor.getColumnIndex( KEY_M2DEPOSIT ));
                obj.m2_salon_category = mCursor.getString(mCursor.getColumnIndex( KEY_M2SALONCATEGORY ));
                obj.modules = mCursor.getInt(mCursor.getColumnIndex( KEY_MODULES ));
                obj.has_sunblind = mCursor.getInt(mCursor.getColumnIndex( KEY_HASSUNBLIND ))==1;
                obj.brand_sunblind = mCursor.getInt(mCursor.getColumnIndex( KEY_BRANDSUNBLIND ));
                obj.has_awning = mCursor.getInt(mCursor.getColumnIndex( KEY_HASAWNING ))==1;
                obj.brand_awning = mCursor.getInt(mCursor.getColumnIndex( KEY_BRANDAWNING ));
                obj.has_paint = mCursor.getInt(mCursor.getColumnIndex( KEY_HASPAINT ))==1;
                obj.brand_paint = mCursor.getInt(mCursor.getColumnIndex( KEY_BRANDPAINT ));
                obj.fractionated_product = mCursor.getInt(mCursor.getColumnIndex( KEY_FRACTIONATEDPRODUCT ))==1;
                obj.closed_bag = mCursor.getInt(mCursor.getColumnIndex( KEY_CLOSEDBAG ))==1;
                obj.small_sizes = mCursor.getInt(mCursor.getColumnIndex( KEY_SMALLSIZES ))==1;
                obj.veterinary = mCursor.getInt(mCursor.getColumnIndex( KEY_VETERINARY ))==1;
                obj.delivery = mCursor.getInt(mCursor.getColumnIndex( KEY_DELIVERY ))==1;
                obj.pets = mCursor.getInt(mCursor.getColumnIndex( KEY_PETS ))==1;
                obj.pet_washing = mCursor.getInt(mCursor.getColumnIndex( KEY_PETWASHING ))==1;
                obj.petblock = mCursor.getInt(mCursor.getColumnIndex( KEY_PETBLOCK ))==1;
                obj.carrousel = mCursor.getInt(mCursor.getColumnIndex( KEY_carrousel ))==1;
                obj.eukanuba_stand = mCursor.getInt(mCursor.getColumnIndex( KEY_EUKANUBA_STAND ))==1;
                obj.iams_stand = mCursor.getInt(mCursor.getColumnIndex( KEY_IAMS_STAND ))==1;
                obj.sachets_stand = mCursor.getInt(mCursor.getColumnIndex( KEY_SACHETS_STAND ))==1;
                obj.planning_date = mCursor.getString(mCursor.getColumnIndex( KEY_PLANNINGDATE ));
            } while ( mCursor.moveToNext() );
        }
        return obj;
    }

    /**
     * Creates one Pdv per row in cursor order, so the list keeps the caller's ORDER BY. An empty
     * cursor gives an empty list.
     */
    public ArrayList<Pdv> fillObjs(Cursor mCursor) {
        ArrayList<Pdv> objs = new ArrayList<Pdv>();
        if (mCursor.moveToFirst()) {
            do {
                Pdv obj = new Pdv();
                // Every caller queries "*", so each named column is present. If a column were
                // missing, getColumnIndex would return -1 and the read would throw.
                obj.id = mCursor.getInt( mCursor.getColumnIndex( KEY_ROWID ) );
                obj.direccion = mCursor.getString( mCursor.getColumnIndex( KEY_DIRECCION ) );
                obj.localidad = mCursor.getString( mCursor.getColumnIndex( KEY_LOCALIDAD ) );
                obj.id_ruta = mCursor.getInt( mCursor.getColumnIndex( KEY_IDRUTA ));
                // Only this mapper reads the planned coordinates; fillObj skips them.
                obj.lat = mCursor.getString( mCursor.getColumnIndex( KEY_LATITUDE ) );
                obj.lng = mCursor.getString( mCursor.getColumnIndex( KEY_LONGITUDE ) );
                obj.lat_checkin = mCursor.getString( mCursor.getColumnIndex( KEY_LATITUD_CHECKIN ) );
                obj.lng_checkin = mCursor.getString( mCursor.getColumnIndex( KEY_LONGITUD_CHECKIN ) );
                obj.id_canal = mCursor.getInt( mCursor.getColumnIndex( KEY_IDCANAL )  );
                obj.id_cadena = mCursor.getInt( mCursor.getColumnIndex( KEY_IDCADENA ) );
                obj.id_cluster = mCursor.getInt( mCursor.getColumnIndex( KEY_IDCLUSTER ) );
                obj.nombre = mCursor.getString( mCursor.getColumnIndex( KEY_NOMBREPDV ) );
                obj.commercial_name = mCursor.getString( mCursor.getColumnIndex( KEY_COMERCIALNAME ) );
                obj.manager = mCursor.getString( mCursor.getColumnIndex( KEY_MANAGER )  );
                obj.phone = mCursor.getString( mCursor.getColumnIndex( KEY_PHONE )  );
                obj.mail = mCursor.getString( mCursor.getColumnIndex( KEY_MAIL ) );
                obj.modified = mCursor.getInt(mCursor.getColumnIndex( KEY_MODIFIED ) )==1;
                obj.complete = mCursor.getInt( mCursor.getColumnIndex( KEY_COMPLETE )  );
                obj.id_supplier = mCursor.getInt( mCursor.getColumnIndex( KEY_SUPPLIERID )  );
                obj.checked_in_at = mCursor.getString( mCursor.getColumnIndex( KEY_CHECKEDINAT ) );
                obj.checked_out_at = mCursor.getString( mCursor.getColumnIndex( KEY_CHECKEDOUTAT ) );
                obj.branches = mCursor.getInt(mCursor.getColumnIndex( KEY_BRANCHES ));
                obj.origin = mCursor.getInt(mCursor.getColumnIndex( KEY_ORIGIN ));
                obj.boxes = mCursor.getInt(mCursor.getColumnIndex( KEY_BOXES ));
                obj.location = mCursor.getInt(mCursor.getColumnIndex( KEY_LOCATION ));
                obj.m2_salon = mCursor.getInt(mCursor.getColumnIndex( KEY_M2SALON ));
                obj.m2_deposit = mCursor.getInt(mCursor.getColumnIndex( KEY_M2DEPOSIT ));
                obj.m2_salon_category = mCursor.getString(mCursor.getColumnIndex( KEY_M2SALONCATEGORY ));
                obj.modules = mCursor.getInt(mCursor.getColumnIndex( KEY_MODULES ));
                obj.has_sunblind = mCursor.getInt(mCursor.getColumnIndex( KEY_HASSUNBLIND ))==1;
                obj.brand_sunblind = mCursor.getInt(mCursor.getColumnIndex( KEY_BRANDSUNBLIND ));
                obj.has_awning = mCursor.getInt(mCursor.getColumnIndex( KEY_HASAWNING ))==1;
                obj.brand_awning = mCursor.getInt(mCursor.getColumnIndex( KEY_BRANDAWNING ));
                obj.has_paint = mCursor.getInt(mCursor.getColumnIndex( KEY_HASPAINT ))==1;
                obj.brand_paint = mCursor.getInt(mCursor.getColumnIndex( KEY_BRANDPAINT ));
                obj.fractionated_product = mCursor.getInt(mCursor.getColumnIndex( KEY_FRACTIONATEDPRODUCT ))==1;
                obj.closed_bag = mCursor.getInt(mCursor.getColumnIndex( KEY_CLOSEDBAG ))==1;
                obj.small_sizes = mCursor.getInt(mCursor.getColumnIndex( KEY_SMALLSIZES ))==1;
                obj.veterinary = mCursor.getInt(mCursor.getColumnIndex( KEY_VETERINARY ))==1;
                obj.delivery = mCursor.getInt(mCursor.getColumnIndex( KEY_DELIVERY ))==1;
                obj.pets = mCursor.getInt(mCursor.getColumnIndex( KEY_PETS ))==1;
                obj.pet_washing = mCursor.getInt(mCursor.getColumnIndex( KEY_PETWASHING ))==1;
                obj.petblock = mCursor.getInt(mCursor.getColumnIndex( KEY_PETBLOCK ))==1;
                obj.carrousel = mCursor.getInt(mCursor.getColumnIndex( KEY_carrousel ))==1;
                obj.eukanuba_stand = mCursor.getInt(mCursor.getColumnIndex( KEY_EUKANUBA_STAND ))==1;
                obj.iams_stand = mCursor.getInt(mCursor.getColumnIndex( KEY_IAMS_STAND ))==1;
                obj.sachets_stand = mCursor.getInt(mCursor.getColumnIndex( KEY_SACHETS_STAND ))==1;
                obj.planning_date = mCursor.getString(mCursor.getColumnIndex( KEY_PLANNINGDATE ));
                objs.add(obj);
            } while ( mCursor.moveToNext() );
        }



        return objs;
    }

    /**
     * Returns the _id of a row that was checked in but not checked out, or 0 when there is none.
     * If several such rows exist, it returns whichever SQLite yields first.
     */
    public int hasPending() {
        Cursor mCursor = database.query(true, "nodes",
                new String[] {
                        KEY_ROWID
                }, KEY_CHECKEDINAT + " IS NOT NULL AND " + KEY_CHECKEDOUTAT + " IS NULL", null, null, null, null, null);

        int id = 0;
        if (mCursor != null && mCursor.moveToFirst()) {
            id = mCursor.getInt(mCursor.getColumnIndex(KEY_ROWID));
        }
        mCursor.close();
        return id;
    }

    /**
     * Overwrites only the check-in coordinates and leaves the timestamps as they are. Returns the
     * number of rows updated.
     */
    public long setLocation(int rowId,String lat, String lng) {
        ContentValues args = new ContentValues();
        args.put(KEY_LATITUD_CHECKIN, lat);
        args.put(KEY_LONGITUD_CHECKIN, lng);
        return database.update("nodes", args, KEY_ROWID + "= " + rowId, null);
    }

    /**
     * Starts a visit only on a row that has never been checked in. The "checked_in_at IS NULL"
     * condition makes a second call return 0 and leaves the first timestamp and coordinates
     * intact. checked_out_at is cleared at the same time, so the row shows up in hasPending and
     * fetchAllIncompletos.
     */
    public long checkin(int rowId,long checkin_time,String lat, String lng) {
        ContentValues args = new ContentValues();
        // The long is stored as its decimal text, matching the text stamp that checkout writes.
        args.put(KEY_CHECKEDINAT, String.valueOf(checkin_time));
        args.put(KEY_LATITUD_CHECKIN, lat);
        args.put(KEY_LONGITUD_CHECKIN, lng);
        args.putNull(KEY_CHECKEDOUTAT);
        return database.update("nodes", args, KEY_ROWID + "= " + rowId + " AND " + KEY_CHECKEDINAT + " IS NULL", null);
    }

    /**
     * Stamps the current time on checked_out_at whether or not the row was checked in, binding the
     * id as a parameter. A repeat call replaces the earlier stamp. Returns the number of rows
     * updated, 0 for an unknown id.
     */
    public long checkout(String rowId) {
        ContentValues args = new ContentValues();
        args.put(KEY_CHECKEDOUTAT, String.valueOf(new Date().getTime()));
        return database.update("nodes", args, KEY_ROWID + "= ?", new String[] { String.valueOf(rowId) });
    }
}
