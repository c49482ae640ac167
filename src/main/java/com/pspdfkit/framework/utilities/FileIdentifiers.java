/*
 * Turns a document URI into a readable local path and derives hex MD5 ids from strings.
 * getFilePath tries, in order, a plain file path, the provider's "_data" column and a copy of the
 * content in the app cache. getFileUid hashes a file's path, length and modification time, so a
 * changed file gets a new id.
 */
package com.pspdfkit.framework.utilities;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/** Local paths for document URIs, and ids that name a file's current content. */
public final class FileIdentifiers {

    /**
     * The local path of a file URI, or of a content URI: the provider's file where it names one,
     * otherwise a copy of the content in the cache. Null for other URIs or when nothing can be read.
     */
    @Nullable
    public static String getFilePath(@NonNull Context context, @Nullable Uri uri) {
        if (uri == null) {
            return null;
        }
        String scheme = uri.getScheme();
        // A URI without a scheme, such as a bare "/sdcard/a.pdf", is treated as a file path.
        if (scheme == null || ContentResolver.SCHEME_FILE.equals(scheme)) {
            return uri.getPath();
        }
        if (!ContentResolver.SCHEME_CONTENT.equals(scheme)) {
            return null;
        }
        try {
            // Only "_data" is requested; its path is returned only when it is non-null and
            // readable by this process.
            Cursor cursor = context.getContentResolver().query(uri, new String[]{"_data"}, null, null, null);
            if (cursor != null) {
                try {
                    if (cursor.moveToFirst() && cursor.getString(0) != null && new File(cursor.getString(0)).canRead()) {
                        return cursor.getString(0);
                    }
                } finally {
                    // Runs on every path, including the early return.
                    cursor.close();
                }
            }
        } catch (RuntimeException ignore) {
            // The provider has no file column.
        }
        // The name depends only on the URI string, so one URI always maps to the same cache file,
        // and each call rewrites it with the current content.
        File copy = new File(new File(context.getCacheDir(), "pspdfkit-documents"), md5(uri.toString()) + ".pdf");
        try {
            InputStream in = context.getContentResolver().openInputStream(uri);
            // Null means the provider could not open a stream.
            if (in == null) {
                return null;
            }
            // Creates the cache subdirectory on first use. Its result is not checked, so a failure
            // shows up as the FileOutputStream's exception.
            copy.getParentFile().mkdirs();
            OutputStream out = new FileOutputStream(copy);
            try {
                byte[] buffer = new byte[16384];
                // Copies in 16 KB chunks until read returns -1 at the end of the stream.
                for (int read; (read = in.read(buffer)) != -1; ) {
                    out.write(buffer, 0, read);
                }
            } finally {
                out.close();
                in.close();
            }
            return copy.getAbsolutePath();
        } catch (IOException | SecurityException e) {
            Logger.warn("PSPDFKit.Files", e, "Could not read " + uri);
            return null;
        }
    }

    /** Changes with the file's path, size and modification time. */
    @NonNull
    public static String getFileUid(@NonNull String filePath) {
        File file = new File(filePath);
        // A missing file has length 0 and time 0, so it still gets an id.
        return md5(file.getAbsolutePath() + ':' + file.length() + ':' + file.lastModified());
    }

    private static String md5(String value) {
        try {
            StringBuilder hex = new StringBuilder(32);
            // UnsupportedEncodingException is an IOException, hence that catch. Java requires both
            // MD5 and UTF-8, so the IllegalStateException path is not expected to run.
            for (byte b : MessageDigest.getInstance("MD5").digest(value.getBytes("UTF-8"))) {
                // Masking with 0xFF keeps negative bytes from printing as ffffff.., and %02x pads,
                // so 16 bytes always give 32 characters.
                hex.append(String.format("%02x", b & 0xFF));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException | IOException e) {
            throw new IllegalStateException(e);
        }
    }
}
