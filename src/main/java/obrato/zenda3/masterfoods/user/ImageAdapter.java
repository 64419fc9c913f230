/*
 * Grid adapter of the gallery: one square ImageView per photo file, each decoded scaled down to
 * about the cell size so that a folder of full-size photos fits in memory.
 */
package obrato.zenda3.masterfoods.user;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import java.io.File;

public class ImageAdapter extends BaseAdapter {

    private Context context;
    private File[] files;
    // cell size in pixels: the 100dp column width of the gallery layout
    private int size;

    public ImageAdapter(Context context, File[] files) {
        this.context = context;
        this.files = files;
        this.size = (int) (100 * context.getResources().getDisplayMetrics().density);
    }

    public int getCount() {
        return files.length;
    }

    public Object getItem(int position) {
        return files[position];
    }

    public long getItemId(int position) {
        return position;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        ImageView imageView;
        if (convertView == null) {
            imageView = new ImageView(context);
            imageView.setLayoutParams(new GridView.LayoutParams(size, size));
            imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        } else {
            imageView = (ImageView) convertView;
        }

        // First the size only, then the picture sampled down by a power of two near the cell size.
        String path = files[position].getPath();
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        int sample = 1;
        while (options.outWidth / (sample * 2) >= size && options.outHeight / (sample * 2) >= size) {
            sample *= 2;
        }
        options.inJustDecodeBounds = false;
        options.inSampleSize = sample;
        imageView.setImageBitmap(BitmapFactory.decodeFile(path, options));

        return imageView;
    }
}
