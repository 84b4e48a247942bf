/*
 * Fetches a JSON release manifest over HTTPS. When the manifest names this package with a higher
 * version code that can run on this device's SDK, posts a notification linking to the APK
 * download. check starts at most one asynchronous request at a time, and the OkHttp callback ends
 * in one of two calls: retry, which allows another attempt five minutes later, or accept, which
 * waits an hour and publishes the result. The class lock guards checking and nextCheck, while
 * available is volatile so available() reads it without locking. notifyOnce stores the announced
 * version code so each release is announced once.
 */
package online.jalvafen.satellite;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.SystemClock;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import okhttp3.CacheControl;
import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Checks the release manifest and notifies when a newer APK can be
 * downloaded.
 */
final class ReleaseUpdates {
  /**
   * Result of a successful check: the remote version code and the version string shown in the
   * notification.
   */
  static final class Update {
    final long versionCode;
    final String version;

    Update(long versionCode, String version) {
      this.versionCode = versionCode;
      this.version = version;
    }

    /**
     * The version code is added as a query parameter, so the link names the exact build that was
     * announced.
     */
    Uri download() {
      return Uri.parse(UPDATES + "/download/app.apk").buildUpon()
          .appendQueryParameter("versionCode", Long.toString(versionCode))
          .build();
    }
  }

  /** The release server's origin; the system property jalvafen.updates points a run at another one. */
  private static final String UPDATES = System.getProperty("jalvafen.updates", "https://updates.example");
  private static final long CHECK_INTERVAL = TimeUnit.HOURS.toMillis(1);
  private static final long RETRY_INTERVAL = TimeUnit.MINUTES.toMillis(5);
  private static final long MAX_MANIFEST_BYTES = 4096L;
  private static final int NOTIFICATION = 42;
  private static final String CHANNEL = "app_updates";
  /**
   * Redirects are not followed, so a 3xx answer counts as unsuccessful and leads to retry.
   */
  private static final OkHttpClient CLIENT = new OkHttpClient.Builder()
      .callTimeout(10, TimeUnit.SECONDS)
      .followRedirects(false)
      .build();
  /**
   * FORCE_NETWORK keeps a cached copy of the manifest from hiding a newer release.
   */
  private static final Request MANIFEST = new Request.Builder()
      .url(UPDATES + "/download/manifest.json")
      .cacheControl(CacheControl.FORCE_NETWORK)
      .build();

  private static volatile Update available;
  private static boolean checking;
  private static long nextCheck;

  static Update available() {
    return available;
  }

  private static long installedVersion(Context context) {
    try {
      PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
      return Build.VERSION.SDK_INT >= 28 ? info.getLongVersionCode() : info.versionCode;
    } catch (PackageManager.NameNotFoundException e) {
      // The largest value makes remote > installed false, so no update is ever offered when the
      // package lookup fails.
      return Long.MAX_VALUE;
    }
  }

  static synchronized void check(Context context) {
    var app = context.getApplicationContext();
    // Repeated on every call: notifyOnce drops it if this version was already announced, but a
    // notification that was blocked earlier gets another chance.
    if (available != null) notifyOnce(app, available);
    // nextCheck starts at 0, so the first call fetches at once; later calls wait for the retry or
    // check interval to pass.
    if (checking || SystemClock.elapsedRealtime() < nextCheck) return;
    checking = true;
    CLIENT.newCall(MANIFEST).enqueue(new Callback() {
      @Override public void onFailure(Call call, IOException error) { retry(); }
      @Override public void onResponse(Call call, Response response) {
        try (response) {
          if (!response.isSuccessful() || response.body() == null) { retry(); return; }
          // Peeking one byte past the limit tells an oversized manifest apart from one of exactly
          // 4096 bytes: a 5000-byte body comes back as 4097 bytes and is rejected.
          var raw = response.peekBody(MAX_MANIFEST_BYTES + 1).bytes();
          if (raw.length > MAX_MANIFEST_BYTES) { retry(); return; }
          var body = new JSONObject(new String(raw, StandardCharsets.UTF_8));
          var remote = body.getLong("versionCode");
          var remoteVersion = body.getString("version");
          // A manifest for another package, a non-positive version code, or a version that does
          // not start with a digit or exceeds 40 characters is handled like a failed fetch.
          if (!app.getPackageName().equals(body.getString("package")) || remote <= 0
              || !remoteVersion.matches("[0-9][0-9A-Za-z.+-]{0,39}")) {
            retry();
            return;
          }
          // For example, remote 15 with installed 14 and minSdk 26 on an API 30 device gives an
          // Update, while remote 14 or minSdk 31 gives null.
          var update = remote > installedVersion(app)
              && body.getInt("minSdk") <= Build.VERSION.SDK_INT
              ? new Update(remote, remoteVersion)
              : null;
          // Also runs with null, so a notification for a release that is no longer newer gets
          // cancelled.
          accept(app, update);
        } catch (IOException | JSONException ignored) {
          retry();
        }
      }
    });
  }

  private static synchronized void retry() {
    checking = false;
    nextCheck = SystemClock.elapsedRealtime() + RETRY_INTERVAL;
  }

  private static synchronized void accept(Context context, Update update) {
    checking = false;
    // A completed check, with or without an update, waits an hour, far longer than the five
    // minutes after a failure.
    nextCheck = SystemClock.elapsedRealtime() + CHECK_INTERVAL;
    available = update;
    if (update == null) {
      context.getSystemService(NotificationManager.class).cancel(NOTIFICATION);
    } else {
      notifyOnce(context, update);
    }
  }

  private static void notifyOnce(Context context, Update update) {
    var notifications = context.getSystemService(NotificationManager.class);
    // && binds tighter than ||, so the permission test applies only on API 33 and later. Returning
    // here records nothing, so the update is tried again on a later check.
    if (!notifications.areNotificationsEnabled()
        || Build.VERSION.SDK_INT >= 33
            && context.checkSelfPermission(android.Manifest.permission.POST_NOTIFICATIONS)
                != PackageManager.PERMISSION_GRANTED) return;
    var preferences = context.getSharedPreferences("app-updates", Context.MODE_PRIVATE);
    // A stored 15, for example, suppresses versions 15 and below, while 16 is announced.
    if (preferences.getLong("notified-version", 0) >= update.versionCode) return;
    var persian = Locale.getDefault().getLanguage().equals("fa");
    // Creating a channel that already exists keeps any importance the user set, so the check below
    // sees the user's choice. The Persian texts are used only when the default locale language is
    // "fa".
    notifications.createNotificationChannel(new NotificationChannel(
        CHANNEL, persian
            ? "\u0628\u0647\u200c\u0631\u0648\u0632\u0631\u0633\u0627\u0646\u06cc \u0628\u0631\u0646\u0627\u0645\u0647"
            : "App updates",
        NotificationManager.IMPORTANCE_DEFAULT));
    // A channel the user switched off gets no notification and no record.
    if (notifications.getNotificationChannel(CHANNEL).getImportance()
        == NotificationManager.IMPORTANCE_NONE) return;
    var intent = PendingIntent.getActivity(context, NOTIFICATION,
        new Intent(Intent.ACTION_VIEW, update.download()),
        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    notifications.notify(NOTIFICATION, new Notification.Builder(context, CHANNEL)
        .setSmallIcon(R.drawable.satellite_icon)
        .setContentTitle(persian
            ? "\u0646\u0633\u062e\u0647\u0654 \u062a\u0627\u0632\u0647\u0654 \u0645\u0627\u0647\u0648\u0627\u0631\u0647\u0654 \u0641\u0627\u0646\u0648\u0633"
            : "Jalvafen Satellite update available")
        .setContentText((persian
            ? "\u0628\u0631\u0627\u06cc \u062f\u0627\u0646\u0644\u0648\u062f \u0646\u0633\u062e\u0647 \u0644\u0645\u0633 \u06a9\u0646\u06cc\u062f "
            : "Tap to download version ")
            + update.version)
        .setContentIntent(intent)
        .setAutoCancel(true)
        .build());
    // Recorded only after posting, so every early return above leaves the version eligible on
    // later checks.
    preferences.edit().putLong("notified-version", update.versionCode).apply();
  }

  private ReleaseUpdates() {}
}
