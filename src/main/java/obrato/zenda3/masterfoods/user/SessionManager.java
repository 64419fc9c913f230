/*
 * Keeps the login session and other per-user values in one private SharedPreferences file, written
 * through a single editor that each writing method commits at once. createLoginSession stores the
 * identity, today's date and an alarm id; set, get and getInt handle any other key. isLoggedIn
 * treats a session as valid only on the calendar day it was created, and writes the flag false
 * otherwise; checkLogin relies on it to jump straight to MenuActivity. logoutUser clears only the
 * flag, so getUserDetails still returns the stored values afterwards.
 */
package obrato.zenda3.masterfoods.user;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import obrato.zenda3.masterfoods.main.MenuActivity;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;

public class SessionManager {
    /**
     * Opened once in the constructor; every read in this class goes through it, and the editor
     * below is the only writer.
     */
    SharedPreferences pref;
    SharedPreferences.Editor editor;
    Activity _activity;

    // Shared pref mode
    int PRIVATE_MODE = Context.MODE_PRIVATE;

    // Shared preferences file name
    private static final String PREF_NAME = "AndroidHivePref";

    // All Shared Preferences variables
    private static final String IS_LOGIN = "IsLoggedIn";
    public static final String KEY_ID = "id";
    public static final String KEY_USERNAME = "username";
    public static final String KEY_PASSWORD = "password";
    public static final String KEY_FULLNAME = "fullname";
    public static final String KEY_ROLID = "rol_id";
    public static final String KEY_LASTLOGIN = "last_login";
    public static final String KEY_HASSINGLECHECKIN = "has_single_checkin";
    public static final String KEY_ROUTEID = "route_id";
    public static final String KEY_NODEID = "node_id";
    public static final String KEY_NODE = "node";
    public static final String KEY_CHAIN = "chain";
    public static final String KEY_FORMID = "form_id";
    public static final String KEY_TAGID = "tag_id";
    public static final String KEY_TAG = "tag";
    public static final String KEY_TMPTAGID = "tmp_tag_id";
    public static final String KEY_CATEGORY = "category";
    public static final String KEY_FILENAME = "filename";
    public static final String KEY_ALERT = "alert";
    public static final String KEY_TYPEID = "type_id";
    public static final String KEY_UPDATEAVAILABLE = "update_available";
    public static final String KEY_JSONDATA = "json_data";
    public static final String KEY_LAT = "lat";
    public static final String KEY_LNG = "lng";
    /**
     * Stored as an int, unlike the other keys, so it must be read with getInt; get would fail on
     * it because SharedPreferences throws ClassCastException on a type mismatch.
     */
    public static final String KEY_LOCATIONDISABLED_ALARM_ID = "alarm_id";

    // Constructor
    public SessionManager(Activity context){
        _activity=context;
        pref = _activity.getSharedPreferences(PREF_NAME, PRIVATE_MODE);
        // One editor serves the whole object; createLoginSession, set and logoutUser each commit
        // their own batch, so no edit is left pending between calls.
        editor = pref.edit();
    }

    /**
     * Create login session
     * */
    public void createLoginSession(String id, String username, String fullname, String rol_id, String has_single_checkin){
        // Storing login value as TRUE
        editor.putBoolean(IS_LOGIN, true);

        // Storing name in pref
        editor.putString(KEY_ID, id);
        editor.putString(KEY_FULLNAME, fullname);
        editor.putString(KEY_USERNAME, username);
        editor.putString(KEY_ROLID, rol_id);
        editor.putString(KEY_HASSINGLECHECKIN, has_single_checkin);
        // Each new login resets this id to 15, overwriting any value stored earlier with set.
        editor.putInt(KEY_LOCATIONDISABLED_ALARM_ID, 15);

        Calendar c = Calendar.getInstance();
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        // Only the day is kept, not the time; isLoggedIn compares this exact yyyy-MM-dd string
        // with today's, so both places must use the same pattern.
        String strDate = sdf.format(c.getTime());
        editor.putString(KEY_LASTLOGIN, strDate);

        // commit changes
        editor.commit();
    }

    /**
     * Writes synchronously through commit, so the value is on disk when this returns; read it back
     * with getInt.
     */
    public void set(String key, int value){
        editor.putInt(key, value);
        editor.commit();
    }

    public void set(String key, String value){
        editor.putString(key, value);
        editor.commit();
    }

    /**
     * Returns null for a key that was never written; keys holding an int must go through getInt
     * instead.
     */
    public String get(String key) {
        return pref.getString(key, null);
    }

    /**
     * Returns 0 both for an absent key and for a stored zero, so callers cannot tell the two
     * apart.
     */
    public int getInt(String key) {
        return pref.getInt(key, 0);
    }

    /**
     * Check login method will check user login status
     * If true it will redirect user to the menu
     * Else won't do anything
     * */
    public void checkLogin(){
        // Check login status
        if(this.isLoggedIn()){
            // user is logged in, redirect him to Menu Activity
            Intent i = new Intent(_activity, MenuActivity.class);

            // Closing all the Activities
            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

            // Add new Flag to start new Activity
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            // Starting Menu Activity
            _activity.startActivity(i);
        }
    }

    /**
     * Get stored session data
     * */
    public HashMap<String, String> getUserDetails(){
        // A fresh map is built on every call, so changing it never touches the stored values; keys
        // never written map to null, and the login flag and int alarm id are not included.
        HashMap<String, String> user = new HashMap<>();
        // user id
        user.put(KEY_ID, pref.getString(KEY_ID, null));
        // user name
        user.put(KEY_USERNAME, pref.getString(KEY_USERNAME, null));
        // user password
        user.put(KEY_PASSWORD, pref.getString(KEY_PASSWORD, null));
        // user fullname
        user.put(KEY_FULLNAME, pref.getString(KEY_FULLNAME, null));
        // user rol id
        user.put(KEY_ROLID, pref.getString(KEY_ROLID, null));
        // user has single checkin
        user.put(KEY_HASSINGLECHECKIN, pref.getString(KEY_HASSINGLECHECKIN, null));
        // user route id
        user.put(KEY_ROUTEID, pref.getString(KEY_ROUTEID, null));
        // user node id
        user.put(KEY_NODEID, pref.getString(KEY_NODEID, null));
        // user node
        user.put(KEY_NODE, pref.getString(KEY_NODE, null));
        // user chain
        user.put(KEY_CHAIN, pref.getString(KEY_CHAIN, null));
        // user form id
        user.put(KEY_FORMID, pref.getString(KEY_FORMID, null));
        // user tag id
        user.put(KEY_TAGID, pref.getString(KEY_TAGID, null));
        // user tag
        user.put(KEY_TAG, pref.getString(KEY_TAG, null));
        // user category
        user.put(KEY_CATEGORY, pref.getString(KEY_CATEGORY, null));
        // user filename
        user.put(KEY_FILENAME, pref.getString(KEY_FILENAME, null));
        // user alert
        user.put(KEY_ALERT, pref.getString(KEY_ALERT, null));
        // user type id
        user.put(KEY_TYPEID, pref.getString(KEY_TYPEID, null));
        // user update available
        user.put(KEY_UPDATEAVAILABLE, pref.getString(KEY_UPDATEAVAILABLE, null));
        // json data
        user.put(KEY_JSONDATA, pref.getString(KEY_JSONDATA, null));
        // user lat
        user.put(KEY_LAT, pref.getString(KEY_LAT, null));
        // user lng
        user.put(KEY_LNG, pref.getString(KEY_LNG, null));

        // return user
        return user;
    }

    /**
     * Mark session as logged out
     * */
    public void logoutUser(){
        // Storing login value as FALSE
        editor.putBoolean(IS_LOGIN, false);

        // commit changes
        editor.commit();
    }

    /**
     * Quick check for login
     * **/
    // Get Login State
    public boolean isLoggedIn(){
        // Checking also expires the session: a login stored yesterday no longer matches today's
        // string, so the flag is written false before it is read, and a missing date compares as
        // the empty string and logs out the same way.
        Calendar c = Calendar.getInstance();
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        String strDate = sdf.format(c.getTime());

        if(!pref.getString(KEY_LASTLOGIN, "").equals(strDate))
            logoutUser(); // Log out since last login was a different date

        // Read after the possible logout, so a stale session yields false in this same call; an
        // absent flag also yields false.
        return pref.getBoolean(IS_LOGIN, false);
    }
}
