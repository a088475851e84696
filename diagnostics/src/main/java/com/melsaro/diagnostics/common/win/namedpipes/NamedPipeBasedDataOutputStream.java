package com.melsaro.diagnostics.common.win.namedpipes;

import java.io.IOException;
import java.io.OutputStream;

/**
 * 
 * A OutputStream for writing to a Windows named pipe.
 * 
 * <p>
 *
 */
public class NamedPipeBasedDataOutputStream extends OutputStream {

  final int hPipe;
  /**
   * Each flush sends buffer[0..pos) in one writeFile call; on a message-mode pipe that is one
   * message.
   */
  final byte[] buffer;
  int pos = 0;

  /**
   * Constructor
   * 
   * @param hPipe
   *          the handle to the named pipe
   * @param maxMessageSize
   *          the size of the buffer in bytes
   */
  public NamedPipeBasedDataOutputStream(int hPipe, int maxMessageSize) {
    this.hPipe = hPipe;
    this.buffer = new byte[maxMessageSize];
  }

  /*
   * (non-Javadoc)
   * 
   * @see java.io.OutputStream#write(int)
   */
  @Override
  public synchronized void write(int b) throws IOException {
    if (pos >= buffer.length) {
      // buffer is full - flush
      flush();
    }
    buffer[pos] = (byte) (b & 0xff);
    pos++;
  }

  /*
   * (non-Javadoc)
   * 
   * @see java.io.OutputStream#flush()
   */
  @Override
  public synchronized void flush() throws IOException {
    int[] bytesWritten = new int[1];
    // A flush with pos 0 still calls writeFile with zero bytes.
    boolean success = NPNative.writeFile(hPipe, buffer, pos, bytesWritten, 0);
    if (!success) {
      throw new IOException("Unable to flush: write to pipe failed failed: " + NPNative.getLastError());
    }
    // Reset only after a successful write. On failure the bytes stay buffered and the next flush
    // resends them.
    pos = 0;
  }

  /*
   * (non-Javadoc)
   * 
   * @see java.io.OutputStream#close()
   */
  public void close() throws IOException {
  }
}
