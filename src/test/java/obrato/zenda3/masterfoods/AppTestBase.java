/*
 * Base of the app's tests: every test starts from a fresh stand-in server (stubs/server), runs
 * AsyncTask work inline and starts from the login screen as a rep would.
 */
package obrato.zenda3.masterfoods;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.widget.EditText;

import obrato.zenda3.masterfoods.main.MainActivity;
import obrato.zenda3.masterfoods.main.MapsActivity;
import obrato.zenda3.masterfoods.main.MenuActivity;
import obrato.zenda3.masterfoods.main.PDVDataActivity;
import obrato.zenda3.masterfoods.main.R;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.InlineExecutorService;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import stubserver.StubServer;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    @Before
    public void startApp() {
        StubServer.start();
        StubServer.reset();
        ShadowPausedAsyncTask.overrideExecutor(new InlineExecutorService());
        MainActivity.session = null;
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Types the credentials on the login screen, presses the button and returns the screen it opened, or null. */
    protected static Intent login(String username, String password) {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((EditText) main.findViewById(R.id.txtUsername)).setText(username);
        ((EditText) main.findViewById(R.id.txtPassword)).setText(password);
        main.findViewById(R.id.btnLogin).performClick();
        idle();
        return shadowOf(main).getNextStartedActivity();
    }

    /** Logs in as the stand-in server's rep with routes and opens the menu the login leads to. */
    protected static MenuActivity loginToMenu() {
        return Robolectric.buildActivity(MenuActivity.class, login("jperez", "clave123")).setup().get();
    }

    /** The dialog on screen now. */
    protected static AlertDialog dialog() {
        return (AlertDialog) ShadowAlertDialog.getLatestDialog();
    }

    protected static void clickButton(int which) {
        dialog().getButton(which).performClick();
        idle();
    }

    protected static void clickItem(int position) {
        shadowOf(dialog()).clickOnItem(position);
        idle();
    }

    /** Sync from the menu: confirms, picks the route at routeIndex and loads its general data. */
    protected static void syncRoute(MenuActivity menu, int routeIndex) {
        menu.findViewById(R.id.btn_sincronizar).performClick();
        clickButton(DialogInterface.BUTTON_POSITIVE);
        clickItem(routeIndex);
    }

    /** Gives the device a GPS fix, mocked or not. */
    protected static Location setDeviceLocation(double lat, double lng, boolean mock) {
        LocationManager manager = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lng);
        location.setAccuracy(10);
        location.setTime(System.currentTimeMillis());
        location.setMock(mock);
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(manager).setLastKnownLocation(LocationManager.GPS_PROVIDER, location);
        return location;
    }

    /** Rutas from the menu: picks the point at pdvIndex, checks in on the check-in screen and opens the point's data. */
    protected static PDVDataActivity checkIn(MenuActivity menu, int pdvIndex) {
        setDeviceLocation(-34.6037, -58.3816, false);
        menu.findViewById(R.id.btn_rutas).performClick();
        idle();
        clickItem(pdvIndex);
        Intent maps = shadowOf(menu).getNextStartedActivity();
        MapsActivity checkin = Robolectric.buildActivity(MapsActivity.class, maps).setup().get();
        checkin.findViewById(R.id.btnCheckin).performClick();
        idle();
        return Robolectric.buildActivity(PDVDataActivity.class, shadowOf(checkin).getNextStartedActivity()).setup().get();
    }
}
