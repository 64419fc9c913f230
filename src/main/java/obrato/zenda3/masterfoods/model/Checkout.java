/*
 * Holds one recorded value tied to a form, user, point of sale, route and tag, with its
 * coordinates and creation time.
 */
package obrato.zenda3.masterfoods.model;

public class Checkout {
    public int id;
    public int id_formulario;
    public int id_usuario;
    public int id_pdv;
    public int id_ruta;
    public int id_tag;
    public String texto;
    public double valor;
    public String filename;
    public String lat;
    public String lng;
    public int tipo;
    public boolean active;
    public String created_at;
    public String categoria;

    /**
     * Text and filename start empty rather than null, the value starts at zero, and the record
     * starts active.
     */
    public Checkout() {
        valor = 0;

        texto = "";

        filename = "";

        active = true;
    }
}
