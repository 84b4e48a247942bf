package online.jalvafen.satellite;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.BatteryManager;
import android.os.Looper;
import android.os.SystemClock;
import android.widget.EditText;

import java.io.IOException;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.util.ReflectionHelpers;

import okhttp3.OkHttpClient;

import standin.AndroidKeyStoreProvider;
import standin.Backend;
import standin.RearCamera;

/**
 * The app on a phone as Robolectric hosts it: keystore, sensors, location, battery and rear camera
 * in place, MainActivity on screen, and the intents it sends delivered to TelemetryService as the
 * system would, against one backend stand-in for the whole test run.
 */
final class Phone {
    static final Backend BACKEND = new Backend();
    static {
        try {
            var origin = BACKEND.start(0);
            System.setProperty("jalvafen.api", origin);
            System.setProperty("jalvafen.updates", origin);
        } catch (IOException e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    final Application app = RuntimeEnvironment.getApplication();
    final SensorManager sensors = app.getSystemService(SensorManager.class);
    final ActivityController<MainActivity> screen;
    ServiceController<TelemetryService> service;
    float[] accel = {0.1f, 0.2f, 9.8f}, gyro = {0.01f, 0.02f, 0.03f};

    Phone() {
        AndroidKeyStoreProvider.install();
        BACKEND.tokens.clear(); BACKEND.frames.clear(); BACKEND.stills.clear(); BACKEND.closes.clear(); BACKEND.stops.clear(); BACKEND.sockets.clear();
        BACKEND.socketsDown = false; BACKEND.busy = false; BACKEND.versionCode = 1; BACKEND.version = "1.0"; BACKEND.packageName = app.getPackageName(); BACKEND.minSdk = 26;
        TelemetryService.planRequired = false;
        ReflectionHelpers.setStaticField(ReleaseUpdates.class, "available", null);
        ReflectionHelpers.setStaticField(ReleaseUpdates.class, "nextCheck", 0L);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.CAMERA, Manifest.permission.POST_NOTIFICATIONS);
        for (int type : new int[]{Sensor.TYPE_ACCELEROMETER, Sensor.TYPE_GYROSCOPE, Sensor.TYPE_MAGNETIC_FIELD, Sensor.TYPE_ROTATION_VECTOR}) {
            shadowOf(sensors).addSensor(ShadowSensor.newInstance(type));
        }
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 57).putExtra(BatteryManager.EXTRA_SCALE, 100));
        RearCamera.install(app);
        screen = Robolectric.buildActivity(MainActivity.class).setup();
    }

    /** Pairs through the screen with a token that the backend knows, its plan active or not. */
    Phone pair(String token, Boolean plan) {
        if (plan != null) BACKEND.tokens.put(token, plan);
        ((EditText) screen.get().findViewById(R.id.token)).setText(token);
        ((EditText) screen.get().findViewById(R.id.device_id)).setText("phone-1");
        return press(R.id.save);
    }

    /** Presses a button and delivers what it started to the service. */
    Phone press(int button) {
        screen.get().findViewById(button).performClick();
        deliver();
        return this;
    }

    void deliver() {
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            if (service == null) service = Robolectric.buildService(TelemetryService.class, intent).create();
            service.withIntent(intent).startCommand(0, 1);
            settle();
        }
    }

    /** Ends the service once it stopped itself, as the system does. */
    private void settle() {
        if (service != null && shadowOf(service.get()).isStoppedBySelf()) { service.destroy(); service = null; }
    }

    /** The rows that the outbox holds for this phone. */
    int queued() {
        try (var outbox = new TelemetryOutbox(app)) { return outbox.count("phone-1"); }
    }

    void fix(double lat, double lon, long wallTime) {
        var location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat); location.setLongitude(lon); location.setAccuracy(5);
        location.setTime(wallTime); location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf(app.getSystemService(LocationManager.class)).simulateLocation(location);
    }

    /** Lets time pass in 100 ms steps while the sensors report, until the condition holds. */
    boolean until(BooleanSupplier done, long ms) {
        for (long passed = 0; passed < ms && !done.getAsBoolean(); passed += 100) {
            long now = SystemClock.elapsedRealtimeNanos();
            send(Sensor.TYPE_ACCELEROMETER, accel, now);
            send(Sensor.TYPE_GYROSCOPE, gyro, now);
            send(Sensor.TYPE_MAGNETIC_FIELD, new float[]{20, 0, -40}, now);
            send(Sensor.TYPE_ROTATION_VECTOR, new float[]{0, 0, 0.7071f, 0.7071f}, now);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            try { Thread.sleep(60); } catch (InterruptedException e) { throw new AssertionError(e); }
            settle();
        }
        return done.getAsBoolean();
    }

    void run(long ms) { until(() -> false, ms); }

    private void send(int type, float[] values, long at) {
        var sensor = sensors.getDefaultSensor(type);
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(sensor).setValues(values.clone()).setTimestamp(at).build());
    }

    /** Stops the service, if it runs, and waits for its network calls to end. */
    void close() {
        if (service != null) { service.destroy(); service = null; }
        screen.pause().stop().destroy();
        awaitUpdateCheck();
    }

    /** ReleaseUpdates posts its notification after checking goes false: its call's end is awaited. */
    void awaitUpdateCheck() {
        OkHttpClient updates = ReflectionHelpers.getStaticField(ReleaseUpdates.class, "CLIENT");
        until(() -> updates.dispatcher().runningCallsCount() == 0, 5_000);
    }
}
