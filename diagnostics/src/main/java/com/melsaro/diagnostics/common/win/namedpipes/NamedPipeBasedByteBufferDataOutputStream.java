/*
 * Collects bytes written one at a time in a direct ByteBuffer, which native code can address
 * without copying. It hands them to the pipe through NPNative.writeFileByteBuffer on flush, or
 * when the buffer fills, so each write sends at most maxMessageSize bytes.
 */
package com.melsaro.diagnostics.common.win.namedpipes;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;

/**
 * 
 * Based on a DirectByteBuffer
 * <p>
 *
 */

public class NamedPipeBasedByteBufferDataOutputStream extends OutputStream {

  final int hPipe;
  final ByteBuffer buffer;

  public NamedPipeBasedByteBufferDataOutputStream(int hPipe, int maxMessageSize) {
    this.hPipe = hPipe;
    this.buffer = ByteBuffer.allocateDirect(maxMessageSize);
  }

  @Override
  public synchronized void write(int b) throws IOException {
    // A full buffer is sent before the new byte is stored, so filling it does not flush until the
    // next write.
    if (buffer.position() == buffer.capacity()) {
      flush();
    }
    buffer.put((byte) (b & 0xff));
  }

  @Override
  public synchronized void flush() throws IOException {
    int[] bytesWritten = new int[1];
    int ret = NPNative.writeFileByteBuffer(hPipe, buffer, buffer.position(), bytesWritten);
    
    // Any nonzero native return counts as failure; position is left as it was, so the buffered
    // bytes are kept.
    if (ret != 0) {
      throw new IOException("Unable to flush: write to pipe failed failed: " + NPNative.getLastError());
    }
    // Resetting position lets the following writes reuse the buffer from the start.
    buffer.position(0);
  }

  /**
   * Neither flushes nor closes the handle; the caller owns both.
   */
  public void close() throws IOException {
  }
}
