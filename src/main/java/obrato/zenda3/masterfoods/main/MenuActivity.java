/*
 * Shows the main menu after login: it displays the installed version and any alert left in the
 * session, then wires each button either to another screen or to a confirmation dialog. Those
 * dialogs start a background task (route sync, clear) or end the session. Every dialog goes
 * through one shared AlertDialog.Builder, so each handler must set its own title, message and
 * buttons before calling show. Otherwise it keeps whatever the last dialog set. The error and
 * success panels are hidden at the start of every action so feedback from an earlier task does not
 * stay on screen. Each resume rechecks the device's automatic date and time setting and restarts
 * location tracking when needed.
 */
package obrato.zenda3.masterfoods.main;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import obrato.zenda3.masterfoods.database.PDVDbAdapter;
import obrato.zenda3.masterfoods.helper.CommonHelper;
import obrato.zenda3.masterfoods.model.Pdv;
import obrato.zenda3.masterfoods.picker.PdvPicker;
import obrato.zenda3.masterfoods.sync.Clear;
import obrato.zenda3.masterfoods.sync.SyncRoute;
import obrato.zenda3.masterfoods.util.LocationUtils;
import obrato.zenda3.masterfoods.util.PhoneStateUtils;

import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

public class MenuActivity extends Activity
{
	Button btn_cargar;
    Button btn_sincronizar;
    Button btn_logout;
    Button btn_clear;
    Button btn_ayuda;
    Button btn_rutas;
    Button btn_transmitir;
    Button btn_clave;
    
    Button btn_performance;
    Button btn_gallery;
    
    /**
     * Shared by the alert, sync, update, clear and logout dialogs; each use overwrites only the
     * parts it sets, and everything else carries over from the previous dialog.
     */
    AlertDialog.Builder builder; 
    
    // Properties
    private LinearLayout errorField;
	private LinearLayout successField;

    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle icicle) 
    {
        super.onCreate(icicle);
        setContentView(R.layout.menu);
        
        // The label shows versionName for this app's own package; if the lookup throws, the stack
        // trace is printed and the label keeps the text from the layout.
        TextView versionName = (TextView) findViewById(R.id.version_name);
        try 
        {
			PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
			versionName.setText(String.format("Versión %s", pInfo.versionName));
		} 
        catch (PackageManager.NameNotFoundException e) 
        {
			e.printStackTrace();
		}
        
        // Views
        errorField = (LinearLayout) findViewById(R.id.errorField);
    	successField = (LinearLayout) findViewById(R.id.successField);
        
        // Bind
    	btn_sincronizar = (Button) findViewById(R.id.btn_sincronizar);    	
    	btn_logout = (Button) findViewById(R.id.btn_logout);
    	btn_clear = (Button) findViewById(R.id.btn_clear);
    	btn_rutas = (Button)findViewById(R.id.btn_rutas);
    	btn_gallery = (Button)findViewById(R.id.btn_gallery);
    	btn_performance = (Button)findViewById(R.id.btn_performance);
    	btn_ayuda = (Button)findViewById(R.id.btn_ayuda);
    	btn_transmitir = (Button)findViewById(R.id.btn_transmitir);
    	btn_clave = (Button)findViewById(R.id.btn_clave);
    	// Created after all views are bound and before checkAlert, which is the first user of the
    	// shared builder.
    	builder = new AlertDialog.Builder(this);
    	
    	// Shows any message stored under the session key alert, such as the error TargetActivity
    	// stores before it finishes, as soon as the menu is created.
    	checkAlert();
    	
    	btn_sincronizar.setOnClickListener(new View.OnClickListener() 
        {
			public void onClick(View v) 
			{
                // A non-null update_available entry is parsed as a URI; while it is set, sync is
                // never offered and the user is sent to that link instead.
                if(MainActivity.session.get("update_available") != null)
                {
                    builder.setTitle(getString(R.string.msg_update_title));
                    builder.setMessage(getString(R.string.msg_update));
                    builder.setNegativeButton(null, null);
                    builder.setPositiveButton(getString(R.string.msg_ok_btn), new DialogInterface.OnClickListener() 
                    {
                        public void onClick(DialogInterface dialog, int id) 
                        {
                            // Hands the link to whatever app handles ACTION_VIEW, then closes the
                            // menu and logs the user out.
                            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(MainActivity.session.get("update_available"))));
                            finish();
                            MainActivity.session.logoutUser();
                        }
                    });        
                }
                else 
                {	
                    builder.setTitle(getString(R.string.msg_sync_title));
                    builder.setMessage(getString(R.string.msg_sync_alert));
                    builder.setNegativeButton(getString(R.string.msg_cancel_btn), null);
                    builder.setPositiveButton(getString(R.string.msg_ok_btn), new DialogInterface.OnClickListener() 
                    {
                        public void onClick(DialogInterface dialog, int id) 
                        {	
                        	// Ocultar campos
                    		errorField.setVisibility(View.GONE);
                    		successField.setVisibility(View.GONE);
                        	
                        	// Network availability is checked only after the user confirms;
                        	// without coverage the sync task is never created and only a toast
                        	// appears.
                        	if(PhoneStateUtils.isNetworkAvailable(MenuActivity.this))
                    		{
                                // The route sync URL from resources is the task's single argument.
                                new SyncRoute(MenuActivity.this).execute(new String[]{getString( R.string.url_sync_rutas)});
                    		}
                        	else
                        	{
                        		Toast.makeText(MenuActivity.this, "No posee suficiente cobertura de datos", Toast.LENGTH_LONG).show();
                        	}                            
                        }
                    });  
                }
				
				// One show call serves both branches, so each branch only configures the shared
				// builder.
				builder.show();  
			}
		});
    	
        btn_rutas.setOnClickListener(new View.OnClickListener() 
        {
			public void onClick(View v) 
			{
				// Ocultar campos
        		errorField.setVisibility(View.GONE);
        		successField.setVisibility(View.GONE);
        		
        		// A new task object is created on every click and receives a single null argument.
        		new PdvPicker(MenuActivity.this).execute(new String[]{null}); 
			}
		});
        
        btn_transmitir.setOnClickListener(new View.OnClickListener() 
        {
			public void onClick(View v) 
			{
				// Ocultar campos
				errorField.setVisibility(View.GONE);
				successField.setVisibility(View.GONE);
				
        		// Transmission is refused while any PDV is still incomplete; a count of 0 opens
        		// TransmitActivity. getPdvIncomplete also returns 0 when the database read fails.
        		if(getPdvIncomplete() > 0)
        		{
        			Toast.makeText(MenuActivity.this, getString(R.string.msg_transmit_validate), Toast.LENGTH_LONG).show();
        			return;
        		}
        		
        		startActivity(new Intent(MenuActivity.this, TransmitActivity.class));  
			}
		});
        
        btn_clear.setOnClickListener(new View.OnClickListener() 
        {
			public void onClick(View v) 
			{
				// Ocultar campos
				errorField.setVisibility(View.GONE);
				successField.setVisibility(View.GONE);
				builder.setTitle(getString(R.string.msg_dbclean_title));
                builder.setMessage(getString(R.string.msg_dbclean_confirm));
                builder.setNegativeButton(getString(R.string.msg_cancel_btn), null);
                builder.setPositiveButton(getString(R.string.msg_ok_btn), new DialogInterface.OnClickListener() 
                {
                    public void onClick(DialogInterface dialog, int id) 
                    {	
                		// Clear receives a single null argument; this confirmation is the only
                		// step before it runs.
                		new Clear(MenuActivity.this).execute(new String[]{null});
                    }
                });                           
                builder.show();  
			}
		});
        
        btn_clave.setOnClickListener(new View.OnClickListener() 
        {
			public void onClick(View v) 
			{
				// Ocultar campos
        		errorField.setVisibility(View.GONE);
        		successField.setVisibility(View.GONE);
        		
        		startActivity(new Intent(MenuActivity.this, ChangePassActivity.class));
			}
		});
		
        btn_logout.setOnClickListener(new View.OnClickListener() 
        {
			public void onClick(View v) 
			{
				// Ocultar campos
				errorField.setVisibility(View.GONE);
				successField.setVisibility(View.GONE);
				
				// Only opens the confirmation; nothing ends until the user accepts.
				logout();
			}
		});
        
        btn_performance.setOnClickListener(new View.OnClickListener() 
        {
			public void onClick(View v) 
			{
				// Ocultar campos
				errorField.setVisibility(View.GONE);
				successField.setVisibility(View.GONE);
				
				startActivity(new Intent(MenuActivity.this, PerformanceActivity.class));
			}
		});   
        
        btn_gallery.setOnClickListener(new View.OnClickListener() 
        {
			public void onClick(View v) 
			{
				// Ocultar campos
				errorField.setVisibility(View.GONE);
				successField.setVisibility(View.GONE);
				
				startActivity(new Intent(MenuActivity.this, GalleryActivity.class));
			}
		});
        
        btn_ayuda.setOnClickListener(new View.OnClickListener() 
        {
			public void onClick(View v) 
			{
				// Ocultar campos
				errorField.setVisibility(View.GONE);
				successField.setVisibility(View.GONE);
				
				startActivity(new Intent(MenuActivity.this, HelpActivity.class));
			}
		});
    }
    
    // Capturar evento botón salir
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back opens the logout confirmation and is consumed, so the menu stays until it is
        // accepted.
        if (keyCode == KeyEvent.KEYCODE_BACK ) {
            logout();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
    
    private void logout()
    {
    	// The title is reset to null because the shared builder would otherwise keep the title of
    	// the last dialog shown. On accept, the session is logged out, location tracking stops and
    	// the menu finishes, in that order.
    	builder.setTitle(null);
        builder.setMessage("Confirma que desea salir?");
        builder.setNegativeButton("Cancelar", null);
        builder.setPositiveButton("Aceptar", new DialogInterface.OnClickListener() 
        {
            public void onClick(DialogInterface dialog, int id) 
            {
                MainActivity.session.logoutUser();
                LocationUtils.stopTracking(getApplicationContext());
                finish();
            }
        });  
        
        builder.show();  
    }
    
    @Override
	public void onResume() 
	{
		super.onResume();
	    
        // Runs on every return to the menu, including when another screen closes, so the date/time
        // check and the tracking state are re-evaluated each time.
        CommonHelper.checkAutoDateAndTime(this);
	    checkTrackingStatus();
	}
    
    private void checkTrackingStatus()
    {
        // Tracking starts only inside tracking hours and only when the service is not already
        // running, so repeated resumes never start it twice.
        if(LocationUtils.isBetweenTrackingHours() && !LocationUtils.isTrackingServiceRunning(getApplicationContext()))
        {
            LocationUtils.startTracking(getApplicationContext());
        }
    }

    @Override
	public void onPause()
    {
    	super.onPause();
    }
    
    /**
     * Counts the PDVs returned by fetchAllIncompletos. The adapter is opened for each call and
     * closed in finally. If opening or fetching throws, the error is logged, a toast is shown and
     * 0 is returned.
     */
    private int getPdvIncomplete()
	{
		int res = 0;
		PDVDbAdapter dba = new PDVDbAdapter(getApplicationContext());
		
		try 
    	{
    		dba.open();
    		
    		ArrayList<Pdv> objs = dba.fetchAllIncompletos();    		
    		res = objs.size();    		
    	} 
    	catch(Exception e)
    	{    				
    		Logger.getLogger(MenuActivity.class.getName()).log(Level.SEVERE, null, e);
    		Toast.makeText(MenuActivity.this, "No se pudo obtener la cantidad de PDVs incompletos", Toast.LENGTH_LONG).show();
    	} 
    	finally 
    	{
    		dba.close();
    	}
    	
    	return res;    	
	}
    
    private void checkAlert(){
        if(MainActivity.session.get("alert")!=null){
            builder.setTitle(getString(R.string.msg_alert_title));
            builder.setMessage(MainActivity.session.get("alert"));
            builder.setPositiveButton(getString(R.string.msg_ok_btn), new DialogInterface.OnClickListener() 
            {
                public void onClick(DialogInterface dialog, int id) 
                {
                    // The alert is cleared only when OK is pressed; if the dialog is dismissed
                    // another way, the key stays set and the alert shows again the next time the
                    // menu is created.
                    MainActivity.session.set("alert",null);
                }
            });                
            builder.show();
        }
    }
    
}
