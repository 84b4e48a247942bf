/*
 * Calls ReleaseUpdates.check directly, changing BACKEND's release manifest between calls. Each
 * call moves the clock forward an hour and waits until the update client has no running call, so
 * any notification has been posted. The tests then read available() and notification 42.
 */
package online.jalvafen.satellite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;
import static online.jalvafen.satellite.Phone.BACKEND;

import android.app.NotificationManager;

import java.time.Duration;
import java.util.Locale;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowSystemClock;

@RunWith(RobolectricTestRunner.class)
public class ReleaseUpdatesTest {
    private Phone phone;
    private ShadowNotificationManager notifications;

    @Before public void setUp() {
        phone = new Phone();
        notifications = shadowOf(phone.app.getSystemService(NotificationManager.class));
    }

    @After public void tearDown() { phone.close(); }

    /** One check an hour after the last, waiting for its call to end. */
    private void check() {
        // Moves the clock an hour forward, so each check follows the previous one by that much.
        // Phone zeroes nextCheck before each test.
        ShadowSystemClock.advanceBy(Duration.ofHours(1));
        ReleaseUpdates.check(phone.app);
        // Waits on the update client's running calls, because the notification is posted only
        // after the HTTP call completes.
        phone.awaitUpdateCheck();
    }

    /**
     * Each of the four checks has exactly one field wrong while the others stay valid, so each
     * rule must reject on its own: the package, the version text, minSdk 99, and versionCode set
     * back to 1.
     */
    @Test public void aManifestForAnotherPackageABadVersionALowerCodeOrAHigherMinSdkOffersNothing() {
        BACKEND.versionCode = 2;
        BACKEND.packageName = "online.jalvafen.other";
        check();
        BACKEND.packageName = phone.app.getPackageName();
        BACKEND.version = "beta";
        check();
        BACKEND.version = "1.1";
        BACKEND.minSdk = 99;
        check();
        BACKEND.minSdk = 26;
        BACKEND.versionCode = 1;
        check();
        assertNull(ReleaseUpdates.available());
        assertNull(notifications.getNotification(42));
    }

    @Test public void aReleaseIsAnnouncedOnceAndWithdrawnWhenNoLongerNewer() {
        BACKEND.versionCode = 2; BACKEND.version = "1.1";
        check();
        assertNotNull(notifications.getNotification(42));
        BACKEND.versionCode = 1;
        check();
        assertNull(notifications.getNotification(42));
        assertNull(ReleaseUpdates.available());
        // The same release becomes available again, but no second notification is posted.
        BACKEND.versionCode = 2;
        check();
        assertEquals("1.1", ReleaseUpdates.available().version);
        assertNull(notifications.getNotification(42));
    }

    @Test public void thePersianLocaleGetsPersianTexts() {
        var locale = Locale.getDefault();
        Locale.setDefault(new Locale("fa"));
        try {
            BACKEND.versionCode = 2; BACKEND.version = "1.1";
            check();
        } finally {
            // The default locale is restored in finally, so later tests in this JVM keep their
            // original language even if the check throws.
            Locale.setDefault(locale);
        }
        var title = notifications.getNotification(42).extras.getString("android.title");
        assertEquals(Character.UnicodeBlock.ARABIC, Character.UnicodeBlock.of(title.charAt(0)));
        // The channel name must differ from the English "App updates", which shows the channel was
        // also created with the Persian locale.
        assertNotEquals("App updates", phone.app.getSystemService(NotificationManager.class).getNotificationChannel("app_updates").getName());
    }
}
