package com.melsaro.diagnostics.common.net.httpProxy.rserver;

import java.io.IOException;
import java.io.InputStream;

/**
 * Internal class to handle multiple incoming HTTP streams so that
 * they can be accessed as a contiguous stream.
 * 
 */
public class MultiInputStream extends InputStream {
    
    private InputStream currentInputStream;
    private boolean lastInputStreamProvided = false;
    private boolean errorOccurred = false;
    private boolean readOccurred = false;
    private boolean isClosed = false;
    private boolean closeTerminatedStream;

    /**
     * Adds an input stream to the lineup. Waits until the stream has been consumed,
     * failing if the reader stays idle for longer than maxIdle.
     * 
     * @param stream input stream
     * @param maxIdle max idle time before timeout
     * @param isLast is the last stream
     * @throws IOException timed out waiting for the reader
     * @throws InterruptedException interrupted waiting for read thread
     * @return whether the connection link has remained open
     * @throws IllegalStateException if the previous stream hasn't been read or the last stream was already provided
     */
    public synchronized boolean sendStream(InputStream stream, long maxIdle, boolean isLast) throws IOException, InterruptedException {
        // One part at a time is allowed: null is refused, a second part while one is pending is an
        // error, and after close false is returned instead.
        if (stream == null) throw new IllegalArgumentException();
        if (currentInputStream != null) throw new IllegalStateException();
        if (isClosed) return false;
        if (lastInputStreamProvided) throw new IllegalStateException();
        
        this.currentInputStream = stream;
        this.readOccurred = false;
        this.lastInputStreamProvided = isLast;
        notifyAll();
        
        long idleLeft = maxIdle;
        
        try {
            // Each wait is bounded by the idle time still left; a wake-up from a read restores the
            // full maxIdle. For example, with maxIdle 10000, no read for 4000 ms leaves 6000 for
            // the next wait.
            while (this.currentInputStream != null) {
                long start = System.currentTimeMillis();
                this.wait(idleLeft);
                if (readOccurred) {
                    // reset idleLeft 
                    idleLeft = maxIdle;
                    readOccurred = false;
                } else {
                    long elapsed = System.currentTimeMillis() - start;
                    // A wake-up without a read (another notify or a spurious wake) only spends
                    // budget; the timeout fires once a single wait uses up all the idle time that
                    // was left.
                    if (elapsed >= idleLeft) {
                        // Setting errorOccurred makes a blocked reader's waitForStream throw
                        // instead of waiting for a stream that will never come.
                        errorOccurred = true;
                        throw new IOException("Timed out waiting for reader");
                    }
                    idleLeft -= elapsed;
                }
            }
        } catch (InterruptedException ie) {
            errorOccurred = true;
            throw ie;
        } finally {
            // Cleared on every exit, including timeout and interrupt, so a later sendStream does
            // not fail with IllegalStateException.
            this.currentInputStream = null;
        }
        // False only when close() dropped a stream that was still being read.
        return !closeTerminatedStream;
    }

    /**
     * Blocks until a stream is present, the last one has been used up, the reader is closed or an
     * error occurs. True means currentInputStream can be read.
     */
    private boolean waitForStream() throws IOException {
        while (this.currentInputStream == null && !this.errorOccurred && !lastInputStreamProvided && !this.isClosed) {
            try {
                this.wait();
            } catch (InterruptedException e) {
                throw new IOException("Interrupted: " + e);
            }
        }
        if (errorOccurred) {
            // Clears a stream left behind by a failed writer and wakes it, so it does not wait on
            // a reader that is now giving up.
            if (this.currentInputStream != null) {
                this.currentInputStream = null;
                this.notifyAll();
            }
            throw new IOException("IO Error");
        }
        if (this.isClosed) return false;
        if (this.currentInputStream == null && this.lastInputStreamProvided) return false;
        return true;
    }
    
    public synchronized int read() throws IOException {
        // Marked before any wait so the writer's idle timer counts a blocked reader as activity.
        readOccurred = true;
        while (waitForStream()) {
            readOccurred = true;
            int rc = this.currentInputStream.read();
            if (rc != -1) {
                return rc;
            } else {
                // At the end of one part, clearing the stream wakes sendStream so the next part
                // can be supplied; the loop then waits for it.
                this.currentInputStream = null;
                this.notifyAll();
            }
        }
        return -1;    
    }

    public synchronized int read(byte[] b) throws IOException {
        readOccurred = true;
        while (waitForStream()) {
            readOccurred = true;
            int rc = this.currentInputStream.read(b);
            if (rc != -1) {
                return rc;
            } else {
                this.currentInputStream = null;
                this.notifyAll();
            }
        }
        return -1;    
    }

    public synchronized int read(byte[] b, int off, int len) throws IOException {
        readOccurred = true;
        while (waitForStream()) {
            readOccurred = true;
            int rc = this.currentInputStream.read(b, off, len);
            if (rc != -1) {
                return rc;
            } else {
                this.currentInputStream = null;
                this.notifyAll();
            }
        }
        return -1;    
    }
    
    /**
     * Skips across part boundaries. n is cut down by each partial skip, and the total skipped is
     * returned when the parts run out.
     */
    public synchronized long skip(long n) throws IOException {
        readOccurred = true;
        long skipped = 0;
        while (waitForStream()) {
            readOccurred = true;
            long rc = this.currentInputStream.skip(n);
            skipped += rc;
            // A short skip stays on the same part; the next part is moved to only once a read
            // shows this one is used up.
            if (rc >= n) {
                return skipped;
            } else if (rc > 0) {
                n -= rc;
            } else if (this.currentInputStream.read() != -1) {
                skipped++;
                n--;
                if (n <= 0) return skipped;
            } else {
                this.currentInputStream = null;
                this.notifyAll();
            }
        }
        return skipped;
    }

    public synchronized int available() throws IOException {
        // Only the current part is counted; parts not yet supplied are not included.
        if (this.currentInputStream == null) return 0;
        return this.currentInputStream.available();
    }

    /**
     * Closing while a part is still being read makes the waiting sendStream return false.
     */
    public synchronized void close() throws IOException {
        if (this.currentInputStream != null) {
            this.currentInputStream.close();
            this.currentInputStream = null;
            this.closeTerminatedStream = true;
        }
        this.isClosed = true;
        this.notifyAll();
    }

    
    public void mark(int readlimit) {
        // No mark support
    }

    public void reset() throws IOException {
        throw new IOException("mark/reset not supported");
    }

    public boolean markSupported() {
        return false;
    }

}
