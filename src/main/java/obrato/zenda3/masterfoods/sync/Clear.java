/*
 * Clears stored data off the UI thread and reports the outcome in the hosting screen's loading,
 * success and error panels. The constructor looks up those panels and shows the loading one at
 * once, onPreExecute sets its text, doInBackground runs DbCleaner.clean, and onPostExecute swaps
 * the loading panel for the success panel; only onCancelled shows the error panel.
 */
package obrato.zenda3.masterfoods.sync;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import obrato.zenda3.masterfoods.database.DbCleaner;
import obrato.zenda3.masterfoods.main.R;

public class Clear extends AsyncTask<String, String, String> {

  /**
   * Never assigned here, so doInBackground hands null to onPostExecute, which does not read its
   * argument anyway.
   */
  public  String responseString = null;

    private Context context;
    private Activity activity;

    private LinearLayout loadingField;
    private TextView loadingText;

    private TextView errorText;
    private LinearLayout errorField;

    private TextView successText;
    private LinearLayout successField;

    /**
     * The context must be an Activity whose current layout holds all six views, since it is cast
     * and every lookup is used without a null check; create it on the UI thread because it changes
     * view visibility.
     */
    public Clear(Context c) {
        context = c;

        activity = (Activity)c;

        // Getting the loading field
        loadingField = (LinearLayout) activity.findViewById(R.id.loadingField);
        loadingField.setVisibility(View.VISIBLE);

        // Getting the loading text item
        loadingText = (TextView) activity.findViewById(R.id.loadingText);

        // Getting error text field
        errorText = (TextView) activity.findViewById(R.id.errorText);

        // Getting the error field
        errorField = (LinearLayout) activity.findViewById(R.id.errorField);

        // Getting success text field
        successText = (TextView) activity.findViewById(R.id.successText);

        // Getting the success field
        successField = (LinearLayout) activity.findViewById(R.id.successField);
    }

    @Override
    protected String doInBackground(String... uri) {

        DbCleaner.clean(context);

        return responseString;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        loadingText.setText("Borrando datos...");
    }

    @Override
    protected void onPostExecute(String result) {
        // Success is shown whenever the background step returns, as no result from DbCleaner.clean
        // is checked here.
        loadingField.setVisibility(View.GONE);
        successField.setVisibility(View.VISIBLE);
        successText.setText("Todos los datos han sido borrados");
    }

    @Override
    protected void onProgressUpdate(String... values) {
        super.onProgressUpdate(values);

    }

    @Override
    protected void onCancelled() {

        loadingField.setVisibility(View.GONE);
        errorField.setVisibility(View.VISIBLE);
        errorText.setText("No se ha podido completar la operación. Intente nuevamente.");

    }
}
