/*
 * Lists stored alerts as title and body rows and marks the first unread one as read. onCreate
 * loads every alert, picks the first whose readed_at is null, and if one exists shows all alerts,
 * stamps the chosen one with the current time and writes it back. If there is no unread alert, or
 * loading fails, it shows a toast and opens the menu screen.
 */
package obrato.zenda3.masterfoods.main;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import obrato.zenda3.masterfoods.database.AlertDbAdapter;
import obrato.zenda3.masterfoods.database.UserHistoryDbAdapter;
import obrato.zenda3.masterfoods.helper.HistoryHelper;
import obrato.zenda3.masterfoods.model.Alert;

import java.util.ArrayList;
import java.util.Date;

public class AlertActivity extends Activity{
	
    private LinearLayout ll;
    private AlertDbAdapter dba;
    private Alert alert;
    private ArrayList<Alert> alerts;
    
    /**
     * The adapter is created once per instance; loadAlert and saveAlert each open and close it
     * around their own work.
     */
    public AlertActivity() {
    	dba = new AlertDbAdapter(this);
    }
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.select_params);
        
        ll = (LinearLayout) findViewById(R.id.layoutForm);
              
        try {
			this.loadAlert();
			
		} catch (Exception e) {
			Toast.makeText(this, "Se produjo un error al cargar alertas", Toast.LENGTH_LONG).show();
			startActivity(new Intent(AlertActivity.this, MenuActivity.class));
			return;
		}
        
        // alert stays null when the list is empty and when every alert already has readed_at set,
        // so both cases take the menu path.
        if (alert == null) {
        	Toast.makeText(this, "No hay alertas para mostrar", Toast.LENGTH_LONG).show();
        	startActivity(new Intent(AlertActivity.this, MenuActivity.class));
        }
        else {
        	// Every loaded alert is drawn, read or not, but only the chosen alert is updated
        	// below.
        	for (Alert a : alerts) {
        		
        		TextView lblTitle = new TextView(this);
        		lblTitle.setPadding(0, 0, 0, 10);
        		lblTitle.setTextColor(getResources().getColor(R.color.skyblue));
        		lblTitle.setTextSize(18);
        		
        		TextView lblBody = new TextView(this);
        		lblBody.setTextColor(getResources().getColor(R.color.white));
        		lblBody.setPadding(0, 0, 0, 25);
        		
        		lblTitle.setText(a.subject);
        		lblBody.setText(a.body);
        		
        		ll.addView(lblTitle);
        		ll.addView(lblBody);
        	}

        	Date now = new Date();
        	// The read time is stored as epoch milliseconds in text, so a time of 1500 ms is saved
        	// as "1500".
        	alert.readed_at = String.valueOf(now.getTime());
        	try {
        		this.saveAlert();
    			HistoryHelper.registerEvent(this, UserHistoryDbAdapter.EVENT_ALERTA_LEIDA);
    			
    		} catch (Exception e) {
    			e.printStackTrace();
    			Toast.makeText(this, "Se produjo un error al actualizar estado de alerta", Toast.LENGTH_LONG).show();
    		}
        	
        }
           
    }
	
	private void loadAlert() throws Exception {
		try {
			dba.open();
			alerts = dba.fetchAll();
			
			// The loop stops at the first unread entry, so the chosen alert is the earliest unread
			// one in the order fetchAll returns.
			for (int i = 0; i < alerts.size(); i++) {
				Alert obj = alerts.get(i);
				if (obj.readed_at == null) { alert = obj; break; }
			}
		}
		catch (Exception e) {
			throw e;
		}
		finally {
			// Closing in finally releases the adapter even when the fetch throws; the catch only
			// rethrows.
			dba.close();
		}
	}
	
	private void saveAlert() throws Exception {
		try {
			dba.open();
			dba.update(alert);
		}
		catch (Exception e) {
			throw e;
		}
		finally {
			dba.close();
		}
	}
	
	@Override
     public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Returning true consumes the back key, so default handling doesn't run; the activity
		// finishes itself and opens the menu.
		if(keyCode == KeyEvent.KEYCODE_BACK){
			finish();
			startActivity(new Intent(AlertActivity.this, MenuActivity.class));
			return true;
		}
    	
    	return super.onKeyDown(keyCode, event);
	}

}
