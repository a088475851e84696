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

/**
 * Channel client where every frame is a 4-byte XDR length, an encoded message header, then the
 * payload, with the header's reply flag set per call.
 */
public final class TCPChannelClient {

   private static final int DEFAULT_SERVER_RESPONSE_TIMEOUT_IN_MILLISEC = 30 * 1000;
   private static final int RESPONSE_READ_CHUNK_SIZE = 64 * 1024;
   private XDRString m_stringCoder = new XDRString();
   private XDRint  m_intCoder = new XDRint();
   private message_header m_header = new message_header();

   private Socket  m_socket;
	private OutputStream  m_out;
	private InputStream   m_in;
    private int m_serverResponseTimeoutInMillisec;

  public
  TCPChannelClient(String serverName, int port) throws
  	  UnknownHostException,
  	  IOException,
  	  XDRException{
   	  this(serverName, port, DEFAULT_SERVER_RESPONSE_TIMEOUT_IN_MILLISEC);
   }


  public TCPChannelClient(String serverName, int port, int serverResponseTimeoutInMillisec) throws
   UnknownHostException,
   IOException,
   XDRException{
    m_socket = new Socket(serverName, port);
	m_out = m_socket.getOutputStream();
	m_in = m_socket.getInputStream();
    m_serverResponseTimeoutInMillisec = serverResponseTimeoutInMillisec;

	String uid        = bytesToHexString(getUID(m_socket));
	String cs         = new String
							("(-server_type=8)"+
						   	 "(-server_name="+ m_socket.getLocalAddress().getHostName() +")"+
						   	 "(-server_port="+ m_socket.getLocalPort() +")"+
						   	 "(-server_ip_name="+ m_socket.getLocalAddress().getHostAddress() +")"+
						   	 "(-guid_identifier="+ uid +")"+
						   	 "(-server_fd_primary=4)");


    m_header.set_cs(cs);
	m_socket.setSoLinger(false, 0);
	// Unlike NoCSChannelClient, Nagle batching stays on here.
	m_socket.setTcpNoDelay(false);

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
       send_request_to_server(buffer, false);
   }

  public void say(byte[][] array_of_buffers) throws
  	  IOException,
  	  XDRException{
       send_request_to_server(array_of_buffers, false);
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
       send_request_to_server(buffer, true);
       return get_response_from_server();
   }

  public byte[]
  ask(byte[][] array_of_buffers) throws
  	  IOException,
  	  XDRException{
       send_request_to_server(array_of_buffers, true);
       return get_response_from_server();
   }

  public void setServerResponseTimeoutInMillisec(int serverResponseTimeoutInMillisec) {
      m_serverResponseTimeoutInMillisec = serverResponseTimeoutInMillisec;
  }

  public int getServerResponseTimeoutInMillisec() {
      return m_serverResponseTimeoutInMillisec;
  }

  private void
  send_request_to_server(byte[] buffer, boolean client_wants_reply) throws
  	  IOException,
  	  XDRException{
	  	  m_header.set_client_wants_reply(client_wants_reply);
		  byte[] encodedHeader = m_header.encode();
      // The length counts the header plus the body, e.g. a 20-byte header and 100-byte body give
      // 120.
      int messageLength = encodedHeader.length + buffer.length;
      m_out.write(encodeInt(messageLength));
      m_out.write(encodedHeader);
      m_out.write(buffer);
  }

  private void send_request_to_server(byte[][] array_of_buffers, boolean client_wants_reply) throws
  	  IOException,
  	  XDRException{
	  	  m_header.set_client_wants_reply(client_wants_reply);
		  byte[] encodedHeader = m_header.encode();
      int messageLength = encodedHeader.length;
      // The total is summed before anything is written, because the length prefix has to go out
      // first.
      for(int i = 0; i < array_of_buffers.length; i++){
          messageLength += array_of_buffers[i].length;
      }
      m_out.write(encodeInt(messageLength));
      m_out.write(encodedHeader);
      for(int i = 0; i < array_of_buffers.length; i++){
          m_out.write(array_of_buffers[i]);
      }
  }

  private byte[]
  get_response_from_server() throws
	  IOException,
	  XDRException{
      //get_msg_length of return
      byte []responseLengthBuffer = new byte[4];
      int durationInMillisec = fillBufferWithDataFromSocket(responseLengthBuffer, m_serverResponseTimeoutInMillisec);

      int responseLength = decodeInt(responseLengthBuffer);
      if (responseLength < 0) throw new IOException("Invalid server response length: " + responseLength);
      //get response body
      ByteArrayOutputStream responseStream = new ByteArrayOutputStream(Math.min(responseLength, RESPONSE_READ_CHUNK_SIZE));
      int leftTimeout = m_serverResponseTimeoutInMillisec - durationInMillisec;
      int remaining = responseLength;
      while (remaining > 0) {
          byte[] chunk = new byte[Math.min(remaining, RESPONSE_READ_CHUNK_SIZE)];
          leftTimeout -= fillBufferWithDataFromSocket(chunk, leftTimeout);
          responseStream.write(chunk, 0, chunk.length);
          remaining -= chunk.length;
      }

      return responseStream.toByteArray();
  }

  private int fillBufferWithDataFromSocket(byte[] buf, int serverResponseTimeoutInMillisec) throws IOException {
      int bytesToRead = buf.length;
      int bytesReadSoFar = 0;
      long startTime;
      int leftTimeout = serverResponseTimeoutInMillisec;
      try {
          while(bytesReadSoFar < bytesToRead && leftTimeout > 0) {
              m_socket.setSoTimeout(leftTimeout);
              startTime = System.currentTimeMillis();

              int bytesRead = m_in.read(buf, bytesReadSoFar, bytesToRead - bytesReadSoFar);
              if (bytesRead < 0) throw new IOException("The server closed the connection");
              bytesReadSoFar += bytesRead;

              leftTimeout -= (int)(System.currentTimeMillis() - startTime);
          }
      }catch(InterruptedIOException ex) {
          ; // just exit the loop
      }

      if( bytesReadSoFar < bytesToRead ) throw new IOException("The server response was delayed");
      return serverResponseTimeoutInMillisec-leftTimeout;
  }

  private byte[]
  encodeInt(int num) throws
	  XDRException {

    // Fresh buffers on each call, so the returned array is never overwritten by a later encode.
    XDRMemOutputStream outStream = new XDRMemOutputStream();
	byte[] encodedNum = new byte[4];

	m_intCoder.sencode(outStream, num);
    outStream.getBytes(encodedNum);
	return encodedNum;
  }

  private int
  decodeInt(byte[] b) throws
	  XDRException {
	  return m_intCoder.sdecode(
		  new XDRMemInputStream(b)
		  );
  }

	public void
	close() throws
	   IOException {
	   m_in.close();
	   m_out.flush();
	   m_out.close();
	   m_socket.close();
	}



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
