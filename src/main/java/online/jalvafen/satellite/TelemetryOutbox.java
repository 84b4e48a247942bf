/*
 * Queues telemetry payloads in SQLite, keyed by device and an ever-increasing sequence number, so
 * they can be sent in batches and removed once confirmed. add appends a row, pending returns the
 * oldest 24 with their seq added, and acknowledge deletes everything up to a confirmed seq. prune
 * limits this device's rows by age and count and drops rows of other devices. stream returns a
 * random id written once when the database is created.
 */
package online.jalvafen.satellite;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Durable, sequence-numbered telemetry queue kept per device. */
final class TelemetryOutbox extends SQLiteOpenHelper {
    private static final String DB_NAME = "telemetry-outbox.sqlite";
    static final int BATCH_SIZE = 24;
    private static final int MAX_SAMPLES = 9000;
    private static final long MAX_AGE_MS = 30 * 60_000L;

    TelemetryOutbox(Context context) {
        super(context.getApplicationContext(), DB_NAME, null, 1);
        setWriteAheadLoggingEnabled(true);
    }

    @Override public void onCreate(SQLiteDatabase db) {
        // AUTOINCREMENT never reuses a deleted seq, so acknowledging a seq can't remove rows added
        // later. The (device, seq) index serves each per-device query in seq order.
        db.execSQL("CREATE TABLE outgoing(seq INTEGER PRIMARY KEY AUTOINCREMENT, device TEXT NOT NULL, at INTEGER NOT NULL, payload TEXT NOT NULL)");
        db.execSQL("CREATE INDEX outgoing_device ON outgoing(device,seq)");
        db.execSQL("CREATE TABLE stream(id TEXT NOT NULL)");
        // Written only at creation, so the id changes only when the database file is recreated.
        db.execSQL("INSERT INTO stream(id) VALUES(?)", new Object[]{UUID.randomUUID().toString()});
    }

    @Override public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Only schema version 1 exists, so any other version is an error instead of a migration.
        throw new IllegalStateException("Unknown telemetry outbox schema");
    }

    String stream() {
        try (Cursor cursor = getReadableDatabase().rawQuery("SELECT id FROM stream", null)) {
            if (!cursor.moveToFirst()) throw new IllegalStateException("Missing telemetry stream");
            return cursor.getString(0);
        }
    }

    void add(String device, long at, JSONObject payload) {
        var values = new ContentValues();
        values.put("device", device);
        values.put("at", at);
        values.put("payload", payload.toString());
        getWritableDatabase().insertOrThrow("outgoing", null, values);
    }

    /** Bounds this device's history and removes records left by another device. */
    int prune(String device, long now) {
        var db = getWritableDatabase();
        // Rows older than 30 minutes go: with now at 2,000,000 ms the cutoff is 200,000.
        var deleted = db.delete("outgoing", "device=? AND at<?",
            new String[]{device, Long.toString(now - MAX_AGE_MS)});
        // OFFSET 8999 selects the 9000th newest seq, and lower rows are deleted, leaving 9000.
        // With fewer rows the subquery is NULL, the comparison is never true, and nothing is
        // deleted.
        deleted += db.delete("outgoing", "device=? AND seq < " +
            "(SELECT seq FROM outgoing WHERE device=? ORDER BY seq DESC LIMIT 1 OFFSET " + (MAX_SAMPLES - 1) + ")",
            new String[]{device, device});
        // These deletions are left out of the returned count.
        db.delete("outgoing", "device<>?", new String[]{device});
        return deleted;
    }

    JSONArray pending(String device) throws JSONException {
        var samples = new JSONArray();
        try (var cursor = getReadableDatabase().rawQuery("SELECT seq, payload FROM outgoing " +
                "WHERE device=? ORDER BY seq LIMIT " + BATCH_SIZE, new String[]{device})) {
            while (cursor.moveToNext()) {
                // The row's seq is written into the payload, replacing any "seq" key already
                // there, so it can later be passed to acknowledge.
                samples.put(new JSONObject(cursor.getString(1)).put("seq", cursor.getLong(0)));
            }
        }
        return samples;
    }

    int count(String device) {
        try (var cursor = getReadableDatabase().rawQuery(
                "SELECT count(*) FROM outgoing WHERE device=?", new String[]{device})) {
            return cursor.moveToFirst() ? cursor.getInt(0) : 0;
        }
    }

    void acknowledge(String device, long seq) {
        // Cumulative: acknowledging seq 40 also removes 12 and 39.
        getWritableDatabase().delete("outgoing", "device=? AND seq<=?",
            new String[]{device, Long.toString(seq)});
    }

    static void clear(Context context, String device) {
        // Returns before opening the helper when there is no device or no file, since opening
        // would create an empty database. Long.MAX_VALUE then acknowledges every row of the
        // device.
        if (device.isEmpty() || !context.getDatabasePath(DB_NAME).exists()) return;
        try (var outbox = new TelemetryOutbox(context)) {
            outbox.acknowledge(device, Long.MAX_VALUE);
        }
    }
}
