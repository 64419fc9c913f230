/*
 * Describes one form field with its tag, min and max bounds, type, categories, order and current
 * answer.
 */
package obrato.zenda3.masterfoods.model;

public class Form {
    public int id_formulario;
    public int id_tag;
    public String tag;
    public double min;
    public double max;
    public int tipo;
    public String categoria;
    public String subcategoria;
    public double valor;
    public String formulario;
    public String texto;
    public boolean mandatory;
    public int orden;
    public boolean inactive;

    /**
     * New fields start optional, at order zero and active, with empty text and a zero value.
     */
    public Form() {
        mandatory = false;

        orden = 0;

        inactive = false;
        
        texto = "";
        valor = 0;
    }
}
