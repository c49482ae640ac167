package com.pspdfkit.framework.jni;

/**
 * Platform-specific filesystem operations required by caching process.
 */
public abstract class CacheFileOperations
{
    // <editor-fold desc="data file operations">

    /**
     * Write data into a file.
     *
     * @param path a Path, usually a path to the data file on disk.
     * @param data Data to be written into the file, data may be binary.
     * @return File operation CacheFileOperationError.
     */
    abstract public CacheFileOperationError writeFile( String path, byte[] data);

    /**
     * Copy data to the file.
     *
     * @param sourcePath source.
     * @param destinationPath Destination.
     * @return File operation CacheFileOperationError.
     */
    abstract public CacheFileOperationError copyFile( String sourcePath, String destinationPath);

    /**
     * Move data file to its new destination.
     *
     * @param sourcePath source
     * @param destinationPath destination.
     * @return File operation CacheFileOperationError.
     */
    abstract public CacheFileOperationError moveFile( String sourcePath, String destinationPath);

    /**
     * Read entire data file.
     *
     * @param path A Path, usually a path to the data file on disk.
     * @return File data read operation result.
     */
    abstract public CacheReadFileResult readFile( String path);

    /**
     * Remove data file.
     *
     * @param path a Path, usually a path to the data file on disk.
     * @return File operation CacheFileOperationError.
     */
    abstract public CacheFileOperationError removeFile( String path);


    // </editor-fold>

    // <editor-fold desc="data file informations">


    /**
     * Find out data file size.
     *
     * @param path a Path, usually a path to the data file on disk.
     * @return File size result with errors (or size if success).
     */
    abstract public CacheFileSizeResult fileSize( String path);

    /**
     *
     * @param path a Path, usually a path to the data file on disk.
     * @return Whether a specific file exists.
     */
    abstract public boolean fileExists( String path);

    // </editor-fold>
}
