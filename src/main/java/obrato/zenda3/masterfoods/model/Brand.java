/*
 * Plain holder that pairs a numeric id with a brand name.
 */
package obrato.zenda3.masterfoods.model;

public class Brand {
    public int id;
    public String name;
}
