/*
 * End-to-end tests that drive the app as a user would: each one builds a fresh Phone, presses
 * MainActivity's buttons, and advances simulated time while the sensors report. It then checks
 * what the shared test backend BACKEND recorded (frames, stills, close codes, stop notices,
 * sockets) and the status fields TelemetryService exposes. BACKEND is static and shared by every
 * test, so each test depends on Phone's constructor resetting it and on tearDown ending the
 * service and any pending update check before the next test starts.
 */
package online.jalvafen.satellite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static online.jalvafen.satellite.Phone.BACKEND;

import android.app.NotificationManager;
import android.hardware.camera2.CameraManager;
import android.os.Handler;
import android.widget.TextView;

import java.util.Set;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCameraManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** One test a job of the app, run as its user runs it: through MainActivity and the service. */
@RunWith(RobolectricTestRunner.class)
public class JobsTest {
    private Phone phone;

    @Before public void setUp() { phone = new Phone(); }
    /**
     * close destroys the service if it still runs and waits for the update client's calls to end,
     * so no request from this test reaches BACKEND during the next one.
     */
    @After public void tearDown() { phone.close(); }

    @Test public void pairingStoresTheTokenAndDeviceIdEncryptedAndRefusesAnEmptyField() {
        // An empty token is refused even though the device-id field holds phone-1. The next
        // assertion shows that neither value was stored.
        phone.pair("", true);
        assertEquals("Enter both the device token and the device id", ShadowToast.getTextOfLatestToast());
        assertFalse(PrivateStore.has(phone.app, "deviceId"));
        phone.pair("token-1", true);
        assertEquals("token-1", PrivateStore.get(phone.app, "token"));
        assertEquals("phone-1", PrivateStore.get(phone.app, "deviceId"));
        // Reads the raw preference PrivateStore writes to. The plaintext token must not appear in
        // it, which shows the stored value is encrypted.
        assertFalse(phone.app.getSharedPreferences("private", 0).getString("token", "").contains("token-1"));
    }

    @Test public void startShipsSamplesOverTheSocketAndEachAckRemovesThem() throws Exception {
        phone.pair("token-1", true).press(R.id.start);
        phone.fix(35.7, 51.4, System.currentTimeMillis());
        // Waits for at least 20 frames and a live socket, so acknowledgements have had time to
        // arrive before the queue is checked.
        assertTrue(phone.until(() -> BACKEND.frames.size() >= 20 && TelemetryService.connected, 10_000));
        var frame = BACKEND.frames.get(BACKEND.frames.size() - 1);
        for (var field : new String[]{"accel", "gyro", "mag", "q", "gps", "battery", "screenAngle"}) assertFalse(field, frame.isNull(field));
        assertEquals("fix", frame.getString("gpsStatus"));
        // The sticky battery broadcast from Phone carries level 57 on scale 100, so the frame
        // reports 57 / 100 = 0.57.
        assertEquals(0.57, frame.getDouble("battery"), 1e-9);
        assertTrue(BACKEND.stops.isEmpty());
        // Acknowledged rows are removed as they are confirmed, so what remains stays below one
        // batch.
        assertTrue(phone.queued() < TelemetryOutbox.BATCH_SIZE);
    }

    @Test public void samplesGoOverHttpWhileTheSocketIsDownAndStopSendsTheStopNotice() {
        BACKEND.socketsDown = true;
        phone.pair("token-1", true).press(R.id.start);
        assertTrue(phone.until(() -> BACKEND.frames.size() >= 10, 10_000));
        // Frames arrived while no socket was ever opened, so they went over HTTP.
        assertTrue(BACKEND.sockets.isEmpty());
        phone.press(R.id.stop);
        // Phone.settle destroys the service once it has stopped itself, which leaves the
        // controller null.
        assertNull(phone.service);
        assertTrue(phone.until(() -> BACKEND.stops.contains("token-1"), 5_000));
    }

    @Test public void relayModeSamplesEvery200MsWithTheCameraOff() throws Exception {
        // The camera is switched on before relay mode, so the last frame's cameraEnabled being
        // false shows that relay mode turns the camera off.
        phone.pair("token-1", true).press(R.id.start).press(R.id.camera_on).press(R.id.relay);
        phone.run(2_000);
        phone.press(R.id.stop);
        // Relay frames are counted both at the backend and in the local outbox, because frames
        // queued but not yet sent when stop was pressed still count as sampled.
        long relayFrames = BACKEND.frames.stream().filter(f -> f.optBoolean("relay")).count();
        try (var outbox = new TelemetryOutbox(phone.app)) {
            var queued = outbox.pending("phone-1");
            for (int i = 0; i < queued.length(); i++) if (queued.getJSONObject(i).getBoolean("relay")) relayFrames++;
        }
        // At one sample per 200 ms, 2 s gives 10 frames. The range of 6 to 11 allows for
        // scheduling slack in simulated time.
        assertTrue(relayFrames + " relay frames in 2 s", relayFrames >= 6 && relayFrames <= 11);
        assertFalse(BACKEND.frames.get(BACKEND.frames.size() - 1).getBoolean("cameraEnabled"));
        assertFalse(TelemetryService.cameraActive);
    }

    @Test public void cameraModeSendsRearCameraStillsWithTheirPoseUntilTurnedOff() throws Exception {
        phone.pair("token-1", true).press(R.id.start);
        var cameraThread = shadowOf(((Handler) ReflectionHelpers.getField(phone.service.get(), "cameraHandler")).getLooper());
        // Pausing the camera looper lets both camera_on presses land before either is handled. The
        // check on created cameras then shows that a repeated press opens the camera only once.
        cameraThread.pause();
        phone.press(R.id.camera_on).press(R.id.camera_on);
        cameraThread.unPause();
        assertTrue(phone.until(() -> BACKEND.stills.size() >= 2, 15_000));
        assertEquals(1, ((Set<?>) ReflectionHelpers.getStaticField(ShadowCameraManager.class, "createdCameras")).size());
        // A simulated disconnect must clear cameraActive. The following camera_on shows that the
        // camera can be opened again after it.
        shadowOf(phone.app.getSystemService(CameraManager.class)).triggerDisconnect();
        phone.run(300);
        assertFalse(TelemetryService.cameraActive);
        BACKEND.stills.clear();
        assertTrue(phone.press(R.id.camera_on).until(() -> BACKEND.stills.size() >= 2, 15_000));
        var still = BACKEND.stills.get(0);
        assertEquals("camera", still.getString("type"));
        assertEquals(4, still.getJSONArray("q").length());
        assertEquals(480, still.getInt("width"));
        assertEquals(640, still.getInt("height"));
        assertTrue(TelemetryService.cameraActive);
        phone.press(R.id.camera_off);
        // The 500 ms allow for stills already in flight when the camera is turned off. No new
        // stills may arrive in the 3 s after that.
        phone.run(500);
        int stills = BACKEND.stills.size();
        phone.run(3_000);
        assertFalse(TelemetryService.cameraActive);
        assertEquals(stills, BACKEND.stills.size());
    }

    @Test public void theNotificationsStopActionClosesTheSocketWith1000AndEndsTheService() throws Exception {
        phone.pair("token-1", true).press(R.id.start);
        assertTrue(phone.until(() -> TelemetryService.connected, 10_000));
        // The first action of the last foreground notification is the stop action. deliver() then
        // passes the resulting intent to the service.
        shadowOf(phone.service.get()).getLastForegroundNotification().actions[0].actionIntent.send();
        phone.deliver();
        assertNull(phone.service);
        assertFalse(TelemetryService.running);
        assertTrue(phone.until(() -> BACKEND.closes.contains(1000), 5_000));
    }

    @Test public void closeCode4001WipesThePairingAndTheDevicesQueue() {
        // A null plan leaves the token out of BACKEND.tokens, so the backend does not know it.
        phone.pair("token-unknown", null).press(R.id.start);
        assertTrue(phone.until(() -> phone.service == null, 10_000));
        assertFalse(PrivateStore.has(phone.app, "token"));
        assertFalse(PrivateStore.has(phone.app, "deviceId"));
        // The outbox rows for phone-1 are deleted along with the pairing, not just left unsent.
        assertEquals(0, phone.queued());
    }

    @Test public void aRequiredPlanStopsTheServiceByClose4003AndByHttp403() {
        phone.pair("token-free", false).press(R.id.start);
        assertTrue(phone.until(() -> phone.service == null, 10_000));
        assertTrue(TelemetryService.planRequired);
        assertTrue(BACKEND.closes.contains(4003));
        // The flag is reset by hand, so the second half proves that the HTTP path sets it on its
        // own.
        TelemetryService.planRequired = false;
        BACKEND.socketsDown = true;
        phone.press(R.id.start);
        assertTrue(phone.until(() -> phone.service == null, 10_000));
        assertTrue(TelemetryService.planRequired);
        // Unlike the unknown-token case, a required plan keeps the stored pairing.
        assertTrue(PrivateStore.has(phone.app, "token"));
    }

    @Test public void aNewerReleaseIsAnnouncedByANotificationLinkingToItsApk() {
        BACKEND.versionCode = 2; BACKEND.version = "1.1";
        phone.pair("token-1", true).press(R.id.start);
        var notifications = shadowOf(phone.app.getSystemService(NotificationManager.class));
        assertTrue(phone.until(() -> notifications.getNotification(42) != null, 10_000));
        var link = shadowOf(notifications.getNotification(42).contentIntent).getSavedIntent().getData();
        // The link is the updates origin that Phone sets as a system property, plus the APK path
        // carrying the newer versionCode 2.
        assertEquals(System.getProperty("jalvafen.updates") + "/download/app.apk?versionCode=2", link.toString());
        assertEquals("1.1", ReleaseUpdates.available().version);
    }

    @Test public void theScreenShowsTheRelaysStatus() {
        BACKEND.versionCode = 2; BACKEND.version = "1.1";
        TextView status = phone.screen.get().findViewById(R.id.status);
        // One second lets the refresh loop run at least once before pairing, so the initial "no"
        // values are shown.
        phone.run(1_000);
        assertTrue(status.getText().toString(), status.getText().toString().contains("Running: no") && status.getText().toString().contains("Paired: no"));
        phone.pair("token-1", true).press(R.id.start);
        assertTrue(phone.until(() -> status.getText().toString().contains("Connected: yes") && status.getText().toString().contains("Update available: 1.1"), 10_000));
        var text = status.getText().toString();
        // "Pending samples: " checks only the label, since the count varies. The GPS line stays
        // waiting_for_fix because this test sends no location fix.
        for (var line : new String[]{"Running: yes", "Camera: off", "GPS: waiting_for_fix", "Pending samples: ", "Dropped samples: 0", "Plan required: no", "Queue error: no", "Paired: yes"}) {
            assertTrue(text, text.contains(line));
        }
    }

    @Test public void framesQueuedBeforeARestartAreSentAfterIt() throws Exception {
        // With the socket down and HTTP busy, nothing can be delivered, so every sample from the
        // first run stays queued across the stop.
        BACKEND.socketsDown = true; BACKEND.busy = true;
        phone.pair("token-1", true).press(R.id.start);
        phone.run(1_500);
        phone.press(R.id.stop);
        assertTrue(phone.queued() >= 10);
        assertTrue(BACKEND.frames.isEmpty());
        BACKEND.socketsDown = false; BACKEND.busy = false;
        phone.press(R.id.start);
        assertTrue(phone.until(() -> !BACKEND.frames.isEmpty(), 10_000));
        // After the restart, the oldest queued frame is sent first with seq 1, so the queue and
        // its numbering survive the service restart.
        assertEquals(1, BACKEND.frames.get(0).getLong("seq"));
    }
}
