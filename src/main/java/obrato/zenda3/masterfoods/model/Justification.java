/*
 * Plain holder that pairs a numeric id with a justification name.
 */
package obrato.zenda3.masterfoods.model;

public class Justification {
    public int id;
    public String name;
}
