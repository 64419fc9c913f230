/*
 * Sends one request to the web server and returns the reply's text, each line followed by the
 * line separator, so callers trim or strip it before comparing. executeHttpPost sends the
 * parameters as a URL-encoded form and executeHttpGet fetches the URL as it is. Each call builds
 * its own client with the same timeouts as the route sync. A status of 300 or more, or a failed
 * connection, throws instead of returning text.
 */
package obrato.zenda3.masterfoods.main;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class CustomHttpClient {

	public static String executeHttpPost(String url, ArrayList<NameValuePair> postParameters) throws Exception {
		HttpPost request = new HttpPost(url);
		request.setEntity(new UrlEncodedFormEntity(postParameters, "UTF-8"));
		return execute(request);
	}

	public static String executeHttpGet(String url) throws Exception {
		return execute(new HttpGet(url));
	}

	private static String execute(HttpUriRequest request) throws Exception {
		HttpParams httpParameters = new BasicHttpParams();
		HttpConnectionParams.setConnectionTimeout(httpParameters, 15000);
		HttpConnectionParams.setSoTimeout(httpParameters, 180000);

		HttpClient httpclient = new DefaultHttpClient(httpParameters);
		HttpResponse response = httpclient.execute(request);

		if (response.getStatusLine().getStatusCode() >= 300)
			throw new Exception("No se pudo conectar al servidor (" + response.getStatusLine().getStatusCode() + ")");

		StringBuffer sb = new StringBuffer("");
		if (response.getEntity() != null) {
			BufferedReader in = new BufferedReader(new InputStreamReader(response.getEntity().getContent(), "UTF-8"));
			String line = "";
			String NL = System.getProperty("line.separator");
			while ((line = in.readLine()) != null) {
				sb.append(line + NL);
			}
			in.close();
		}
		return sb.toString();
	}
}
