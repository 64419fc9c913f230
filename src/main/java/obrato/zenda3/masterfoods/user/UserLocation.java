/*
 * Resolves the device position into two shared static strings, preferring the network provider's
 * last known fix and falling back to an HTTP GET of the given URL. getLat and getLng each run a
 * full lookup before reading their field, so calling both may do two lookups and pair coordinates
 * from different results. Until a lookup succeeds both fields stay empty strings.
 */
package obrato.zenda3.masterfoods.user;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import obrato.zenda3.masterfoods.main.CustomHttpClient;

public class UserLocation {
	
	protected static String lat = "";
	protected static String lng = "";

	public static String getLat(Context mContext, String strUrl)
	{
		getBestLocation(mContext, strUrl);
		return lat;
	}

	public static String getLng(Context mContext, String strUrl)
	{
		getBestLocation(mContext, strUrl);
		return lng;
	}

	public static void getBestLocation(Context mContext, String strUrl)
	{
		LocationManager mLocationManager = (LocationManager)mContext.getSystemService(Context.LOCATION_SERVICE);
		Location loc = mLocationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
		
		if(loc != null)
        {
			lat = String.valueOf(loc.getLatitude());
			lng = String.valueOf(loc.getLongitude());
        }
        else
        {
        	String responseBody = null;

			try {
				responseBody = CustomHttpClient.executeHttpGet(strUrl);
			} catch (Exception e) {}

			// Keep the previous coordinates when the request failed
			if(responseBody == null) return;

			// Response holds latitude and longitude separated by "<br />"
        	String[] respBody = responseBody.trim().split("<br />");

        	// Only the first two pieces are used; a reply with a single piece updates lat and
        	// leaves lng as it was.
        	int c = 0;
			for(String value : respBody)
			{
				if(c == 0) lat = value;
				if(c == 1) lng = value;
				c++;
			}
        }
	}
}
