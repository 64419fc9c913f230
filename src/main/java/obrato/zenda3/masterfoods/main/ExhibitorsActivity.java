/*
 * Edits the exhibitor entries stored for the node named by the session's node_id. onCreate loads
 * that pdv, the exhibitors for its channel, all exhibitor states and the existing exhibitor nodes.
 * For each node it builds a state spinner and a quantity field, and their view ids are composed
 * from a prefix and the node id. The add button stores a new node from the top spinners and the
 * quantity field, then restarts the screen. Pressing back writes every edited row's quantity and
 * state.
 */
package obrato.zenda3.masterfoods.main;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Color;
import android.os.Bundle;
import android.text.InputType;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import obrato.zenda3.masterfoods.database.ExhibitorNodesDbAdapter;
import obrato.zenda3.masterfoods.database.ExhibitorStatesDbAdapter;
import obrato.zenda3.masterfoods.database.ExhibitorsDbAdapter;
import obrato.zenda3.masterfoods.database.PDVDbAdapter;
import obrato.zenda3.masterfoods.database.UserHistoryDbAdapter;
import obrato.zenda3.masterfoods.helper.HistoryHelper;
import obrato.zenda3.masterfoods.model.Exhibitor;
import obrato.zenda3.masterfoods.model.ExhibitorNode;
import obrato.zenda3.masterfoods.model.ExhibitorState;
import obrato.zenda3.masterfoods.model.Pdv;

import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ExhibitorsActivity extends Activity {
	
	private Spinner ex, st;
	private EditText quantity;
	private Button add;
	private LinearLayout ll;
	
	public ArrayList<ExhibitorNode> exhibitor_nodes;
	public ArrayList<Exhibitor> exhibitors;
    public ArrayList<ExhibitorState> states;
    /**
     * The names and values arrays run in parallel: a spinner position indexes both, so it maps
     * straight to the id at the same index.
     */
    public String[] exhibitors_names, states_names;
    public int[] exhibitors_values, states_values;
    public AlertDialog.Builder builder;
    public Pdv pdv;
    public PDVDbAdapter dbp;
    public ExhibitorNodesDbAdapter dba;
    public ExhibitorStatesDbAdapter dbs;
    public ExhibitorsDbAdapter dbe;
    /**
     * 777 and 888 are the prefixes passed to buildCustomId for the per-node state spinners and
     * quantity fields.
     */
    final int EXHIBITOR_PREFIX;
    final int STATE_PREFIX;
    final int QUANTITY_PREFIX;

	public ExhibitorsActivity() {
		this.dbp = new PDVDbAdapter(this);
		this.dba = new ExhibitorNodesDbAdapter(this);
		this.dbs = new ExhibitorStatesDbAdapter(this);
		this.dbe = new ExhibitorsDbAdapter(this);
		this.EXHIBITOR_PREFIX = 999;
		this.STATE_PREFIX = 777;
		this.QUANTITY_PREFIX = 888;
	}
	
	@Override
  public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.exhibitors);
        setTitle("Exhibidores");
        
        ll = (LinearLayout) findViewById(R.id.mainLL);
        ex = (Spinner) findViewById(R.id.spinner_new);
        st = (Spinner) findViewById(R.id.spinner_states);
        quantity = (EditText) findViewById(R.id.quantity);
        quantity.setInputType(InputType.TYPE_CLASS_PHONE);
        add = (Button) findViewById(R.id.btn_add_new);
        
        // The order matters: loadExhibitors needs pdv.id_canal from loadPdv, and loadOptions reads
        // the state arrays and the node list, so both must be loaded first.
        try {
        	this.loadPdv();
        	this.loadExhibitors();
        	this.loadStates();
            this.loadExhibitorNodes();
            this.loadOptions();
        }
        catch(Exception e) {
        	e.printStackTrace();
            Logger.getLogger(ExhibitorsActivity.class.getName()).log(Level.SEVERE, null, e);
            Toast.makeText(this, "Error al cargar exhibidores", Toast.LENGTH_LONG).show();
            this.finish();
            return;
        }
        getSpinnerNew();
        // Ids of 0 skip preselection, and exists=true reuses the layout's spinner_states view
        // instead of building a new one.
        getSpinner(0, 0, true);
        
        
        add.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				try {
					// On success the activity finishes and relaunches itself with the same intent,
					// so the node list is rebuilt from the database. Any failure, including an
					// empty or non-numeric quantity, shows a toast and closes the screen.
					saveNew();
        			HistoryHelper.registerEvent(ExhibitorsActivity.this, UserHistoryDbAdapter.EVENT_EXHIBIDOR_DADO_DE_ALTA);
					finish();
					startActivity(getIntent());
				}
				catch (Exception e) {
					e.printStackTrace();
					Logger.getLogger(ExhibitorsActivity.class.getName()).log(Level.SEVERE, null, e);
		            Toast.makeText(ExhibitorsActivity.this, "Error al guardar exhibidor", Toast.LENGTH_LONG).show();
		            finish();
				}
			}
		});
        
    }
	
	private void loadPdv() throws Exception
	{
		try {
			this.dbp.open();
			// node_id is kept as text in the session and parsed here; a missing or non-numeric
			// value throws NumberFormatException, which onCreate turns into a toast.
			this.pdv = this.dbp.fetchObj(Integer.valueOf(MainActivity.session.get("node_id")));
		}
		catch (Exception e) {
			throw e;
		}
		finally {
			this.dbp.close();
		}
	}
	
	private void loadExhibitors() throws Exception
	{
		try {
			this.dbe.open();
			this.exhibitors = this.dbe.fetchByChannelId(this.pdv.id_canal);
			
			this.exhibitors_names = new String[this.exhibitors.size()];
	        this.exhibitors_values = new int[this.exhibitors.size()];	        
	        
	        for (int i = 0; i < this.exhibitors.size(); i++) {
	        	Exhibitor obj = this.exhibitors.get(i);
	        	this.exhibitors_names[i] = obj.name;
	        	this.exhibitors_values[i] = obj.id;
	        }         
	    }
		catch (Exception e) {
			throw e;
		}
		finally {
			this.dbe.close();
		}
	}
	
	private void loadExhibitorNodes() throws Exception
	{
		try {
	    	this.dba.open();
	        this.exhibitor_nodes = this.dba.fetchByPdvId(Integer.valueOf(MainActivity.session.get("node_id")));
			
	    }
		catch (Exception e) {
			throw e;
		}
		finally {
			this.dba.close();
		}
	}
	
	private void loadStates() throws Exception 
	{
		try {
			this.dbs.open();
			this.states = this.dbs.fetchAll();
	        this.states_names = new String[this.states.size()];
	        this.states_values = new int[this.states.size()];
	        
	        for (int i = 0; i < this.states.size(); i++) {
	    		ExhibitorState obj = this.states.get(i);
	        	this.states_names[i] = obj.name;
	        	this.states_values[i] = obj.id;
	    	}
		}
		catch (Exception e) {
			throw e;
		}
		finally {
			this.dbs.close();
		}		
	}
	
	private void loadOptions()
	{
		// Each node gets a name label and a two-row table: a state spinner with id 777 followed by
		// the node id, and a quantity field with id 888 followed by the node id, filled with the
		// stored value.
		for (ExhibitorNode obj : this.exhibitor_nodes) {
			TextView lbl = new TextView(this);
			lbl.setTextColor(this.getResources().getColor(R.color.blue));
			lbl.setWidth(100);
			lbl.setTextSize(16);
	        lbl.setPadding(5, 30, 5, 5);
	        lbl.setText(obj.exhibitor);
	        
	        this.ll.addView(lbl);
	        
	        TableLayout tl = new TableLayout(this);
	        tl.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
	        tl.setColumnStretchable(1, true);
	        tl.setPadding(5, 5, 5, 5);
	        
	        TableRow tr = new TableRow(this);
	        tr.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
			
	        TextView lblTxt = new TextView(this);
	        lblTxt.setText("Estado: ");
	        lblTxt.setTextColor(Color.BLACK);
	        lblTxt.setWidth(100);
	        tr.addView(lblTxt);
	        tr.addView(this.getSpinner(obj.id, obj.id_pdv, false));
	        tl.addView(tr, new TableLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
	        
	        TableRow tr2 = new TableRow(this);
	        tr2.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
	        
	        TextView lblTxt2 = new TextView(this);
	        lblTxt2.setText("Cantidad: ");
	        lblTxt2.setTextColor(Color.BLACK);
	        lblTxt2.setWidth(100);
	        tr2.addView(lblTxt2);
	        
	        EditText txt = new EditText(this);
	        txt.setInputType(InputType.TYPE_CLASS_PHONE);
	        // For a node with id 12 this gives 88812, the same prefix form that save uses with
	        // findViewById.
	        txt.setId(this.buildCustomId(QUANTITY_PREFIX, obj.id));
	        txt.setText(String.valueOf(obj.value));
	        
	        tr2.addView(txt);
	        tl.addView(tr2, new TableLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
	        this.ll.addView(tl);
		}
	}
	
	
	private Spinner getSpinner(int ex_id, int node_id, boolean exists)
	{
		Spinner spn = new Spinner(this);
		
		// When exists is true, the new spinner is dropped and the layout's own spinner gets the
		// adapter and padding; it keeps its resource id, because setId below runs only for new
		// spinners.
		if (exists) spn = (Spinner) this.findViewById(R.id.spinner_states);
		
		spn.setPadding(10, 0, 30, 0);
		
		ArrayAdapter<Object> adapter = new ArrayAdapter<Object>(this, android.R.layout.simple_spinner_item, states_names);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spn.setAdapter(adapter);
		
		// Preselection runs only for positive ids and matches the node on both id and id_pdv. The
		// loop doesn't stop early, so if several states share the node's state value, the last one
		// is selected.
		if (ex_id > 0 && node_id > 0)
		{
			for (ExhibitorNode obj : this.exhibitor_nodes) {
				if (obj.id_pdv == node_id && obj.id == ex_id)
				{
					for (int i = 0; i < this.states_values.length; i++) {
						if (obj.state == this.states_values[i]) spn.setSelection(i);
					}
				}
			}
		}
		
		if (!exists) spn.setId(this.buildCustomId(STATE_PREFIX, ex_id));
		
		return spn;
	}
	
	private Spinner getSpinnerNew()
	{
		Spinner spn = (Spinner) this.findViewById(R.id.spinner_new);
		
		spn.setTag("spn");
		
		spn.setPadding(10, 0, 30, 0);
		
		ArrayAdapter<Object> adapter = new ArrayAdapter<Object>(this, android.R.layout.simple_spinner_item, exhibitors_names);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spn.setAdapter(adapter);
				
		return spn;
	}
	
	private void saveNew() throws Exception {
		
		try {
			dba.open();
			
			// The quantity text goes through Integer.valueOf before anything is written, so empty
			// or non-numeric text throws NumberFormatException, which the add handler catches, and
			// the stored row stays.
			int value = Integer.valueOf(this.quantity.getText().toString());
			
			// The delete runs first with the same node id and exhibitor id as the insert. The
			// spinner positions index the parallel arrays directly; with an empty list the
			// position is -1 and the array access throws.
			this.dba.deleteByPdvIdAndExhibitorId(Integer.valueOf(MainActivity.session.get("node_id")), this.exhibitors_values[ex.getSelectedItemPosition()]);
			
			this.dba.insert(Integer.valueOf(MainActivity.session.get("node_id")), 
					this.exhibitors_values[this.ex.getSelectedItemPosition()], 
					this.exhibitors_names[this.ex.getSelectedItemPosition()], 
					this.states_values[this.st.getSelectedItemPosition()], 
					value, 
					Integer.valueOf(MainActivity.session.get("id")));
		}
		catch (Exception e) {
			throw e;
		}
		finally {
			dba.close();
		}
	}
	
	private void save() {
		EditText txt;
		Spinner spn;
		
		int value;
		
		// Only exhibitors whose 888-prefixed quantity view exists on screen are updated; the
		// others are skipped.
		for (Exhibitor obj : this.exhibitors) {
			
  			if (this.findViewById(this.buildCustomId(QUANTITY_PREFIX, obj.id)) != null) {
  				txt = (EditText) this.findViewById(this.buildCustomId(QUANTITY_PREFIX, obj.id));
  				
  				spn = (Spinner) this.findViewById(this.buildCustomId(STATE_PREFIX, obj.id));
				
  				// The adapter is opened and closed for each row, and a failing row, non-numeric
  				// quantity text included, is logged and shown as a toast without stopping the rows
  				// after it.
  				try {
  					dba.open();
  					// Empty quantity text is saved as 0 instead of failing to parse.
  					if (!txt.getText().toString().equals("")) {
  						value = Integer.valueOf(txt.getText().toString());
  					}
  					else value = 0;
  					dba.updateValue(value, Integer.valueOf(MainActivity.session.get("id")), Integer.valueOf(MainActivity.session.get("node_id")), obj.id, this.states_values[spn.getSelectedItemPosition()]);
  				}
  				catch(Exception e) {
  					Log.e(this.getClass().getName(), e.toString());
  					Toast.makeText(this, e.toString(), Toast.LENGTH_LONG).show();
  				}
  				finally {
  					dba.close();
  				}
  			}    				
  		}
		
		return;
	}
	
	// builds a view id by appending the value's digits to the prefix's digits
	private int buildCustomId(int prefix, int val){
		// Prefix 888 and val 12 give "88812", which parses to 88812. A negative val, or a result
		// above Integer.MAX_VALUE (val 1234567 gives 8881234567), throws NumberFormatException.
		return Integer.valueOf(String.valueOf(prefix)+String.valueOf(val));
	}
	
	@Override
  public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back saves the edited rows and records history event 16, then falls through to the
		// default handling, which finishes the activity.
		if(keyCode == KeyEvent.KEYCODE_BACK){
			this.save();
			HistoryHelper.registerEvent(this, UserHistoryDbAdapter.EVENT_EXHIBIDOR_ACTUALIZADO);
		}
    	
    	return super.onKeyDown(keyCode, event);
	}

}
