/*
 * Stand-in for the Jalvafen backend, which can't be had here: the device API (api.example) and the
 * release server (updates.example) on one localhost port, served by okhttp's MockWebServer. The app
 * is pointed at it with the system properties jalvafen.api and jalvafen.updates. It knows the
 * device tokens it was given, each with its plan active or not, acknowledges telemetry batches over
 * the WebSocket and over HTTP, reads camera stills, serves one release, and prints a line for each
 * thing it receives.
 *
 * Run: mvn -q test-compile exec:java -Dexec.classpathScope=test -Dexec.mainClass=standin.Backend \
 *        -Dexec.args="PORT VERSION_CODE VERSION TOKEN[:noplan]..."
 */
package standin;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import okio.ByteString;

import org.json.JSONException;
import org.json.JSONObject;

public final class Backend extends Dispatcher {
    /** The device tokens it knows, each mapped to whether its plan is active. */
    public final Map<String, Boolean> tokens = new ConcurrentHashMap<>();
    /** Telemetry frames from acknowledged batches, stills' metadata, close codes and stop notices. */
    public final List<JSONObject> frames = new CopyOnWriteArrayList<>(), stills = new CopyOnWriteArrayList<>();
    public final List<Integer> closes = new CopyOnWriteArrayList<>();
    public final List<String> stops = new CopyOnWriteArrayList<>();
    /** The sockets opened, which a test may close as a restarting backend does. */
    public final List<WebSocket> sockets = new CopyOnWriteArrayList<>();
    /** The release that the manifest announces. */
    public volatile String packageName = "online.jalvafen.satellite", version = "1.0";
    public volatile long versionCode = 1;
    public volatile int minSdk = 26;
    /** Conditions of a real backend: its socket service down (503), or its HTTP API busy (429). */
    public volatile boolean socketsDown, busy;
    private final MockWebServer server = new MockWebServer();

    /** Serves on the port (0 for any free one) and returns the origin to give the app. */
    public String start(int port) throws IOException {
        server.setDispatcher(this);
        server.start(port);
        return "http://127.0.0.1:" + server.getPort();
    }

    @Override public MockResponse dispatch(RecordedRequest request) {
        String path = request.getPath(), auth = request.getHeader("Authorization");
        String token = auth != null && auth.startsWith("Bearer ") ? auth.substring(7) : "";
        System.out.println("backend: " + request.getMethod() + " " + path);
        Boolean plan = tokens.get(token);
        try {
            switch (path.replaceFirst("\\?.*", "")) {
                case "/download/manifest.json":
                    return json(200, new JSONObject().put("package", packageName)
                        .put("versionCode", versionCode).put("version", version).put("minSdk", minSdk));
                case "/download/app.apk":
                    return new MockResponse().setHeader("Content-Type", "application/vnd.android.package-archive")
                        .setBody("APK " + version);
                case "/satellite-api/device":
                    if (socketsDown) return new MockResponse().setResponseCode(503);
                    return new MockResponse().withWebSocketUpgrade(new Device(plan));
                case "/satellite-api/device/telemetry":
                    if (plan == null) return json(401, new JSONObject().put("error", "Unknown device"));
                    if (!plan) return json(403, new JSONObject().put("error", "Plan required"));
                    if (busy) return json(429, new JSONObject().put("error", "Too many requests"));
                    return json(200, ack(new JSONObject(request.getBody().readUtf8())));
                case "/satellite-api/device/telemetry/stop":
                    stops.add(token);
                    return json(200, new JSONObject());
                default:
                    return new MockResponse().setResponseCode(404);
            }
        } catch (JSONException e) {
            return new MockResponse().setResponseCode(400);
        }
    }

    /** Keeps a batch's frames and answers with the ack for its last frame's seq. */
    private JSONObject ack(JSONObject batch) throws JSONException {
        var batchFrames = batch.getJSONArray("frames");
        for (int i = 0; i < batchFrames.length(); i++) frames.add(batchFrames.getJSONObject(i));
        long seq = batchFrames.getJSONObject(batchFrames.length() - 1).getLong("seq");
        System.out.println("backend: batch of " + batchFrames.length() + " frames through seq " + seq);
        return new JSONObject().put("type", "telemetry_ack").put("stream", batch.getString("stream")).put("seq", seq);
    }

    private static MockResponse json(int code, JSONObject body) {
        return new MockResponse().setResponseCode(code).setHeader("Content-Type", "application/json")
            .setBody(body.toString());
    }

    /** One device's socket: closed 4001 for an unknown token, 4003 without a plan. */
    private final class Device extends WebSocketListener {
        private final Boolean plan;

        Device(Boolean plan) { this.plan = plan; }

        @Override public void onOpen(WebSocket ws, Response response) {
            System.out.println("backend: socket opened");
            sockets.add(ws);
            if (plan == null) ws.close(4001, "Unpaired");
            else if (!plan) ws.close(4003, "Plan required");
        }

        @Override public void onMessage(WebSocket ws, String text) {
            try {
                var message = new JSONObject(text);
                if ("telemetry_batch".equals(message.optString("type"))) ws.send(ack(message).toString());
            } catch (JSONException e) {
                System.out.println("backend: unreadable message");
            }
        }

        /** A still: 4-byte big-endian metadata length, JSON metadata, then the JPEG. */
        @Override public void onMessage(WebSocket ws, ByteString bytes) {
            try {
                int length = bytes.substring(0, 4).asByteBuffer().getInt();
                var metadata = new JSONObject(bytes.substring(4, 4 + length).string(StandardCharsets.UTF_8));
                var jpeg = bytes.substring(4 + length);
                boolean isJpeg = jpeg.size() > 2 && jpeg.getByte(0) == (byte) 0xFF && jpeg.getByte(1) == (byte) 0xD8;
                System.out.println("backend: still of " + jpeg.size() + " bytes" + (isJpeg ? "" : ", not a JPEG"));
                if (isJpeg) stills.add(metadata.put("jpegBytes", jpeg.size()));
            } catch (JSONException | IndexOutOfBoundsException e) {
                System.out.println("backend: unreadable still");
            }
        }

        @Override public void onClosing(WebSocket ws, int code, String reason) {
            System.out.println("backend: socket closed " + code + " " + reason);
            closes.add(code);
            ws.close(code, null);
        }
    }

    /** Arguments: port, the release's versionCode and version, then tokens (":noplan" without a plan). */
    public static void main(String[] args) throws IOException {
        var backend = new Backend();
        backend.versionCode = Long.parseLong(args[1]);
        backend.version = args[2];
        for (int i = 3; i < args.length; i++) {
            backend.tokens.put(args[i].replaceFirst(":noplan$", ""), !args[i].endsWith(":noplan"));
        }
        System.out.println("backend: serving " + backend.start(Integer.parseInt(args[0])));
    }
}
