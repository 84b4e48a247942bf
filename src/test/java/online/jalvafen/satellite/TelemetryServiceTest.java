/*
 * Tests TelemetryService's rules through a full Phone: how sensor vectors go into a frame, how GPS
 * status moves between fix, waiting, services-off and permission-required, reconnecting after the
 * backend closes the socket, and retrying HTTP batches while the backend is busy. One test instead
 * builds the service bare and sets its outbox, device id, stream and sentThrough by reflection. It
 * then calls the private acknowledge method to check which acknowledgements delete rows.
 */
package online.jalvafen.satellite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static online.jalvafen.satellite.Phone.BACKEND;

import android.Manifest;
import android.location.LocationManager;

import java.time.Duration;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/** The rules under the relay: what a sample holds, GPS status, acks, reconnects and HTTP retries. */
@RunWith(RobolectricTestRunner.class)
public class TelemetryServiceTest {
    private Phone phone;

    @Before public void setUp() { phone = new Phone(); }
    @After public void tearDown() { phone.close(); }

    @Test public void outOfRangeOrNonFiniteVectorsAreSentAsNullWhole() throws Exception {
        // An accelerometer reading of 3,000 is taken as out of range and a NaN gyro component as
        // non-finite. Either makes its whole vector null, while the magnetometer still sends its 3
        // values.
        phone.accel = new float[]{3_000, 0, 0};
        phone.gyro = new float[]{0, Float.NaN, 0};
        phone.pair("token-1", true).press(R.id.start);
        assertTrue(phone.until(() -> BACKEND.frames.size() >= 5, 10_000));
        var frame = BACKEND.frames.get(4);
        assertTrue(frame.isNull("accel"));
        assertTrue(frame.isNull("gyro"));
        assertEquals(3, frame.getJSONArray("mag").length());
    }

    @Test public void gpsStatusFollowsPermissionServicesAndTheFixsAge() throws Exception {
        phone.pair("token-1", true).press(R.id.start);
        assertTrue(phone.until(() -> "waiting_for_fix".equals(TelemetryService.gpsStatus) && BACKEND.frames.size() > 2, 5_000));
        long wall = System.currentTimeMillis();
        // The fix carries a wall time a minute in the past but an elapsed-realtime stamp of now.
        // The sent time lands within 5 s of now, so the fix is dated by its elapsed-realtime age,
        // not by its wall time.
        phone.fix(35.7, 51.4, wall - 60_000);
        assertTrue(phone.until(() -> BACKEND.frames.stream().anyMatch(f -> !f.isNull("gps")), 5_000));
        JSONObject gps = BACKEND.frames.stream().filter(f -> !f.isNull("gps")).findFirst().get().getJSONObject("gps");
        assertEquals(35.7, gps.getDouble("lat"), 1e-9);
        assertTrue("fix time corrected to its age", Math.abs(gps.getLong("at") - wall) < 5_000);
        assertEquals("fix", TelemetryService.gpsStatus);
        // 31 s later the same fix no longer counts, and the status falls back to waiting_for_fix.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(31));
        assertTrue(phone.until(() -> "waiting_for_fix".equals(TelemetryService.gpsStatus), 2_000));
        shadowOf(phone.app.getSystemService(LocationManager.class)).setLocationEnabled(false);
        assertTrue(phone.until(() -> "services_off".equals(TelemetryService.gpsStatus), 3_000));
        // Location stays disabled here, so reaching permission_required shows that the permission
        // check wins over services_off.
        shadowOf(phone.app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        assertTrue(phone.until(() -> "permission_required".equals(TelemetryService.gpsStatus), 2_000));
    }

    @Test public void anAckForAnotherStreamOrAnOlderSeqIsIgnored() throws Exception {
        // Built without a start command, so no socket or sampling runs while the fields are set by
        // reflection.
        var service = Robolectric.buildService(TelemetryService.class).create().get();
        try (var outbox = new TelemetryOutbox(phone.app)) {
            for (int i = 0; i < 5; i++) outbox.add("phone-1", 1, new JSONObject());
            ReflectionHelpers.setField(service, "outbox", outbox);
            ReflectionHelpers.setField(service, "deviceId", "phone-1");
            ReflectionHelpers.setField(service, "stream", "s1");
            ReflectionHelpers.setField(service, "sentThrough", 5L);
            // A different stream, a seq of 4 below sentThrough 5, and a wrong type must each
            // return false and delete nothing.
            for (var ack : new String[]{"{\"type\":\"telemetry_ack\",\"stream\":\"s2\",\"seq\":5}", "{\"type\":\"telemetry_ack\",\"stream\":\"s1\",\"seq\":4}", "{\"type\":\"other\",\"stream\":\"s1\",\"seq\":5}"}) {
                assertFalse(ack, ReflectionHelpers.callInstanceMethod(service, "acknowledge", ClassParameter.from(String.class, ack)));
                assertEquals(5, outbox.count("phone-1"));
            }
            // Only an acknowledgement matching the stream, type and sentThrough deletes rows, and
            // it deletes all 5.
            assertTrue(ReflectionHelpers.callInstanceMethod(service, "acknowledge", ClassParameter.from(String.class, "{\"type\":\"telemetry_ack\",\"stream\":\"s1\",\"seq\":5}")));
            assertEquals(0, outbox.count("phone-1"));
        }
    }

    @Test public void theSocketReconnectsAfterTheBackendDropsIt() {
        phone.pair("token-1", true).press(R.id.start);
        assertTrue(phone.until(() -> TelemetryService.connected, 5_000));
        // The backend closes the socket with code 1012. A second socket must open, and frames must
        // keep flowing, more than 10 of them, without the service stopping.
        BACKEND.sockets.get(0).close(1012, "Restarting");
        assertTrue(phone.until(() -> BACKEND.sockets.size() == 2, 5_000));
        int frames = BACKEND.frames.size();
        assertTrue(phone.until(() -> BACKEND.frames.size() > frames + 10, 5_000));
        assertNotNull(phone.service);
    }

    @Test public void aBusyBackendLeavesTheBatchForALaterRetry() throws Exception {
        BACKEND.socketsDown = true; BACKEND.busy = true;
        phone.pair("token-1", true).press(R.id.start);
        // With the socket down and HTTP busy, 3 s of sampling give at least 20 pending rows and
        // nothing delivered.
        phone.run(3_000);
        assertTrue(BACKEND.frames.isEmpty());
        assertTrue(TelemetryService.pendingSamples >= 20);
        BACKEND.busy = false;
        assertTrue(phone.until(() -> !BACKEND.frames.isEmpty(), 5_000));
        assertEquals(1, BACKEND.frames.get(0).getLong("seq"));
        // Once the backend is free, delivery resumes from seq 1. A busy reply does not set
        // planRequired, unlike a 403.
        assertFalse(TelemetryService.planRequired);
    }
}
