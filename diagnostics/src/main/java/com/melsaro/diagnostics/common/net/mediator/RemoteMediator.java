package com.melsaro.diagnostics.common.net.mediator;

import com.melsaro.diagnostics.common.io.BigEndianFixedByteArrayDataOutputStream;
import com.melsaro.diagnostics.common.io.FixedByteArrayDataOutputStream;
import com.melsaro.diagnostics.common.logging.LoggerManager;
import com.melsaro.diagnostics.common.modules.webserver.proxy.RemoteXDRProxy;
import com.melsaro.diagnostics.common.net.registrar.ProxyData;
import com.melsaro.diagnostics.common.util.collections.LowmemLinkedList;
import com.melsaro.infra.channels.NoCSChannelClient;
import com.melsaro.infra.xdr.XDRException;
import com.melsaro.infra.xdr.XDROutputStream;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;

import mercury.picocontainer.PicoContainer;

/**
 * Reference to a remote mediator. Handles basic mediator registration and the connection details to be able to connect
 * to mediators.
 */
public class RemoteMediator extends MediatorData
{
	protected static final String PROBE_ID_PROPERTY = "mercury.probe.id";
	protected XDRSinkOutputStream outputBuffer;

	// how much to fill the outputBuffer before flushing it over the network
	protected int bufferThreshold = OUTPUT_BUFFER_THREASHOLD;

    private NoCSChannelClient channel;
    private RemoteXDRProxy xdrProxy;

    /**
     * the head of the outputBuffer - we don't flush it otherwise we would lose timestamps
     * And we wouldn't be able to buffer timestamps
     */
    private int bufferStart;

    /**
     * The physical position where the last timestamp has been written
     */
	private int timestampStart;
    /**
     * Created by connect(); flush() and conditionalFlush() use it, so connect() must run before
     * any flush.
     */
    private IOWriter writer = null;

    /** Size of the output buffer to buffer XDR data before the data is flushed over the write channel.
     *  The default is 8k.
     */
    private static final int OUTPUT_BUFFER_SIZE = Integer.getInteger("remote_mediator.output_buffer_size", 8 * 1024).intValue();
    /**
     * Also the default for bufferThreshold; it should stay below OUTPUT_BUFFER_SIZE, because a
     * write past the fixed buffer's end is raised as an XDRException.
     */
    private static final int OUTPUT_BUFFER_THREASHOLD = Integer.getInteger("remote_mediator.output_buffer_threashold", 4 * 1024).intValue();
    private static final boolean CHANNEL_OFF = Boolean.getBoolean("remote_mediator.channel_output_off");
    /**
     * When true, buffers are handed to a background thread and swapped for a spare one; when
     * false, flush writes synchronously on the caller's thread and keeps the same buffer.
     */
    private static final boolean ASYNC_BUFFER_WRITES = Boolean.getBoolean("remote_mediator.async_buffer_writes");

	public RemoteMediator(PicoContainer pico, String host, int port)
	{
		super(pico, host, port);
	}
	public RemoteMediator(PicoContainer pico, String componentURL)
	{
		super(pico, componentURL);
	}

	/** regular constructor */
	public RemoteMediator (PicoContainer pico, String componentID, String lanID, String name, String host, int port)
	{
		super(pico, componentID, lanID, name, host, port);
		// Called for its side effect of resolving proxy data; the return value is not kept here.
		getProxy();
	}
	
	public RemoteMediator (PicoContainer pico, String componentID, String lanID, String name, String host, int port, String protocol)
	{
		super(pico, componentID, lanID, name, host, port, protocol);
		getProxy();
	}

	/** the mediator's path element is the same for the mca port */
	protected String getComponentPrependPath()
	{
		return "mediator";
	}

	/**
	 * Called when the connection to the mediator is down.
	 * Sub classes should implement this method.
	 * @param e the exception that occurred.
	 */
	public void mediatorDisconnected( Exception e )
	{ }

	/**
	 * This component performs a keep alive.
	 * @return true.
	 */
	public boolean sendsKeepAlive()
	{
		return true;
	}
	
	public synchronized void setProxy( ProxyData proxyData )
    {
		super.setProxy( proxyData );
    }	

    /**
     * Creates the output buffer and the writer; starts the write thread
     * when asynchronous buffer writes are enabled.
     */
	public void connect( ) throws IOException, XDRException
	{
		// The buffer must exist before the writer, since IOWriter.enqueue compares against
		// bufferStart, which createOutputBuffer sets.
		createOutputBuffer();
		getProxy();
		if (null == writer)
		{
			writer = new IOWriter();
			if (ASYNC_BUFFER_WRITES)
			{
				LoggerManager.log( "com.melsaro.opal.common.io.mediator", 3,  "asynchrounous server flushing enabed" );
				// The thread loops forever on dequeue and is started once, by the first connect() call.
				new Thread(writer, "server " + getObjectHost() +":"+getObjectPort()+ " write thread").start();
			}
		}
	}

	private void connectXDRProxy(ProxyData proxyData)
	{
	}

	/**
	  * Closes the channel.
	  * @exception IOException if there is an error closing the channel.
	  */
	public void disconnect( ) throws IOException
	{
		LoggerManager.log( "com.melsaro.opal.common.io.mediator", 3,  "Closing connection with mediator." );

		// The channel is opened by the first flush, so there may be none to close yet.
		if (null != channel)
			channel.close( );
		channel = null;
	}

	protected void createOutputBuffer ()
		throws IOException
	{
		outputBuffer = new XDRSinkOutputStream();
		writeProbeInfo ();
		// Records where the timestamp goes so flush can seek back and overwrite it before each
		// send.
		timestampStart = outputBuffer.getPos ();
		if (xdrProxy == null)
		{
			// A timestamp slot is reserved only when there is no XDR proxy; otherwise bufferStart
			// equals timestampStart.
			writeTimestamp();
		}
		bufferStart = outputBuffer.getPos ();
	}

	public synchronized boolean isClosed()
	{
		return (channel == null);
	}

	/**
	 * Called by subclasses after writing to the stream.
	 * Only flushes the stream if the output buffer is greater than the threshold.
	 */
	protected void conditionalFlush()
		throws IOException
	{
		// Strictly greater: with the default threshold of 4096, a buffer at exactly 4096 bytes is
		// not flushed.
		if (outputBuffer.getPos () > bufferThreshold)
		{
			synchronized (this)
			{
				flush ();
			}
		}
	}

	// hands the output buffer to the writer
	public void flush()
		throws IOException
	{
		        // In async mode the returned buffer may be a recycled or freshly created one, so
		        // callers must re-read outputBuffer after this call.
		        outputBuffer = writer.enqueue(outputBuffer);
	}
	/**
	 * Writes the probe ID to the output stream. Indicates which probe the metrics
	 * were collected on.
	 */
	public void writeProbeInfo()
		throws IOException
	{
	}

	/**
	 * Writes a timestamp event into the outputBuffer
	 */
	public void writeTimestamp()
		throws IOException
	{
	}

	///////
	// XDR output stream wrapper
	///////
	protected class SinkDataOutputStream extends DataOutputStream
	{
		public SinkDataOutputStream (OutputStream os)
		{
			super (os);
		}
	}

	public boolean ping ()
	{
		boolean returnValue = true;
		if (null != xdrProxy)
		{
			// With a proxy the reachability check is delegated; otherwise a plain TCP connect that
			// is closed at once counts as alive.
			returnValue = xdrProxy.ping();
		}
		else
		{
		  try{
			Socket s = new Socket(getObjectHost(), getObjectPort());
			s.close();
		  }catch(Exception e) { returnValue=false; }
		}
		return returnValue;
	}
	/**
	 * Fixed-capacity big-endian buffer of OUTPUT_BUFFER_SIZE bytes; overflow turns into
	 * XDRException instead of growing.
	 */
	protected class XDRSinkOutputStream implements XDROutputStream
	{
		public FixedByteArrayDataOutputStream dataStream = new BigEndianFixedByteArrayDataOutputStream (OUTPUT_BUFFER_SIZE);

		public XDRSinkOutputStream ()
		{
		}

		public void write (int b)
			throws XDRException
		{
			try
            {
                dataStream.write (b);
            }
            catch(java.lang.ArrayIndexOutOfBoundsException ae)
            {
            	throw new XDRException(ae.getMessage());
            }
		}

		public void write (byte[] b, int off, int length)
			throws XDRException
		{
			try
            {
                dataStream.write (b, off, length);
            }
            catch(java.lang.ArrayIndexOutOfBoundsException ae)
            {
            	throw new XDRException(ae.getMessage());
            }
		}

		public byte[] getBytes()
		{
			byte[] ret = new byte [dataStream.size ()];
			getBytes (ret);
			return ret;
		}

		public int getBytes(byte[] b)
		{
			// Copies at most b.length bytes; returns how many were copied.
			int ret = b.length;
			if (ret > dataStream.size ())
				ret = dataStream.size ();
			System.arraycopy (dataStream.getByteArray(), 0, b, 0, ret);
			return ret;
		}

		public int getPos()
		{
			return dataStream.size ();
		}

		public void setPos(int pos)
		{
			// Moves the write position; bytes past pos are kept in the array but no longer counted
			// in size().
			dataStream.reset (pos);
		}
	}


	/**
	 * Owns two queues: buffers waiting to be sent and sent buffers ready for reuse. Each is
	 * guarded by its own monitor.
	 */
	class IOWriter implements Runnable
	{
			private final LowmemLinkedList <XDRSinkOutputStream> buffersToSend ;
			private final LowmemLinkedList <XDRSinkOutputStream> buffersToReuse;
			private IOException exception = null;

			public IOWriter ()
			{
				buffersToSend = new LowmemLinkedList<XDRSinkOutputStream> ();
				buffersToReuse = new LowmemLinkedList <XDRSinkOutputStream>();
			}

			public XDRSinkOutputStream enqueue (XDRSinkOutputStream outputBuffer)
				throws IOException
			{
				// Nothing beyond the header has been written, so there is nothing to send; the
				// same buffer is returned.
				if (outputBuffer.getPos () <= bufferStart)
					return outputBuffer;

				if (ASYNC_BUFFER_WRITES)
				{
					synchronized (this) {
						// An IOException recorded by the write thread is reported once, on the
						// next enqueue, then cleared.
						if (null != exception)
						{
							IOException ret = exception;
							exception = null;
							throw ret;
						}
					}
					synchronized (buffersToSend)
					{
						buffersToSend.addLast (outputBuffer);
						buffersToSend.notify ();
					}
					XDRSinkOutputStream ret = null;
					synchronized (buffersToReuse)
					{
						if (buffersToReuse.size () > 0)
							ret = buffersToReuse.remove (0);
					}
					if (null == ret)
					{
						// createOutputBuffer replaces RemoteMediator.this.outputBuffer as a side
						// effect; the new buffer is read back from that field.
						createOutputBuffer ();
						ret = RemoteMediator.this.outputBuffer;
					}
					return ret;
				}
				else
				{
					flush (outputBuffer);
					return outputBuffer;
				}
			}

			private XDRSinkOutputStream dequeue ()
			{
				XDRSinkOutputStream ret;
				synchronized (buffersToSend)
				{
					while (buffersToSend.size () <= 0)
					try
					{
						// An interrupt is swallowed and the wait repeats; dequeue never returns
						// null.
						buffersToSend.wait ();
					}
					catch (InterruptedException ie)
					{

					}
					ret = buffersToSend.remove (0);
				}
				return ret;
			}

			public void run ()
			{
				while (true)
				{
					XDRSinkOutputStream outputBuffer = dequeue ();
					if (null != outputBuffer)
					{
						try
						{
							flush (outputBuffer);
						}
						catch (IOException ioe)
						{
							synchronized (this)
							{
								exception = ioe;
							}
						}
						catch (Throwable t)
						{
							LoggerManager.log( "com.melsaro.opal.common.io.mediator", 1,  "error writing xdr stream asynchronously", t);
						}
					}
				}
			}

			private void flush (XDRSinkOutputStream outputBuffer) throws IOException
			{
				try
				{
					ProxyData proxy = getProxy();
					if(null == proxy)
					{
						if (null == channel)
							channel = new NoCSChannelClient(getObjectHost(), getObjectPort());

						int pos = outputBuffer.getPos ();
						if ( (pos > 0) && (null != channel) )
						{
							// Set to start
							outputBuffer.setPos (timestampStart);
								
							//flush timestamp
							writeTimestamp();

							// Reposition for new data now
							outputBuffer.setPos (pos);
							
							// When set, the channel is still opened but no bytes are sent.
							if (!CHANNEL_OFF)
							{
								byte[] buffer = outputBuffer.dataStream.getByteArray ();
								channel.say (buffer, 0, outputBuffer.dataStream.size ());
							}
						}
					}
					else
					{
						if (null == xdrProxy)
							connectXDRProxy(proxy);
						// Sends a copy of the whole buffer, including the header bytes.
						xdrProxy.say (outputBuffer.getBytes ());
					}
				}
				catch (XDRException xe)
				{
					LoggerManager.log( "com.melsaro.opal.common.io.mediator", 2,  "error transmitting XDR data: " + xe.getMessage(), xe );
					// Send errors are logged and reported through mediatorDisconnected, not
					// rethrown, so the async error path in run() sees mostly non-send
					// IOExceptions.
					mediatorDisconnected( xe );
				}
				catch (IOException ioe)
				{
					LoggerManager.log( "com.melsaro.opal.common.io.mediator", 2,  "error transmitting XDR data: " + ioe.getMessage(), ioe );
					mediatorDisconnected( ioe );
				}

				// Runs whether or not the send succeeded, so data that failed to send is discarded
				// and only the header is kept.
				outputBuffer.setPos (bufferStart);
				if (ASYNC_BUFFER_WRITES)
				{
					synchronized (buffersToReuse)
					{
						buffersToReuse.add (outputBuffer);
					}
				}
			}
		}
	
	
}
