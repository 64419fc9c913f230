/*
 * Holds one message with its subject and body; readed_at stays null until it is set.
 */
package obrato.zenda3.masterfoods.model;

public class Alert {
    public int id;
    public String subject;
    public String body;
    public String readed_at;

    public Alert() {
        readed_at = null;
    }
}
