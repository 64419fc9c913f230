/*
 * Plain holder that pairs a numeric id with a value name.
 */
package obrato.zenda3.masterfoods.model;

public class CustomValue {
    public int id;
    public String name;
}
