/*
 * A user-installed app as PhoneStateUtils lists it: its label and its package name.
 */
package obrato.zenda3.masterfoods.model;

public class UserApp {

    public String label;
    public String packageName;

    public UserApp(String label, String packageName) {
        this.label = label;
        this.packageName = packageName;
    }
}
