/*
 * Login screen that also owns the static SessionManager that other screens read, such as
 * FormActivity for its ids and category. On creation and on every resume it checks the login state
 * and shows any alert stored in the session. The login button hides the keyboard and starts
 * SyncLogin with the typed username and password.
 */
package obrato.zenda3.masterfoods.main;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;

import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.core.CrashlyticsCore;

import obrato.zenda3.masterfoods.helper.CommonHelper;
import obrato.zenda3.masterfoods.sync.SyncLogin;
import obrato.zenda3.masterfoods.user.SessionManager;

import io.fabric.sdk.android.Fabric;

public class MainActivity extends Activity {

    private EditText txtUserName, txtPassword;
    private Button btnLogin;
    private AlertDialog.Builder builder;
    private AlertDialog alertDialog;

    /**
     * Static, so it outlives this activity and is shared by every screen; onResume recreates it if
     * it is null.
     */
    public static SessionManager session;

    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);

        // Crash reporting is disabled in debug builds through BuildConfig.DEBUG, and Fabric is
        // started with this kit before the layout is set.
        Crashlytics crashlyticsKit = new Crashlytics.Builder()
                .core(new CrashlyticsCore.Builder().disabled(BuildConfig.DEBUG).build())
                .build();

        // Initialize Fabric with the debug-disabled crashlytics.
        Fabric.with(this, crashlyticsKit);

        setContentView(R.layout.login);

        session = new SessionManager(this);
        session.checkLogin();

        txtUserName = (EditText) findViewById(R.id.txtUsername);

        // A username saved in the session is shown again so it need not be retyped.
        if (session.get("username") != null) { // BY DEFAULT THE TYPED USERNAME
            txtUserName.setText(session.get("username"));
        }

        txtPassword = (EditText) findViewById(R.id.txtPassword);
        btnLogin = (Button) findViewById(R.id.btnLogin);

        this.builder = new AlertDialog.Builder(this);


        checkAlert();

        btnLogin.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                // The keyboard is hidden only when some view holds focus, since the window token
                // comes from that view.
                View view = MainActivity.this.getCurrentFocus();
                if (view != null) {
                    InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                }

                new SyncLogin(
                        MainActivity.this,
                        txtUserName.getText().toString(),
                        txtPassword.getText().toString()
                ).execute();

            }
        });

    }

    @Override
    public void onResume() {

        // Recreated if null before checkLogin and checkAlert use it.
        if (session == null) {
            session = new SessionManager(this);
        }

        session.checkLogin();

        // CHECK AUTO DATE AND TIME
        CommonHelper.checkAutoDateAndTime(this);

        this.checkAlert();

        super.onResume();
    }

    private void checkAlert() {
        // The alert key is set back to null only when OK is pressed, so an alert dismissed any
        // other way shows again on the next resume; one still on screen is not shown twice.
        if (MainActivity.session.get("alert") != null && (alertDialog == null || !alertDialog.isShowing())) {
            this.builder.setTitle(getString(R.string.msg_alert_title));
            this.builder.setMessage(MainActivity.session.get("alert"));
            this.builder.setPositiveButton(getString(R.string.msg_ok_btn), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    MainActivity.session.set("alert", null);
                }
            });

            this.alertDialog = this.builder.show();
        }
    }

}
