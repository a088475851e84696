package com.melsaro.diagnostics.common.io.externalstorage;

import com.melsaro.diagnostics.common.loader.ModuleLoader;
import com.melsaro.diagnostics.common.logging.Loggers;
import com.melsaro.diagnostics.common.util.InfrequentLogger;
import com.melsaro.diagnostics.common.util.PropertiesUtil;

import java.io.File;
import java.io.IOException;

/**
 * During periods of high data loss, internal data structures can fill up.
 * This class and it's sub classes provide a lower level persisted method of preserving the data until
 * it can be sent to the server on a lower priority thread.
 *
 * @see StorageMedium
 */
public abstract class BaseExternalStorageManager {

    /**
     * Minimum interval between logging messages about ioexceptions writing to external storage. This
     * is important to avoid filling the diagnostic log with error messages. The default is 30 seconds.
     */
    protected long ioExceptionLogInterval = 30 * 1000;
    /**
     * The constructor default is 3 seconds, not the 30 given here.
     */
    protected long throwableLogInterval = 30 * 1000;

    protected File storageDir;

    public BaseExternalStorageManager(PropertiesUtil properties, ModuleLoader moduleLoader) throws IOException {
        this.ioExceptionLogInterval = properties.getTimeDurationProperty("externalstorage.ioexception.log.interval",
            30 * 1000L);
        this.throwableLogInterval = properties.getTimeDurationProperty("externalstorage.throwable.log.interval",
            3 * 1000L);
        this.storageDir = prepareStorageDirectory(properties, moduleLoader);
    }

    public abstract ExternalStorageMetrics getMetrics();

    /**
     * A callback method invoked after a new storage directory has been created.
     * <p/>
     *
     * @param storageDir Target storage directory.
     * @throws IOException if an I/O error occurs.
     */
    protected abstract void storageDirectoryCreated(File storageDir) throws IOException;

    /**
     * A callback method invoked when the storage directory already exists.
     * @param storageDir Existing storage directory.
     * @throws IOException if an I/O error occurs.
     */
    protected abstract void cleanStorageDirectory(File storageDir) throws IOException;

    /**
     * Callback receiving the specified exception resulting from an I/O error that
     * occurs in an external storage location.
     *
     * @param t Exception or error that signals an external storage error.
     */
    public synchronized void storageException(Throwable t) {
        if (t instanceof IOException) {
            getMetrics().totalIOExceptions.increment();
            IOException ioe = (IOException) t;
            // Limited to one warning per interval under its key; the counter still counts every
            // failure.
            InfrequentLogger.getInfrequentLogger(Loggers.EXTERNALSTORAGE, "es-io-exception", null,
                ioExceptionLogInterval).warning("error writing node to external storage, some data may be lost", ioe);
        } else {
            getMetrics().totalThrowables.increment();
            InfrequentLogger.getInfrequentLogger(Loggers.EXTERNALSTORAGE, "es-throwable-exception", null,
                throwableLogInterval).severe("error writing node to external storage, some data may be lost", t);
        }
        // ThreadDeath is counted and logged but thrown again so the thread still stops.
        if (t instanceof ThreadDeath) {
            throw (ThreadDeath) t;
        }
    }

    private File prepareStorageDirectory(PropertiesUtil properties, ModuleLoader moduleLoader) throws IOException {
        String storageDirPath = properties.getResolvedProperty("externalstorage.directory", null);
        File storageDir = null;
        // With no directory configured, storageDir stays null and no callback runs.
        if (null != storageDirPath && !storageDirPath.equals("")) {
            storageDir = new File(storageDirPath);
            if (!storageDir.isAbsolute()) {
                // Relative paths are resolved against the install directory, not the working
                // directory.
                storageDir = new File(moduleLoader.getInstallDir(), storageDirPath);
            }

            if (!storageDir.exists()) {
                // The created callback runs only when mkdirs succeeds; if it fails an IOException
                // is thrown.
                boolean created = storageDir.mkdirs();
                if (created) {
                    this.storageDirectoryCreated(storageDir);
                } else {
                    throw new IOException("unable to create storage directory " + storageDir.getAbsolutePath());
                }
            } else {
                cleanStorageDirectory(storageDir);
            }
        }
        return storageDir;
    }
}
