package com.melsaro.diagnostics.common.io;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * This class provides common functionality for copying the contents of one
 * stream to another.
 */
public abstract class StreamCopier {

    /**
     * This method will read the entire contents of the specified InputStream into
     * the specified OutputStream using the specified buffer size. The InputStream
     * and OutputStream will not be closed upon completion.
     * 
     * @param in
     *            The InputStream to read from.
     * @param out
     *            The OutputStream to write to.
     * @param buffersize
     *            The internal buffer size.
     * 
     * @throws IOException
     *             If an error occurs during the copy.
     */
    public static void copy(InputStream in, OutputStream out, int buffersize) throws IOException {
        byte[] bytes = new byte[buffersize];
        int bytesRead;

        // Copies until end of stream. Neither stream is closed, and a zero-length buffer would
        // make read return 0 on every pass and never finish.
        while ((bytesRead = in.read(bytes)) > -1) {
            out.write(bytes, 0, bytesRead);
        }
    }

    /**
     * This method will read at most <code>maxBytes</code> from the specified
     * InputStream and write it to the specified OutputStream using the given
     * byte-array buffer for internal buffering. A negative <code>maxBytes</code>
     * copies until the end of the stream.
     * 
     * @param in
     *            The InputStream to read from.
     * @param out
     *            The OutputStream to write to.
     * @param maxBytes
     *            The maximum number of bytes to read from
     *            <code>InputStream</code> before returning.
     * @param buffer
     *            The byte-array buffer used for internal buffering.
     * 
     * @return The actual number of bytes copied from the <code>InputStream</code>
     *         to the <code>OutputStream</code>.
     */
    public static int copy(InputStream in, OutputStream out, int maxBytes, byte[] buffer) throws IOException {
        int bufferSize = buffer.length;
        int bytesRemaining = maxBytes;
        int writtenBytes = 0;
        int len;

        // maxBytes of 0 copies nothing. A negative value copies everything.
        if (bytesRemaining >= 0) {
            while (bytesRemaining > 0) {
                // Each read is capped so no more than maxBytes is ever taken, e.g. with 10
                // remaining and a 4096 buffer only 10 bytes are read.
                if (bytesRemaining < bufferSize) {
                    len = in.read(buffer, 0, bytesRemaining);
                }
                else {
                    len = in.read(buffer, 0, bufferSize);
                }
                // The stream ending early leaves the result smaller than maxBytes.
                if (len == -1) {
                    break; // end of stream
                }
                bytesRemaining -= len;

                out.write(buffer, 0, len);
                writtenBytes += len;
            }
        }
        else {
            while (true) {
                len = in.read(buffer, 0, bufferSize);
                if (len < 0) {
                    break;
                }
                out.write(buffer, 0, len);
                writtenBytes += len;
            }
        }

        return writtenBytes;
    }

}
