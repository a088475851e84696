package com.melsaro.diagnostics.common.net.mediator;

import com.melsaro.diagnostics.common.io.ByteBufferDataInputStream;
import com.melsaro.diagnostics.common.modules.monitoring.AbstractMonitorMetric;
import com.melsaro.diagnostics.common.modules.monitoring.LongCounterMetric;
import com.melsaro.diagnostics.common.modules.monitoring.RatioMetric;
import com.melsaro.diagnostics.common.util.resource.IResourceManager;
import com.melsaro.diagnostics.common.util.resource.ResourceManager;
import com.melsaro.diagnostics.common.util.resource.ResourceManagerKey;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.ReadableByteChannel;

public class NBIOByteBufferDataInputStream extends ByteBufferDataInputStream
{
  static private IResourceManager resourceManager = ResourceManager.getResourceManager(ResourceManagerKey.class);

  static private String METRIC_DESCRIPTION_BYTES = "metric.description.nbiobytebuffer.bytes";
  static private String METRIC_DESCRIPTION_USAGE = "metric.description.nbiobytebuffer.usage";

  /** Bytes currently buffered for reading. */
  public final AbstractMonitorMetric bytesBuffered;
  /** Utilization of the incoming stream buffer. */
  public final RatioMetric bufferUsage;

  /**
   * True initially; set to false for non-blocking IO.  When false, reads use
   * only data already available, and ensureAvailable throws an IOException if
   * not enough data is available.
   */
  private boolean isBlocking = true;

  /**
   * Holds the Thrift frame being read; its position is 0 while no frame is in progress. Starts
   * empty, so the first read takes a frame size.
   */
  public ByteBuffer temporaryReadBuffer = ByteBuffer.allocate(0);

  /** Size of the Thrift frame being read. */
  public int frameSize;
  
  public NBIOByteBufferDataInputStream(ReadableByteChannel channel, int bufferSize, int bufferType)
  {
    this(channel, ByteOrder.BIG_ENDIAN, bufferSize, bufferType);
  }

  public NBIOByteBufferDataInputStream(ReadableByteChannel channel, ByteOrder byteOrder, int bufferSize, int bufferType)
  {
    super(channel, byteOrder, bufferSize, bufferType);

    bytesBuffered = new LongCounterMetric("incoming", "bytes buffered", resourceManager.getString(METRIC_DESCRIPTION_BYTES))
    {
        public long longValue()
        {
            // Locks the stream so the reading matches what the synchronized configureBlocking
            // sees.
            synchronized(NBIOByteBufferDataInputStream.this)
            {
              return NBIOByteBufferDataInputStream.this.available();
            }
        }

        public Number getValue()
        {
            return new Long(longValue());
        }
    };

    // Usage is buffered bytes over the write buffer's capacity, fixed when the stream is built.
    bufferUsage = new RatioMetric("incoming", "buffer usage", resourceManager.getString(METRIC_DESCRIPTION_USAGE),
        bytesBuffered, new LongCounterMetric("", "", "", writeBuffer.capacity()));
  }

  public synchronized void  configureBlocking (boolean blocking)
   {
      isBlocking = blocking;
   }

  /**
   * First tries one read from the channel if short. In blocking mode the parent handles waiting;
   * in non-blocking mode a shortfall throws at once.
   */
  protected final void ensureAvailable(int byteCount)
      throws IOException
  {
    if ( available() < byteCount )
    {
      dataRead();
    }

    if (isBlocking)
    {
      super.ensureAvailable(byteCount);
    }
    else
    {
      if ( available() < byteCount )
      {
        throw new IOException("non-blocking buffer underflow");
      }

      // there was enough data to satisfy this request, so make sure that it
      // doesn't get wrapped ...
      if (readBuffer.position() >= writeBuffer.capacity())
      {
        wrapToStart();
      }
    }
  }

  public void UT_bufferData() throws IOException
  {
    // retry, as needed ...
    if (!bufferData(null))
    {
      bufferData(null);
    }
  }
}
