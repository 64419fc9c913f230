/*
 * Shows the photos of the app's picture folder (FileHelper.getFilePath) as a grid, through
 * ImageAdapter, ordered by file name.
 */
package obrato.zenda3.masterfoods.main;

import android.app.Activity;
import android.os.Bundle;
import android.widget.GridView;

import obrato.zenda3.masterfoods.helper.FileHelper;
import obrato.zenda3.masterfoods.user.ImageAdapter;

import java.io.File;
import java.util.Arrays;

public class GalleryActivity extends Activity {

    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        setContentView(R.layout.gallery);

        File[] files = new File(FileHelper.getFilePath(this)).listFiles(f -> f.length() > 0);
        Arrays.sort(files);

        GridView gridview = (GridView) findViewById(R.id.gridview);
        gridview.setAdapter(new ImageAdapter(this, files));
    }

}
