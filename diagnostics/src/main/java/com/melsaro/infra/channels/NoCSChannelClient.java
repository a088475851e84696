/*
 * Opens a TCP connection and at once sends a handshake frame carrying a hex identifier built from
 * the local host, the local port and a fresh UID. After that, say writes one frame, which is a
 * 4-byte XDR length followed by the bytes, and ask writes a frame and then reads one framed reply.
 * The reply is read against a single time budget: the 4-byte length comes first, then the body in
 * chunks, and each read subtracts its elapsed time from what is left. encodeInt hands back one
 * shared 4-byte array, so its result must be written out before it is called again.
 */
package com.melsaro.infra.channels;

import com.melsaro.infra.xdr.XDRException;
import com.melsaro.infra.xdr.XDRInputStream;
import com.melsaro.infra.xdr.XDRMemInputStream;
import com.melsaro.infra.xdr.XDRMemOutputStream;
import com.melsaro.infra.xdr.XDROutputStream;
import com.melsaro.infra.xdr.XDRString;
import com.melsaro.infra.xdr.XDRint;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.Socket;
import java.net.UnknownHostException;
import java.rmi.server.UID;

public final class NoCSChannelClient {

   /**
    * Budget of 30 seconds for a whole response, covering the length prefix and the body together,
    * not for each read.
    */
   private static final int DEFAULT_SERVER_RESPONSE_TIMEOUT_IN_MILLISEC = 30 * 1000;
   /**
    * Caps each chunk array and the initial buffer capacity, so a large declared length does not
    * allocate everything before any data arrives.
    */
   private static final int RESPONSE_READ_CHUNK_SIZE = 64 * 1024;
   private XDRString m_stringCoder = new XDRString();
   private XDRint  m_intCoder = new XDRint();
   private message_header m_header = new message_header();

   private Socket  m_socket;
	private OutputStream  m_out;
	private InputStream   m_in;
    private int m_serverResponseTimeoutInMillisec;

  public
  NoCSChannelClient(String serverName, int port) throws
  	  UnknownHostException,
  	  IOException,
  	  XDRException{
   	  this(serverName, port, DEFAULT_SERVER_RESPONSE_TIMEOUT_IN_MILLISEC);
   }


  public NoCSChannelClient(String serverName, int port, int serverResponseTimeoutInMillisec) throws
   UnknownHostException,
   IOException,
   XDRException{
    m_socket = new Socket(serverName, port);
	m_out = m_socket.getOutputStream();
	m_in = m_socket.getInputStream();
    m_serverResponseTimeoutInMillisec = serverResponseTimeoutInMillisec;

	// The identifier turns each UTF-8 byte into two uppercase hex digits, so it is pure ASCII and
	// its character count equals its byte count.
	String uid        = bytesToHexString(getUID(m_socket));
	String cs         = new String
			("(-server_type=8)"+
			 "(-server_name="+ m_socket.getLocalAddress().getHostName() +")"+
			 "(-server_port="+ m_socket.getLocalPort() +")"+
			 "(-server_ip_name="+ m_socket.getLocalAddress().getHostAddress() +")"+
			 "(-guid_identifier="+ uid +")"+
			 "(-server_fd_primary=4)");


    m_header.set_cs(cs);
	// Linger is turned off and Nagle's algorithm is disabled, so small frames such as the length
	// prefix go out without delay.
	m_socket.setSoLinger(false, 0);
	m_socket.setTcpNoDelay(true);

	//send the same UID one more time  as channel segment
    byte [] uidBuf = new String(uid + 0).getBytes("UTF-8");
	m_out.write(encodeInt( uidBuf.length)); // string coding prefixes it with the length of string!!!
	m_out.write(uidBuf);

  }

  public void
  say(XDROutputStream  stream) throws
  	  IOException,
  	  XDRException{
       say(stream.getBytes());
   }

  public void
  say(byte[] buffer) throws
  	  IOException,
  	  XDRException{
       send_request_to_server(buffer);
   }

  public void say(byte[] buffer, int offset, int length) throws
  	  IOException,
  	  XDRException{
       send_request_to_server(buffer, offset, length);
   }

  public XDRInputStream
  ask(XDROutputStream  stream) throws
  	  IOException,
  	  XDRException{
       return new XDRMemInputStream(ask(stream.getBytes()));
   }

  public byte[]
  ask(byte[] buffer) throws
  	  IOException,
  	  XDRException{
       // One request is followed by exactly one reply read, and no matching is done, so replies
       // are taken strictly in order.
       send_request_to_server(buffer);
       return get_response_from_server();
   }

  /**
   * The new value takes effect on the next response read; a read already in progress keeps its own
   * budget.
   */
  public void setServerResponseTimeoutInMillisec(int serverResponseTimeoutInMillisec) {
      m_serverResponseTimeoutInMillisec = serverResponseTimeoutInMillisec;
  }

  public int getServerResponseTimeoutInMillisec() {
      return m_serverResponseTimeoutInMillisec;
  }

  private void send_request_to_server(byte[]  buffer) throws
  	  IOException,
  	  XDRException{
      m_out.write(encodeInt(buffer.length));
      m_out.write(buffer);
  }

  private void send_request_to_server(byte[]  buffer, int offset, int length) throws
  	  IOException,
  	  XDRException{
      m_out.write(encodeInt(length));
      m_out.write(buffer, offset, length);
  }

  private byte[]
  get_response_from_server() throws
	  IOException,
	  XDRException{
      //get_msg_length of return
      byte []responseLengthBuffer = new byte[4];
      // Returns the milliseconds spent, which are charged against the body's budget below.
      int durationInMillisec = fillBufferWithDataFromSocket(responseLengthBuffer, m_serverResponseTimeoutInMillisec);

      int responseLength = decodeInt(responseLengthBuffer);
      // A negative length is rejected; a length of zero skips the loop and yields an empty array.
      if (responseLength < 0) throw new IOException("Invalid server response length: " + responseLength);
      //get response body
      ByteArrayOutputStream responseStream = new ByteArrayOutputStream(Math.min(responseLength, RESPONSE_READ_CHUNK_SIZE));
      // Example: with a 30000 ms budget and a length prefix that took 200 ms, all body chunks
      // share the remaining 29800 ms.
      int leftTimeout = m_serverResponseTimeoutInMillisec - durationInMillisec;
      int remaining = responseLength;
      while (remaining > 0) {
          // Example: for a length of 100000 the chunks are 65536 and then 34464 bytes.
          byte[] chunk = new byte[Math.min(remaining, RESPONSE_READ_CHUNK_SIZE)];
          // If the budget is already used up, no read happens and fillBufferWithDataFromSocket
          // throws the delayed-response error.
          leftTimeout -= fillBufferWithDataFromSocket(chunk, leftTimeout);
          responseStream.write(chunk, 0, chunk.length);
          remaining -= chunk.length;
      }

      return responseStream.toByteArray();
  }

  /**
   * Reads until buf is full or the budget is spent, and returns the milliseconds used. The loop
   * guard never passes zero to setSoTimeout, a value that would mean waiting forever.
   */
  private int fillBufferWithDataFromSocket(byte[] buf, int serverResponseTimeoutInMillisec) throws IOException{
      int bytesToRead = buf.length;
      int bytesReadSoFar = 0;
      long startTime;
      int leftTimeout = serverResponseTimeoutInMillisec;
      try {
          while(bytesReadSoFar < bytesToRead && leftTimeout > 0) {
              // Each read may block for at most the time still left, so the whole loop stays
              // within the budget.
              m_socket.setSoTimeout(leftTimeout);
              startTime = System.currentTimeMillis();

              // read returns -1 at end of stream; a closed peer ends the read with an error.
              int bytesRead = m_in.read(buf, bytesReadSoFar, bytesToRead - bytesReadSoFar);
              if (bytesRead < 0) throw new IOException("The server closed the connection");
              bytesReadSoFar += bytesRead;

              // Elapsed time can push leftTimeout below zero, which ends the loop; the return
              // value can then be slightly larger than the budget.
              leftTimeout -= (int)(System.currentTimeMillis() - startTime);
          }
      }catch(InterruptedIOException ex) {
          // A socket timeout arrives as an InterruptedIOException; the incomplete-buffer check
          // below turns it into an IOException.
          ; // just exit the loop
      }

      if( bytesReadSoFar < bytesToRead ) throw new IOException("The server response was delayed");

      return serverResponseTimeoutInMillisec-leftTimeout;
  }

  /**
   * Scratch state reused by every encodeInt call.
   */
  private XDRMemOutputStream outStream = new XDRMemOutputStream();
  private byte[] encodedNum = new byte[4];

  private byte[]
  encodeInt(int num) throws
	  XDRException {


	m_intCoder.sencode(outStream, num);
    outStream.getBytes(encodedNum);
    outStream.reset(0);

	// Returns the shared array, so the caller must write it before the next encodeInt call; both
	// send methods do so right away.
	return encodedNum;
  }

  private int
  decodeInt(byte[] b) throws
	  XDRException {
	  return m_intCoder.sdecode(
		  new XDRMemInputStream(b)
		  );
  }




	/**
	 * Input is closed first, then output is flushed and closed, then the socket itself.
	 */
	public void
	close() throws
	   IOException {
	   m_in.close();
	   m_out.flush();
	   m_out.close();
	   m_socket.close();
	}





	/**
	 * Host name, local port and a new UID string are joined and encoded as UTF-8 bytes.
	 */
	private static final byte[] getUID(Socket socket) throws UnsupportedEncodingException {
		String uid = new String(socket.getLocalAddress().getHostName()
								+ socket.getLocalPort()
								+ new UID().toString());
		return uid.getBytes("UTF-8");
	}


    /** Produce a string with hex equivalents of bytes */
    private static final String
    bytesToHexString(byte[] bytes)
    {
        StringBuffer str = new StringBuffer(bytes.length*2);
        for (int i=0; i < bytes.length; i++) {
        	str.append(hexDigits(bytes[i]));
        }
        return str.toString();
    }

	private static final byte[]
	hexStringToBytes(String str) {
    	int len = str.length();
    	ByteArrayOutputStream buff = new ByteArrayOutputStream(len/2);
    	for (int i = 0; i < len;  i+=2) {
    		String strHex = str.substring(i, i+2);
    		byte b = (byte)Integer.parseInt(strHex, 16);
    		buff.write(b);
    	}
    	return buff.toByteArray();
	}

	private static final StringBuffer
	hexDigits( byte b )
	{
		StringBuffer stringbuffer = new StringBuffer( 2 ); // two-character hex value

		// The mask drops the sign-extended bits, so a negative byte such as 0xAB gives 10, not a
		// negative value. forDigit returns a lowercase letter, and subtracting 32 turns 'a'
		// through 'f' into 'A' through 'F', so 0xAB becomes "AB".
		char c = Character.forDigit( (b >> 4) & 0x0f, 16 ); // upper character
		if( Character.isLetter( c ) )
			c -= 32;
		stringbuffer.append( c );

		c = Character.forDigit( b & 0x0f, 16 ); // lower character
		if( Character.isLetter( c ) )
			c -= 32;
		stringbuffer.append( c );

		return stringbuffer;
	}


}
