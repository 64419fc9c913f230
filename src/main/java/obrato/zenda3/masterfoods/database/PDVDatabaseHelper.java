/*
 * Holds the create and drop statements for the nodes table, which keeps each point of sale with
 * its address, route, chain, contact details, check-in data and store attributes.
 */
package obrato.zenda3.masterfoods.database;

import android.content.Context;

public class PDVDatabaseHelper extends DatabaseHelper {

	public static final String DATABASE_TABLE = "nodes";
	
	public PDVDatabaseHelper(Context context) {
		super(context);
	}
	
	/**
	 * The table name is written out here instead of using DATABASE_TABLE, so renaming one means
	 * changing the other too. Coordinates and check-in and check-out times are stored as text.
	 * Flag columns such as has_paint default to 0, while the brand, origin and location columns
	 * default to null.
	 */
	public static final String DATABASE_CREATE = "CREATE TABLE nodes (_id integer primary key autoincrement, direccion varchar(150) not null, localidad varchar(150) not null, id_ruta int(11) not null, latitude varchar(100) null, longitude varchar(100) null, latitud_checkin varchar(100) null, longitud_checkin varchar(100) null, id_canal int(11) not null, id_cadena int(11) not null, cadena varchar(100) null, id_cluster int(11) not null, nombre_pdv varchar(300) null, manager varchar(100) null, comercial_name varchar(100) null, phone varchar(100) null, mail varchar(100) null, modified int(11) default 0, complete int(11) default 0, supplier_id int(11) null, checked_in_at varchar(250) null,checked_out_at varchar(250) null,branches int(11) default 0, origin int(11) default null, boxes int(11) default 0, location int(11) default null, m2_salon int(11) default 0, m2_deposit int(11) default 0, m2_salon_category varchar(3) default null,modules int(11) default 0, has_sunblind int(11) default 0, brand_sunblind int(11) default null, has_awning int(11) default 0, brand_awning int(11) default null, has_paint int(11) default 0, brand_paint int(11) default null, fractionated_product int(11) default 0, closed_bag int(11) default 0, small_sizes int(11) default 0, veterinary int(11) default 0, delivery int(11) default 0, pets int(11) default 0, pet_washing int(11) default 0, petblock int(1) default 0, carrousel int(1) default 0, eukanuba_stand int(1) default 0, iams_stand int(1) default 0, sachets_stand int(1) default 0, planning_date varchar(250) null );";
	
	public static final String DATABASE_DROP = "DROP TABLE IF EXISTS " + DATABASE_TABLE + ";";

}
