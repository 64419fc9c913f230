/*
 * Logs a user in on a background thread. The constructor finds the calling activity's loading and
 * error views and shows the loading panel. doInBackground then posts the username, password and
 * app version to the login URL through JSONParser, and on success it creates the session, records
 * history events, notes any update offer and stores the alerts it receives. Results travel through
 * fields, not the return value: error, update_url, has_to_transmit and has_alerts are set in the
 * background. onPostExecute reads them to pick an update dialog, an error toast, the alert screen
 * or the menu.
 */
package obrato.zenda3.masterfoods.sync;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import obrato.zenda3.masterfoods.database.AlertDbAdapter;
import obrato.zenda3.masterfoods.database.UserHistoryDbAdapter;
import obrato.zenda3.masterfoods.helper.HistoryHelper;
import obrato.zenda3.masterfoods.main.AlertActivity;
import obrato.zenda3.masterfoods.main.MainActivity;
import obrato.zenda3.masterfoods.main.MenuActivity;
import obrato.zenda3.masterfoods.main.R;
import obrato.zenda3.masterfoods.user.JSONParser;

import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public class SyncLogin extends AsyncTask<String, String, String> {
    public String response = null;
    public String error = null;
    public String update_url = null;
    public String username = null;
    public String password = null;
    /**
     * Becomes true only when AlertDbAdapter.loadFromJson reports more than zero loaded rows.
     */
    public boolean has_alerts = false;
    /**
     * Read only when update_url is set; it chooses which update dialog is shown and whether the
     * session survives.
     */
    public boolean has_to_transmit = false;
    private Context context;
    private Activity activity;
    private LinearLayout errorField;
    private TextView errorText;
    private LinearLayout loadingField;
    private TextView loadingText;
    private JSONObject json;
    ProgressDialog dialog;



    /**
     * ctx must be an Activity whose layout is already set and has these view ids, since it is cast
     * and searched here. The loading panel appears as soon as the task is built, even before
     * execute.
     */
    public SyncLogin(Context ctx, String user, String pass) {
        super();
        context = ctx;
        activity = (Activity) ctx;
        username = user;
        password = pass;

        errorField = (LinearLayout) activity.findViewById(R.id.errorField);
        errorText = (TextView) activity.findViewById(R.id.errorText);

        loadingField = (LinearLayout) activity.findViewById(R.id.loadingField);
        loadingText = (TextView) activity.findViewById(R.id.loadingText);

        loadingField.setVisibility(View.VISIBLE);
    }

    @Override
    protected String doInBackground(String... uri) {

        ArrayList<NameValuePair> postParameters = new ArrayList<NameValuePair>();
        postParameters.add(new BasicNameValuePair("username", username));
        postParameters.add(new BasicNameValuePair("password", password));
        postParameters.add(new BasicNameValuePair("app_version", context.getString(R.string.version)));

        try {
            JSONParser jParser = new JSONParser();

            // Get JSON object from URL
            json = jParser.getJSONFromUrl(context.getString(R.string.url_login), postParameters);

	    // A rejected login arrives as an error key inside the users object; the message goes into
	    // error, which onPostExecute shows as a toast.
	    if(json.getJSONObject("users").has("error")){
                // Logged under the last user of the device; without one there is no id to log.
                if (MainActivity.session.get("id") != null)
                    HistoryHelper.registerEvent(context, UserHistoryDbAdapter.EVENT_LOGIN_FALLIDO);
		error = json.getJSONObject("users").getString("error");
                return error;
	    }

	    // save login session in app
            MainActivity.session.createLoginSession(
                json.getJSONObject("users").getString("id"),
                username,
                json.getJSONObject("users").getString("fullname"),
		json.getJSONObject("users").getString("rol_id"),
                json.getJSONObject("users").getString("has_single_checkin")
            );
            MainActivity.session.set("password", password);

            // Only reached after createLoginSession, because the failed-login branch above returns
            // first.
            HistoryHelper.registerEvent(context, UserHistoryDbAdapter.EVENT_LOGIN);

	    // alert update
            if (json.has("update_available")) {
                // A non-null update_url makes onPostExecute show an update dialog ahead of any
                // error or alerts. Without has_to_transmit the session is ended here, so the
                // dialog offers only the download link.
                update_url = json.getJSONObject("update_available").getString("url");
                has_to_transmit = json.getJSONObject("update_available").getBoolean("has_to_transmit");
                if (!has_to_transmit)
                    MainActivity.session.logoutUser();
            }

	    // get alerts
	    if (json.has("alerts")) {
                // Recorded before loading starts, so the event is logged even if storing the
                // alerts fails.
                HistoryHelper.registerEvent(context, UserHistoryDbAdapter.EVENT_ALERTA_RECIBIDA);
                AlertDbAdapter dbt = new AlertDbAdapter(context);
                try {
                    dbt.open();
                    has_alerts = (dbt.loadFromJson(json) > 0);
                } catch (Exception ex) {
                    Log.e(context.getClass().getName(), ex.toString());
                    // Rethrown after the finally block closes the database, so the outer catch
                    // replaces it with the generic connection message.
                    throw ex;
                } finally {
                    dbt.close();
                }
	    }
        } catch (Exception e) {
            // Any failure lands here, including a missing JSON key or a database error. A session
            // created before the failure is not undone.
            Log.e(context.getClass().getName(), e.toString());
            e.printStackTrace();
            error = context.getString(R.string.msg_connection_error);
        }

        // onPostExecute ignores this value and decides only from the fields set above.
        return response;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        loadingText.setText("Por favor espere...");
    }

    @Override
    protected void onPostExecute(String result) {
	// Checks run in a fixed order: update offer, then error, then alerts, then menu. A successful
	// login that brings both an update and alerts shows only the update dialog.
	AlertDialog.Builder builder = new AlertDialog.Builder(context);

        loadingField.setVisibility(View.INVISIBLE);

        if (update_url != null) {
            builder.setTitle(context.getString(R.string.msg_update_title));
            if (has_to_transmit) {
                // Keeps the download link in the session, because this branch leaves the user
                // logged in.
                MainActivity.session.set("update_available", update_url);
                builder.setMessage(context.getString(R.string.msg_update_has_to_transmit));

                builder.setPositiveButton(context.getString(R.string.msg_update_btn),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface arg0, int arg1) {
                        context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(update_url)));
                    }
                });

                // The neutral button sends the user to the menu instead of downloading the update.
                builder.setNeutralButton(context.getString(R.string.msg_transmit_btn),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface arg0, int arg1) {
			context.startActivity(new Intent(context, MenuActivity.class));
                    }
                });
            } else {
                builder.setMessage(context.getString(R.string.msg_update));

                builder.setPositiveButton(context.getString(R.string.msg_ok_btn),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface arg0, int arg1) {
                        context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(update_url)));
                    }
                });
            }
            builder.show();
        } else if (error != null) {
	    // The loading panel is already hidden, so the toast is the only sign of failure.
	    Toast.makeText(context, error, Toast.LENGTH_LONG).show();
    	} else if (has_alerts) {
            context.startActivity(new Intent(context, AlertActivity.class));
	} else {
            context.startActivity(new Intent(context, MenuActivity.class));
        }
    }

    @Override
    protected void onProgressUpdate(String... values) {
        // Expects at least one value; an empty call would throw ArrayIndexOutOfBoundsException.
        loadingText.setText(values[0]);
    }
    
    @Override
    protected void onCancelled (){
    // Only the loading text changes; the loading panel stays visible.
    loadingText.setText("No se ha podido completar la operación. Intente nuevamente.");
    }
}
