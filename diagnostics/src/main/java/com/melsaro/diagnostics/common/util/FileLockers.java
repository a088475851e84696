package com.melsaro.diagnostics.common.util;

import com.melsaro.diagnostics.common.logging.DefaultLogFactory;
import com.melsaro.diagnostics.common.logging.Logger;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

/**
 * This is a factory for getting {@link FileLocker} instances from a centralized collection,
 * so that only one locker exists per file.
 * <p/>
 * This class is thread-safe.
 */

public enum FileLockers {
    INSTANCE;

    private volatile Logger logger_ = null;

    /**
     * A null path is rejected with IllegalArgumentException.
     */
    public final FileLocker get(String filePath) {
        if (filePath == null) {
            throw illegalArgumentException("The 'filePath' argument must not be null.", null);
        }
        File file = new File(filePath);
        return get(file);
    }

    /**
     * The same file always maps to the same FileLocker, so all threads share one ReentrantLock for
     * it.
     */
    public final FileLocker get(File file) {
        if (file == null) {
            throw illegalArgumentException("The 'file' argument must not be null.", null);
        }
        // validateFile creates the file if it is absent. The returned file is absolute.
        file = validateFile(file);

        // Cache the file's associated locker so we aren't creating more when one exists for this file.
        String lockerKey = createLockerKey(file);
        FileLocker locker = lockers.get(lockerKey);
        if (locker != null) {
            return locker;
        }

        // It doesn't exist yet, so create it, knowing another thread may insert one first.
        lockers.putIfAbsent(lockerKey, new FileLocker(logger(), file));
        return lockers.get(lockerKey);
    }

    /**
     * Every failure is turned into an IllegalArgumentException and logged as severe.
     */
    private final File validateFile(File file) {
        try {
            file = file.getAbsoluteFile();
        }
        catch (SecurityException se) {
            throw illegalArgumentException("Could not get absolute file from file ["
                                           + file + "] due to access problems.", se);
        }
    
        File dir = file.getParentFile();
        if (null == dir) {
            throw illegalArgumentException("Could not determine the "
                    + "parent directory of the file [" + file + "].", null);
        }
    
        // The parent directory must exist and have
        // sufficient read/write privileges in order to be locked.
    
        try {
            if (!dir.exists()) {
                throw illegalArgumentException("The parent directory ["
                                               + dir + " of the file ["
                                               + file + "] does not exist.", null);
            }
            if (!dir.canRead() || !dir.canWrite()) {
                throw illegalArgumentException("The parent directory ["
                                               + dir + " of the file ["
                                               + file + "] does not have sufficient"
                                               + " read/write privileges.", null);
            }
        }
        catch (SecurityException se) {
            throw illegalArgumentException("The parent directory ["
                                           + dir + " of the file ["
                                           + file + "] does not have sufficient"
                                           + " read/write access privileges.", se);
        }
    
        // Create a blank file if it doesn't exist so it can be locked.
        try {
            // If the file already exists, createNewFile returns false, and that result is ignored.
            file.createNewFile();
        }
        catch (IOException ioe) {
            throw illegalArgumentException("Could not create file ["
                                           + file + "], because of I/O issues.", ioe);
        }
        catch (SecurityException se) {
            throw illegalArgumentException("Could not create file ["
                                           + file + "], because of access issues.", se);
        }
    
        try {
            if (!file.isFile()) {
                throw illegalArgumentException("The file argument ["
                                               + file + "] is not a file.", null);
            }
            if (!file.canRead() || !file.canWrite()) {
                throw illegalArgumentException("Either cannot read or write to the file ["
                                               + file, null);
            }
        }
        catch (SecurityException se) {
            // The SecurityException is not attached as the cause here.
            throw illegalArgumentException("Cannot access file ["
                                           + file + "] to run check methods on it.", null);
        }
        return file;
    }

    private final IllegalArgumentException illegalArgumentException(String message, Exception cause) {
        String msg = "FileLockers.INSTANCE.get(file): " + message;
        logger().severe(msg);
        IllegalArgumentException ex = new IllegalArgumentException(msg);
        if (cause != null){
            ex.initCause(cause);
        }
        
        return ex;
    }

    /**
     * getCanonicalPath resolves links and relative parts, so for example "a/../b.txt" and "b.txt"
     * get one key.
     */
    private final String createLockerKey(File file) {
        // Use the canonical path if possible, so that different paths to the same file share one locker.
        try {
            file.createNewFile();
            return file.getCanonicalPath();
        }
        catch (IOException ioe) {
            // Fall back to the absolute path.
            String absolutePath = file.getAbsolutePath();
            logger().warning("Could not get canonical path for " + absolutePath + " while creating FileLocker key.");
            return absolutePath;
        }
    }

    private final ConcurrentMap<String, FileLocker> lockers = new ConcurrentHashMap<String, FileLocker>();

    // Guarantees singleton behavior for the enum type.
    private Object readResolve() {
        return INSTANCE;
    }

    /**
     * The logger is created lazily. Two racing threads may each create one, and either result is
     * usable.
     */
    private Logger logger() {
        if(logger_ == null) {
            logger_ = new DefaultLogFactory().getLog("common");
        }
        return logger_;
    }
}
