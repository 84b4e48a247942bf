/*
 * Writes a token straight into the "private" preferences, bypassing PrivateStore. PrivateStore.get
 * then reads that unreadable entry as empty, while has still reports the key present. The properly
 * stored deviceId beside it still reads back unchanged.
 */
package online.jalvafen.satellite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.AndroidKeyStoreProvider;

@RunWith(RobolectricTestRunner.class)
public class PrivateStoreTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test public void aValueStoredBySomethingElseReadsEmptyWhileHasSaysTrue() throws Exception {
        AndroidKeyStoreProvider.install();
        PrivateStore.put(app, "deviceId", "phone-1");
        app.getSharedPreferences("private", 0).edit().putString("token", "plain-token").apply();
        assertEquals("", PrivateStore.get(app, "token"));
        assertTrue(PrivateStore.has(app, "token"));
        assertEquals("phone-1", PrivateStore.get(app, "deviceId"));
    }
}
