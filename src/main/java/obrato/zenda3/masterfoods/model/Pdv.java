/*
 * Holds every stored attribute of one point of sale, from address and size to its check-in and
 * check-out data and its boolean features. The two getters turn the stored check times into
 * readable text. TransmitActivity lists only the entries whose checked_out_at is set and searches
 * nombre for "barrido".
 */
package obrato.zenda3.masterfoods.model;

import java.sql.Date;

public class Pdv {
    public int id;
    public String nombre;
    public String direccion;
    public String localidad;
    public String cadena;
    public int m2_salon;
    public String m2_salon_category; // categoría de salón
    public int m2_deposit;
    public int boxes;
	
    public int id_ruta;
    public int id_supplier; // proveedor
    public int id_cadena;
    public int id_canal;
    public int id_cluster;

    public int modules;

    public String checked_in_at; // visitado a las (inicio)
    public String checked_out_at; // saliendo a las
    public String lat_checkin; // latitud ingreso
    public String lng_checkin; // longitud ingreso
	
    public String commercial_name; // razon social
    public int branches; // nro de sucursales con mismo nombre
    public String manager;
    public String lat; // Latitude
    public String lng; // Longitude
    public int origin;
    public String planning_date;
    public String phone;
    public String mail;
	
    public int location; // 0 eje calle, 1 pasaje o 2 Shopping
    public int complete;
	
    public int brand_sunblind; // toldos de marca (cantidad)
    public int brand_awning; // toldos de marca (cantidad)
    public int brand_paint; // pintura de marca (cantidad)
	
    public boolean modified;
	
    public boolean has_sunblind; // el local posee toldo marca
    public boolean has_awning; // el local posee toldo marca
    public boolean has_paint; // el local posee pintura marca
	
    public boolean fractionated_product;
    public boolean closed_bag;
    public boolean small_sizes;
    public boolean veterinary;
    public boolean delivery;
    public boolean pets;
    public boolean pet_washing;
    public boolean petblock;
    public boolean carrousel;

    public boolean eukanuba_stand;
    public boolean iams_stand;
    public boolean sachets_stand;

    /**
     * Sets the feature flags and modified to false; fields not named here keep the Java defaults
     * of false, zero or null.
     */
    public Pdv() {
        this.has_sunblind = false;
        this.has_awning = false;
        this.has_paint = false;
        this.fractionated_product = false;
        this.closed_bag = false;
        this.small_sizes = false;
        this.veterinary = false;
        this.delivery = false;
        this.pets = false;
        this.pet_washing = false;

        this.petblock = false;
        this.carrousel = false;
        this.iams_stand = false;

        modified = false;
    }

    /**
     * checked_in_at holds epoch milliseconds as a decimal string. Null gives an empty string, and
     * non-numeric text makes Long.valueOf throw NumberFormatException. Example: "60000" is one
     * minute past the epoch, printed in the device's default locale and time zone.
     */
    public String getCheckedInAt() {
        if (checked_in_at != null) {
            Date d = new Date(Long.valueOf(checked_in_at));

            return d.toLocaleString();
        }

        return "";
    }

    /**
     * Applies the same conversion as getCheckedInAt to checked_out_at.
     */
    public String getCheckedOutAt() {
        if (checked_out_at != null) {
            Date d = new Date(Long.valueOf(checked_out_at));

            return d.toLocaleString();
        }

        return "";
    }
}
