/*
 * Creates and versions the app's single SQLite file: the constructor binds the file name and
 * schema version, Android calls onCreate the first time the file is opened and onUpgrade whenever
 * the stored version differs from DATABASE_VERSION. The upgrade path keeps no data; it drops every
 * table and replays onCreate, so the schema is defined in one place. Each adapter builds its own
 * instance and calls getWritableDatabase, and that call is what triggers these callbacks. SQLite
 * accepts lengths such as varchar(100) or INT(11) but does not enforce them; only the type
 * affinity matters.
 */
package obrato.zenda3.masterfoods.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class DatabaseHelper extends SQLiteOpenHelper {
	private static final String DATABASE_NAME = "TmtDatabase.db";
	/**
	 * Raising this number makes every installed copy run onUpgrade on its next open, which wipes
	 * all local rows. Setting it below the stored version makes opening fail with a downgrade
	 * error.
	 */
	private static final int DATABASE_VERSION = 35;

	/**
	 * The null factory selects the default cursor. No file is opened here; that happens only when
	 * a caller asks for a readable or writable database.
	 */
	public DatabaseHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	/**
	 * SQLiteOpenHelper runs this inside a transaction on a brand-new file, so if any statement
	 * throws, none of the tables are kept. No foreign keys are declared, so the order of creation
	 * does not matter.
	 */
	public void onCreate(SQLiteDatabase database) {
		
		String query = "CREATE TABLE alerts (_id integer primary key autoincrement, subject varchar(100) not null,body text not null,readed_at varchar(100) null);";
		database.execSQL(query);
		
		query = "CREATE TABLE brands (_id integer primary key autoincrement, name varchar(100) not null);";
		database.execSQL(query);
		
		query = "CREATE TABLE clusters (_id integer primary key autoincrement, name varchar(100) not null);";
		database.execSQL(query);
		
		query = "CREATE TABLE justifications (_id integer primary key autoincrement, name varchar(100) not null);";
		database.execSQL(query);
		
		// custom_values, forms and tags each have an _id that is not a primary key, so the same id
		// may appear in several rows and nothing rejects duplicates.
		query = "CREATE TABLE custom_values (_id integer not null," +
				"formulario_id integer not null," +
				"name varchar(100) not null);";
		database.execSQL(query);
		
		// daily_visits, locations and node_modifications name their key id rather than _id. A
		// cursor over them therefore lacks the _id column that Android's CursorAdapter requires,
		// unless the query aliases it. Times and coordinates are stored as text.
		String DATABASE_CREATE = "CREATE TABLE daily_visits (" +
				"id INTEGER PRIMARY KEY AUTOINCREMENT, " +
				"node_id INT(11) NOT NULL," +
				"date VARCHAR(25) NOT NULL," +
				"visited_at VARCHAR(25) NOT NULL," +
				"left_at VARCHAR(25) DEFAULT NULL," +
				"in_latitude VARCHAR(25) NOT NULL," +
				"in_longitude VARCHAR(25) NOT NULL," +
				"out_latitude VARCHAR(25) DEFAULT NULL," +
				"out_longitude VARCHAR(25) DEFAULT NULL," +
				"faked TINYINT(1) DEFAULT 0" +
				");";
		
		database.execSQL(DATABASE_CREATE);
		
		DATABASE_CREATE = "CREATE TABLE exhibitor_nodes (_id integer primary key autoincrement, name varchar(250) not null," +
				"node_id integer not null," +
				"exhibitor_id integer not null," +
				"state_id integer not null," +
				"value integer default 0," +
				"updated_by integer not null," +
				"updated_at varchar(250) null," +
				"created_at varchar(250) null);";
		database.execSQL(DATABASE_CREATE);
		
		DATABASE_CREATE = "CREATE TABLE exhibitors (_id integer primary key autoincrement, name varchar(100) not null," +
				"channel_id integer not null," +
				"created_at varchar(250) not null);";
		database.execSQL(DATABASE_CREATE);
		
		DATABASE_CREATE = "CREATE TABLE exhibitor_states (_id integer primary key autoincrement, name varchar(100) not null);";
		database.execSQL(DATABASE_CREATE);

		
		DATABASE_CREATE = "CREATE TABLE forms (_id integer not null, tipo int(11) not null , nombre varchar(200) not null, mandatory int(11) default 0, ordering int(11) default 0 );";
		database.execSQL(DATABASE_CREATE);
		
		// forms_tags, tags_inactives, nodes_forms and nodes_users are link tables with no key at
		// all, so inserting the same pair twice leaves two rows.
		DATABASE_CREATE = "CREATE TABLE forms_tags (id_form integer not null, id_tag integer not null, maxval double default 0, minval double default 0, ordering int(11) default 0 );";
		database.execSQL(DATABASE_CREATE);
		
		// uploaded starts at 0 for every new row unless the insert sets it.
		String DATABASE_CREATE_IMAGES= "CREATE TABLE images (_id integer primary key autoincrement, pdv_id integer not null, pdv varchar(100) null,categoria varchar(100) null,formulario_id integer not null, referencia_id integer not null, src varchar(255) not null,name varchar(255) null,uploaded integer default 0 );";
		database.execSQL(DATABASE_CREATE_IMAGES);
		
		query = "CREATE TABLE tags_inactives (node_id integer not null,tag_id integer not null);";
		database.execSQL(query);
		
		query = "CREATE TABLE locations ( " +
				"id INTEGER PRIMARY KEY AUTOINCREMENT, " +
				"time VARCHAR(50) NOT NULL, " +
				"lat VARCHAR(50), " +
				"lng VARCHAR(50), " +
				"accuracy TINYINT(6), " +
				"faked TINYINT(1) DEFAULT 0 " +
				");";
		database.execSQL(query);
		
		String DATABASE_CREATE_NODESFORMS = "CREATE TABLE nodes_forms (id_node integer not null, id_form integer not null, completo int(11) default 0 );";
		database.execSQL(DATABASE_CREATE_NODESFORMS);
		
		DATABASE_CREATE = "CREATE TABLE node_modifications (" +
				"id integer primary key autoincrement, "+
				"node_id int(11) not null, "+
				"column_name varchar(50) null,"+
				"new_value varchar(100) not null, "+
				"created_at datetime not null "+
				");";
		database.execSQL(DATABASE_CREATE);
		
		query = "CREATE TABLE nodes_targets (_id integer primary key autoincrement, name varchar(250) not null,node_id integer not null,value integer null,expire_at varchar(250) null);";
		database.execSQL(query);
		
		query = "CREATE TABLE nodes_users (node_id integer not null,user_id integer not null,user varchar(250) not null,phone varchar(250) not null,rol_id integer null,rol varchar(250) null);";
		database.execSQL(query);
		
		// Most flags here default to 0 and several references default to null. An insert therefore
		// only needs the not-null columns: direccion, localidad, id_ruta, id_canal, id_cadena and
		// id_cluster.
		String DATABASE_CREATE_PDVS = "CREATE TABLE nodes (_id integer primary key autoincrement, direccion varchar(150) not null, localidad varchar(150) not null, id_ruta int(11) not null, latitude varchar(100) null, longitude varchar(100) null, latitud_checkin varchar(100) null, longitud_checkin varchar(100) null, id_canal int(11) not null, id_cadena int(11) not null, cadena varchar(100) null, id_cluster int(11) not null, nombre_pdv varchar(300) null, manager varchar(100) null, comercial_name varchar(100) null, phone varchar(100) null, mail varchar(100) null, modified int(11) default 0, complete int(11) default 0, supplier_id int(11) null, checked_in_at varchar(250) null,checked_out_at varchar(250) null,branches int(11) default 0, origin int(11) default null, boxes int(11) default 0, location int(11) default null, m2_salon int(11) default 0, m2_deposit int(11) default 0, m2_salon_category varchar(3) default null,modules int(11) default 0, has_sunblind int(11) default 0, brand_sunblind int(11) default null, has_awning int(11) default 0, brand_awning int(11) default null, has_paint int(11) default 0, brand_paint int(11) default null, fractionated_product int(11) default 0, closed_bag int(11) default 0, small_sizes int(11) default 0, veterinary int(11) default 0, delivery int(11) default 0, pets int(11) default 0, pet_washing int(11) default 0, petblock int(1) default 0, carrousel int(1) default 0, eukanuba_stand int(1) default 0, iams_stand int(1) default 0, sachets_stand int(1) default 0, planning_date varchar(250) null );";
		database.execSQL(DATABASE_CREATE_PDVS);
		
		// active defaults to 1, so a new row counts as active unless the insert says otherwise.
		// valor is a REAL column, while most other figures in the schema are integers.
		DATABASE_CREATE = "CREATE TABLE checkouts (_id integer primary key autoincrement, usuario_id int(11) not null, pdv_id int(11) not null, route_id int(11) null, categoria varchar(100) null,formulario_id int(11) not null, referencia_id int(11) not null, valor double null, texto varchar(500) null,filepath varchar(500) null,active int(11) default 1,lat varchar(100) null,lng varchar(100) null,created_at varchar(250) null);";
		database.execSQL(DATABASE_CREATE);
		
		query = "CREATE TABLE routes (_id integer primary key autoincrement, nombre varchar(50) not null);";
		database.execSQL(query);
		
		query = "CREATE TABLE suppliers (_id integer primary key autoincrement, name varchar(100) not null);";
		database.execSQL(query);

		query = "CREATE TABLE suppliers_tags (_id integer primary key autoincrement, id integer not null,referencia_id integer not null,name varchar(100) not null);";
		database.execSQL(query);
		
		query = "CREATE TABLE tags (_id integer not null, nombre varchar(100) not null, subcategory varchar(100) not null, category varchar(100) not null );";
		database.execSQL(query);
		
		// transmitted defaults to 0 on every new row.
		query = "CREATE TABLE user_histories (_id integer primary key autoincrement, user_id int(11) not null,event_id int(11) not null,lat varchar(100) null,lng varchar(100) null,date varchar(100) null,transmitted int(11) DEFAULT 0);";
		database.execSQL(query);
		
	}

	/**
	 * Every table created in onCreate must also be dropped here. A table left out would still
	 * exist, and the replayed CREATE TABLE would fail with a table-already-exists error.
	 * oldVersion and newVersion are only logged, so every version jump is handled the same way.
	 */
	public void onUpgrade(SQLiteDatabase database, int oldVersion,
			int newVersion) {
		Log.w(DatabaseHelper.class.getName(),"Upgrading database from version " + oldVersion + " to "
				+ newVersion + ", which will destroy all old data");
		
		database.execSQL("DROP TABLE IF EXISTS alerts;");
		database.execSQL("DROP TABLE IF EXISTS brands;");
		database.execSQL("DROP TABLE IF EXISTS clusters;");
		database.execSQL("DROP TABLE IF EXISTS justifications;");
		database.execSQL("DROP TABLE IF EXISTS custom_values;");
		database.execSQL("DROP TABLE IF EXISTS daily_visits;");
		database.execSQL("DROP TABLE IF EXISTS exhibitor_nodes;");
		database.execSQL("DROP TABLE IF EXISTS exhibitors;");
		database.execSQL("DROP TABLE IF EXISTS exhibitor_states;");
		database.execSQL("DROP TABLE IF EXISTS forms;");
		database.execSQL("DROP TABLE IF EXISTS forms_tags;");
		database.execSQL("DROP TABLE IF EXISTS images;");
		database.execSQL("DROP TABLE IF EXISTS tags_inactives;");
		database.execSQL("DROP TABLE IF EXISTS locations;");
		database.execSQL("DROP TABLE IF EXISTS nodes_forms;");
		database.execSQL("DROP TABLE IF EXISTS node_modifications;");
		database.execSQL("DROP TABLE IF EXISTS nodes_targets;");
		database.execSQL("DROP TABLE IF EXISTS nodes_users;");
		database.execSQL("DROP TABLE IF EXISTS nodes;");
		database.execSQL("DROP TABLE IF EXISTS checkouts;");
		database.execSQL("DROP TABLE IF EXISTS routes;");
		database.execSQL("DROP TABLE IF EXISTS suppliers;");
		database.execSQL("DROP TABLE IF EXISTS suppliers_tags;");
		database.execSQL("DROP TABLE IF EXISTS tags;");
		database.execSQL("DROP TABLE IF EXISTS user_histories;");
		// Rebuilding through onCreate keeps the fresh schema identical to a first install.
		onCreate(database);
	}
}
