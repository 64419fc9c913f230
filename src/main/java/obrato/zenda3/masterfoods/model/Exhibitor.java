/*
 * Holds one exhibitor with its id, name, channel id and creation time.
 */
package obrato.zenda3.masterfoods.model;

public class Exhibitor {
    public int id;
    public String name;
    public int channel_id;
    public String created_at;
}
