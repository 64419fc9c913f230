/*
 * Downloads the current user's route list in the background and replaces the local routes table
 * with it, while driving the loading, error and success panels on the host activity. The
 * constructor looks up the views and shows the loading panel. onPreExecute then disables the nine
 * action buttons. doInBackground posts to the given URL and writes each returned row through
 * RoutesDbAdapter. onPostExecute re-enables the buttons and picks a message from the shared fields
 * error and response_length, which carry the outcome from the worker thread to the UI thread; on
 * success it starts a RoutePicker.
 */
package obrato.zenda3.masterfoods.sync;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import obrato.zenda3.masterfoods.database.RoutesDbAdapter;
import obrato.zenda3.masterfoods.main.MainActivity;
import obrato.zenda3.masterfoods.main.R;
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

public class SyncCheckin extends AsyncTask <String, String, String> {
	/**
	 * Holds the body of the last successful response, trimmed before parsing, and is also the
	 * task's result.
	 */
	public String responseString =null;
	/**
	 * Set by any failure in doInBackground; a non-empty value makes onPostExecute show it in place
	 * of the success message.
	 */
	public String error = null;
    /**
     * Number of rows split from the response; it stays 0 when the request fails, and onPostExecute
     * treats 0 as nothing downloaded.
     */
    private int response_length=0;
    private LinearLayout loadingField;
    private TextView loadingText;
    private LinearLayout errorField;
    private TextView errorText;
    private LinearLayout successField;
    private TextView successText;
    
    private Button btn_sincronizar,btn_logout,btn_clear,btn_rutas,btn_gallery,btn_performance,btn_ayuda,btn_transmitir,btn_clave;
    
    private Context context;
    private Activity activity;
    
    /**
     * c must be the Activity whose layout holds these view ids, because it is cast to Activity and
     * each looked-up view is used without a null check.
     */
    public SyncCheckin(Context c, int id_boca){
    	
    	this.context = c;
		this.activity= (Activity) c;

		loadingField = (LinearLayout) activity.findViewById(R.id.loadingField);
		// The panel becomes visible as soon as the task is built, before execute is called.
		loadingField.setVisibility(View.VISIBLE);
		loadingText = (TextView) activity.findViewById(R.id.loadingText);
		errorField = (LinearLayout) activity.findViewById(R.id.errorField);
		errorText = (TextView) activity.findViewById(R.id.errorText);
		successField = (LinearLayout) activity.findViewById(R.id.successField);
		successText = (TextView) activity.findViewById(R.id.successText);

		btn_sincronizar = (Button) activity.findViewById(R.id.btn_sincronizar);
		btn_logout = (Button) activity.findViewById(R.id.btn_logout);
		btn_clear = (Button) activity.findViewById(R.id.btn_clear);
		btn_rutas = (Button) activity.findViewById(R.id.btn_rutas);
		btn_gallery = (Button) activity.findViewById(R.id.btn_gallery);
		btn_performance = (Button) activity.findViewById(R.id.btn_performance);
		btn_ayuda = (Button) activity.findViewById(R.id.btn_ayuda);
		btn_transmitir = (Button) activity.findViewById(R.id.btn_transmitir);
		btn_clave = (Button) activity.findViewById(R.id.btn_clave);
    }
   @Override
   protected String doInBackground(String... uri) {    	
	    
	    ArrayList<NameValuePair> postParameters = new ArrayList<NameValuePair>();
        postParameters.add(new BasicNameValuePair("ins", RoutesDbAdapter.insertStatement()));
        postParameters.add(new BasicNameValuePair("user_id", MainActivity.session.get("id")));
       
    	try {	
    		HttpParams httpParameters = new BasicHttpParams();
    		// A 15 second connect timeout but a 180 second read timeout, so a slow server has time
    		// to build a large reply.
    		HttpConnectionParams.setConnectionTimeout(httpParameters, 15000);
    		HttpConnectionParams.setSoTimeout(httpParameters, 180000);
    		
    		HttpClient httpclient = new DefaultHttpClient(httpParameters);
	        
    		HttpPost httppost = new HttpPost(uri[0]);    		
	        
    		try {
		        httppost.setEntity(new UrlEncodedFormEntity(postParameters));
		        
		        HttpResponse response = httpclient.execute(httppost);
		        
		        // Any status below 300 counts as success; 3xx and above set the connection error
		        // message.
		        if(response.getStatusLine().getStatusCode()<300){
		        	
		        	 BufferedReader reader = new BufferedReader(new InputStreamReader(response.getEntity().getContent()));
		        	 StringBuffer sb = new StringBuffer("");
		        	 
		        	 String line="";
		        	 String NL = System.getProperty("line.separator");
		        	 
		        	 while ((line = reader.readLine()) != null) {
		        	    // Each line gets the platform separator appended, so the body ends with
		        	    // one; the trim below removes it before splitting.
		        	    sb.append(line + NL);
		        	 }
		        	 reader.close();
		        	 
		        	  responseString = sb.toString();
		        	  
		        	  // An empty body means no routes were sent; response_length stays 0 and the
		        	  // table is left untouched.
		        	  if(responseString.equals("")){
		        	 	error = "No hay rutas disponibles";
		        	 }
		        	 else if(responseString == null){
		        	 	error = "Se produjo un error al intentar sincronizar rutas";
		        	 } 
		        	 else{
		        	 	
		        	 	responseString=responseString.trim();
		        	 	
	        	 	
			        	// Rows are separated by the literal HTML break. For example, "a<br />b"
			        	// gives 2 rows, while a body of only "<br />" gives 0 rows because split
			        	// drops trailing empty strings, and onPostExecute reports that as a failed
			        	// download.
			        	String[] rows = responseString.split("<br />");
			        	
			           response_length = rows.length;
			        	
		        		RoutesDbAdapter dba = new RoutesDbAdapter(context);
		        		try{
			        		dba.open();
			        		// The table is cleared before the new rows go in, so its rows come
			        		// only from this response.
			        		dba.deleteAll();
			        	 	
			        		for(String row : rows){
			        			dba.queryValues(row);
			        			
			        		}
		        		}catch (Exception e){
		        			Log.i("ERROR", e.toString());
		        			error = e.toString();
		        		
		        		} finally {
			        		dba.close();
		        		}
		        	 }
        	 
		        } else{		        	
		        	
		        	error = "No se pudo conectar al servidor";
		        }
		        
	        } catch (ClientProtocolException e) {
	        	
	        	error = e.getMessage();
	        } catch (IOException e) {
	        	error = e.getMessage();
	        } finally {
	        	// Shutting down the connection manager in finally releases the connection whether
	        	// the request succeeded or threw.
	        	httpclient.getConnectionManager().shutdown();
	        }
    	} catch(Exception e){
    		// Catches failures in building the client or request, which the inner try does not
    		// cover; getMessage can be null, leaving error null.
    		error = e.getMessage();
    	}

    	
        return responseString;
       
   }
   
   @Override
   protected void onPreExecute() {
       super.onPreExecute();
       loadingText.setText("Cargando...");
       setButtonsEnabled(false);
   }
   
   @Override
   protected void onPostExecute(String result) {
	  
      loadingField.setVisibility(View.GONE);
      
      setButtonsEnabled(true);
      
      if(error!=null && !error.equals("")){      	
      	errorField.setVisibility(View.VISIBLE);
      	errorText.setText(error);
      } else if(response_length<1) {      
      	errorField.setVisibility(View.VISIBLE);
      	errorText.setText("No se pudieron descargar rutas. Intente nuevamente.");
      }
      else{
    	  successField.setVisibility(View.VISIBLE);
    	  successText.setText("Rutas descargadas exitosamente!");
    	  
    	  // RoutePicker is started only on the success path.
    	  new RoutePicker(context).execute();
      }
      
   }
   
   @Override
   protected void onProgressUpdate(String... values) {
       super.onProgressUpdate(values);
        // Shows the first published value as the loading text.
        loadingText.setText(values[0]);         
   }
   
   @Override
   protected void onCancelled() {
	   // Hides the loader and re-enables the buttons as onPostExecute does, but with a fixed retry
	   // message.
	   loadingField.setVisibility(View.GONE);   
       errorField.setVisibility(View.VISIBLE);
   	   errorText.setText("No se ha podido completar la operación. Intente nuevamente.");
   	   setButtonsEnabled(true);
   }
   
   
   /**
    * Toggles all nine buttons found in the constructor: false before the work starts, and true on
    * both the finish and cancel paths.
    */
   private void setButtonsEnabled(boolean v){
	
		btn_sincronizar.setEnabled(v);		
		btn_logout.setEnabled(v);
		btn_clear.setEnabled(v);
		btn_rutas.setEnabled(v);
		btn_gallery.setEnabled(v);
		btn_performance.setEnabled(v);
		btn_ayuda.setEnabled(v);
		btn_transmitir.setEnabled(v);
		btn_clave.setEnabled(v);	
		
	}
   
}
