/*
 * Plain holder that pairs a numeric id with a cluster name.
 */
package obrato.zenda3.masterfoods.model;

public class Cluster {
    public int id;
    public String name;
}
