/*
 * Writes a short record of the current times, the process id and the build fingerprint into
 * /dev/urandom, once per process. Later calls return at once, and a failure to write is ignored.
 */
package com.pspdfkit.framework.http;

import android.os.Build;
import android.os.Process;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;

/** Mixes this device's and this moment's entropy into the system random pool before keys are made. */
public final class RandomSeeder {
    private static boolean seeded;

    public static synchronized void seed() {
        if (seeded) {
            return;
        }
        // Set before the attempt, so a failed write is not retried by a later call.
        seeded = true;
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream data = new DataOutputStream(bytes);
            // The record is 8 + 8 + 4 bytes, then a 2-byte length and the fingerprint text.
            data.writeLong(System.currentTimeMillis());
            data.writeLong(System.nanoTime());
            data.writeInt(Process.myPid());
            // String.valueOf turns a null fingerprint into "null", because writeUTF would throw on
            // null.
            data.writeUTF(String.valueOf(Build.FINGERPRINT));
            data.close();
            FileOutputStream out = new FileOutputStream("/dev/urandom");
            try {
                out.write(bytes.toByteArray());
            } finally {
                out.close();
            }
        } catch (IOException | SecurityException ignore) {
            // The pool keeps its own entropy.
        }
    }
}
