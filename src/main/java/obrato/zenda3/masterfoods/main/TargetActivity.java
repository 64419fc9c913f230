/*
 * Shows the targets stored for the session's PDV and lets the user add one with a title and expiry
 * date or delete an open one. Checkbox states are saved when back is pressed. loadForm reads the
 * targets once and draws one table row per target: targets without expiry get a CheckBox, checked
 * when completed, whose view id is the target id, and new ones (with expiry) get an icon that asks
 * to delete. Adding or deleting writes straight to the database, then finishes and restarts this
 * activity with the same intent so the list is redrawn from storage. All database access uses one
 * adapter, opened and closed around each operation.
 */
package obrato.zenda3.masterfoods.main;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import obrato.zenda3.masterfoods.database.NodeTargetsDbAdapter;
import obrato.zenda3.masterfoods.database.UserHistoryDbAdapter;
import obrato.zenda3.masterfoods.helper.HistoryHelper;
import obrato.zenda3.masterfoods.model.Target;

import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

public class TargetActivity extends Activity
{
    private LinearLayout ll;
    private EditText title;
    private DatePicker ex;
    private Button add;
    
    /**
     * Shared by load, save, insert and delete; each use opens it and closes it in finally, so it
     * is never left open between operations.
     */
    private NodeTargetsDbAdapter dba = new NodeTargetsDbAdapter(this);
    private ArrayList<Target> targets;
    
    @Override
    public void onCreate(Bundle icicle) 
    {
        super.onCreate(icicle);  
        setContentView(R.layout.target);
        
        ll = (LinearLayout) findViewById(R.id.mainLL);
        add = (Button) findViewById(R.id.btn_add_new);
        title = (EditText) findViewById(R.id.lblTitle);
        ex = (DatePicker) findViewById(R.id.expire_at);
                
        try 
        {
			// A load failure only shows a toast; the screen stays open without a target table, and
			// the add button still works.
			loadForm();
		} 
        catch (Exception e) 
        {
			e.printStackTrace();
			Logger.getLogger(TargetActivity.class.getName()).log(Level.SEVERE, null, e);
            Toast.makeText(this, "Se produjo un error al cargar formularios", Toast.LENGTH_LONG).show();
		}
        
        add.setOnClickListener(new View.OnClickListener() 
        {
			public void onClick(View v) 
			{
                try
                    {
                    // An empty title blocks the insert; a title made only of spaces still passes.
                    if(!title.getText().toString().equals("")){
			// saveNew handles its own database errors with a toast, so event 17 is registered and
			// the screen restarts even if the insert failed.
			saveNew();
                        HistoryHelper.registerEvent(TargetActivity.this, UserHistoryDbAdapter.EVENT_OBJETIVO_DADO_DE_ALTA);
                        finish();
                        startActivity(getIntent());
                    }
                    else
                    {
                        Toast.makeText(TargetActivity.this, "Debe ingresar un objetivo", Toast.LENGTH_SHORT).show();
                    }
                    }
                catch (Exception e)
                    {
                    // Any other error is stored in the session under alert, using the message or
                    // toString when the message is null, and the screen closes. The menu's
                    // checkAlert shows that key.
                    MainActivity.session.set("alert","Se produjo un error inesperado (" + ((e.getMessage()!=null)?e.getMessage():e.toString()) + ")");
                    finish();
                    }
			}
		});
    }
    
    private void loadForm() throws Exception
    {    	
    	try 
    	{
    		dba.open();
    		
    		// Targets are selected by the session's node_id entry. Integer.valueOf throws if that
    		// entry is missing or not a number, which ends up as the generic load error below.
    		targets = dba.fetchByPdvId(Integer.valueOf(MainActivity.session.get("node_id")));    	
    	} 
    	catch(Exception e)
    	{    				
    		Logger.getLogger(TargetActivity.class.getName()).log(Level.SEVERE, null, e);
    		// The original exception is logged here and replaced with a user-facing message that
    		// onCreate shows.
    		throw new Exception("Se produjo un error al cargar objetivos");
    	} 
    	finally 
    	{
    		dba.close();
    	}      	
    	
    	// The heading is added to ll before the table, so it sits above it, and only when at least
    	// one target exists.
    	if(targets.size() > 0)
    	{
    		drawPendingTitle();
    	}
    	
    	TableLayout tl = new TableLayout(this);
        
        tl.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));        
        // Column 1 holds the name label and stretches to fill the row; column 0 holds the checkbox
        // or the icon.
        tl.setColumnStretchable(1, true);
        
        for(final Target obj : targets)
		{
	        TableRow tr = new TableRow(this);        
	        tr.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		  
            // Add element
            if(obj.expire_at == null)
            {
            	drawTarget(tr, obj);
            }
            else
            {
            	drawNewTarget(tr, obj);
            }
	        
            // Add label
            drawTargetLabel(tr, obj);            
            
            // Add column
	        tl.addView(tr, new TableLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));        
        }

        ll.addView(tl);        
    }
    
    private void drawPendingTitle()
    {
    	TextView lbl = new TextView(this);
        lbl.setTextColor(getResources().getColor(R.color.blue));
        lbl.setWidth(100);
        lbl.setTextSize(16.0f);
        lbl.setPadding(5, 30, 5, 5);
        lbl.setText("Objetivos pendientes:");
        ll.addView(lbl);
    }
    
    private void drawTargetLabel(TableRow tr, Target obj)
    {
        TextView labelTV = new TextView(this);
        labelTV.setWidth(220);
        labelTV.setText(obj.name);
        labelTV.setTextColor(Color.BLACK);
        tr.addView(labelTV);
    }
    
    private void drawNewTarget(TableRow tr, final Target obj)
    {
    	tr.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    	
    	ImageView element = new ImageView(this);
    	element.setBackgroundDrawable(getResources().getDrawable(R.drawable.ico_new));
    	
    	// On OK the target is deleted by id, and the screen restarts whether the delete worked or
    	// only showed the error toast. Cancelling the dialog changes nothing.
    	element.setOnClickListener(new View.OnClickListener() 
    	{
            public void onClick(View v) 
            {
                AlertDialog.Builder builder = new AlertDialog.Builder(TargetActivity.this); 

                builder.setMessage("Desea eliminar este objetivo?");
                builder.setPositiveButton(getString(R.string.msg_ok_btn), new DialogInterface.OnClickListener() 
                {
                    public void onClick(DialogInterface dialog, int id) 
                    {
                        try 
                        {
                            dba.open();
                            dba.delete(obj.id);	
                        } 
                        catch (Exception e) 
                        {
                            Logger.getLogger(TargetActivity.class.getName()).log(Level.SEVERE, null, e);
                            Toast.makeText(TargetActivity.this, "Se produjo un error al eliminar objetivo", Toast.LENGTH_LONG).show();
                        }
                        finally
                        {
                            dba.close();
                        }

                        finish();
                        startActivity(getIntent());
                    }
                });

                builder.show();  
            }
		});
    	tr.addView(element);
    }
    
    private void drawTarget(TableRow tr, Target obj)
    {
    	CheckBox element = new CheckBox(this);        		
        // The target id doubles as the view id so save can find this checkbox with findViewById;
        // ids must stay unique among this screen's views.
        element.setId(obj.id);
        
        if(obj.completed)
        {
        	element.setChecked(true);
        }
        
        tr.addView(element);
    }
    
    private void save() throws Exception
    {
    	// Walks the targets loaded by loadForm and skips completed ones and any target with no
    	// view under its id. For the rest it copies the checkbox state into completed and updates
    	// each target in its own open/close cycle. The first failed update stops the loop with an
    	// exception, and earlier updates stay stored.
    	for(final Target obj : targets)
		{
	        if(obj.completed)
	        {
	        	// No permitir modificar un objetivo completo
	        	continue;
	        }
        	
	        CheckBox element = (CheckBox) findViewById(obj.id);
	        
	        if(element == null)
	        {
	        	continue;
	        }

	        obj.completed = element.isChecked();

	        try 
	        {		        	
	        	dba.open();
	        	dba.update(obj);	        	
	        } 
	        catch (Exception e) 
	        {
	        	Logger.getLogger(TargetActivity.class.getName()).log(Level.SEVERE, null, e);
	            throw new Exception("No se pudo guardar objetivo");
	        }
	        finally
	        {
	        	dba.close();
	        }  
		}
    }
    
    private void saveNew()
    {
        try 
        {
            dba.open();
            // The new target is linked through node_id, as loading selects. The expiry is written
            // year-month-day without zero padding: DatePicker months start at 0, so month index 0
            // becomes 1 and day 5 stays 5.
            dba.insert(Integer.valueOf(MainActivity.session.get("node_id")), title.getText().toString(), String.valueOf(ex.getYear()) + "-" + String.valueOf(ex.getMonth()+1) + "-" + String.valueOf(ex.getDayOfMonth()));
        }
        catch(Exception e)
        {    				
            Logger.getLogger(TargetActivity.class.getName()).log(Level.SEVERE, null, e);
            Toast.makeText(TargetActivity.this, "Se produjo un error al agregar objetivo", Toast.LENGTH_LONG).show();
        } 
        finally 
        {
            dba.close();
        }      
    }
    
    // Capturar evento botón salir
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back saves the checkbox states and registers event 18 before the key goes to the default
        // handler. If saving throws, event 18 is skipped and a toast is shown.
        if (keyCode == KeyEvent.KEYCODE_BACK ) {
            try 
            {
            	save();
                HistoryHelper.registerEvent(TargetActivity.this, UserHistoryDbAdapter.EVENT_OBJETIVO_ACTUALIZADO);
            } 
            catch (Exception e) 
            {
				e.printStackTrace();
				Toast.makeText(this, "No se pudo guardar objetivos", Toast.LENGTH_LONG).show();
			}            
        }
        return super.onKeyDown(keyCode, event);
    }    
}
