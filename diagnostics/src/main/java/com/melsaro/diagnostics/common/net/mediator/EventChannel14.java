/*
 * Provides the SocketChannel-based event channels between agent and mediator. The abstract
 * Incoming reads through an NBIOByteBufferDataInputStream on the socket's channel. Outgoing opens
 * a SocketChannel to the mediator, writes through a ByteBufferDataOutputStream and completes the
 * client handshake before its constructor returns. Both can switch their stream to little-endian
 * through the protected isLittleEndianPreferred and attemptSwitchToLittleEndian methods when the
 * JVM's native order is little-endian. Static helpers resolve the peer's name or numeric address.
 */
package com.melsaro.diagnostics.common.net.mediator;

import com.melsaro.diagnostics.common.io.ByteBufferDataInputStream;
import com.melsaro.diagnostics.common.io.ByteBufferDataOutputStream;
import com.melsaro.diagnostics.common.io.OurByteOrder;
import com.melsaro.diagnostics.common.modules.monitoring.LongCounterMetric;
import com.melsaro.diagnostics.common.modules.timemanager.ICurrentTime;
import com.melsaro.diagnostics.common.serialization.DeserializerFactoryMap;
import com.melsaro.diagnostics.common.stream.StreamDecoderFactoryMap;
import com.melsaro.diagnostics.common.stream.StreamEncoderFactoryMap;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.nio.ByteOrder;
import java.nio.channels.SocketChannel;

/**
 * Root class for the non-blocking jdk 1.4 channels between the agent and the mediator
 * 
 */
public abstract class EventChannel14 {
	
    /**
     * Incoming event channel -- agent
     * 
     */
    public static abstract class Incoming extends EventChannel.Incoming
    {
        public Incoming(CommunicationEndpoint s, int bufferSize, int bufferType, 
                        StreamEncoderFactoryMap streamEncoderFactoryMap, StreamDecoderFactoryMap streamDecoderFactoryMap, DeserializerFactoryMap deserializerFactoryMap) {
            super (s, streamEncoderFactoryMap, streamDecoderFactoryMap, deserializerFactoryMap);
            // The cast needs a SocketCommunicationEndpoint, and its socket must come from a
            // SocketChannel, since Socket.getChannel returns null for sockets created any other
            // way.
            dataIn = new NBIOByteBufferDataInputStream(((SocketCommunicationEndpoint) socket).getSocket().getChannel(), bufferSize, bufferType);
        }    
        
        public LongCounterMetric getEventCountMetric() { return this.eventCount; }
        /**
         * These casts rely on dataIn still being the ByteBufferDataInputStream built in the
         * constructor, whose counters they expose.
         */
        public LongCounterMetric getByteMetric() { return ((ByteBufferDataInputStream) dataIn).byteCounter; }
        public LongCounterMetric getReadMetric() { return ((ByteBufferDataInputStream) dataIn).readCounter; }
        
        public String getRemoteHostName() {
        	return EventChannel14.getRemoteHostName(((SocketCommunicationEndpoint)socket).getSocket());
        }
        
        protected boolean isLittleEndianPreferred() {
            // Little-endian is preferred exactly when this JVM's native byte order is
            // little-endian, as on x86 hardware.
            return ByteOrder.nativeOrder() == ByteOrder.LITTLE_ENDIAN;        
        }
        
        protected void attemptSwitchToLittleEndian() {
            ((ByteBufferDataInputStream) dataIn).switchByteOrder(ByteOrder.LITTLE_ENDIAN);
        }
    
    }
    
    /**
     * A loopback peer is replaced by the local host before the lookup, so a same-machine
     * connection reports the machine's name; getCanonicalHostName falls back to the textual
     * address when no name resolves.
     */
    private static String getRemoteHostName(Socket s){ 
        // objective is to get a domain name, not an ip address,
        // if possible
    	InetAddress host = s.getInetAddress();
		if (host.isLoopbackAddress()){
			try {
			    host = InetAddress.getLocalHost();
			} catch(UnknownHostException e){
			    // Just use the loopback address
			}
		}
		return host.getCanonicalHostName();
	}
	
	/**
	 * Returns the numeric address without the reverse lookup that getRemoteHostName performs.
	 */
	public static String getRemoteAddress(Socket s){
		return s.getInetAddress().getHostAddress();
	}
    
    
    /**
     * Outgoing event channel -- agent based class.
     * 
     */
    public static class Outgoing extends EventChannel.Outgoing
    {
        private SocketChannel channel;
        private ByteBufferDataOutputStream dataOutputStream;

        /**
         * Private, so only the public constructors in this class build a channel, and they go on
         * to create the stream and run the handshake; channel must be assigned before the stream
         * is created from it.
         */
        private Outgoing (SocketChannel theChannel, OurByteOrder agentOrder, int sendBufferSize)
        {
            super(new SocketCommunicationEndpoint(theChannel.socket()), agentOrder, sendBufferSize);
            channel = theChannel;
        }

    // connects with big-endian byte order
    public Outgoing(EventChannel.ProbeDetail pd, String mediatorHost, int mediatorPort, ICurrentTime timeManager, String runId, int sendBufferSize) throws IOException       
    {
        // Uses OurByteOrder.BIG_ENDIAN as the agent order.
        this (pd,mediatorHost,mediatorPort,timeManager,runId,OurByteOrder.BIG_ENDIAN, sendBufferSize);

    }
    public Outgoing (EventChannel.ProbeDetail pd, String mediatorHost, int mediatorPort, ICurrentTime timeManager, String runId, OurByteOrder agentOrder, int sendBufferSize) throws IOException        
    {
        // SocketChannel.open connects immediately, with a null host replaced by localhost; if
        // connecting fails, the exception leaves before the try block, when there is no socket yet
        // to close.
        this((SocketChannel.open(new InetSocketAddress((mediatorHost != null ? mediatorHost : "localhost"), mediatorPort))), agentOrder, sendBufferSize);           
    try{
      dataOutputStream = new ByteBufferDataOutputStream(channel);
      dataOut = dataOutputStream;
      // The handshake writes through dataOut, so dataOut must be set first; flush then sends
      // whatever the handshake left in the stream.
      clientHandShake(pd, timeManager, runId);                
      flush();
    } catch(IOException e){
      // Any setup failure closes the endpoint so the connected channel is not left open, then
      // rethrows the original exception.
      socket.close();
      throw e;
    } 
    }
    public void close()
    {
    	// Shutting down output first signals end-of-stream to the mediator; a SocketException is
    	// logged only at debug level, other IOExceptions as severe, and closing continues either
    	// way.
    	try {
    		((SocketCommunicationEndpoint)socket).getSocket().shutdownOutput();
    	} catch( SocketException se){
    		LOG.debug( "Socket Error shutting down socket output" ,se);
    	} catch( java.io.IOException ioe ) {
    		LOG.severe( "Error shutting down socket output" ,ioe);
    	}
        super.close();
        // After this, flush or attemptSwitchToLittleEndian would throw NullPointerException.
        dataOutputStream = null;
    }

    protected boolean isLittleEndianPreferred()
    {
        return (ByteOrder.nativeOrder () == ByteOrder.LITTLE_ENDIAN);
    }

    protected void attemptSwitchToLittleEndian()
    {
        // The existing stream changes its own byte order rather than being replaced;
        // isLittleEndian records the switch in the inherited flag.
        dataOutputStream.switchByteOrder (ByteOrder.LITTLE_ENDIAN);
        isLittleEndian = true;
    }

    public String getRemoteHostName(){
        	return EventChannel14.getRemoteHostName(((SocketCommunicationEndpoint)socket).getSocket());
    }
    public void flush() throws IOException
    {
        dataOutputStream.flush();
    }
}


}
