/*
 * Collects outgoing bytes in a single inherited ByteBuffer and writes them to a
 * WritableByteChannel on flush, counting the bytes written in a metric. allocateBuffer creates the
 * buffer on its first call and flushes and reuses it on later calls. close flushes once, closes
 * the channel and drops the buffer. The input stream's bufferData uses an instance to mirror bytes
 * it reads from its own channel.
 */
package com.melsaro.diagnostics.common.io;

import com.melsaro.diagnostics.common.modules.monitoring.LongCounterMetric;
import com.melsaro.diagnostics.common.util.resource.IResourceManager;
import com.melsaro.diagnostics.common.util.resource.ResourceManager;

import java.io.IOException;
import java.nio.ByteOrder;
import java.nio.channels.WritableByteChannel;

public class ByteBufferDataOutputStream extends AbstractOutputBuffer {

    private static Class resourceManagerKeyClass;

    private static IResourceManager resourceManager =
            ResourceManager.getResourceManager(
                    resourceManagerKeyClass == null
                            ? resourceManagerKeyClass =
                                    loadClass(
                                            "com.melsaro.diagnostics.common.util.resource.ResourceManagerKey")
                            : resourceManagerKeyClass);

    private static String METRIC_DESCRIPTION_BYTES =
            "metric.description.bytebuffer.bytes";

    private WritableByteChannel channel;

    public LongCounterMetric byteCounter;

    /**
     * flip makes the filled part the range to write; clear then makes the whole buffer writable
     * again. The metric counts the value writeData returns.
     */
    public void flush() throws IOException {
        currentBuffer.flip();

        int bytesWritten = ByteBufferManager.writeData(channel, currentBuffer);
        byteCounter.increment(bytesWritten);

        currentBuffer.clear();
    }

    /**
     * Only the first call allocates, with buffer type 0; later calls empty the same buffer by
     * flushing it.
     */
    protected void allocateBuffer() throws IOException {
        if (null == currentBuffer) {
            currentBuffer = ByteBufferManager.allocateBuffer(bufferSize, 0);
        }
        else
            flush();
    }

    /**
     * Nulling the buffer makes a second close do nothing; with no buffer, close neither flushes
     * nor closes the channel.
     */
    public void close() throws IOException {
        if (null != currentBuffer) {
            flush();

            channel.close();

            currentBuffer = null;
        }
    }

    /**
     * Turns a missing class into NoClassDefFoundError, since this runs during static
     * initialization.
     */
    static Class loadClass(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }

    public ByteBufferDataOutputStream(WritableByteChannel channel)
            throws IOException {
        // Big-endian by default, the same default as the input stream.
        this(channel, ByteOrder.BIG_ENDIAN);
    }

    public ByteBufferDataOutputStream(WritableByteChannel channel, ByteOrder byteOrder)
            throws IOException {
        this.channel = channel;

        // Created before allocateBuffer so the metric exists before any flush counts bytes into
        // it.
        byteCounter =
            new LongCounterMetric(
                "outgoing",
                "bytes",
                resourceManager.getString(METRIC_DESCRIPTION_BYTES));

        allocateBuffer();

        switchByteOrder(byteOrder);
    }
}
