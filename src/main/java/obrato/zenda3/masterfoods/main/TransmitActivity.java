/*
 * Shows a table of points of sale that have a checkout time and lets the user send one of them, or
 * all of them at once. onCreate loads the list from the database through loadPdvs, then loadData
 * builds one clickable row for each eligible entry. The options menu reads the same list to decide
 * whether the transmit-all item appears. Tapping a row asks for confirmation and, when a connected
 * network exists, starts a ProcessImages task for that entry's id.
 */
package obrato.zenda3.masterfoods.main;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import obrato.zenda3.masterfoods.database.PDVDbAdapter;
import obrato.zenda3.masterfoods.model.Pdv;
import obrato.zenda3.masterfoods.sync.ProcessImages;
import obrato.zenda3.masterfoods.sync.Transmit;

import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

public class TransmitActivity extends Activity {

    /**
     * The adapter is opened and closed around each read in loadPdvs rather than held open.
     */
    private PDVDbAdapter dba = new PDVDbAdapter(this);
    /**
     * Filled by loadPdvs in onCreate; loadData and showTransmitAllOption both read it, so they
     * need a successful load first.
     */
    private ArrayList<Pdv> pdvs;

    /**
     * Every row shares this one builder; each click resets its message and buttons before showing,
     * so the OK listener always belongs to the row tapped last.
     */
    AlertDialog.Builder builder;

    LinearLayout ll;

    TableLayout tl;

    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);

        setContentView(R.layout.select_params);

        setTitle("¿Qué punto de venta desea tranmisitr?");

        builder = new AlertDialog.Builder(this);

        ll = (LinearLayout) findViewById(R.id.layoutForm);

        tl = new TableLayout(this);

        tl.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.FILL_PARENT,
                ViewGroup.LayoutParams.FILL_PARENT));

        tl.setColumnStretchable(2, true);

        TextView txt = new TextView(this);

        txt.setText("Seleccione el punto de venta que desea transmitir. Al finalizar la transmisión, el punto de venta seleccionado se eliminará automáticamente del equipo. Tome nota del código de transmisión.");

        txt.setPadding(20, 20, 20, 20);

        txt.setTextColor(Color.BLACK);

        ll.addView(txt);

        // Order matters: loadData walks the list that loadPdvs fills, and the table is attached
        // only once its rows exist. Any failure shows a message and closes the screen instead of
        // leaving an empty table.
        try {
            loadPdvs();

            loadData();

            ll.addView(tl);
        } catch (Exception e) {
            e.printStackTrace();

            Toast.makeText(this, "No se pudo cargar datos de puntos de venta", Toast.LENGTH_LONG).show();
            this.finish();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_transmit, menu);

        MenuItem transmitAll = menu.findItem(R.id.menu_btn_transmit_all);

        transmitAll.setVisible(showTransmitAllOption());

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_btn_transmit_all:
                // Runs the task with a null second argument and a single null parameter; the
                // handler returns true for every item.
                new Transmit(this, null).execute(new String[]{null});
                break;
        }

        return true;
    }

    private void loadPdvs() throws Exception {
        // The finally block closes the adapter whether the fetch succeeds or throws; the error is
        // logged and rethrown so onCreate can show its message.
        try {
            dba.open();

            this.pdvs = dba.fetchAllCompletos();
        } catch (Exception e) {
            Logger.getLogger(TransmitActivity.class.getName()).log(Level.SEVERE, null, e);
            throw e;
        } finally {
            dba.close();
        }
    }

    private void loadData() {
        for (final Pdv item : this.pdvs) {
            // Entries with no checkout time get no row, so only finished visits are offered.
            if (item.checked_out_at == null) continue;

            TableRow tr = new TableRow(this);

            tr.setPadding(15, 0, 15, 0);

            tr.setVerticalGravity(Gravity.CENTER_VERTICAL);

            tr.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

            ImageButton itemImg = new ImageButton(this);

            itemImg.setBackgroundDrawable(getResources().getDrawable(
                    R.drawable.ico_transmit));

            itemImg.setPadding(0, 10, 10, 0);

            tr.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    builder.setMessage(getString(R.string.msg_transmit_confirm));
                    builder.setNegativeButton(getString(R.string.msg_cancel_btn), null);
                    builder.setPositiveButton(getString(R.string.msg_ok_btn), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Without a connected network only a toast appears and nothing is
                            // sent.
                            if (isNetworkAvailable()) {
                                new ProcessImages(TransmitActivity.this, item.id).execute(new String[]{null});
                            } else {
                                Toast.makeText(TransmitActivity.this, "No posee suficiente cobertura de datos", Toast.LENGTH_LONG).show();
                            }
                        }
                    });

                    builder.show();
                }
            });

            tr.addView(itemImg);

            TextView pdv = new TextView(this);

            pdv.setText(item.direccion + " (" + item.localidad + ")");

            pdv.setSingleLine(false);

            pdv.setTextColor(getResources().getColor(R.color.black));

            tr.addView(pdv);

            tl.addView(tr, new TableLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }
    }

    /**
     * True only when an active network exists and reports itself connected; a null active network
     * counts as none.
     */
    public boolean isNetworkAvailable() {
        ConnectivityManager cm =
                (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo networkInfo = cm.getActiveNetworkInfo();

        return (networkInfo != null && networkInfo.isConnected());
    }

    /**
     * Hidden for lists under ten entries; otherwise shown unless some name contains exactly
     * "barrido", and the scan stops at the first match. Example: with twelve entries and the third
     * one matching, i ends at 3 and the result is false.
     */
    private boolean showTransmitAllOption() {
        if (this.pdvs.size() < 10) return false;

        int i = 0;

        boolean foundBarrido = false;

        while (i < this.pdvs.size() && !foundBarrido) {
            foundBarrido = this.pdvs.get(i).nombre.contains("barrido");

            i++;
        }

        return !foundBarrido;
    }
}
