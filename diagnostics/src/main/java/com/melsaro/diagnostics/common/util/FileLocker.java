/*
 * Guards a file with two layers: an in-process ReentrantLock per instance, then a sibling lock
 * file (path + ".lock") that other threads and processes compete to create. Every lock method
 * takes the thread lock first and releases it again if the file step fails, so the file fields are
 * only touched by the thread holding threadLock. The creator of the file also takes an OS file
 * lock on its leading bytes and writes an ident, and unlock deletes the file only if that ident
 * still matches. Stale lock files are renamed to ".deadlock" or deleted before each attempt, and
 * blocking waits end after five minutes with CannotLockFileException.
 */
package com.melsaro.diagnostics.common.util;

import com.melsaro.diagnostics.common.logging.Logger;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.lang.management.ManagementFactory;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.channels.OverlappingFileLockException;
import java.util.Random;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * This is meant to be used to synchronize operations across concurrent threads and processes.
 * Synchronizes threads within a VM and also synchronizes across VM processes.
 * <p/>
 * This implementation uses a lock file.  A lock file that has not been modified for more than
 * three minutes is treated as deadlocked and is renamed or deleted.
 */
public class FileLocker implements Lock {

    /**
     * Blocking lock() and lockInterruptibly() give up after this long; it is longer than the
     * three-minute staleness threshold in mayBeDeadlocked, so a lock file abandoned by a dead
     * holder gets cleared before a waiter gives up.
     */
    private static final long MAX_LOCK_ATTEMPT_DURATION = 1000L * 60L * 5L;  // 5 minutes
    private static final long INTERVAL_BETWEEN_RETRIES = 200L; // 200 ms
    /**
     * Seeded once per class load from a mix of wall-clock and nanosecond time; used only for the
     * random part of each lock ident.
     */
    private static final Random randomGenerator;
    static {
        long millis = System.currentTimeMillis();
        long nanos  = System.nanoTime();
               long x = (11L * millis) ^ (13L * nanos);
        x ^= 17L * ((millis << 23) | (millis >>> 41));
        x ^= 19L * ((nanos << 29)  | (millis >>> 35));
        randomGenerator = new Random(x);
    }

    private final Logger  logger;
    private final Lock    threadLock;
    private final File    lockFile;
    private final File    deadFile;
    /**
     * The ident, file handle, channel and OS lock are all set together by a successful tryLockFile
     * and all cleared by unlockFile or abandonTryLockFile; any of them being non-null means this
     * instance still holds, or partly holds, the file.
     */
    private String        lockIdent;
    private RandomAccessFile fileAccess;
    private FileChannel   fileChannel;
    private FileLock      fileLock;

    /**
     * Validates the target before deriving the ".lock" and ".deadlock" names from its absolute
     * path, so relative and absolute forms of one file use the same lock file.
     */
    public FileLocker(Logger logger, File file) {
        checkFileArgument(file);
        String path = file.getAbsolutePath();
        this.logger = logger;
        threadLock = new ReentrantLock();
        lockFile = new File(path + ".lock");
        deadFile = new File(path + ".deadlock");
        lockIdent = null;
        fileAccess = null;
        fileChannel = null;
        fileLock = null;
    }

    /**
     * The target itself may be missing, but its parent directory must exist and be readable and
     * writable, because the lock file is created there.
     */
    private static final void checkFileArgument(File file) {
        // Allow locking nonexistent files so it's possible to synchronize creation of files.
        if (file.exists()) {
            if (file.isDirectory()) throw new IllegalArgumentException(
                        "FileLocker cannot lock directories [" + file + ']');
            if ((!file.canRead()) || (!file.canWrite())) throw new IllegalArgumentException(
                        "FileLocker cannot modify file [" + file + ']');
        }

        File dir = file.getAbsoluteFile().getParentFile();
        if (!dir.exists()) throw new IllegalArgumentException(
                    "FileLocker: directory does not exist [" + dir + ']');
        if ((!dir.canRead()) || (!dir.canWrite())) throw new IllegalArgumentException(
                    "FileLocker cannot modify directory [" + dir + ']');
    }

    /**
     * If acquiring the file fails with a runtime exception, such as a timeout or a nested lock by
     * the same thread, the thread lock is released before rethrowing so other threads are not
     * blocked.
     */
    public void lock() {
        threadLock.lock();
        try {
            lockFile();
        }
        catch (RuntimeException re) {
            threadLock.unlock();
            throw re;
        }
    }

    /**
     * Same as lock(), except an interrupt while waiting for the thread lock or between file
     * retries also releases the thread lock and propagates.
     */
    public void lockInterruptibly() throws InterruptedException {
        threadLock.lockInterruptibly();
        try {
            lockFileInterruptibly();
        }
        catch (InterruptedException | RuntimeException e) {
            threadLock.unlock();
            throw e;
        }
    }

    /**
     * Makes a single attempt at each layer and never sleeps; false means either another thread of
     * this JVM holds the instance or the lock file currently exists.
     */
    public boolean tryLock() {
        if (threadLock.tryLock()) {
            boolean locked = false;
            try {
                locked = tryLockFile();
            }
            finally {
                if (!locked) {
                    threadLock.unlock();
                }
            }
            return locked;
        }
        return false;
    }

    public boolean tryLock(long time, TimeUnit unit) throws InterruptedException {
        // The deadline is fixed before waiting on the thread lock, so the whole call is bounded by
        // the given time: with one second allowed and 700 ms spent on threadLock, the file step
        // gets about 300 ms.
        long endTime = System.currentTimeMillis() + unit.toMillis(time);

        if (threadLock.tryLock(time, unit)) {
            // Use the remaining time; the ending time is the absolute limit at this point.
            // The math comes out to zero or less if all time has been consumed.
            boolean locked = false;
            try {
                // A remaining time of zero or less still makes one file attempt, because
                // tryLockFile(long, TimeUnit) tries once before checking the clock.
                locked = tryLockFile(endTime - System.currentTimeMillis(), TimeUnit.MILLISECONDS);
            }
            finally {
                if (!locked) {
                    threadLock.unlock();
                }
            }
            return locked;
        }
        return false;
    }

    public void unlock() {
        // The file is released before the thread lock so no other thread of this JVM can start
        // tryLockFile while the shared fields are still set; unlockFile logs its exceptions, so
        // threadLock.unlock is reached.
        unlockFile();
        threadLock.unlock();
    }

    public Condition newCondition() {
        throw new UnsupportedOperationException("FileLock#newCondition()");
    }

    private final void lockFile() {
        long startTime = System.currentTimeMillis();
        // InterruptedException during the sleep is swallowed, so this loop only ends on success or
        // when abandonIfTimedOut throws after five minutes.
        while (!tryLockFile()) {
            abandonIfTimedOut(startTime);
            try {
                Thread.sleep(INTERVAL_BETWEEN_RETRIES);
            }
            catch (InterruptedException ie) {
                // ignore
            }
        }
    }

    private final void lockFileInterruptibly() throws InterruptedException {
        long startTime = System.currentTimeMillis();
        while (!tryLockFile()) {
            abandonIfTimedOut(startTime);
            Thread.sleep(INTERVAL_BETWEEN_RETRIES);
        }
    }

    private final boolean tryLockFile() {
        // Because the fields are still set while locked, a nested lock by the owning thread throws
        // here even though threadLock itself is reentrant.
        if ((lockIdent != null) || (fileAccess != null) || (fileChannel != null) || (fileLock != null)) {
            throw new CannotLockFileException("Trying to obtain a lock on [" + lockFile + "] before unlocking it.");
        }
        // Creation and cleanup are serialized across all FileLocker instances in this JVM; other
        // processes are only kept apart by createNewFile and the OS file lock.
        synchronized (FileLocker.class) {
            checkForAndCleanDeadLockFiles();

            // (try to) Create the lock file.
            if (lockFile.exists()) return false;
            String operation = null;
            long lastModified = -1L;
            try {
                operation = "create";
                // createNewFile is atomic, so only one contender wins; the file's modification
                // time is recorded so abandonTryLockFile can tell whether anyone has touched it
                // since.
                if (!lockFile.createNewFile()) return false;
                lastModified = lockFile.lastModified();

                operation = "create ident for the";
                // Ident has the form "ts:<millis>:rnd:<int>:", and the content adds the JVM
                // runtime name and the current thread after it.
                lockIdent = createLockIdent();
                String lockContent = lockIdent + ":pid:" + ManagementFactory.getRuntimeMXBean().getName() +
                ":tid:" + Thread.currentThread();

                // Make sure we own the lock by locking this ident substring in the lock file.
                operation = "access";
                // Mode "rws" writes content and metadata synchronously, so other processes see the
                // ident as soon as writeUTF returns.
                fileAccess = new RandomAccessFile(lockFile, "rws");
                
                // A freshly created file should still be empty; any content means another
                // contender has already written to it, so this attempt backs off.
                if (lockFile.length() != 0){
                	abandonTryLockFile(lastModified);
                	return false;
                }
                operation = "get channel for the";
                fileChannel = fileAccess.getChannel();

                operation = "acquire lock for the";
                // Exclusive lock over the first ident-length bytes; null means another process
                // holds an overlapping range, while an overlap within this JVM throws
                // OverlappingFileLockException instead.
                fileLock = fileChannel.tryLock(0, lockIdent.length(), false);
                if (null == fileLock || !fileLock.isValid()) {
                	abandonTryLockFile(lastModified);
                	return false;
                }

                operation = "write ident to the";
                // writeUTF puts a two-byte length before the text, which deleteLockFileIfWeOwnIt
                // skips when reading the ident back.
                fileAccess.writeUTF(lockContent);

                lastModified = lockFile.lastModified();
            }
            catch (OverlappingFileLockException ofle) {
                abandonTryLockFile(lastModified);
                return false;
            }
            catch (Exception ex) {
                logger.warning("Exception while trying to " + operation
                + " lock file [" + lockFile + "] " + ex, ex);
                abandonTryLockFile(lastModified);
                return false;
            }
        }
        return true;
    }

    // Retries locking the file until it succeeds or the given time has passed.
    private boolean tryLockFile(long time, TimeUnit unit) throws InterruptedException {
        // Sleeps at most the remaining time, so with 50 ms left it sleeps 50 ms rather than the
        // full 200 ms retry interval.
        long endTime = System.currentTimeMillis() + unit.toMillis(time);
        while (!tryLockFile()) {
            long remainingTime = endTime - System.currentTimeMillis();
            if (remainingTime <= 0L) {
                return false;
            }
            Thread.sleep(Math.min(remainingTime, INTERVAL_BETWEEN_RETRIES));
        }
        return true;
    }

    private final void unlockFile() {
        synchronized (FileLock.class) {
            try {
                // Each resource is released independently and the fields are cleared in the
                // finally block, so a partial lock is still torn down and the instance can be
                // locked again.
                if ((fileLock == null) || (fileChannel == null) || (fileAccess == null) || lockIdent == null) {
                    logger.severe("FileLocker: Unlocking a lock file [" + lockFile
                    + "] that we either haven't locked or is only partially locked.");
                }

                try {
                    if (fileLock != null) {
                        try {
                            fileLock.release();
                        }
                        catch (ClosedChannelException cce) {
                            // Closed channels don't have to be released.
                            // ignore
                        }
                        catch (IOException ioe) {
                            logger.warning("IOException while releasing file lock for [" + lockFile + ']', ioe);
                        }
                    }

                    if (fileChannel != null) {
                        try {
                            fileChannel.close();
                        }
                        catch (ClosedChannelException cce) {
                            // Closed channels don't have to be closed.
                            // ignore
                        }
                        catch (IOException ioe) {
                            logger.warning("IOException while closing channel for lock file [" + lockFile + ']', ioe);
                        }
                    }

                    if (fileAccess != null) {
                        try {
                            fileAccess.close();
                        }
                        catch (IOException ioe) {
                            logger.warning("IOException while closing file lock for [" + lockFile + ']', ioe);
                        }
                    }

                    // Delete this lock file only if it appears to be our own.
                    deleteLockFileIfWeOwnIt();
                }
                finally {
                    lockIdent = null;
                    fileLock = null;
                    fileChannel = null;
                    fileAccess = null;

                    System.gc();
                }
            }
            catch (Exception ex) {
                logger.warning("Unexpected exception in FileLocker#unlock(): " + ex.getMessage(), ex);
            }
        }
    }

    /**
     * Throws once more than five minutes have passed since startTime, which lets lock() and
     * lockInterruptibly() escape an endless retry loop.
     */
    private final void abandonIfTimedOut(long startTime) {
        if (System.currentTimeMillis() > startTime + MAX_LOCK_ATTEMPT_DURATION) {
            throw new CannotLockFileException("Could not lock file [" + lockFile + "] within "
                                              + MAX_LOCK_ATTEMPT_DURATION + "ms, so abandoning lock attempt.");
        }
    }

    /**
     * Releases whatever the failed attempt opened, then deletes the file if its modification time
     * still equals the recorded one; with the initial -1 no real time matches, so only an ident
     * match in deleteLockFileIfWeOwnIt can delete it.
     */
    private final void abandonTryLockFile(long lastModified) {
        if (null != fileLock) {
            try {
                fileLock.release();
            }
            catch (Exception ex) {
                // ignore
            }
            fileLock = null;
        }
        if (null != fileChannel) {
            try {
                fileChannel.close();
            }
            catch (Exception ex) {
                // ignore
            }
            fileChannel = null;
        }
        if (null != fileAccess) {
            try {
                fileAccess.close();
            }
            catch (Exception ex) {
                // ignore
            }
            fileAccess = null;
        }
        if (lockFile.lastModified() == lastModified) {
            lockFile.delete();
        }
        else {
            deleteLockFileIfWeOwnIt();
        }

        lockIdent = null;
    }

    /**
     * Runs before each creation attempt; the staleness check is repeated after every step because
     * another holder may release or replace the file meanwhile.
     */
    private final void checkForAndCleanDeadLockFiles() {
        if (lockFile.exists() && mayBeDeadlocked()) {
            try {
                // An earlier ".deadlock" archive is removed first so the rename below has a free
                // target.
                if (deadFile.exists()) {
                    deadFile.delete();
                }

                // If the lock has been released by another lock owner, no need to do anything else.
                if (noLongerDeadlocked()) {
                    return;
                }

                // Attempt to archive the deadlocked lock file by renaming it.
                if (lockFile.renameTo(deadFile)) {
                    logger.warning("Renamed deadlocked lock file from [" + lockFile + "] to [" + deadFile + ']');
                }
                else if (noLongerDeadlocked()) {
                    // The lock has been released meanwhile, so nothing else to do.
                }
                else if (!lockFile.delete()) {
                    if (mayBeDeadlocked()) {
                        logger.warning("FileLocker: Lock file may be deadlocked: [" + lockFile
                                       + "]; it was last modified "
                                       + (System.currentTimeMillis() - lockFile.lastModified())
                                       + " milliseconds ago.");
                    }
                }
                else {
                    logger.warning("Deleted deadlocked lock file [" + lockFile + ']');
                }

            }
            catch (SecurityException se) {
                logger.warning("Exception while trying to clean up potentially deadlocked lock file ["
                               + lockFile + "]: " + se.getMessage(), se);
            }
        }
    }

    /**
     * Combines the current time with a random int so concurrent contenders produce different
     * idents.
     */
    private final String createLockIdent() {
        long millis = System.currentTimeMillis();
        int random = randomGenerator.nextInt();
        return "ts:" + millis + ":rnd:" + random + ':';
    }

    private final void deleteLockFileIfWeOwnIt() {
        if (null != lockIdent && lockFile.exists()) {
            int len = lockIdent.length();
            // Requires the file to be longer than the ident: for a 14-character ident the file
            // holds 2 length bytes plus at least 14 ident bytes, so a file of 14 bytes or fewer is
            // never treated as ours.
            if (lockFile.length() > len) {
                FileInputStream fis = null;
                try {
                    fis = new FileInputStream(lockFile);
                    byte[] bytes = new byte[len];
                    // The ident is plain ASCII, so its modified UTF-8 bytes equal the String bytes
                    // compared below.
                    fis.read(); // skip the two length bytes written by writeUTF
                    fis.read();
                    fis.read(bytes);
                    fis.close();
                    String fileIdent = new String(bytes);
                    if (lockIdent.equals(fileIdent)) lockFile.delete();
                }
                catch (Exception ex) {
                    // ignore
                }
                finally {
                    if (null != fis) {
                        try{ fis.close(); }catch (Exception ex) {}
                    }
                }
            }

           
        }
    }

    private final boolean mayBeDeadlocked() {
        long THREE_MINUTES = 3L * 60L * 1000L;
        long lastModified = lockFile.lastModified();
        // lastModified returns 0 for a missing file, so the positive check keeps a vanished file
        // from counting as stale.
        return (lastModified > 0L) && lockFile.exists() && (System.currentTimeMillis() - lastModified > THREE_MINUTES);
    }

    private final boolean noLongerDeadlocked() {
        return !mayBeDeadlocked();
    }


    /**
     * Unchecked, so it passes through the Lock methods, which declare no checked exceptions;
     * thrown on a five-minute timeout or a nested lock attempt by the owning thread.
     */
    public static class CannotLockFileException extends RuntimeException {
        private static final long serialVersionUID = 6324039209316364977L;

        CannotLockFileException(String message) {
            super(message);
        }

        CannotLockFileException(String message, Throwable cause) {
            super(message, cause);
        }
    }
}
