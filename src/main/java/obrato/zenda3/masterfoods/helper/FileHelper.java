/*
 * Keeps the app's photos in one folder, the app's own picture folder on external storage.
 * getFilePath gives that folder, creating it when missing; getTempFile names a new file there for
 * the user and the moment, which the camera writes into or a gallery image is copied to; and
 * saveImageFromBitmap writes a bitmap into such a file as JPEG. The photo's file name is what the
 * form button shows, and SaveForm finds the file again under getFilePath by that name.
 */
package obrato.zenda3.masterfoods.helper;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class FileHelper {

    /**
     * Carpeta de imágenes de la app; se crea si no existe
     *
     * @param context contexto de la app
     * @return ruta de la carpeta
     */
    public static String getFilePath(Context context) {
        File dir = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return dir.getPath();
    }

    /**
     * Nuevo archivo en la carpeta de imágenes, nombrado por usuario y fecha y hora
     *
     * @param context contexto de la app
     * @param userId  id del usuario
     * @return archivo (aún no escrito)
     */
    public static File getTempFile(Context context, String userId) {
        String moment = new SimpleDateFormat("yyyyMMdd_HHmmss_SSS").format(new Date());
        return new File(getFilePath(context), "IMG_" + userId + "_" + moment + ".jpg");
    }

    /**
     * Guarda el bitmap en el archivo como JPEG
     *
     * @param context contexto de la app
     * @param bitmap  imagen
     * @param file    archivo de destino
     */
    public static void saveImageFromBitmap(Context context, Bitmap bitmap, File file) throws IOException {
        FileOutputStream out = new FileOutputStream(file);
        try {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        } finally {
            out.close();
        }
    }
}
