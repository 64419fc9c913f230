/*
 * Shows the help screen layout and sets its title view to the app name taken from the string
 * resources.
 */
package obrato.zenda3.masterfoods.main;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Bundle;
import android.widget.TextView;

public class HelpActivity extends Activity {

    AlertDialog.Builder builder;

    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        setContentView(R.layout.ayuda);

        TextView lblTitle = (TextView) findViewById(R.id.title);

        lblTitle.setText(getString(R.string.app_name));
    }

}
