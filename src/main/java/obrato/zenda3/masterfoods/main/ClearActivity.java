/*
 * Wipes data through DbCleaner as soon as it opens, records history event 19 and shows a success
 * toast, or shows the exception message if the wipe fails. It finishes straight away in both
 * cases.
 */
package obrato.zenda3.masterfoods.main;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Bundle;
import android.widget.Toast;

import obrato.zenda3.masterfoods.database.DbCleaner;
import obrato.zenda3.masterfoods.database.UserHistoryDbAdapter;
import obrato.zenda3.masterfoods.helper.HistoryHelper;

public class ClearActivity extends Activity{
	
	public AlertDialog.Builder builder;
	
	@Override
  public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);
        
        try {
			DbCleaner.clean(this);
			HistoryHelper.registerEvent(this, UserHistoryDbAdapter.EVENT_BASE_DE_DATOS_ELIMINADA);
			Toast.makeText(this, getString(R.string.msg_dbclean_success), Toast.LENGTH_LONG).show();
		} catch (Exception e) {
			Toast.makeText(this, e.getMessage().toString(), Toast.LENGTH_LONG).show();
		}
        
        finish();
  }

}
