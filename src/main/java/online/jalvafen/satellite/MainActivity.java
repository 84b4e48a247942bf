/*
 * The launcher screen. It stores the device token and device id that the backend issued, sends
 * TelemetryService its actions, asks for the permissions the service checks and shows the
 * service's static status, refreshed once a second while the screen is visible.
 */
package online.jalvafen.satellite;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Arrays;

/**
 * The refresh loop and its handler use the main looper, so showStatus always runs on the UI
 * thread, even though it reads the service's static fields.
 */
public final class MainActivity extends Activity {
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Each run schedules the next one 1000 ms later, so a single post keeps the loop going. Only
     * removeCallbacks in onPause ends it.
     */
    private final Runnable refresh = new Runnable() {
        @Override public void run() { showStatus(); handler.postDelayed(this, 1000); }
    };
    private TextView status;

    @Override protected void onCreate(Bundle state) {
        super.onCreate(state);
        setContentView(R.layout.activity_main);
        status = findViewById(R.id.status);
        // The fields are read inside the click lambda, so Save stores whatever the fields hold at
        // the moment of the press, not at creation.
        EditText token = findViewById(R.id.token), deviceId = findViewById(R.id.device_id);
        findViewById(R.id.save).setOnClickListener(v -> save(token.getText().toString(), deviceId.getText().toString()));
        findViewById(R.id.start).setOnClickListener(v -> send("START"));
        findViewById(R.id.relay).setOnClickListener(v -> send("RELAY"));
        findViewById(R.id.camera_on).setOnClickListener(v -> send("CAMERA_ON"));
        findViewById(R.id.camera_off).setOnClickListener(v -> send("CAMERA_OFF"));
        // The other actions use startForegroundService, which obliges the service to call
        // startForeground soon after. STOP uses plain startService, which carries no such
        // obligation.
        findViewById(R.id.stop).setOnClickListener(v -> startService(new Intent(this, TelemetryService.class).setAction("STOP")));
        // Notifications need a runtime permission only from API 33 on, so older versions skip the last.
        String[] wanted = {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.CAMERA, Manifest.permission.POST_NOTIFICATIONS};
        // Arrays.copyOf keeps only a prefix of the array, so POST_NOTIFICATIONS must stay the last
        // entry for the pre-33 cut to drop exactly that one.
        requestPermissions(Build.VERSION.SDK_INT >= 33 ? wanted : Arrays.copyOf(wanted, 3), 1);
    }

    /**
     * Posting without a delay makes the first refresh happen on the next main-loop turn, so the
     * status is current as soon as the screen returns.
     */
    @Override protected void onResume() { super.onResume(); handler.post(refresh); }
    /**
     * Callbacks are removed before super.onPause, so no tick runs against a paused screen. A later
     * onResume starts exactly one loop again.
     */
    @Override protected void onPause() { handler.removeCallbacks(refresh); super.onPause(); }

    private void send(String action) { startForegroundService(new Intent(this, TelemetryService.class).setAction(action)); }

    private void save(String token, String deviceId) {
        // If either field is empty, nothing is stored, not even the filled field.
        if (token.isEmpty() || deviceId.isEmpty()) { Toast.makeText(this, "Enter both the device token and the device id", Toast.LENGTH_LONG).show(); return; }
        try {
            // The two puts are separate. If the second one throws, the token stays stored without
            // a device id, and the Paired line then reads no, because it needs both keys.
            PrivateStore.put(this, "token", token);
            PrivateStore.put(this, "deviceId", deviceId);
            Toast.makeText(this, "Paired", Toast.LENGTH_SHORT).show();
        } catch (Exception e) {
            Log.w("JalvafenRelay", "Could not store the pairing", e);
            Toast.makeText(this, "Could not store the pairing", Toast.LENGTH_LONG).show();
        }
        // Refreshes at once, after success or failure, so the Paired line does not wait for the
        // next one-second tick.
        showStatus();
    }

    /**
     * Every line comes from TelemetryService's static fields in this process. The update line is
     * added only when ReleaseUpdates.available() returns an update. Otherwise nothing is appended.
     */
    private void showStatus() {
        ReleaseUpdates.Update update = ReleaseUpdates.available();
        status.setText("Running: " + yes(TelemetryService.running)
            + "\nConnected: " + yes(TelemetryService.connected)
            + "\nCamera: " + (TelemetryService.cameraActive ? "on" : "off")
            + "\nGPS: " + TelemetryService.gpsStatus
            + "\nPending samples: " + TelemetryService.pendingSamples
            + "\nDropped samples: " + TelemetryService.droppedSamples
            + "\nPlan required: " + yes(TelemetryService.planRequired)
            + "\nQueue error: " + yes(TelemetryService.queueError)
            + "\nPaired: " + yes(PrivateStore.has(this, "token") && PrivateStore.has(this, "deviceId"))
            + (update == null ? "" : "\nUpdate available: " + update.version));
    }

    private static String yes(boolean value) { return value ? "yes" : "no"; }
}
