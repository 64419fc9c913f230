/*
 * Reads device conditions that the tracking code can report: whether locations are mocked, which
 * user-installed apps request the mock location permission, battery percentage, network
 * connectivity, location mode and airplane mode. Each method queries the system afresh through the
 * given Context and keeps no state. getUserInstalledApps feeds both app-listing methods, so both
 * see only apps without FLAG_SYSTEM.
 */
package obrato.zenda3.masterfoods.util;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.BatteryManager;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;

import obrato.zenda3.masterfoods.model.UserApp;

import java.util.ArrayList;
import java.util.List;

public class PhoneStateUtils {

    public static boolean isMockLocationOn(Context context, Location location) {
        // A supplied location answers from its own mock flag; with no location, or below API 18,
        // the global mock setting is read instead and any value other than "0" counts as on.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2 && location != null)
            return location.isFromMockProvider();
        else
            return !Settings.Secure.getString(context.getContentResolver(),
                    Settings.Secure.ALLOW_MOCK_LOCATION).equals("0");
    }

    private static List<ApplicationInfo> getUserInstalledApps(Context context) {
        List<ApplicationInfo> userApps = new ArrayList<>();
        List<ApplicationInfo> apps = context.getPackageManager().getInstalledApplications(PackageManager.GET_META_DATA |
                PackageManager.GET_SHARED_LIBRARY_FILES);
        for (ApplicationInfo applicationInfo : apps) {
            //Only non-system apps
            if ((applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) != ApplicationInfo.FLAG_SYSTEM) {
                userApps.add(applicationInfo);
            }
        }
        return userApps;
    }

    public static ArrayList<UserApp> getUserInstalledAppsList(Context context){
        PackageManager packageManager = context.getPackageManager();
        ArrayList<UserApp> apps = new ArrayList<>();
        List<ApplicationInfo> userInstalledApps = getUserInstalledApps(context);
        for (ApplicationInfo applicationInfo : userInstalledApps) {
            String appLabel = packageManager.getApplicationLabel(applicationInfo).toString();
            apps.add(new UserApp(appLabel, applicationInfo.packageName));
        }
        return apps;
    }

    public static ArrayList<String> getAppsWithMockLocationPermission(Context context) {
        PackageManager packageManager = context.getPackageManager();
        ArrayList<String> mockLocationApps = new ArrayList<>();
        List<ApplicationInfo> apps = getUserInstalledApps(context);
        for (ApplicationInfo applicationInfo : apps) {
            try {
                // Lists the permissions requested in the manifest, not granted ones, so an app
                // counts even if the permission was never granted.
                PackageInfo packageInfo = packageManager.getPackageInfo(applicationInfo.packageName, PackageManager.GET_PERMISSIONS);
                String[] requestedPermissions = packageInfo.requestedPermissions;
                // Apps that request no permissions return null here and are skipped.
                if (requestedPermissions == null) continue;
                boolean found = false;
                for (int i = 0; !found && i < requestedPermissions.length; i++) {
                    // A substring test, so any permission name containing ACCESS_MOCK_LOCATION
                    // matches; found ends the scan, so each app is listed once as "Label
                    // (package)".
                    if (requestedPermissions[i].contains("ACCESS_MOCK_LOCATION")) {
                        mockLocationApps.add(packageManager.getApplicationLabel(applicationInfo).toString() + " (" + applicationInfo.packageName + ")");
                        found = true;
                    }
                }
            }catch (PackageManager.NameNotFoundException e) {
                // Raised when a package disappears between listing and lookup; that app is skipped
                // and the scan goes on.
                e.printStackTrace();
            }
        }
        return mockLocationApps;
    }

    public static float getBatteryLevel(Context context) {
        // Passing a null receiver just returns the last sticky battery broadcast without
        // registering anything.
        Intent batteryIntent = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        if (batteryIntent == null) return 0;
        int level = batteryIntent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
        int scale = batteryIntent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
        // Example: level 45 on scale 100 gives 45.0; level 90 on scale 200 gives 45.0 as well.
        return ((float) level / (float) scale) * 100.0f;
    }

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null) return false;
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        // True only when an active network exists and reports connected; a network still
        // connecting counts as unavailable.
        return activeNetwork != null && activeNetwork.isConnected();
    }

    /** Check Location Mode */
    public static boolean isLocationEnabled(Context context) {
        int locationMode = 0;
        String locationProviders;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            try {
                // From KitKat the single location mode setting decides; if it is missing the
                // method reports location as disabled.
                locationMode = Settings.Secure.getInt(context.getContentResolver(), Settings.Secure.LOCATION_MODE);
            } catch (Settings.SettingNotFoundException e){
                e.printStackTrace();
                return false;
            }
            return locationMode != Settings.Secure.LOCATION_MODE_OFF;
        } else {
            locationProviders = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.LOCATION_PROVIDERS_ALLOWED);
            // Below KitKat the setting is a comma-separated provider list, and an empty or null
            // list means no provider is allowed.
            return !TextUtils.isEmpty(locationProviders);
        }
    }

    /**
     * Gets the state of Airplane Mode.
     * @return true if enabled.
     */
    public static boolean isAirplaneModeOn(Context context) {
        boolean enabled;
        // The airplane setting moved from Settings.System to Settings.Global in API 17; either way
        // a missing value defaults to 0, meaning off.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
            enabled = android.provider.Settings.System.getInt(context.getContentResolver(),
                    android.provider.Settings.System.AIRPLANE_MODE_ON, 0) == 0 ? false : true;
        } else  {
            enabled = android.provider.Settings.Global.getInt(context.getContentResolver(),
                    android.provider.Settings.Global.AIRPLANE_MODE_ON, 0) == 0 ? false : true;
        }
        return enabled;
    }
}
