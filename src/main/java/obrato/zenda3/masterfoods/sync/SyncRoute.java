/*
 * Downloads the user's routes in the background, but only when no points of sale remain stored on
 * the device. doInBackground checks the point-of-sale table, clears local data with DbCleaner, and
 * posts the route insert statement, user id, app version and device details to the URL given as
 * the first argument. It then replaces every stored route with the rows of the response, split on
 * "<br />". The outcome passes through the error and response_length fields, which onPostExecute
 * uses to show the error or success panel and, on success, start a RoutePicker. The menu buttons
 * stay disabled from onPreExecute until onPostExecute or onCancelled.
 */
package obrato.zenda3.masterfoods.sync;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import obrato.zenda3.masterfoods.database.DbCleaner;
import obrato.zenda3.masterfoods.database.PDVDbAdapter;
import obrato.zenda3.masterfoods.database.RoutesDbAdapter;
import obrato.zenda3.masterfoods.main.MainActivity;
import obrato.zenda3.masterfoods.main.R;
import obrato.zenda3.masterfoods.model.Pdv;
import obrato.zenda3.masterfoods.picker.RoutePicker;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class SyncRoute extends AsyncTask<String, String, String> {
    public String responseString = null;
    /**
     * Once set, it stops later steps from running, and onPostExecute shows it in the error panel.
     */
    public String error = null;

    private Context context;
    private Activity activity;
    
    private LinearLayout loadingField;
    private TextView loadingText;
    private TextView errorText;
    private LinearLayout errorField;
    private TextView successText;
    private LinearLayout successField;
    private Button btn_sincronizar;
    private Button btn_logout;
    private Button btn_clear;
    private Button btn_rutas;
    private Button btn_gallery;
    private Button btn_performance;
    private Button btn_ayuda;
    private Button btn_transmitir;
    private Button btn_clave;

    /**
     * Number of rows split from the response. It stays 0 when an earlier step failed or the body
     * was empty.
     */
    private int response_length = 0;

    /**
     * ctx must be an Activity whose layout has all these ids. The constructor clears and hides the
     * error and success panels left by a previous run, shows loading, and keeps the nine buttons
     * for setButtonsEnabled.
     */
    public SyncRoute(Context ctx) {
        super();
        context = ctx;
        activity = (Activity) ctx;

	loadingField = (LinearLayout)activity.findViewById(R.id.loadingField);
  	loadingField.setVisibility(View.VISIBLE);
	loadingText = (TextView)activity.findViewById(R.id.loadingText);

	errorText = (TextView)activity.findViewById(R.id.errorText);  	
  	errorText.setText("");
  	errorField = (LinearLayout)activity.findViewById(R.id.errorField);
  	errorField.setVisibility(View.GONE);

  	successText = (TextView)activity.findViewById(R.id.successText);
  	successText.setText("");
  	successField = (LinearLayout)activity.findViewById(R.id.successField);
  	successField.setVisibility(View.GONE);

        btn_sincronizar = (Button)activity.findViewById(R.id.btn_sincronizar);
        btn_logout = (Button)activity.findViewById(R.id.btn_logout);
        btn_clear = (Button)activity.findViewById(R.id.btn_clear);
        btn_rutas = (Button)activity.findViewById(R.id.btn_rutas);
        btn_gallery = (Button)activity.findViewById(R.id.btn_gallery);
        btn_performance = (Button)activity.findViewById(R.id.btn_performance);
        btn_ayuda = (Button)activity.findViewById(R.id.btn_ayuda);
        btn_transmitir = (Button)activity.findViewById(R.id.btn_transmitir);
        btn_clave = (Button)activity.findViewById(R.id.btn_clave);
    } 	
		
    @Override
    protected String doInBackground(String... uri) {
	PDVDbAdapter dbap = new PDVDbAdapter(context); 
	try {
	       	dbap.open();
	       	ArrayList<Pdv> pdvs = dbap.fetchAll();
	       	// Even one stored point of sale blocks the download until those points are
	       	// transmitted.
	       	if (pdvs.size() > 0)
			error = "Debe transmitir todos los puntos de venta";	    
	} catch (Exception ex)	{
	       	// Falls back to toString because some exceptions have a null message.
	       	error = ex.getMessage() != null ? ex.getMessage() : ex.toString();
	} finally {
	       	dbap.close();
    	}

	if (error == null){
		// Runs before the request is sent, so local data is cleared whether or not the download
		// later succeeds.
		DbCleaner.clean(context);

		ArrayList<NameValuePair> postParameters = new ArrayList<NameValuePair>();

		postParameters.add(new BasicNameValuePair("ins", RoutesDbAdapter.insertStatement()));
		postParameters.add(new BasicNameValuePair("user_id", MainActivity.session.get("id")));
		postParameters.add(new BasicNameValuePair("version", context.getString(R.string.version)));
		postParameters.add(new BasicNameValuePair("device", Build.PRODUCT + " - " + Build.MODEL));
		
		// Device id and line number are read through TelephonyManager and sent as form fields
		// alongside the build details.
		TelephonyManager telephonyManager = ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE));

		postParameters.add(new BasicNameValuePair("imei", telephonyManager.getDeviceId()));
		postParameters.add(new BasicNameValuePair("android_version", Build.VERSION.RELEASE));
		postParameters.add(new BasicNameValuePair("line_number", telephonyManager.getLine1Number()));
	
		try {
			//HttpClient
			HttpParams httpParameters = new BasicHttpParams();
			// Timeouts are in milliseconds: 15000 gives 15 seconds to connect and 180000 gives 3
			// minutes to wait for data.
			int timeoutConnection = 15000;
			HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
			int timeoutSocket = 180000;
			HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
			
			// Get a reference to HttpClient.
			HttpClient httpclient = new DefaultHttpClient(httpParameters);
	
			// execute must receive the URL as its first argument; with none, the index error is
			// caught by the generic catch below.
			HttpPost httppost = new HttpPost(uri[0]);
	
			httppost.setEntity(new UrlEncodedFormEntity(postParameters));
			HttpResponse response = httpclient.execute(httppost);
			
			// Any status below 300 is treated as success; 300 and above gives the connection
			// error.
			if(response.getStatusLine().getStatusCode() < 300){
				BufferedReader in = new BufferedReader(new InputStreamReader(response.getEntity().getContent()));
				StringBuffer sb = new StringBuffer("");
				String line = "";
				// Each line is rejoined with the platform separator; the trim below drops the
				// trailing one.
				String NL = System.getProperty("line.separator");
				while ((line = in.readLine()) != null) {
					sb.append(line + NL);
				}
				in.close();
			
				responseString = sb.toString();
	
				// An empty body means the server had no routes for this user.
				if(responseString.equals(""))
	                                error = "No hay rutas disponibles";
		        else if(responseString == null)
                                error = "Se produjo un error al intentar sincronizar rutas";
				else {
					responseString = responseString.trim();
	
					// Example: a body of "A<br />B<br />" plus a newline is trimmed, then splits
					// into two rows, A and B, because split drops the trailing empty piece.
					// response_length becomes 2.
					String[] rows=responseString.split("<br />");
					response_length = rows.length;
	
					RoutesDbAdapter dba = new RoutesDbAdapter(context);
					try{
						dba.open();
						// The table is emptied first, so it holds only the downloaded rows. A
						// failure midway leaves the rows inserted so far and sets error.
						dba.deleteAll();
	
						for(String row:rows) dba.queryValues(row);
					} catch (Exception ex) {
						Log.i("ERROR",ex.toString());
		                                error = ex.toString();
					} finally {
						dba.close();
					}
				}
			} else {
                                error = "No se pudo conectar al servidor";
			}
	        } catch (ClientProtocolException cpe) {
                	// ClientProtocolException extends IOException, so it must be caught before
                	// IOException.
                	error = cpe.getMessage() != null ? cpe.getMessage() : cpe.toString();
	        } catch (IOException ioe) {
        	        error = ioe.getMessage() != null ? ioe.getMessage() : ioe.toString();
	        } catch (Exception ex) {
                	error = ex.getMessage() != null ? ex.getMessage() : ex.toString();
	        }
	}
        // onPostExecute decides from error and response_length, not from this value.
        return responseString;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
	loadingText.setText("Cargando...");
	// Disabled here and re-enabled in both onPostExecute and onCancelled, so the buttons come back
	// either way.
	setButtonsEnabled(false);	
    }

    @Override
    protected void onPostExecute(String result) {
  	loadingField.setVisibility(View.GONE);
	setButtonsEnabled(true);
  	// An empty error string counts as no error. A run with no error and zero rows still shows a
  	// failure message.
  	if(error != null && !error.equals("")) {
  		errorField.setVisibility(View.VISIBLE);
  		errorText.setText(error);
	} else if(response_length < 1) {
		errorField.setVisibility(View.VISIBLE);
		errorText.setText("No se pudieron descargar rutas. Intente nuevamente.");
	} else {
		successField.setVisibility(View.VISIBLE);
		successText.setText("Rutas descargadas exitosamente!");

		RoutePicker rp = new RoutePicker(context);
		// The next step, RoutePicker, starts only after a successful download, with no arguments.
		rp.execute(new String[0]);
	}
    }

    @Override
    protected void onProgressUpdate(String... values) {
        super.onProgressUpdate(values);
        // Expects at least one value; an empty call would throw ArrayIndexOutOfBoundsException.
        loadingText.setText(values[0]);
    }
    
    @Override
    protected void onCancelled (){
	// Restores the same screen state as a failed run, including re-enabling the buttons.
	loadingField.setVisibility(View.GONE);
	errorField.setVisibility(View.VISIBLE);
	errorText.setText("No se ha podido completar la operación. Intente nuevamente.");
	setButtonsEnabled(true);
    }   

    //Disable/enable buttons to prevent other use
    private void setButtonsEnabled(boolean enabled) {
	// Toggles all nine buttons found in the constructor; a null lookup would throw here.
	btn_sincronizar.setEnabled(enabled);
        btn_logout.setEnabled(enabled);
        btn_clear.setEnabled(enabled);
        btn_rutas.setEnabled(enabled);
        btn_gallery.setEnabled(enabled);
        btn_performance.setEnabled(enabled);
        btn_ayuda.setEnabled(enabled);
        btn_transmitir.setEnabled(enabled);
        btn_clave.setEnabled(enabled);
    }
}
