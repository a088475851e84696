/*
 * A Requestor whose send hands the encoded request header and the body to the client's one-way
 * say, and always returns null without waiting for a reply.
 */
package com.melsaro.infra.channels;

import com.melsaro.infra.xdr.XDRException;

import java.io.IOException;
import java.net.UnknownHostException;

public final class NoResponseRequestor extends Requestor{

	public NoResponseRequestor( String server_name, int port ) throws
	   UnknownHostException,
	   IOException
	{
	    super(server_name, port);
	}

    public NoResponseRequestor(String server_name,
                               int port,
                               int serverResponseTimeoutInMillisec) throws UnknownHostException, IOException {
        super(server_name, port, serverResponseTimeoutInMillisec);
    }

	public byte []
	send( String requestName, byte[] body ) throws
	  IOException,
	  MchanException {
		// Same single-thread guard as the base class; it applies while check_thread is true.
		if( check_thread )
			if( Thread.currentThread() != initialThread ) throw new MchanException( "Attempt to use Requestor in several threads" );
		try{
			byte[][]  array_of_buffers =  new byte[2][];
			// The inherited header object is reused, so the service name from the previous call is
			// overwritten before encoding.
			header.set_service( requestName );
			array_of_buffers[0] = header.encode();
			array_of_buffers[1] = body;
			client.say(array_of_buffers);
		}catch(XDRException ex){
			// Only the message of the XDRException is kept in the IOException.
			throw new IOException(ex.getMessage());
		}
		return null;
	}

};
