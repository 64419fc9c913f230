/*
 * Posts form parameters to a URL through CustomHttpClient and parses the reply as one JSON
 * object. Any failure, whether the connection, the status or a reply that is not a JSON object,
 * is logged and gives null, and the callers' own catch blocks turn that into their error text.
 */
package obrato.zenda3.masterfoods.user;

import android.util.Log;

import obrato.zenda3.masterfoods.main.CustomHttpClient;

import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.json.JSONObject;

public class JSONParser {

	public JSONObject getJSONFromUrl(String url, ArrayList<NameValuePair> params) {
		try {
			String reply = CustomHttpClient.executeHttpPost(url, params);
			return new JSONObject(reply.trim());
		} catch (Exception e) {
			Log.e("JSONParser", "Error al obtener datos de " + url + ": " + e.toString());
			return null;
		}
	}
}
