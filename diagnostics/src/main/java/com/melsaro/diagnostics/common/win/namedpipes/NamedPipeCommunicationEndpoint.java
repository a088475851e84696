/*
 * Wraps a named pipe handle as a CommunicationEndpoint. Each getOutputStream or getDataInput call
 * builds a new stream over the same handle, and close releases the handle through NPNative and
 * marks the endpoint closed by setting it to -1.
 */
package com.melsaro.diagnostics.common.win.namedpipes;

import com.melsaro.diagnostics.common.net.mediator.CommunicationEndpoint;

import java.io.DataInput;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteOrder;

public class NamedPipeCommunicationEndpoint implements CommunicationEndpoint
{
    /**
     * Set to -1 by close; isClosed checks exactly that value.
     */
    int hPipe;
    final int inputBufferSize;
    int outputBufferSize;

    public NamedPipeCommunicationEndpoint(int hPipe, int inputBufferSize, int outputBufferSize)
    {
        this.hPipe = hPipe;
        this.inputBufferSize = inputBufferSize;
        this.outputBufferSize = outputBufferSize;
    }

    public NamedPipeCommunicationEndpoint(int hPipe, int inputBufferSize)
    {
        this(hPipe, inputBufferSize, 131072);
    }
    
    /**
     * Defaults to 256 KiB for input and 128 KiB for output.
     */
    public NamedPipeCommunicationEndpoint(int hPipe)
    {
        this(hPipe, 262144, 131072);
    }

    @Override
    public void close() throws IOException
    {
        NPNative.closeHandle(hPipe);
        hPipe = -1;
    }

    public int getPipeHandle() { return hPipe; }
    
    @Override
    public InputStream getInputStream() throws IOException
    {
        throw new UnsupportedOperationException();
    }

    @Override
    public OutputStream getOutputStream() throws IOException
    {
        return new NamedPipeBasedDataOutputStream(hPipe, outputBufferSize);
    }

    @Override
    public boolean isClosed()
    {
        return hPipe == -1;
    }

    /**
     * Only streams created after this call use the new size.
     */
    @Override
    public void setSendBufferSize(int size) throws IOException
    {
        outputBufferSize = size;
    }

    @Override
    public void setTimeout(int timeout) throws IOException
    {
    }

    @Override
    public DataInput getDataInput() throws IOException
    {
        // Returns a new big-endian data input over the pipe handle on each call.
        return new NamedPipeBasedDataInput(hPipe, inputBufferSize, ByteOrder.BIG_ENDIAN);
    }
}
