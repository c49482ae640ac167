/*
 * Sends a one-off usage report from a background worker when the native layer reports a demo
 * license, the app is debuggable, or the build fingerprint contains "generic". reportIfDemo
 * schedules a task that builds a JSON description of device, app and license, encrypts it with a
 * fresh AES key that is itself wrapped by an embedded RSA public key, and POSTs the bytes. A null
 * result from building or encrypting stops the chain before any connection is opened, and every
 * exception inside the task is swallowed. The SecureRandom is shared static state, created lazily
 * on the first encryption.
 */
package com.pspdfkit.framework.analytics;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.annotation.Nullable;
import android.util.Base64;

import com.pspdfkit.framework.http.HttpConnections;
import com.pspdfkit.framework.http.RandomSeeder;
import com.pspdfkit.framework.jni.PSPDFKitNative;
import com.pspdfkit.framework.utilities.SchedulerProvider;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;
import java.util.Locale;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONException;
import org.json.JSONObject;

import rx.Scheduler;
import rx.functions.Action0;

/**
 * Send anonymous usage pings to the PSPDFKit analytics provider.
 *
 * A ping is sent when running with a demo license, in a debuggable application or on an emulator.
 */
public final class AnalyticsPing {

    /**
     * Created on first use in encryptPayload and reused for every later ping in the same process.
     */
    static private SecureRandom secureRandom = null;

    public static void reportIfDemo(final Context context) {
        // Any one of the three checks is enough; for a licensed, non-debuggable build whose
        // fingerprint lacks "generic", nothing is scheduled.
        if (PSPDFKitNative.isDemoLicense() || (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0 || Build.FINGERPRINT.contains("generic")) {
            // A dedicated worker on the background scheduler, at priority 1, runs the single task
            // below.
            final Scheduler.Worker worker = SchedulerProvider.INSTANCE.background().withPriority(1).createWorker();

            worker.schedule(new Action0() {
                @Override
                public void call() {
                    // Any exception from building, encrypting or sending is caught here, so it
                    // never reaches the scheduler.
                    try {
                        final String stringPayload = buildPingPayload(context);
                        // Null means filling the JSON failed, so there is nothing to encrypt or
                        // send.
                        if (stringPayload == null) {
                            return;
                        }

                        // encryptPayload returns null on a crypto failure; sendPing checks for
                        // that and returns false without opening a connection.
                        byte[] encryptedPayload = encryptPayload(stringPayload);
                        sendPing(encryptedPayload);
                    } catch (Exception e) {
                    }
                    // Unsubscribing releases the worker once the task has run.
                    worker.unsubscribe();
                }
            });
        }
    }

    /**
     * Hybrid encryption: the payload is AES-256-CBC encrypted under a random key and IV, and those
     * 48 bytes are then RSA-encrypted with the embedded public key. Returns null if any of the
     * caught crypto or encoding exceptions occurs.
     */
    private static byte[] encryptPayload(final String plaintext) {
        try {
            final Cipher aesCipher = Cipher.getInstance("AES/CBC/PKCS5Padding");

            if (secureRandom == null) {
                // RandomSeeder.seed runs once, before the first SecureRandom is constructed.
                RandomSeeder.seed();
                secureRandom = new SecureRandom();
            }

            // Create a temporary AES key.
            byte[] keyBytes = new byte[32];
            // A 32-byte key selects AES-256; CBC needs a 16-byte IV, the size of one AES block.
            byte[] ivBytes = new byte[16];
            secureRandom.nextBytes(keyBytes);
            secureRandom.nextBytes(ivBytes);

            // Use them to encrypt the payload locally.
            aesCipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(keyBytes, "AES"), new IvParameterSpec(ivBytes));
            // PKCS5 padding always adds 1 to 16 bytes, so a 100-byte UTF-8 payload becomes 112
            // bytes of ciphertext and a 112-byte one becomes 128.
            final byte[] encryptedPayload = aesCipher.doFinal(plaintext.getBytes("UTF-8"));

            // RSA public key used to encrypt the temporary AES key and IV.
            final String encodedPublicKey = "MIICIjANBgkqhkiG9w0BAQEFAAOCAg8AMIICCgKCAgEAxI1UDzX2pkW+ttxNfXcwkuwkKyXJa4GNDT1OY4JEjc2CZ+u5hFdTse1yEir2vFS68D+riJeINuRX6lvOcbhyiV0oxDgB3mghUgWlZrsfSsr4aMQDANn4c/NljxcrXUfh4rbZ/oTYO7zcUsdLKkqMYvQn07qlUtgF0QE924ayowSahRKhPvXTvG8NwZB7JWfjcCXFrv5GrLTPLLgD5K5++5WGkjAn1AqV1CPhzVyGgW4Uh3kX7sdYlu1VN5xNVFz4iT86tX3c8y6NmLv4rQM3qYWmCRbj9s1FuTiKeb6Z2k66S4kVW5Z4IrnDPNkwS4gbmXJl/4e8XSKXj4LsLsxxRowVUzDER+RtpW/PmT2X2e8vF5BlvzwR+I+wT5LHo+JLRLAzWWHmN7ox1yH2G8ZRNWdpjMYpDHU8CYVotLWolEWdrVUKdeb57cywnmWecEKHjLoWVpNtsA+JOBtpio2gqdzFPAmWdXlKg/vSgfbJITNTMJwP4dXl11Q44p8AD3pMGHo3LKCHUUTS6MZIJdgiXDBgUmZht4HvZd0Ahl1upQiPkyo10Al0EOsb9dslUFs0pk3YBROjPr5Pycv/oI1yJmhXIG8uLEP1zmm7BO8Qcgi8zesBUYETm26hgEfy8hed/OMVims9zwqnJny4j8Sj+nHGfbLla4m9eU7iRLZAhr0CAwEAAQ==";

            // The string is a Base64 X.509 SubjectPublicKeyInfo.
            final X509EncodedKeySpec keySpec = new X509EncodedKeySpec(Base64.decode(encodedPublicKey, Base64.DEFAULT));
            final KeyFactory keyFactory = KeyFactory.getInstance("RSA");
            final PublicKey pubKey = keyFactory.generatePublic(keySpec);
            // PKCS#1 padding lets the RSA key encrypt the whole 48-byte key-plus-IV block in one
            // doFinal call.
            final Cipher rsaCipher = Cipher.getInstance("RSA/None/PKCS1Padding");
            rsaCipher.init(Cipher.ENCRYPT_MODE, pubKey);
            // Layout of the RSA plaintext: bytes 0 to 31 hold the AES key, bytes 32 to 47 the IV.
            byte[] keysAndIv = new byte[keyBytes.length + ivBytes.length];
            //noinspection SuspiciousSystemArraycopy
            System.arraycopy(keyBytes, 0, keysAndIv, 0, keyBytes.length);
            //noinspection SuspiciousSystemArraycopy
            System.arraycopy(ivBytes, 0, keysAndIv, keyBytes.length, ivBytes.length);
            // RSA ciphertext is as long as the key's modulus in bytes, so a receiver can split the
            // result at that fixed offset.
            final byte[] encryptedKeysAndIv = rsaCipher.doFinal(keysAndIv);

            // The final result is encoded as follows: [Encrypted AES key, encrypted AES IV, encrypted json payload].
            final byte[] result = new byte[encryptedKeysAndIv.length + encryptedPayload.length];
            // The output is the RSA block followed directly by the AES ciphertext, with no length
            // prefix between them.
            System.arraycopy(encryptedKeysAndIv, 0, result, 0, encryptedKeysAndIv.length);
            //noinspection SuspiciousSystemArraycopy
            System.arraycopy(encryptedPayload, 0, result, encryptedKeysAndIv.length, encryptedPayload.length);
            return result;
        } catch (NoSuchAlgorithmException e) {
        } catch (NoSuchPaddingException e) {
        } catch (InvalidKeyException e) {
        } catch (BadPaddingException e) {
        } catch (IllegalBlockSizeException e) {
        } catch (UnsupportedEncodingException e) {
        } catch (InvalidAlgorithmParameterException e) {
        } catch (InvalidKeySpecException e) {
        }
        // Reached only through one of the caught exceptions above.
        return null;
    }

    /**
     * Returns true only for a response code below 300, such as 200 or 204; false for a null
     * payload, a status such as 404, or any IOException.
     */
    private static boolean sendPing(byte[] payload) {
        if (payload == null) {
            return false;
        }

        try {
            final HttpURLConnection urlConnection = HttpConnections.open("/api/v1/ping");

            // Output must be enabled before connect so the request body can be written.
            urlConnection.setDoOutput(true);
            urlConnection.setDoInput(true);
            urlConnection.setUseCaches(false);
            urlConnection.setRequestMethod("POST");
            // The body is raw binary ciphertext, not JSON text.
            urlConnection.setRequestProperty("Content-Type", "application/octet-stream");
            urlConnection.connect();

            // Write the message.
            final BufferedOutputStream out = new BufferedOutputStream(urlConnection.getOutputStream());
            out.write(payload);
            out.flush();

            // Reading the response code completes the request and waits for the server's answer.
            final int responseCode = urlConnection.getResponseCode();

            // The connection is handed back through HttpConnections before it is disconnected.
            HttpConnections.release(urlConnection);
            urlConnection.disconnect();

            return responseCode < 300;
        }
        catch (IOException ignore) {
        }

        return false;
    }

    /**
     * Returns the JSON as a string, or null if a JSONException occurs while filling it.
     */
    @Nullable
    private static String buildPingPayload(final Context context) {
        try {
            final JSONObject json = new JSONObject();

            json.put("product_id", 2);

            // The version of Android and the API level.
            json.put("system_version", Build.VERSION.RELEASE + "/" + Build.VERSION.SDK_INT);

            json.put("device_model", Build.MANUFACTURER + "/" + Build.MODEL + "/" + Build.DEVICE);

            json.put("preferred_locale", Locale.getDefault().toString());

            // Current package name of the host app.
            json.put("bundle_id", context.getPackageName());

            try {
                // If the host package can't be found, app_version and app_version_short are left
                // out while every other field is still sent.
                final PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
                json.put("app_version", packageInfo.versionName);
                // The integer versionCode is sent as a string, so 42 becomes "42".
                json.put("app_version_short", String.valueOf(packageInfo.versionCode));
            } catch (PackageManager.NameNotFoundException ignore) {
            }

            json.put("pspdf_version", "1.2.3");
            json.put("pspdf_date", "2015-07-06T15:45:21Z");

            // Asked again here, so a ping triggered only by the debuggable flag or the fingerprint
            // reports "license".
            if (PSPDFKitNative.isDemoLicense()) {
                json.put("license_kind", "demo_key");
            } else {
                json.put("license_kind", "license");
            }

            json.put("i", PSPDFKitNative.lid());

            return json.toString();
        } catch (JSONException ignore) {
        }
        return null;
    }
}
