/*
 * Changes the logged-in user's password through a remote service. The login button checks the old
 * password against the session copy and requires a non-empty new password typed the same way
 * twice. It then posts the username, old password and new password to the change-password URL. A
 * reply of 0 updates the session password, records history event 12 and closes the screen; any
 * other reply or exception is shown as a toast. The reset button only closes the screen.
 */
package obrato.zenda3.masterfoods.main;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import obrato.zenda3.masterfoods.database.UserHistoryDbAdapter;
import obrato.zenda3.masterfoods.helper.HistoryHelper;

import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class ChangePassActivity extends Activity {
	public Button btnReset, btnLogin;
	public EditText txtPassOld, txtPassNew, txtPassNew2;
	
	@Override
  public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.change_pass);
        txtPassOld = (EditText) findViewById(R.id.txtPassOld);
        txtPassNew = (EditText) findViewById(R.id.txtPassNew);
        txtPassNew2 = (EditText) findViewById(R.id.txtPassNew2);
        btnReset = (Button) findViewById(R.id.btnReset);
        btnLogin = (Button) findViewById(R.id.btnLogin);
        
        btnReset.setOnClickListener(new View.OnClickListener() {
            @Override
          public void onClick(View v) {
            finish();
          }
        });
        
        btnLogin.setOnClickListener(new View.OnClickListener() {
            @Override
          public void onClick(View v) {
            
            // The checks run in order and stop at the first failure, so a wrong old password is
            // reported even when the new entries also differ.
            if (!txtPassOld.getText().toString().equals(MainActivity.session.get("password"))) {
            	Toast.makeText(ChangePassActivity.this, getString(R.string.msg_chgpass_wrongoldpass), Toast.LENGTH_LONG).show();
            }
            else if (txtPassNew.getText().toString().equals("")) {
            	Toast.makeText(ChangePassActivity.this, getString(R.string.msg_chgpass_mandatory), Toast.LENGTH_LONG).show();
            }
            else if (!txtPassNew2.getText().toString().equals(txtPassNew.getText().toString())) {
            	Toast.makeText(ChangePassActivity.this, getString(R.string.msg_chgpass_notmatch), Toast.LENGTH_LONG).show();
            }
            else {
	            // fill in the data to send to the server
	            ArrayList<NameValuePair> postParameters = new ArrayList<NameValuePair>();    
	            postParameters.add(new BasicNameValuePair("txtUsuario", MainActivity.session.get("username")));
	            postParameters.add(new BasicNameValuePair("txtPassword", txtPassOld.getText().toString()));
	            postParameters.add(new BasicNameValuePair("newpass", txtPassNew.getText().toString()));
	
	            String response = null;
	            try {
	              // The post runs inside the click handler and returns the reply text directly, so
	              // the screen waits for the server before continuing.
	              response = CustomHttpClient.executeHttpPost(getString(R.string.url_change_password), postParameters);
	                String res = response.toString();
	                // All whitespace is stripped before the comparison, so a reply of "0\n" or " 0
	                // " still counts as success.
	                res = res.replaceAll("\\s+","");
	                if (res.equals("0")) {
	                	// The session is updated only after the server accepts the change, so a
	                	// failed attempt leaves the old password in place for the next check.
	                	MainActivity.session.set("password", txtPassNew.getText().toString());
	                	// registrando cambio de contrasena
	                	HistoryHelper.registerEvent(ChangePassActivity.this, UserHistoryDbAdapter.EVENT_CAMBIO_DE_PASSWORD);
	                	ChangePassActivity.this.finish();
	                }
	                else {
	                	// Any non-zero reply, with its whitespace removed, is shown as the error
	                	// message.
	                	Toast.makeText(ChangePassActivity.this, res.toString(), Toast.LENGTH_LONG).show();
	                }
	            }
	            catch(Exception e) {
	              Toast.makeText(ChangePassActivity.this, e.toString(), Toast.LENGTH_LONG).show();
	            }
        	}
        }
        });
  }
	
}
