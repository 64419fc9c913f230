/*
 * Uploads a batch of photos one at a time and, if all succeed, starts a Transmit task for the same
 * node. Each image is stretched to 640 by 480 or 480 by 640, compressed as JPEG, Base64-encoded
 * and sent in a form post. doInBackground walks the source paths in step with the generated file
 * names. doUpload retries each image while the server answers with an error status, and marks it
 * uploaded in the image table once it succeeds. The first failure stops the batch, sets error and
 * shows an alert instead of transmitting.
 */
package obrato.zenda3.masterfoods.sync;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.Log;

import obrato.zenda3.masterfoods.database.ImagesDbAdapter;
import obrato.zenda3.masterfoods.main.Base64;
import obrato.zenda3.masterfoods.main.MainActivity;
import obrato.zenda3.masterfoods.main.R;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class Upload extends AsyncTask<String, String, String> {

    ProgressDialog dialog;
    public String responseString = null;
    public String error = null;
    String node_id = null;
    String message = "Sincronizando imágenes. Por favor espere...";
    String json = null;
    int progress = 0;

    private Context context;
    /**
     * Parallel to images_originals: entry i is the server file name for source path i, so this
     * list must be at least as long.
     */
    private ArrayList<String> images_genFilename;
    private ArrayList<String> images_originals;

    /**
     * Built once in the constructor with five-minute connect and socket timeouts, and reused by
     * every client that doUpload creates.
     */
    private HttpParams httpParameters;

    public Upload(Context ctx, String n_id, ArrayList<String> images_originals, ArrayList<String> images_generated
    ) {

        context = ctx;
        this.node_id = n_id;

        this.images_genFilename = images_generated;
        this.images_originals = images_originals;

        httpParameters = new BasicHttpParams();
        HttpConnectionParams.setConnectionTimeout(httpParameters, 300000);
        HttpConnectionParams.setSoTimeout(httpParameters, 300000);

        HttpClient httpclient = new DefaultHttpClient(httpParameters);

    }

    @Override
    protected String doInBackground(String... uri) {

        try {

            Log.i("IMAGE UPLOAD", "Preparando envío de imágenes");

            int index = 0;
            ArrayList<String> generated = new ArrayList<String>(this.images_originals.size());
            // Images are sent in order. The first exception ends the loop, so later images are not
            // tried in this run, while earlier ones stay marked as uploaded.
            for (String src : this.images_originals) {

                Log.i("IMAGE UPLOAD", "Subiendo imagen (" + src + ") como (" + this.images_genFilename.get(index) + ")");
                publishProgress("Subiendo imagen \"" + src + "\"");
                doUpload(src, this.images_genFilename.get(index));
                index++;

            }

            // This class never assigns responseString, so a successful run returns null;
            // onPostExecute decides from error instead.
            return responseString;

        } catch (Exception e) {

            Log.e("UPLOAD IMAGES", e.toString());

            // The detailed exception text only goes to the log; the user sees a general message.
            error = "Se produjo un error al enviar imágenes. Vuelva a intentarlo.";

            return error;

        }

    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();

        dialog = ProgressDialog.show(context, "Cargando...", message, true);

    }

    @Override
    protected void onPostExecute(String result) {

        dialog.dismiss();

        if (error != null && !error.equals("")) {

            AlertDialog.Builder builder = new AlertDialog.Builder(context);

            builder.setPositiveButton(context.getString(R.string.msg_ok_btn), null);
            builder.setMessage(error);

            builder.show();

        } else {

            // Runs the record transmission only after every image has uploaded, with the same
            // node_id.
            new Transmit(context, node_id).execute((String) null);

        }

    }

    @Override
    protected void onProgressUpdate(String... values) {

        dialog.setMessage(values[0]);

    }

    @Override
    protected void onCancelled() {

        dialog.dismiss();

        // On cancellation the notice is stored in the session under alert, where Transmit shows a
        // toast instead.
        MainActivity.session.set("alert", "No se ha podido completar la operación. Intente nuevamente.");

    }

    private void doUpload(String src, String generatedFileName) throws Exception {

        // Removes every "/mnt" substring, so /mnt/sdcard/img.jpg becomes /sdcard/img.jpg.
        String filepath = src.replace("/mnt", "");

        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = 4;

        Bitmap bitmap;

        try {

            bitmap = BitmapFactory.decodeFile(filepath, options);

        } catch (Exception e) {

            Log.e("ERROR", e.toString());

            throw new Exception("Se ha detectado un error con una de las imágenes cargadas.");

        }


        Bitmap bm;
        // Orientation chooses the target size: landscape becomes 640x480, and portrait or square
        // becomes 480x640. The aspect ratio is not kept, so a 1000x500 photo is stretched to
        // 640x480.
        if (bitmap.getWidth() > bitmap.getHeight()) {

            bm = Bitmap.createScaledBitmap(bitmap, 640, 480, true);

        } else {

            bm = Bitmap.createScaledBitmap(bitmap, 480, 640, true);

        }


        ByteArrayOutputStream bao = new ByteArrayOutputStream();

        // Compresses as JPEG at quality 90, then encodes to Base64 text so the image fits in a
        // URL-encoded form field.
        bm.compress(Bitmap.CompressFormat.JPEG, 90, bao); //bm is the bitmap object

        byte[] ba = bao.toByteArray();

        String ba1 = Base64.encodeBytes(ba);


        ArrayList<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();

        nameValuePairs.add(new BasicNameValuePair("image", ba1));
        nameValuePairs.add(new BasicNameValuePair("filename", generatedFileName));

        // Trying to send image up to 15 times, in case of server error
        int attempts = 0;

        boolean has_error = false;

        // Only responses with status 300 or higher count as attempts, up to 15. An IOException
        // from execute leaves the method at once without retrying.
        while (!(attempts == 15)) {

            Log.i("UPLOAD IMAGES", "Intento nro: " + String.valueOf(attempts));

            // Each attempt uses a new client and a new post, both sharing the five-minute
            // timeouts.
            HttpClient httpclient = new DefaultHttpClient(httpParameters);
            HttpPost httppost = new HttpPost(context.getString(R.string.url_handle_upload));
            httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));

            HttpResponse response = httpclient.execute(httppost);
            HttpEntity entity = response.getEntity();
            httpclient.getConnectionManager().shutdown();

            if (response.getStatusLine().getStatusCode() >= 300) {

                attempts += 1;
                has_error = true;

            } else {

                // When the status is below 300, the image is marked uploaded by its source path,
                // the bitmaps are released and the loop ends with has_error false.
                has_error = false;

                entity.getContent();

                Log.i("Upload Image", "Conectando a: " + context.getString(R.string.url_handle_upload));
                Log.i("Upload Image", "Subiendo imagen " + generatedFileName);

                ImagesDbAdapter dba = new ImagesDbAdapter(context);

                try {

                    dba.open();
                    dba.setUploaded(src);


                } catch (Exception ex) {

                    throw ex;

                } finally {

                    dba.close();

                    bm.recycle();
                    bitmap.recycle();
                    bao.flush();

                }

                break;

            }

        }

        // has_error is still true only when all 15 attempts got an error status.
        if (has_error) {

            throw new Exception("Error al subir imagen (" + src + ")");

        }

    }

}
