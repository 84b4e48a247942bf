/*
 * Runs as a foreground service that samples motion sensors, orientation, location and battery into
 * a persistent outbox every 100 ms (200 ms in relay mode). It ships pending frames in batches over
 * a WebSocket, falls back to HTTP POST while the socket is down or slow to open, and removes
 * frames only when a matching acknowledgement arrives. One scheduled thread runs tick every 50 ms
 * and also runs every network callback, so the send state (sentThrough, sentViaSocket, retry
 * timers) changes only on that thread. Sensor and location callbacks write volatile snapshots that
 * tick reads, and a ring of recent poses lets each camera frame carry the attitude nearest its
 * capture time. A separate camera thread opens the rear camera on request and sends stills as
 * binary socket frames. onDestroy sets stopped first, so late callbacks return early.
 */
package online.jalvafen.satellite;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.database.sqlite.SQLiteException;
import android.graphics.ImageFormat;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureFailure;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.media.Image;
import android.media.ImageReader;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.SystemClock;
import android.util.Log;
import android.util.Size;
import android.util.SizeF;
import android.view.WindowManager;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Collections;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadLocalRandom;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

import okio.ByteString;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class TelemetryService extends Service implements SensorEventListener, LocationListener {
    /**
     * Status is kept in public static volatile fields because onBind returns null. Other code in
     * the process can read it without binding, and it outlives a single service instance.
     */
    public static volatile boolean running, connected;
    public static volatile boolean cameraActive;
    private volatile boolean socketReady;
    public static volatile boolean planRequired;
    public static volatile boolean queueError;
    public static volatile int pendingSamples, droppedSamples;
    public static volatile String gpsStatus = "waiting_for_fix";
    private static final long GPS_MAX_AGE_MS = 30_000;
    /** The backend's origin; the system property jalvafen.api points a run at another one. */
    private static final String API = System.getProperty("jalvafen.api", "https://api.example");
    /**
     * The 20 s ping interval makes OkHttp detect a dead socket and call onFailure, which starts
     * the reconnect backoff.
     */
    private final OkHttpClient client = new OkHttpClient.Builder().pingInterval(20, TimeUnit.SECONDS).build();
    /**
     * This is a single thread, so tick, ReleaseUpdates.check and every task passed through
     * onNetwork run one after another and never overlap.
     */
    private final ScheduledExecutorService ticker = Executors.newSingleThreadScheduledExecutor();
    private volatile WebSocket socket;
    private volatile Call httpCall;
    private volatile boolean httpUsed;
    private boolean started;
    /**
     * sentThrough is the highest outbox seq in the batch now in flight, or -1 when none is in
     * flight. sentViaSocket tells which transport carries that batch.
     */
    private boolean sentViaSocket;
    private long sentThrough = -1;
    private long ackDeadline, retryAt;
    private long lastCamera, lastSample, lastBatch, lastPrune, wakeAt;
    /**
     * preferHttpUntil opens a 3 s window after each socket drop in which HTTP is used. httpRetryAt
     * delays the next HTTP attempt after a failed one.
     */
    private long dialStarted, lastAckAt, preferHttpUntil, httpRetryAt;
    private long lastLocationCheck;
    private boolean locationServicesOn;
    private TelemetryOutbox outbox;
    private String deviceId = "", stream = "";
    private int retryCount, cameraRotation = 90, jpegWidth = 640, jpegHeight = 480;
    private SensorManager sensors;
    private LocationManager locations;
    private PowerManager.WakeLock wake;
    private volatile float[] accel, gyro, mag;
    private volatile double[] quaternion;
    private final ArrayDeque<Pose> poses = new ArrayDeque<>();
    /**
     * Clones the quaternion so later writes to the shared array cannot change a stored pose.
     */
    private static final class Pose { long at; double[] quaternion; Pose(long at, double[] source) { this.at = at; quaternion = source.clone(); } }
    private volatile Location lastLocation;
    private volatile boolean absolute = false, cameraWanted = false, capturePending = false;
    private boolean rotationVectorAvailable = false;
    private volatile boolean relay = false;
    private double shortFovDegrees = 50;
    private volatile boolean stopped = false;
    private CameraDevice camera;
    private CameraCaptureSession session;
    private ImageReader reader;
    private HandlerThread cameraThread;
    private Handler cameraHandler;

    @Override public void onCreate() {
        super.onCreate();
        getSystemService(NotificationManager.class).createNotificationChannel(new NotificationChannel("relay", "Jalvafen satellite relay", NotificationManager.IMPORTANCE_LOW));
        // The camera thread runs camera state callbacks, capture callbacks and the ImageReader
        // listener, so camera fields are set on that thread.
        sensors = (SensorManager) getSystemService(SENSOR_SERVICE); locations = (LocationManager) getSystemService(LOCATION_SERVICE); wake = ((PowerManager) getSystemService(POWER_SERVICE)).newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "jalvafen:satellite-relay"); cameraThread = new HandlerThread("JalvafenCamera"); cameraThread.start(); cameraHandler = new Handler(cameraThread.getLooper());
    }

    private boolean locationAllowed() { return checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION)==PackageManager.PERMISSION_GRANTED || checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION)==PackageManager.PERMISSION_GRANTED; }

    /**
     * Builds the ongoing notification. It carries a Stop action that sends the STOP intent back to
     * this service and a tap action that opens MainActivity.
     */
    private void foreground(boolean camera) {
        PendingIntent stop = PendingIntent.getService(this,1,new Intent(this,TelemetryService.class).setAction("STOP"),PendingIntent.FLAG_IMMUTABLE);
        PendingIntent open = PendingIntent.getActivity(this,2,new Intent(this,MainActivity.class),PendingIntent.FLAG_IMMUTABLE);
        Notification n = new Notification.Builder(this,"relay").setSmallIcon(R.drawable.satellite_icon).setContentTitle("Jalvafen satellite relay").setContentText(camera ? "Sensors, location and rear camera active" : "Phone sensor relay active — tap to manage").setContentIntent(open).setOngoing(true).addAction(new Notification.Action.Builder(null,"Stop",stop).build()).build();
        if (Build.VERSION.SDK_INT >= 34) {
            // On API 34+ the foreground type has to match what the service uses. The location type
            // is used only when a location permission is granted, otherwise the special-use type,
            // and the camera bit is added when a camera is requested.
            int location = locationAllowed() ? ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION : ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE;
            startForeground(41, n, location | (camera ? ServiceInfo.FOREGROUND_SERVICE_TYPE_CAMERA : 0));
        } else startForeground(41, n);
    }

    @Override public int onStartCommand(Intent intent, int flags, int id) {
        // A null intent is treated like STOP, so the service shuts down instead of running without
        // a mode.
        String action = intent == null ? "STOP" : intent.getAction();
        if ("STOP".equals(action)) { stopSelf(); return START_NOT_STICKY; }
        if (PrivateStore.get(this, "token").isEmpty()) { stopSelf(); return START_NOT_STICKY; }
        // startForeground must run before any other work. If the OS refuses the requested types it
        // throws SecurityException, and the service stops.
        try { foreground("CAMERA_ON".equals(action) || cameraWanted); }
        catch (SecurityException e) { stopSelf(); return START_NOT_STICKY; }
        running = true;
        // One-time setup. Later start commands only switch modes, so the outbox, sensors, wake
        // lock and schedules are never created twice.
        if (!started) {
            deviceId = PrivateStore.get(this, "deviceId");
            if (deviceId.isEmpty()) { stopSelf(); return START_NOT_STICKY; }
            started = true;
            // These counters are static and survive earlier instances in the same process, so they
            // are reset for each new run.
            pendingSamples = 0; droppedSamples = 0; queueError = false;
            outbox = new TelemetryOutbox(this);
            registerSensors();
            // The 10-minute timeout is renewed every 5 minutes in tick, so the lock never lapses
            // while ticks run.
            wake.acquire(10 * 60_000);
            wakeAt = SystemClock.elapsedRealtime();
            ticker.scheduleWithFixedDelay(this::tick, 0, 50, TimeUnit.MILLISECONDS);
            ticker.scheduleWithFixedDelay(() -> ReleaseUpdates.check(this), 0, 5, TimeUnit.MINUTES);
        }
        requestLocation();
        if ("CAMERA_ON".equals(action) && checkSelfPermission(Manifest.permission.CAMERA)==PackageManager.PERMISSION_GRANTED) { relay = false; cameraWanted = true; openCamera(); }
        if ("CAMERA_OFF".equals(action)) { cameraWanted = false; closeCamera(); foreground(false); }
        // Relay mode turns the camera off and registers the sensors again so the slower 40 ms
        // interval takes effect.
        if ("RELAY".equals(action)) { relay = true; cameraWanted = false; closeCamera(); foreground(false); registerSensors(); }
        if ("START".equals(action)) { relay = false; registerSensors(); }
        return START_NOT_STICKY;
    }

    private void registerSensors() {
        sensors.unregisterListener(this);
        // Intervals are in microseconds: 20 000 µs is about 50 Hz and 40 000 µs about 25 Hz.
        int interval = relay ? 40_000 : 20_000;
        for (int type : new int[]{Sensor.TYPE_ACCELEROMETER, Sensor.TYPE_GYROSCOPE, Sensor.TYPE_MAGNETIC_FIELD}) { Sensor s = sensors.getDefaultSensor(type); if (s != null) sensors.registerListener(this, s, interval); }
        // Prefers the rotation vector and falls back to the game rotation vector. The flag is true
        // only for the first, so with only the game vector onSensorChanged also derives an
        // absolute attitude from accelerometer and magnetometer.
        Sensor rotation = sensors.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR);
        rotationVectorAvailable = rotation != null;
        if (rotation == null) rotation = sensors.getDefaultSensor(Sensor.TYPE_GAME_ROTATION_VECTOR);
        if (rotation != null) sensors.registerListener(this, rotation, interval);
    }

    private void requestLocation() {
        if (!locationAllowed()) return;
        for (String provider : locations.getAllProviders()) {
            // Only the gps, network and (API 31+) fused providers are used. Each asks for updates
            // at least 1000 ms apart with no distance threshold.
            if (!("gps".equals(provider) || "network".equals(provider) || (Build.VERSION.SDK_INT >= 31 && "fused".equals(provider)))) continue;
            // The last known fix goes through onLocationChanged, so it passes the same accuracy
            // and recency filter as live fixes.
            try { locations.requestLocationUpdates(provider, 1000, 0, this); Location known = locations.getLastKnownLocation(provider); if (known != null) onLocationChanged(known); }
            catch (SecurityException | IllegalArgumentException ignored) {}
        }
    }

    @Override public void onSensorChanged(SensorEvent e) {
        if (stopped) return;
        switch (e.sensor.getType()) {
            case Sensor.TYPE_ACCELEROMETER: accel = Arrays.copyOf(e.values, 3); break;
            case Sensor.TYPE_GYROSCOPE: gyro = Arrays.copyOf(e.values, 3); break;
            case Sensor.TYPE_MAGNETIC_FIELD: mag = Arrays.copyOf(e.values, 3); break;
            case Sensor.TYPE_ROTATION_VECTOR: case Sensor.TYPE_GAME_ROTATION_VECTOR:
                float[] q = new float[4]; SensorManager.getQuaternionFromVector(q, e.values);
                // getQuaternionFromVector writes w, x, y, z. This reorders to x, y, z, w to match
                // fromMatrix and the "q" field.
                quaternion = new double[]{q[1], q[2], q[3], q[0]};
                absolute = e.sensor.getType() == Sensor.TYPE_ROTATION_VECTOR;
                // Keeps the newest 200 poses, roughly 4 s at the 20 ms interval, so a camera frame
                // can be matched to the pose nearest its timestamp.
                synchronized (poses) { poses.addLast(new Pose(e.timestamp, quaternion)); while (poses.size() > 200) poses.removeFirst(); }
                break;
        }
        // Without a rotation vector sensor, derive the attitude from accelerometer and magnetometer.
        if (!rotationVectorAvailable && accel != null && mag != null) {
            float[] rotation = new float[9];
            if (SensorManager.getRotationMatrix(rotation, null, accel, mag)) {
                quaternion = fromMatrix(rotation); absolute = true;
                synchronized (poses) { poses.addLast(new Pose(e.timestamp, quaternion)); while (poses.size() > 200) poses.removeFirst(); }
            }
        }
    }

    // Converts a 3x3 rotation matrix to a normalized quaternion ordered x, y, z, w.
    private double[] fromMatrix(float[] m) {
        // m is row-major and t is the trace. For the identity matrix t = 3, s = 4, w = 1 and x = y
        // = z = 0, giving [0, 0, 0, 1].
        double w,x,y,z,t=m[0]+m[4]+m[8];
        // When the trace is not positive, the branch built on the largest diagonal element keeps s
        // away from zero.
        if(t>0){double s=Math.sqrt(t+1)*2;w=s/4;x=(m[7]-m[5])/s;y=(m[2]-m[6])/s;z=(m[3]-m[1])/s;}
        else if(m[0]>m[4]&&m[0]>m[8]){double s=Math.sqrt(1+m[0]-m[4]-m[8])*2;w=(m[7]-m[5])/s;x=s/4;y=(m[1]+m[3])/s;z=(m[2]+m[6])/s;}
        else if(m[4]>m[8]){double s=Math.sqrt(1+m[4]-m[0]-m[8])*2;w=(m[2]-m[6])/s;x=(m[1]+m[3])/s;y=s/4;z=(m[5]+m[7])/s;}
        else{double s=Math.sqrt(1+m[8]-m[0]-m[4])*2;w=(m[3]-m[1])/s;x=(m[2]+m[6])/s;y=(m[5]+m[7])/s;z=s/4;}
        // Normalizing removes the drift that float input leaves in the length.
        double n=Math.sqrt(x*x+y*y+z*z+w*w);return new double[]{x/n,y/n,z/n,w/n};
    }

    /**
     * Ignores fixes without accuracy. Across providers it keeps only a fix whose monotonic time is
     * not older than the current one, and copies it so the provider cannot change it later.
     */
    @Override public void onLocationChanged(Location l) { if (stopped || !locationAllowed() || !l.hasAccuracy()) return; Location current = lastLocation; if (current == null || l.getElapsedRealtimeNanos() >= current.getElapsedRealtimeNanos()) lastLocation = new Location(l); }
    @Override public void onAccuracyChanged(Sensor s, int c) {}
    @Override public void onProviderEnabled(String p) {}
    @Override public void onProviderDisabled(String p) {}
    @Override public void onStatusChanged(String p, int s, Bundle b) {}
    @Override public IBinder onBind(Intent intent) { return null; }

    /**
     * Null input gives null. A NaN or infinite element makes put throw, so that element is skipped
     * and the array comes out shorter; sample therefore checks that q has 4 entries.
     */
    private JSONArray vector(float[] values) { if (values == null) return null; JSONArray out = new JSONArray(); for (float value : values) try { out.put(value); } catch (JSONException ignored) {} return out; }
    private JSONArray vector(double[] values) { if (values == null) return null; JSONArray out = new JSONArray(); for (double value : values) try { out.put(value); } catch (JSONException ignored) {} return out; }
    /**
     * getRotation returns 0 to 3, so this gives 0, 90, 180 or 270 degrees.
     */
    private int screenAngle() { return ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay().getRotation() * 90; }
    /**
     * Once the ticker is shut down, execute throws and the task is dropped, so callbacks that
     * arrive after onDestroy do nothing.
     */
    private void onNetwork(Runnable task) { try { ticker.execute(task); } catch (RejectedExecutionException ignored) {} }

    /**
     * Dials only when no socket exists and the backoff deadline has passed. dialStarted lets tick
     * fall back to HTTP if the open takes 1500 ms or more.
     */
    private void connect(long now) {
        if (stopped || socket != null || now < retryAt) return;
        String token = PrivateStore.get(this, "token"); if (token.isEmpty()) { stopSelf(); return; }
        Request request = new Request.Builder().url(API + "/satellite-api/device").header("Authorization", "Bearer " + token).build();
        dialStarted = now;
        socket = client.newWebSocket(request, new WebSocketListener() {
            // A socket that is no longer current, or that opens after stop, is cancelled.
            // Otherwise it is marked ready and the backoff is cleared.
            @Override public void onOpen(WebSocket ws, Response r) { onNetwork(() -> { if (stopped || socket != ws) { ws.cancel(); return; } socketReady = true; planRequired = false; retryAt = 0; }); }
            // Text messages count only as acknowledgements for a batch sent over this same socket.
            // HTTP batches are acknowledged in finishHttp.
            @Override public void onMessage(WebSocket ws, String text) { onNetwork(() -> { if (socket == ws && sentViaSocket) acknowledge(text); }); }
            @Override public void onFailure(WebSocket ws, Throwable t, Response r) { onNetwork(() -> disconnect(ws, 0)); }
            // Replies to the peer's close to finish the handshake, then handles it like any other
            // disconnect.
            @Override public void onClosing(WebSocket ws, int code, String reason) { ws.close(code, reason); onNetwork(() -> disconnect(ws, code)); }
            @Override public void onClosed(WebSocket ws, int code, String reason) { onNetwork(() -> disconnect(ws, code)); }
        });
    }

    /**
     * Ignores events from old sockets. If a socket batch was in flight, sentThrough goes back to
     * -1 so its still-unacknowledged frames are sent again.
     */
    private void disconnect(WebSocket ws, int code) {
        if (socket != ws) return;
        socket = null; socketReady = false;
        if (sentViaSocket) { sentThrough = -1; sentViaSocket = false; }
        // Close code 4003 sets planRequired and stops. Code 4001 ends the ticks, so no sample
        // refills the queue before onDestroy, clears the private store and stops. Neither
        // schedules a reconnect.
        if (code == 4003) { planRequired = true; stopSelf(); return; }
        if (code == 4001) { stopped = true; PrivateStore.clear(this); stopSelf(); return; }
        // The shift uses retryCount before the increment: 0→500 ms, 1→1000, 2→2000, 3→4000,
        // 4→8000, and from 5 on 16 000, capped to 15 000. Adding 0–349 ms of jitter spreads out
        // reconnects.
        long delay = Math.min(15_000, 500L << Math.min(retryCount++, 5));
        long now = SystemClock.elapsedRealtime();
        retryAt = now + delay + ThreadLocalRandom.current().nextInt(350);
        // Sends over HTTP for the next 3 s so data keeps flowing while the socket reconnects.
        preferHttpUntil = now + 3_000;
    }

    private boolean acknowledge(String text) {
        if (stopped) return false;
        try {
            JSONObject m = new JSONObject(text);
            // The ack must be telemetry_ack for the current stream with seq ≥ sentThrough. For
            // example, with sentThrough 120, seq 119 is ignored and 120 or more acknowledges the
            // whole batch.
            if (!"telemetry_ack".equals(m.optString("type")) || !stream.equals(m.optString("stream")) || sentThrough < 0 || m.optLong("seq", -1) < sentThrough) return false;
            // The count is read again from the outbox, so the running pendingSamples tally cannot
            // drift.
            outbox.acknowledge(deviceId, sentThrough); pendingSamples = outbox.count(deviceId); sentThrough = -1; lastAckAt = SystemClock.elapsedRealtime();
            // Only socket acks reset the reconnect backoff. An HTTP success says nothing about the
            // socket.
            if (sentViaSocket) retryCount = 0;
            return true;
        } catch (JSONException ignored) {} catch (SQLiteException e) { queueError = true; Log.w("JalvafenRelay", "Could not commit the telemetry acknowledgement", e); }
        return false;
    }

    private void sendHttp(JSONObject payload, long seq, long now) {
        String token = PrivateStore.get(this,"token"); if(token.isEmpty() || stopped) return;
        Request request=new Request.Builder().url(API + "/satellite-api/device/telemetry").header("Authorization","Bearer "+token).post(RequestBody.create(payload.toString(), MediaType.get("application/json"))).build();
        // sentThrough is set before the response arrives, so tick starts no other batch. httpCall
        // marks the current call so finishHttp ignores stale or cancelled ones.
        Call call=httpCall=client.newCall(request); httpUsed=true; sentViaSocket=false; sentThrough=seq; lastBatch=now;
        call.enqueue(new Callback(){
            @Override public void onFailure(Call ignored, IOException e){onNetwork(()->finishHttp(call,0,""));}
            @Override public void onResponse(Call ignored, Response response){try(response){String body=response.body()==null?"":response.body().string();onNetwork(()->finishHttp(call,response.code(),body));}catch(IOException e){onNetwork(()->finishHttp(call,0,""));}}
        });
    }
    /**
     * A 200 with a valid ack ends the batch. Any other result frees the batch for resending after
     * 1000 ms on 429 or 2000 ms otherwise; a transport failure arrives as code 0. A 403 whose body
     * says "Plan required" stops the service.
     */
    private void finishHttp(Call call, int code, String body) { if(stopped || httpCall!=call)return;httpCall=null;long now=SystemClock.elapsedRealtime();if(code==200&&acknowledge(body)){planRequired=false;return;}sentThrough=-1;httpRetryAt=now+(code==429?1000:2000);if(code==403&&body.contains("Plan required")){planRequired=true;stopSelf();} }
    /**
     * Cancels any call in flight and sends the stop notice only if HTTP was used during this run.
     * The response is closed at once so its connection is released.
     */
    private void stopHttp() { Call call=httpCall;if(call!=null)call.cancel();String token=PrivateStore.get(this,"token");if(httpUsed&&!token.isEmpty())client.newCall(new Request.Builder().url(API + "/satellite-api/device/telemetry/stop").header("Authorization","Bearer "+token).post(RequestBody.create("{}",MediaType.get("application/json"))).build()).enqueue(new Callback(){@Override public void onFailure(Call call,IOException e){}@Override public void onResponse(Call call,Response response){response.close();}}); }

    /**
     * A missing, wrong-length, non-finite or out-of-range vector is sent as JSON null as a whole
     * and never clipped. The limits are 2000 for accel, 200 for gyro and 10000 for mag.
     */
    private static Object finiteVector(float[] values, double limit) throws JSONException { if (values == null || values.length != 3) return JSONObject.NULL; JSONArray out=new JSONArray(); for(float value:values){if(!Float.isFinite(value)||Math.abs(value)>limit)return JSONObject.NULL;out.put(value);}return out; }
    private Object gpsSample(long wallNow, long elapsedNow) throws JSONException {
        if(!locationAllowed()){lastLocation=null;gpsStatus="permission_required";return JSONObject.NULL;}
        // Checks whether location services are on at most once a second. Before API 28 it counts
        // them on if gps or network is enabled.
        if(lastLocationCheck==0||elapsedNow-lastLocationCheck>=1000){locationServicesOn=Build.VERSION.SDK_INT>=28?locations.isLocationEnabled():locations.isProviderEnabled("gps")||locations.isProviderEnabled("network");lastLocationCheck=elapsedNow;}
        if(!locationServicesOn){lastLocation=null;gpsStatus="services_off";return JSONObject.NULL;}
        // Age is measured on the monotonic clock. With no fix the age is Long.MAX_VALUE, so the
        // status becomes waiting_for_fix.
        Location location=lastLocation; long age=location==null?Long.MAX_VALUE:elapsedNow-TimeUnit.NANOSECONDS.toMillis(location.getElapsedRealtimeNanos());
        // A negative age or one over 30 s means the fix is not sent.
        if(age<0||age>GPS_MAX_AGE_MS){gpsStatus="waiting_for_fix";return JSONObject.NULL;}
        gpsStatus="fix";
        // Trust the fix's wall time only if it agrees with its monotonic age.
        long locationWallTime=location.getTime(),expected=wallNow-age;
        // Example: wallNow 1 000 000 and age 2000 give expected 998 000. A stored time of 990 000
        // is 8000 off, so 998 000 is sent.
        if(Math.abs(locationWallTime-expected)>1000)locationWallTime=expected;
        return new JSONObject().put("lat",location.getLatitude()).put("lon",location.getLongitude()).put("accuracy",location.getAccuracy()).put("at",locationWallTime)
            .put("altitude",location.hasAltitude()?location.getAltitude():JSONObject.NULL)
            .put("altitudeAccuracy",location.hasVerticalAccuracy()?location.getVerticalAccuracyMeters():JSONObject.NULL)
            .put("speed",location.hasSpeed()?location.getSpeed():JSONObject.NULL)
            .put("course",location.hasBearing()?location.getBearing():JSONObject.NULL);
    }
    /**
     * A null receiver returns the sticky battery broadcast without registering anything. Level 57
     * of scale 100 gives 0.57, and Math.max keeps a zero scale from dividing by zero.
     */
    private JSONObject sample(long wallNow, long elapsedNow) throws JSONException { Intent b=registerReceiver(null,new IntentFilter(Intent.ACTION_BATTERY_CHANGED));double battery=b==null?0:(double)b.getIntExtra(BatteryManager.EXTRA_LEVEL,0)/Math.max(1,b.getIntExtra(BatteryManager.EXTRA_SCALE,100)); JSONArray orientation=vector(quaternion); return new JSONObject().put("type","telemetry").put("at",wallNow).put("accel",finiteVector(accel,2000.0)).put("gyro",finiteVector(gyro,200.0)).put("mag",finiteVector(mag,10000.0)).put("q",orientation==null||orientation.length()!=4?JSONObject.NULL:orientation).put("absolute",absolute).put("gps",gpsSample(wallNow,elapsedNow)).put("gpsStatus",gpsStatus).put("battery",battery).put("relay",relay).put("screenAngle",screenAngle()).put("cameraEnabled",cameraWanted&&!relay); }

    /**
     * Runs every 50 ms on the ticker thread. It queues a sample, keeps the connection alive, sends
     * at most one batch at a time and schedules camera captures.
     */
    private void tick() {
        if (stopped) return;
        try {
            long now = SystemClock.elapsedRealtime(), wall = System.currentTimeMillis();
            if (now - wakeAt > 5 * 60_000) { if (wake.isHeld()) wake.release(); wake.acquire(10 * 60_000); wakeAt = now; }
            if (stream.isEmpty()) stream = outbox.stream();
            // Once a second the outbox is pruned. Dropped frames are added to droppedSamples and
            // the pending count is read again.
            if (now-lastPrune>=1000||lastPrune==0){ droppedSamples+=outbox.prune(deviceId,wall);pendingSamples=outbox.count(deviceId);lastPrune=now;}
            // Between prunes pendingSamples is only incremented here, as a cheap estimate.
            if (now-lastSample>=(relay?200:100)){outbox.add(deviceId,wall,sample(wall,now));lastSample=now;pendingSamples++;queueError=false;}
            if (socket==null) connect(now);
            WebSocket current=socket;
            // connected means an acknowledgement arrived over either transport in the last 5 s,
            // not just that a socket is open.
            connected=lastAckAt>0&&now-lastAckAt<5000;
            // If a socket batch is still unacknowledged 8 s after sending, the socket is dropped.
            // This resets sentThrough and starts backoff and the HTTP window.
            if(current!=null&&sentViaSocket&&sentThrough>=0&&now>=ackDeadline){current.cancel();disconnect(current,0);return;}
            // Fall back to HTTP while the socket is unusable, right after a drop or once dialing takes too long.
            boolean socketFlows=current!=null&&socketReady&&now>=preferHttpUntil;
            // Example: dialing began at 10 000 and the socket is still not open at 11 500, so HTTP
            // takes over. After a drop at 20 000 HTTP is used until 23 000, each time httpRetryAt
            // has passed.
            boolean useHttp=!socketFlows&&now>=httpRetryAt&&(now<preferHttpUntil||now-dialStarted>=1500);
            // A batch goes out only when none is in flight, something is pending, 150 ms have
            // passed since the last batch, and the socket's send queue is under 16 000 bytes or
            // HTTP is chosen.
            if (sentThrough<0&&pendingSamples>0&&now-lastBatch>=150&&((socketFlows&&current.queueSize()<16000)||useHttp)) {
                JSONArray frames=outbox.pending(deviceId);
                // The last frame's seq marks the batch, and the server's ack must reach it.
                if(frames.length()>0){long seq=frames.getJSONObject(frames.length()-1).getLong("seq");JSONObject body=new JSONObject().put("type","telemetry_batch").put("stream",stream).put("frames",frames);
                    // send returns false when the socket is closing or its buffer is full. The
                    // socket is then dropped and the batch is retried later.
                    if(useHttp)sendHttp(body,seq,now); else if(current.send(body.toString())){sentViaSocket=true;sentThrough=seq;ackDeadline=now+8000;lastBatch=now;} else {current.cancel();disconnect(current,0);return;}
                }
            }
            // Captures run at most once a second, only with a ready socket, fewer pending samples than
            // a batch, camera mode on, a configured session and no capture already pending.
            if (!socketReady||pendingSamples>=TelemetryOutbox.BATCH_SIZE||!cameraWanted||relay||session==null||now-lastCamera<=1000||capturePending) return;
            lastCamera=now;capturePending=true;cameraHandler.post(this::capture);
        } catch (SQLiteException | JSONException e) { if (!queueError) Log.w("JalvafenRelay", "Could not queue or send a telemetry sample", e); queueError = true; }
    }

    /**
     * All work runs on the camera thread. It opens the first back-facing camera; if there is none,
     * camera mode is turned off.
     */
    private void openCamera() {
        cameraHandler.post(() -> {
            if (reader != null || !cameraWanted) return;
            try {
                CameraManager manager = (CameraManager) getSystemService(CAMERA_SERVICE); String id = null;
                for (String candidate : manager.getCameraIdList()) { Integer facing = manager.getCameraCharacteristics(candidate).get(CameraCharacteristics.LENS_FACING); if (facing != null && facing == CameraCharacteristics.LENS_FACING_BACK) { id = candidate; break; } }
                if (id == null) { cameraWanted = false; return; }
                CameraCharacteristics cameraInfo = manager.getCameraCharacteristics(id);
                Integer orientation = cameraInfo.get(CameraCharacteristics.SENSOR_ORIENTATION);
                cameraRotation = orientation == null ? 90 : orientation;
                // Smallest JPEG size that is at least 640x480.
                Size captureSize = null; StreamConfigurationMap map = cameraInfo.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
                if (map != null) for (Size candidate : map.getOutputSizes(ImageFormat.JPEG)) {
                    int pixels = candidate.getWidth()*candidate.getHeight();
                    // Example: from 4000x3000, 1280x720, 640x480 and 320x240 it picks 640x480 (307
                    // 200 pixels). If none is large enough, the default size stays.
                    if (pixels >= 640*480 && (captureSize == null || pixels < captureSize.getWidth()*captureSize.getHeight())) captureSize = candidate;
                }
                if (captureSize != null) { jpegWidth = captureSize.getWidth(); jpegHeight = captureSize.getHeight(); }
                SizeF physicalSize = cameraInfo.get(CameraCharacteristics.SENSOR_INFO_PHYSICAL_SIZE);
                float[] focalLengths = cameraInfo.get(CameraCharacteristics.LENS_INFO_AVAILABLE_FOCAL_LENGTHS);
                if (physicalSize != null && focalLengths != null && focalLengths.length > 0 && focalLengths[0] > 0) {
                    double requestedAspect=jpegWidth/(double)jpegHeight;
                    // Crops the sensor to the JPEG aspect and uses the short side. A 6.4x4.8 mm
                    // sensor at 4:3 with 4 mm focal length gives 2·atan(4.8/8) ≈ 61.9°.
                    double width=Math.min(physicalSize.getWidth(),physicalSize.getHeight()*requestedAspect),height=width/requestedAspect;
                    shortFovDegrees=Math.toDegrees(2*Math.atan(Math.min(width,height)/(2f*focalLengths[0])));
                }
                // Up to two images can be held. The listener uses acquireLatestImage and closes
                // each image.
                reader = ImageReader.newInstance(jpegWidth, jpegHeight, ImageFormat.JPEG, 2);
                // Binary frame: 4-byte big-endian metadata length, JSON metadata, then the JPEG bytes.
                reader.setOnImageAvailableListener(r -> { try (Image image = r.acquireLatestImage()) { capturePending = false; if (image == null || !cameraWanted || socket == null) return; ByteBuffer b = image.getPlanes()[0].getBuffer(); int length = b.remaining(); byte[] jpeg = new byte[length]; b.get(jpeg); if (length > 260_000) return; double[] captureQuaternion = quaternion; long bestDelta=Long.MAX_VALUE; synchronized(poses){for(Pose pose:poses){long delta=Math.abs(pose.at-image.getTimestamp());if(delta<bestDelta){bestDelta=delta;captureQuaternion=pose.quaternion;}}} if(captureQuaternion==null)return; int rotation=(cameraRotation-screenAngle()+360)%360; byte[] metadata=new JSONObject().put("type","camera").put("at",System.currentTimeMillis()).put("q",vector(captureQuaternion)).put("absolute",absolute).put("screenAngle",screenAngle()).put("width",rotation%180==0?jpegWidth:jpegHeight).put("height",rotation%180==0?jpegHeight:jpegWidth).put("shortFovDegrees",shortFovDegrees).put("attitudeAgeMs",bestDelta<1_000_000_000L?bestDelta/1_000_000:-1).toString().getBytes("UTF-8"); ByteBuffer packed=ByteBuffer.allocate(4+metadata.length+jpeg.length).order(ByteOrder.BIG_ENDIAN); packed.putInt(metadata.length).put(metadata).put(jpeg); WebSocket ws=socket; if(ws!=null&&socketReady&&pendingSamples<TelemetryOutbox.BATCH_SIZE&&ws.queueSize()<16_000)ws.send(ByteString.of(packed.array())); }
                    catch (Exception ignored) { capturePending = false; } }, cameraHandler);
                // Permission is checked again right before openCamera, which needs it, since it
                // can be revoked after the start command.
                if (checkSelfPermission(Manifest.permission.CAMERA)!=PackageManager.PERMISSION_GRANTED) { cameraWanted = false; closeCamera(); return; }
                manager.openCamera(id, new CameraDevice.StateCallback() {
                    // If camera mode was turned off while the device was opening, it is closed at
                    // once. session is set only after configuration, and only then does tick start
                    // captures.
                    @Override public void onOpened(CameraDevice device) { if(!cameraWanted){device.close();return;} camera=device;cameraActive=true;try{device.createCaptureSession(Collections.singletonList(reader.getSurface()),new CameraCaptureSession.StateCallback(){public void onConfigured(CameraCaptureSession s){session=s;}public void onConfigureFailed(CameraCaptureSession s){closeCamera();}},cameraHandler);}catch(Exception e){closeCamera();} }
                    @Override public void onDisconnected(CameraDevice device) { device.close(); closeCamera(); }
                    @Override public void onError(CameraDevice device, int error) { device.close(); closeCamera(); }
                }, cameraHandler);
            } catch (Exception ignored) { cameraWanted = false; closeCamera(); }
        });
    }
    /**
     * JPEG quality is 60. Orientation is (sensor − screen + 360) % 360, e.g. sensor 90 with screen
     * 270 gives 180. Every exit or failure clears capturePending so tick can schedule the next
     * capture.
     */
    private void capture(){try{if(camera==null||session==null||reader==null){capturePending=false;return;}CaptureRequest.Builder request=camera.createCaptureRequest(CameraDevice.TEMPLATE_STILL_CAPTURE);request.addTarget(reader.getSurface());request.set(CaptureRequest.JPEG_QUALITY,(byte)60);request.set(CaptureRequest.JPEG_ORIENTATION,(cameraRotation-screenAngle()+360)%360);request.set(CaptureRequest.CONTROL_AF_MODE,CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE);session.capture(request.build(),new CameraCaptureSession.CaptureCallback(){public void onCaptureFailed(CameraCaptureSession s,CaptureRequest r,CaptureFailure f){capturePending=false;}},cameraHandler);}catch(Exception e){capturePending=false;}}
    /**
     * cameraActive is cleared at once, but the teardown is posted to the camera thread so it runs
     * after any camera work already queued there.
     */
    private void closeCamera() { cameraActive=false;cameraHandler.post(()->{if(session!=null){session.close();session=null;}if(camera!=null){camera.close();camera=null;}if(reader!=null){reader.close();reader=null;}capturePending=false;}); }

    @Override public void onDestroy() {
        // stopped is set first so queued callbacks return early. The outbox is closed through the
        // ticker, so it runs after any tick already queued.
        running=false;connected=false;cameraActive=false;stopped=true;cameraWanted=false;stopHttp();if(outbox!=null)onNetwork(outbox::close);ticker.shutdown();sensors.unregisterListener(this);try{locations.removeUpdates(this);}catch(SecurityException ignored){}
        // The socket field is cleared before close, so its closing callbacks no longer match and
        // disconnect ignores them.
        WebSocket ws=socket;socket=null;if(ws!=null)ws.close(1000,"Phone stopped");closeCamera();cameraThread.quitSafely();if(wake.isHeld())wake.release();stopForeground(STOP_FOREGROUND_REMOVE);client.dispatcher().executorService().shutdown();super.onDestroy();
    }
}
