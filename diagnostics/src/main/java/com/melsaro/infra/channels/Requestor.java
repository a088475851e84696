/*
 * Wraps a TCPChannelClient and sends each body preceded by an encoded request_header that names
 * the service. send waits for the reply through ask, while say only transmits. By default every
 * call must come from the thread that built the object; workInNativeThreadOnly(false) turns this
 * check off. XDR errors from construction and from each call are rethrown as IOException with the
 * same message.
 */
package com.melsaro.infra.channels;

import com.melsaro.infra.xdr.XDRException;

import java.io.IOException;
import java.net.UnknownHostException;

public class Requestor {

   protected TCPChannelClient client;
   protected request_header header = new request_header();
   /**
    * Captured at construction, so while checking is on, the object must be built on the thread
    * that will use it.
    */
   protected Thread initialThread = Thread.currentThread();
   protected boolean check_thread = true;

  public
  Requestor(String server_name, int port) throws
   UnknownHostException,
   IOException{
	try{
	   client = new TCPChannelClient(server_name, port);
	}catch(XDRException ex){
		 throw new IOException(ex.getMessage());
	}

  }

  public
  Requestor(String server_name, int port, int serverResponseTimeoutInMillisec) throws
   UnknownHostException,
   IOException{
	try{
	   client = new TCPChannelClient(server_name, port, serverResponseTimeoutInMillisec);
	}catch(XDRException ex){
		 throw new IOException(ex.getMessage());
	}

  }


  public byte[]
  send( String requestName, byte[] body) throws
	  IOException,
	  MchanException {
		if( check_thread )
			if( Thread.currentThread() != initialThread ) throw new MchanException( "Attempt to use Requestor in several threads" );
	  try{

			byte[][]  array_of_buffers =  new byte[2][];
			// The single shared header gets the new service name before it is encoded, so a call
			// overwrites the previous name.
			header.set_service( requestName );
			array_of_buffers[0] = header.encode();
			array_of_buffers[1] = body;
			// The two buffers, encoded header first and then body, are passed together, and the
			// client's reply bytes are returned to the caller.
			return client.ask(array_of_buffers);
		}catch(XDRException ex){
			throw new IOException(ex.getMessage());
		}
   }

  public void
  say( String requestName, byte[] body) throws
    IOException,
    MchanException {
        if( check_thread )
            if( Thread.currentThread() != initialThread ) throw new MchanException( "Attempt to use Requestor in several threads" );
      try{

            byte[][]  array_of_buffers =  new byte[2][];
            header.set_service( requestName );
            array_of_buffers[0] = header.encode();
            array_of_buffers[1] = body;
            client.say(array_of_buffers);
        }catch(XDRException ex){
            throw new IOException(ex.getMessage());
        }
   }



	public void
	workInNativeThreadOnly(boolean flag) {
	 // Passing false lets any thread call send and say, and true restores the check against the
	 // constructing thread.
	 check_thread = flag;
	}



};
