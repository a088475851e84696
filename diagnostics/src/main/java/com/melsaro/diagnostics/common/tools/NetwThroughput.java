/*
 * Measures network throughput between a client and a server instance of this tool. The client
 * sends a four-byte length, then that many bytes followed by one MAGIC_BYTE, and times the round
 * trip until the server replies with MAGIC_BYTE + 1. The server accepts connections in a loop, and
 * for each one the constructor reads the length header and sizes the receive buffer. Then run, on
 * its own thread, counts bytes until end of stream and sends the reply whenever a read ends on the
 * marker.
 */
package com.melsaro.diagnostics.common.tools;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.text.NumberFormat;

/**
 * This is a very basic tool which is helpful in measuring the empirical
 * throughput of a network connection.  It runs in either server mode
 * or client mode.
 */
public class NetwThroughput implements Runnable {

  public static final int CLIENT = 1;
  public static final int SERVER = 2;

  public static final int KB = 1024;
  public static final int MB = KB * KB;
  /**
   * Upper bound on the client send buffer, the server receive buffer and the server read array.
   */
  public static final int MAX_SOCKET_BUF_SIZE = 50 * MB;
  
  public static final int DEFAULT_BUFFER_LENGTH = 10*MB;
  /**
   * End-of-data marker; the server answers it with MAGIC_BYTE + 1, which is 42.
   */
  public static final byte MAGIC_BYTE = 41;
  
  private DataInputStream in;
  private DataOutputStream out;
  private int dataLength;
  private String name;
  
  
  private static void usage() {
    String usage = "Usage: NetwThroughput -server [-p port]\n" + 
                   "    Listen on the specified port (default 2900) for\n" +
                   "    a NetwThroughput client to send data.\n" +
                   "\n" + 
                   "Usage: NetwThroughput -client -host host_name [-p port] [options]\n" +
                   "    Connect to a NetwThroughput server on the \n" +
                   "    specified host on the specified port (same default).\n" +
                   "  Options:\n" +
                   "    -data [size] -> Send [size] bytes of data (default 1MB)\n" +
                   "          234898 -> that many bytes.\n" +
                   "          23m    -> 23 megabytes";
    
    System.out.println(usage);
    // Exiting here means every usage() call in main ends parsing and startup at once.
    System.exit(1);
  }
  
  
  /**
   * Bootstrap route through the code.
   */
  public static void main(String[] args) {
    int mode = -1;
    int port = 2900;
    int dataSize = DEFAULT_BUFFER_LENGTH;
    String host = null;
    
    // Parse args;
    for ( int i = 0; i < args.length; i++ ) {
      if ( args[i].equals("-server") ) {
        mode = SERVER;
      } else if ( args[i].equals("-client") ) {
        mode = CLIENT;
      } else if ( args[i].equals("-host") ) {
        // Options that take a value advance i past it; a missing value prints usage and exits.
        i++;
        if ( i < args.length )
          host = args[i];
        else
          usage();
      } else if ( args[i].equals("-p") ) {
        i++;
        if ( i < args.length ) {
          try {
            port = Integer.parseInt(args[i]);
          } catch ( NumberFormatException nfe ) {
            System.err.println("Invalid port, not numeric: " + args[i] );
            usage();
          }
        } else
          usage();
      } else if ( args[i].equals("-data") ) {
        i++;
        if ( i < args.length ) {
          args[i] = args[i].toLowerCase().trim();
          int len = args[i].length();
          
          try {
            if ( args[i].endsWith("m") ) {
              // A trailing m means megabytes: 23m becomes 23 * 1048576 = 24117248 bytes. Values of
              // 2048m or more exceed the int range and wrap.
              dataSize = Integer.parseInt(args[i].substring(0, len-1));
              dataSize *= MB;
            } else {
              dataSize = Integer.parseInt(args[i]);
            }
          } catch ( NumberFormatException nfe ) {
            System.err.println("Invalid data size, not numeric: " + args[i] );
            usage();
          }
        } else
          usage();
      } else {
        // Unknown arg
        usage();
      }
    }
    
    if ( -1 == mode )
      usage();
    
    switch ( mode ) {
      case CLIENT:
        if ( null == host ) {
          System.err.println("A host must be specified to connect to.");
          usage();
        }
        try {
          runClientMode(host, port, dataSize);
        } catch ( IOException ioe ) {
          System.err.println("Error: unable to run client mode.");
          ioe.printStackTrace();
        }
        break;
      case SERVER:
        try {
          runServerMode(port);
        } catch ( IOException ioe ) {
          System.err.println("Error: unable to run server mode.");
          ioe.printStackTrace();
        }
        break;
      default:
        // should never get here.
    }
  }
  
  /**
   * Run client mode functionality.
   */
  private static void runClientMode(String host, int port, int dataSize) throws IOException {
    System.out.println("Connecting to server on " + host + ":" + port);
    byte[] buffer =  new byte[dataSize];
    Socket socket = new Socket(host, port);
    // The send buffer is capped at MAX_SOCKET_BUF_SIZE, e.g. 50MB even when 80MB are to be sent.
    socket.setSendBufferSize(Math.min(buffer.length, MAX_SOCKET_BUF_SIZE));
    
    NumberFormat format = NumberFormat.getNumberInstance();
    format.setMaximumFractionDigits(2);

    OutputStream os = socket.getOutputStream();
    DataOutputStream dataOut = new DataOutputStream(os);
    InputStream is = socket.getInputStream();
    DataInputStream dataIn = new DataInputStream(is);

    System.out.println("Connected.  Send size: " + socket.getSendBufferSize()
        + ".  Sending data ...");
    
    // Send the size of the buffer, that allows the server to tune itself.
    dataOut.writeInt(dataSize);
    dataOut.flush();
    
    // Write data.
    long start = System.currentTimeMillis();
    // The array is never filled, so every payload byte is zero and only the trailing marker equals
    // MAGIC_BYTE.
    os.write(buffer);
    os.write(MAGIC_BYTE);
    os.flush();
    
    // This time covers only handing the data to the socket; the full round trip is measured below,
    // after the reply arrives.
    double diff = (System.currentTimeMillis() - start) / 1000.0;
    System.out.println("Flush complete (" + format.format(diff) + "s) waiting for response.");
    // Blocks until the server answers the marker; if the stream ends instead, read returns -1 and
    // the warning is printed.
    int read = dataIn.read();
    if ( read != ( MAGIC_BYTE + 1) ) {
      System.err.println("Hmm warning, wrong byte received.");
    }
    
    double secondsElapsed = (System.currentTimeMillis() - start) / 1000.0;
    // The marker counts as sent, and mbSent uses integer division. With the default 10MB, 10485761
    // bytes give 10MB, and a 2 second round trip reports 5 MB/s.
    long bytesSent = buffer.length + 1;
    long mbSent = bytesSent / MB;
    double throughput = mbSent / secondsElapsed;
    
    System.out.println("");
    System.out.println("Data transfer complete.  " + mbSent + "MB in " 
        + format.format(secondsElapsed)
        + " seconds.  Throughput: " + format.format(throughput) + " MB/s");
    socket.close();
  }
  

  /**
   * Create a server socket on the specified port and spin off connected sockets.
   */
  private static void runServerMode(int port) throws IOException {
    System.out.println("Listening on port " + port + " for client connections.");
    System.out.println("Kill the process to exit.");
    
    ServerSocket listen = new ServerSocket(port);
    
    // Go into the listen loop.
    while ( true ) {
      // The constructor runs on this accepting thread and blocks reading the length header, so the
      // next accept waits until the current client has sent it.
      Socket socket = listen.accept();
      NetwThroughput nt = new NetwThroughput(socket);
      System.out.println(nt.toString() + " ...");
      // Each connection is served on its own thread, named after the connection description.
      Thread thread = new Thread(nt, nt.toString());
      thread.start();
    }
  }

  
  public NetwThroughput(Socket socket) throws IOException {
    in = new DataInputStream(socket.getInputStream());
    out = new DataOutputStream(socket.getOutputStream());
    // The first four bytes are the payload length that runClientMode writes with writeInt.
    dataLength = in.readInt();
    
    // The receive buffer size follows the announced length, clamped by bufferLength.
    socket.setReceiveBufferSize(bufferLength(dataLength));
    name = "[" + socket.getInetAddress().toString() + "]  " +
                "DataLen: " + dataLength + " " +
                "Recv size: " + socket.getReceiveBufferSize()
                ;
  }
  
  
  public String toString() {
    return name;
  }
  
  
  /**
   * Clamps to 1..MAX_SOCKET_BUF_SIZE: 0 or a negative value gives 1, 80MB gives 50MB, and 4096
   * stays 4096.
   */
  private static int bufferLength(int requested) {
    return Math.max(1, Math.min(requested, MAX_SOCKET_BUF_SIZE));
  }
  
  
  public void run() {
    long totalRead = 0;
    try {
      byte[] buffer = new byte[bufferLength(dataLength)];
      int lastRead = 0;
      // Loops until read returns -1, which happens once the client closes its socket after
      // receiving the reply.
      while ( lastRead != -1 ) {
        lastRead  = in.read(buffer);
        if ( lastRead > 0 ) {
          totalRead += lastRead;
          // Only the last byte of each chunk is checked. Because the payload is all zeros, a chunk
          // ending in MAGIC_BYTE holds the final marker.
          byte value = buffer[lastRead-1];
              
          if ( value == MAGIC_BYTE ) {
            out.write(  (MAGIC_BYTE + 1));
            out.flush();
          }
        }
      }
    } catch ( EOFException eofe ) {
      // Do nothing, normal result, we just read to end of file.
    } catch ( IOException ioe ) {
      ioe.printStackTrace();
    }
    
    // For a complete transfer totalRead is dataLength + 1, since it includes the marker.
    System.out.println(this + " CLOSED. [" + totalRead + "]");
    System.out.flush();
  }
}
