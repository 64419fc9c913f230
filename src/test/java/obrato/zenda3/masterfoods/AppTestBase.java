/*
 * Base of the app's tests: every test starts from a fresh stand-in server (stubs/server), runs
 * AsyncTask work inline and starts from the login screen as a rep would.
 */
package obrato.zenda3.masterfoods;

import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import obrato.zenda3.masterfoods.main.MainActivity;
import obrato.zenda3.masterfoods.main.R;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.util.concurrent.InlineExecutorService;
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
}
