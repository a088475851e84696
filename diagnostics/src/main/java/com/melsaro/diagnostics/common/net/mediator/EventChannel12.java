package com.melsaro.diagnostics.common.net.mediator;

import com.melsaro.diagnostics.common.io.OurByteOrder;
import com.melsaro.diagnostics.common.modules.timemanager.ICurrentTime;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.FilterInputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;

/**
 * Root class for the old-style bi-directional channels that the agent uses to
 * talk to the mediator, built for Jdk 1.2 or higher
 * 
 */
public abstract class EventChannel12
{

    /**
     * common function to get a host name, agent side
     * 
     * getInetAddress().getHostName() returns the domain name 
     * as returned from a reverse DNS lookup request, or an 
     * IP address.
     */
    private static String getRemoteHostName12(Socket s)
    {
         // This may be a reverse-DNS name or just the textual IP when the lookup fails.
         String host = s.getInetAddress().getHostName();
         
         /**
          * check if host has a real hostname; localhost.localdomain
          * is replaced by the local host's name.
          */
         if (host.equals("localhost.localdomain"))
         {
             // get the "canonical" host name, falling back to the address
             try
             {
                 InetAddress addr = InetAddress.getLocalHost();
                 host = addr.getHostName();
                 if (host == null)
                     host = addr.getHostAddress();
                 }
                 catch (UnknownHostException ex)
                 {
                 }
            }
            return host;
        }
        
        /**
         * Input stream that copies every byte read to a second output stream.
         */
	static class CopyInputStream extends FilterInputStream {
        OutputStream copy = null;
          public CopyInputStream(InputStream in, OutputStream copy) throws IOException
          {
            super(in);
            this.copy = copy;
          };  
	  /**
	   * Only real bytes are echoed; -1 (end of stream) is not written to the copy.
	   */
	  public int read() throws IOException
	  {
	    int value = super.read();
	    if (value != -1)
	      copy.write(value);
	    return value;
	  }
          public int read(byte[] b, int off, int len) throws IOException
	  {
	    // Copies just the count actually read, which may be fewer than len. Nothing is copied at
	    // end of stream (-1) or when zero bytes are read.
	    int value = super.read(b, off, len);
	    if (value > 0)
	      copy.write(b,off,value);
	    return value;
	  }
	}

    /**
     * Incoming event channel -- agent
     * 
     */
    public static abstract class Incoming extends EventChannel.Incoming
    {
        public Incoming(Socket theSocket) throws IOException
        {
            this(theSocket, null);
        }

        /**
         * When echo is non-null every byte read from the socket is also written to it.
         */
        public Incoming(Socket theSocket, OutputStream echo) throws IOException
        {
            super(new SocketCommunicationEndpoint(theSocket));
            // Buffer the input stream, so we don't make a system call every
            // byte read. The data input methods assume they don't have to 
            // do their own buffering.
            if (null == echo) {
              dataIn = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
            } else {
              dataIn = new DataInputStream(new CopyInputStream(new BufferedInputStream(socket.getInputStream()), echo));;
            }           
        }

        /**
         * This channel type always stays big-endian, so the switch below is a no-op on the
         * incoming side.
         */
        protected boolean isLittleEndianPreferred()
        {
            return false;
        }

        protected void attemptSwitchToLittleEndian()
        {
        }

        public String getRemoteHostName()
        {
        	return EventChannel12.getRemoteHostName12(((SocketCommunicationEndpoint)socket).getSocket());
        }
    }

    /**
     * Outgoing event channel -- agent based class.
     * 
     */
    public static class Outgoing extends EventChannel.Outgoing
    {
        private FilterOutputStream dataOutputStream;
        private final OutputStream socketOutputStream;

    public Outgoing(EventChannel.ProbeDetail pd, String mediatorHost, int mediatorPort, ICurrentTime timeMan, String runId, OurByteOrder agentOrder, int sendBufferSize) throws IOException {
            // The socket connects inside the constructor; the handshake is sent before the
            // constructor returns.
            super(new SocketCommunicationEndpoint(new Socket(mediatorHost, mediatorPort)), agentOrder, sendBufferSize);
            try
            {
            	socketOutputStream = socket.getOutputStream();
            	dataOutputStream = new UnsyncBigEndianDataOutputStream(socketOutputStream);
            	dataOut  = (DataOutput) dataOutputStream;
            	// The handshake goes out on the big-endian stream. A byte-order switch, if any,
            	// happens later through attemptSwitchToLittleEndian.
            	clientHandShake(pd, timeMan, runId);
            	// Flushing pushes the handshake onto the wire immediately instead of leaving it in
            	// a buffer.
            	flush();
            }
            catch (IOException e)
            {
            	// Closing on failure keeps a half-initialized channel from leaking its socket.
            	socket.close();
            	throw e;
            }
        }

        public void flush() throws IOException
        {
            dataOutputStream.flush();
        }

        public void close()
        {
            super.close();
            dataOutputStream = null;
        }

        
        protected boolean isLittleEndianPreferred()
        {
            return false;
        }

        protected void attemptSwitchToLittleEndian()
        {
        	// Wraps the original raw socket stream, not the previous data stream, so any bytes
        	// still buffered in the old stream are not carried over.
        	dataOutputStream = new UnsyncLittleEndianDataOutputStream(new BufferedOutputStream(
                    socketOutputStream));
            dataOut = (DataOutput) dataOutputStream;
            isLittleEndian = true;
        }
        
        public String getRemoteHostName()
        {
        	return EventChannel12.getRemoteHostName12(((SocketCommunicationEndpoint)socket).getSocket());
        }
    }

}
