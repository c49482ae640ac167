/*
 * Supplies java.io implementations of the file callbacks the native disk cache uses; BitmapCache
 * passes an instance to CacheFactory when it creates the cache. Each method turns Java results
 * into the native result objects, where a true error flag marks failure and the message carries
 * the exception text when there is one. Failures are reported through those objects rather than
 * thrown.
 */
package com.pspdfkit.framework.bitmaps;

import com.pspdfkit.framework.jni.CacheFileOperationError;
import com.pspdfkit.framework.jni.CacheFileOperations;
import com.pspdfkit.framework.jni.CacheFileSizeResult;
import com.pspdfkit.framework.jni.CacheReadFileResult;
import com.pspdfkit.framework.utilities.Logger;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;

public final class JavaFileOperations extends CacheFileOperations {
    @Override
    public final boolean fileExists(String filePath) {
        return new File(filePath).exists();
    }

    @Override
    @SuppressWarnings("ResultOfMethodCallIgnored")
    public final CacheFileOperationError copyFile(String inputFilePath, String outputFilePath) {
        FileChannel source = null;
        FileChannel destination = null;

        try {
            source = new FileInputStream(inputFilePath).getChannel();
            destination = new FileOutputStream(outputFilePath).getChannel();
            // Copies the source from offset 0 for its full size straight from one channel to the
            // other, without a Java-side buffer.
            source.transferTo(0, source.size(), destination);
            // Error flag false means success; both channels are closed by the finally block.
            return new CacheFileOperationError(false, "OK.");
        } catch (IOException e) {
            Logger.warn("PSPDFKit.Cache", e, "Failed to copy file from " + inputFilePath + " to " + outputFilePath);
            return new CacheFileOperationError(true, e.getMessage());
        } finally {
            if (source != null) {
                try {
                    source.close();
                } catch (IOException ignore) { }
            }
            if (destination != null) {
                try {
                    destination.close();
                } catch (IOException ignore) { }
            }
        }
    }

    @Override
    public final CacheFileOperationError moveFile(String inputFilePath, String outputFilePath) {
        // renameTo reports failure only as false, so the error message stays empty.
        final boolean success = new File(inputFilePath).renameTo(new File(outputFilePath));
        return new CacheFileOperationError(!success, "");
    }

    @Override
    public final CacheFileSizeResult fileSize(String fileName) {
        final long size = new File(fileName).length();
        // File.length returns 0 for a missing file, so missing and empty files are both flagged as
        // errors: size 0 gives flag true.
        return new CacheFileSizeResult(size, size == 0, "");
    }

    @Override
    public final CacheFileOperationError removeFile(String filePath) {
        final boolean success = new File(filePath).delete();
        return new CacheFileOperationError(!success, "");
    }

    @Override
    public final CacheReadFileResult readFile(final String filePath) {
        byte[] bytes;
        FileInputStream input = null;
        try {
            File file = new File(filePath);
            // The buffer is sized from the file length cast to int and filled by a single read
            // call.
            bytes = new byte[(int) file.length()];
            input = new FileInputStream(filePath);
            //noinspection ResultOfMethodCallIgnored
            input.read(bytes);
            return new CacheReadFileResult(bytes, false, "");
        } catch (IOException e) {
            // On failure the caller gets an empty array together with the error flag and the
            // exception's message.
            bytes = new byte[0];
            return new CacheReadFileResult(bytes, true, e.getMessage());
        } finally {
            if (input != null) {
                try {
                    input.close();
                } catch (IOException ignore) { }
            }
        }
    }

    @Override
    public final CacheFileOperationError writeFile(final String filePath, byte[] bytes) {
        FileOutputStream output = null;
        try {
            output = new FileOutputStream(filePath);
            // Writes the whole array, creating the file or replacing its previous contents.
            output.write(bytes);
            return new CacheFileOperationError(false, "");
        } catch (IOException e) {
            return new CacheFileOperationError(true, e.getMessage());
        } finally {
            if (output != null) {
                try {
                    output.close();
                } catch (IOException ignore) { }
            }
        }
    }
}
