/*
 * Records one user event with its date and coordinates; each new record starts as not yet
 * transmitted.
 */
package obrato.zenda3.masterfoods.model;

public class UserHistory {
    public int id;
    public int user_id;
    public int event_id;
    public String date;

    public String lat;
    public String lng;

    public boolean transmitted;

    public UserHistory() {
        transmitted = false;
    }
}
