/*
 * Holds one exhibitor entry for a point of sale, with its state, value and audit fields.
 */
package obrato.zenda3.masterfoods.model;

public class ExhibitorNode {
    public int id;
    public int id_pdv;
    public String exhibitor;
    public String updated_at;
    public int updated_by;
    public int state;
    public String created_at;

    public int value;
}
