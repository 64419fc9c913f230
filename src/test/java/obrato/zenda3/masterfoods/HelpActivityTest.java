/*
 * Builds HelpActivity through its full lifecycle with Robolectric and checks that its title view
 * shows the app_name string resource.
 */
package obrato.zenda3.masterfoods;

import android.widget.TextView;

import obrato.zenda3.masterfoods.main.HelpActivity;
import obrato.zenda3.masterfoods.main.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;

/**
 * Runs on the Robolectric runner directly rather than through AppTestBase, because the help screen
 * is built and checked with no login and no synced data.
 */
@RunWith(RobolectricTestRunner.class)
public class HelpActivityTest {

    @Test
    public void showsTheAppNameAsTitle() {
        HelpActivity help = Robolectric.buildActivity(HelpActivity.class).setup().get();
        assertEquals(help.getString(R.string.app_name), ((TextView) help.findViewById(R.id.title)).getText().toString());
    }
}
