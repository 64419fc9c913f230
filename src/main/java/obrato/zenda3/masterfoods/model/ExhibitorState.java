/*
 * Plain holder that pairs a numeric state id with its name.
 */
package obrato.zenda3.masterfoods.model;

public class ExhibitorState {
    public int id;
    public String name;
}
