/*
 * Holds a named target for one point of sale, with an expiry time.
 */
package obrato.zenda3.masterfoods.model;

public class Target {
    public int id;
    public String name;
    
    public int id_pdv;
    
    public String expire_at;
    
    public boolean completed;

    public Target() {
        completed = false;
    }
}
