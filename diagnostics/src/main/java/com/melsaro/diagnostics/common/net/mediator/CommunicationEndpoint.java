/*
 * Abstracts a two-way connection so channels can read, write, time out and size send buffers
 * without depending on the transport; SocketCommunicationEndpoint is the implementation
 * EventChannel14 constructs.
 */
package com.melsaro.diagnostics.common.net.mediator;

import java.io.DataInput;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public interface CommunicationEndpoint {
    public DataInput getDataInput() throws IOException;
    public OutputStream getOutputStream() throws IOException;
    public InputStream getInputStream() throws IOException;
    public void close() throws IOException;
    public boolean isClosed();
    public void setTimeout(int milliseconds) throws IOException;
    public void setSendBufferSize(int sendBufferSize) throws IOException;
    public String toString();
}
