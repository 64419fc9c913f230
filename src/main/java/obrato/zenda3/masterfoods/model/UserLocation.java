/*
 * One location sample of the tracking code as LocationsDbAdapter stores it: the time as formatted
 * text, latitude and longitude as text, the accuracy in metres and 1 when the fix was mocked.
 */
package obrato.zenda3.masterfoods.model;

public class UserLocation {

    private String time;
    private String latitude;
    private String longitude;
    private int accuracy;
    private int faked;

    public UserLocation(String time, String latitude, String longitude, int accuracy, int faked) {
        this.time = time;
        this.latitude = latitude;
        this.longitude = longitude;
        this.accuracy = accuracy;
        this.faked = faked;
    }

    public String getTime() {
        return time;
    }

    public String getLatitude() {
        return latitude;
    }

    public String getLongitude() {
        return longitude;
    }

    public int getAccuracy() {
        return accuracy;
    }

    public int getFaked() {
        return faked;
    }
}
