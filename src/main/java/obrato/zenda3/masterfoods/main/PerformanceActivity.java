/*
 * Lists the points of sale that have a checkout, one table row each, with a map marker button
 * followed by the address and locality. onCreate loads every PDV from the database, builds the
 * rows into a TableLayout created in code, and then adds that table to the layout's form
 * container. If loading throws, the screen shows a toast and closes.
 */
package obrato.zenda3.masterfoods.main;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import obrato.zenda3.masterfoods.database.PDVDbAdapter;
import obrato.zenda3.masterfoods.model.Pdv;

import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

public class PerformanceActivity extends Activity
{
	private LinearLayout ll;
	private TableLayout tl;
	
	/**
	 * Built with the activity before onCreate runs; it is only opened inside loadPdvs.
	 */
	private PDVDbAdapter dba = new PDVDbAdapter(this);
    private ArrayList<Pdv> pdvs;
    
    @Override
    public void onCreate(Bundle icicle) 
    {
        super.onCreate(icicle);
        
        setContentView(R.layout.select_params);
        setTitle("Puntos de venta visitados");
        
        ll = (LinearLayout) findViewById(R.id.layoutForm);        
        
        tl = new TableLayout(this);
        tl.setLayoutParams(new TableLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        
        try 
        {
        	loadPdvs();
        	loadData();
        	ll.addView(tl);
		} 
        catch (Exception e) 
        {
			e.printStackTrace();
			Toast.makeText(this, "No se pudo cargar datos de puntos de venta", Toast.LENGTH_LONG).show();
			finish();
		}
    }
    
    /**
     * Opens the adapter, reads all PDVs and closes it in finally. Errors are logged and rethrown
     * so onCreate can show the toast and finish.
     */
    private void loadPdvs() throws Exception
    {
    	try 
    	{
    		dba.open();
    		pdvs = dba.fetchAll();
    	} 
    	catch(Exception e)
    	{    				
    		Logger.getLogger(PerformanceActivity.class.getName()).log(Level.SEVERE, null, e);
    		throw e; 
    	} 
    	finally 
    	{
    		dba.close();
    	}      	
    }
    
    private void loadData()
    { 
    	for(final Pdv obj : pdvs)
		{   		
  		    if(obj.checked_out_at == null)
  		    {
  		    	// Solo se listan los puntos de venta con checkout
  		    	continue;
  		    }
  		  
	        TableRow tr = new TableRow(this);        
	        tr.setPadding(15, 0, 15, 0);
	        tr.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

	        ImageButton itemImg = new ImageButton(this);
	    	itemImg.setBackgroundDrawable(getResources().getDrawable(R.drawable.map_marker));
	    	itemImg.setPadding(0, 10, 10, 0);
	    	
	    	// The check-in coordinates are copied into finals so each listener opens its own row's
	    	// location. With lat -34.6 and lng -58.4 the link ends in q=-34.6,+-58.4.
	    	final String lat = obj.lat_checkin;
	    	final String lng = obj.lng_checkin;
	    	itemImg.setOnClickListener(new View.OnClickListener() 
	        {
				public void onClick(View v) 
				{
					startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://maps.google.com.ar/maps?q=" + lat + ",+" + lng)));
				}
			});
	    	
	    	tr.addView(itemImg);
	    	
	    	TextView pdv = new TextView(this);
	    	pdv.setText(obj.direccion + " (" + obj.localidad + ")");
	    	pdv.setSingleLine(false);
	    	pdv.setTextColor(getResources().getColor(R.color.black));
	    	tr.addView(pdv);

	        // Rows are added in the order fetchAll returns them, skipping PDVs without checkout.
	        tl.addView(tr, new TableLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		}
    }	
}
