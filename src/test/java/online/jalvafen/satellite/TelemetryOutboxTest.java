/*
 * Tests TelemetryOutbox directly against its SQLite file, with no service involved. add queues a
 * JSON row for one device with a timestamp. pending returns the oldest rows in a batch, each
 * numbered by the outbox's own seq. acknowledge removes rows up to a seq. prune removes old rows
 * and rows over a size cap, and its return value counts only the rows removed for the given
 * device. The static clear empties one device's queue without creating the database.
 */
package online.jalvafen.satellite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Application;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TelemetryOutboxTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final TelemetryOutbox outbox = new TelemetryOutbox(app);

    @After public void tearDown() { outbox.close(); }

    @Test public void pendingGivesTheOldest24WithTheirSeqAndAcknowledgeIsCumulative() throws Exception {
        // Each row is given seq -5, but pending returns 1 to 24, so the outbox's own seq replaces
        // any seq already present in the JSON.
        for (int i = 0; i < 30; i++) outbox.add("a", 1_000 + i, new JSONObject().put("n", i).put("seq", -5));
        var batch = outbox.pending("a");
        assertEquals(24, batch.length());
        assertEquals(0, batch.getJSONObject(0).getInt("n"));
        assertEquals(1, batch.getJSONObject(0).getLong("seq"));
        assertEquals(24, batch.getJSONObject(23).getLong("seq"));
        // Acknowledging seq 20 removes seq 1 through 20 at once: 30 − 20 = 10 rows remain, and the
        // next batch starts at seq 21.
        outbox.acknowledge("a", 20);
        assertEquals(10, outbox.count("a"));
        assertEquals(21, outbox.pending("a").getJSONObject(0).getLong("seq"));
    }

    @Test public void pruneDropsOldRowsRowsOverTheCapAndOtherDevicesButCountsOnlyItsOwn() throws Exception {
        long now = 2_000_000;
        var db = outbox.getWritableDatabase();
        // A single transaction keeps the 9,013 inserts from each committing on its own.
        db.beginTransaction();
        for (int i = 0; i < 5; i++) outbox.add("a", now - 30 * 60_000 - 1, new JSONObject());
        for (int i = 0; i < 9_005; i++) outbox.add("a", now - 30 * 60_000, new JSONObject());
        for (int i = 0; i < 3; i++) outbox.add("b", now, new JSONObject());
        db.setTransactionSuccessful();
        db.endTransaction();
        // With a 30-minute cutoff, the 5 rows 1 ms older than it go, then the cap of 9,000 drops
        // the 5 oldest of the 9,005 edge rows: 5 + 5 = 10 returned. Seq 1 through 10 are gone, so
        // the first pending row is seq 11. Device b's 3 rows are also deleted but not counted.
        assertEquals(10, outbox.prune("a", now));
        assertEquals(9_000, outbox.count("a"));
        assertEquals(11, outbox.pending("a").getJSONObject(0).getLong("seq"));
        assertEquals(0, outbox.count("b"));
    }

    @Test public void clearEmptiesOnlyThatDevicesQueueAndCreatesNoDatabase() throws Exception {
        outbox.add("a", 1, new JSONObject());
        outbox.add("b", 1, new JSONObject());
        TelemetryOutbox.clear(app, "a");
        assertEquals(0, outbox.count("a"));
        assertEquals(1, outbox.count("b"));
        outbox.close();
        app.deleteDatabase("telemetry-outbox.sqlite");
        // After the database file is deleted, clear must not recreate it.
        TelemetryOutbox.clear(app, "a");
        assertFalse(app.getDatabasePath("telemetry-outbox.sqlite").exists());
    }
}
