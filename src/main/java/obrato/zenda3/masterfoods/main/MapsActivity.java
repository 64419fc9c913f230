/*
 * Check-in screen for a point of sale not yet visited. PdvPicker stores the point's id in the
 * session under node_id and passes its planned position as the string extras INTENT_NODE_LATITUDE
 * and INTENT_NODE_LONGITUDE. No map is drawn: the screen shows the point's position and the
 * device's last known one. The check-in button takes the last fused location; a mocked one
 * schedules the fake check-in alert. The point is stamped with the check-in time and position,
 * the day's visit is stored, history event 8 is recorded and the point's data screen opens. With
 * no location a toast asks to try again and the screen stays.
 */
package obrato.zenda3.masterfoods.main;

import android.app.Activity;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;

import obrato.zenda3.masterfoods.database.DailyVisitsDbAdapter;
import obrato.zenda3.masterfoods.database.PDVDbAdapter;
import obrato.zenda3.masterfoods.database.UserHistoryDbAdapter;
import obrato.zenda3.masterfoods.helper.HistoryHelper;
import obrato.zenda3.masterfoods.user.SessionManager;
import obrato.zenda3.masterfoods.util.LocationUtils;
import obrato.zenda3.masterfoods.util.PhoneStateUtils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.logging.Level;
import java.util.logging.Logger;

public class MapsActivity extends Activity {

    FusedLocationProviderClient fusedLocationClient;

    private TextView txtNodePosition;
    private TextView txtDevicePosition;
    private Button btnCheckin;

    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        setContentView(R.layout.maps);
        fusedLocationClient = LocationServices.getFusedLocationProviderClient(this);

        txtNodePosition = (TextView) findViewById(R.id.txtNodePosition);
        txtDevicePosition = (TextView) findViewById(R.id.txtDevicePosition);
        btnCheckin = (Button) findViewById(R.id.btnCheckin);

        Intent intent = getIntent();
        txtNodePosition.setText("Punto de venta: " + intent.getStringExtra("INTENT_NODE_LATITUDE")
                + ", " + intent.getStringExtra("INTENT_NODE_LONGITUDE"));
        txtDevicePosition.setText("Su posición: no disponible");

        fusedLocationClient.getLastLocation()
                .addOnSuccessListener(new OnSuccessListener<Location>() {
                    @Override
                    public void onSuccess(Location location) {
                        if (location != null)
                            showDevicePosition(location);
                    }
                });

        btnCheckin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                doCheckin();
            }
        });
    }

    private void showDevicePosition(Location location) {
        txtDevicePosition.setText("Su posición: " + location.getLatitude() + ", " + location.getLongitude());
    }

    /**
     * Like PDVDataActivity.doCheckout, a success with a null location counts as no location.
     */
    public void doCheckin() {
        fusedLocationClient.getLastLocation()
                .addOnSuccessListener(new OnSuccessListener<Location>() {
                    @Override
                    public void onSuccess(Location location) {
                        if (location != null)
                            onCheckinLocationObtained(location);
                        else
                            Toast.makeText(MapsActivity.this, "No se pudo obtener su ubicación. Por favor intente nuevamente.", Toast.LENGTH_LONG).show();
                    }
                })
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(@NonNull Exception e) {
                        Toast.makeText(MapsActivity.this, "No se pudo obtener su ubicación. Por favor intente nuevamente.", Toast.LENGTH_LONG).show();
                    }
                });
    }

    /**
     * One Date gives every stamp: epoch milliseconds for checked_in_at (as checkout stamps
     * checked_out_at), yyyy-MM-dd and HH:mm:ss for the daily visit, and both together for the
     * alert.
     */
    private void onCheckinLocationObtained(Location location) {
        showDevicePosition(location);

        Date date = new Date();
        String nodeId = MainActivity.session.get(SessionManager.KEY_NODEID);
        String lat = String.valueOf(location.getLatitude());
        String lng = String.valueOf(location.getLongitude());
        boolean faked = PhoneStateUtils.isMockLocationOn(this, location);

        if (faked) {
            String dateTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", new Locale("es", "AR")).format(date);
            String apps = TextUtils.join(", ", PhoneStateUtils.getAppsWithMockLocationPermission(this));
            LocationUtils.scheduleFakeCheckInAlert(this, MainActivity.session.get(SessionManager.KEY_ID),
                    nodeId, dateTime, apps, true);
        }

        // The history event below takes its position from the session.
        MainActivity.session.set(SessionManager.KEY_LAT, lat);
        MainActivity.session.set(SessionManager.KEY_LNG, lng);

        PDVDbAdapter dba = new PDVDbAdapter(this);
        try {
            dba.open();
            dba.checkin(Integer.valueOf(nodeId), date.getTime(), lat, lng);
        } catch (Exception ex) {
            Logger.getLogger(MapsActivity.class.getName()).log(Level.SEVERE, null, ex);
            Toast.makeText(this, "Error al guardar el check-in", Toast.LENGTH_LONG).show();
            return;
        } finally {
            dba.close();
        }

        DailyVisitsDbAdapter dbDailyVisits = new DailyVisitsDbAdapter(this);
        dbDailyVisits.open();
        dbDailyVisits.insert(
                nodeId,
                new SimpleDateFormat("yyyy-MM-dd", new Locale("es", "AR")).format(date),
                new SimpleDateFormat("HH:mm:ss", new Locale("es", "AR")).format(date), // check in time as HH:MM:SS
                lat,
                lng,
                faked ? 1 : 0
        );
        dbDailyVisits.close();

        // 8: check-in at a point of sale (checkout records 9)
        HistoryHelper.registerEvent(this, UserHistoryDbAdapter.EVENT_CHECKIN_EN_PUNTO_DE_VENTA);

        startActivity(new Intent(this, PDVDataActivity.class));
        finish();
    }
}
