/*
 * Keeps named string values in the "private" shared preferences, encrypted with an AES-GCM key
 * held in the Android keystore under "jalvafen-device". put and get each fetch that key through
 * key(), which creates it on first use. put stores the base64 IV and ciphertext joined by a colon,
 * and get reverses this. get and has never throw. clear wipes every value after reading the device
 * id, so the telemetry queue for that device can be emptied too.
 */
package online.jalvafen.satellite;

import android.content.Context;
import android.database.sqlite.SQLiteException;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;
import android.util.Log;

import java.nio.charset.StandardCharsets;
import java.security.KeyStore;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

final class PrivateStore {
    /**
     * The key is generated only while the alias is absent, so every later call returns the same
     * key and earlier ciphertexts stay readable.
     */
    private static SecretKey key() throws Exception {
        var keyStore = KeyStore.getInstance("AndroidKeyStore");
        keyStore.load(null);
        if (!keyStore.containsAlias("jalvafen-device")) {
            var generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
            generator.init(new KeyGenParameterSpec.Builder(
                "jalvafen-device",
                KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT
            ).setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .build());
            generator.generateKey();
        }
        return (SecretKey) keyStore.getKey("jalvafen-device", null);
    }

    static void put(Context context, String name, String value) throws Exception {
        var cipher = Cipher.getInstance("AES/GCM/NoPadding");
        // No IV is supplied, so the cipher picks a fresh one for each value; it must be stored
        // next to the ciphertext because decryption needs it.
        cipher.init(Cipher.ENCRYPT_MODE, key());
        var iv = cipher.getIV();
        var encrypted = cipher.doFinal(value.getBytes(StandardCharsets.UTF_8));
        context.getSharedPreferences("private", Context.MODE_PRIVATE).edit()
            .putString(name, Base64.encodeToString(iv, Base64.NO_WRAP) + ":" +
                Base64.encodeToString(encrypted, Base64.NO_WRAP))
            .apply();
    }
    static String get(Context context, String name) {
        try {
            var stored = context.getSharedPreferences("private", Context.MODE_PRIVATE)
                .getString(name, "");
            if (stored.isEmpty()) return "";
            // Base64 output never contains a colon, so the split yields the IV first and the
            // ciphertext second.
            var parts = stored.split(":");
            var cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.DECRYPT_MODE, key(),
                new GCMParameterSpec(128, Base64.decode(parts[0], Base64.NO_WRAP)));
            return new String(cipher.doFinal(Base64.decode(parts[1], Base64.NO_WRAP)),
                StandardCharsets.UTF_8);
        } catch (Exception ignored) { return ""; }
    }

    /**
     * Only checks that something is stored, without decrypting it, so this can be true while get
     * returns "".
     */
    static boolean has(Context context, String name) {
        return !context.getSharedPreferences("private", Context.MODE_PRIVATE)
            .getString(name, "").isEmpty();
    }

    static void clear(Context context) {
        // Read before the wipe, because afterwards the id is gone and the device's queue could no
        // longer be targeted.
        var deviceId = get(context, "deviceId");
        context.getSharedPreferences("private", Context.MODE_PRIVATE).edit().clear().apply();
        try {
            TelemetryOutbox.clear(context, deviceId);
        } catch (SQLiteException error) {
            Log.w("JalvafenRelay", "Could not clear the telemetry queue", error);
        }
    }
}
