package com.melsaro.diagnostics.common.net.mediator;

import java.io.BufferedInputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

/**
 * A communication endpoint over a TCP socket.
 */
public class SocketCommunicationEndpoint implements CommunicationEndpoint {

    private final Socket socket;
    private DataInput dataInput;

    public SocketCommunicationEndpoint(Socket socket) {
        this.socket = socket;
    }

    public Socket getSocket() {
        return socket;
    }

    /**
     * The reader is made once, buffered and big-endian, so every caller reads from the same buffer.
     */
    public synchronized DataInput getDataInput() throws IOException {
        if (dataInput == null) {
            dataInput = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
        }
        return dataInput;
    }

    public OutputStream getOutputStream() throws IOException {
        return socket.getOutputStream();
    }

    public InputStream getInputStream() throws IOException {
        return socket.getInputStream();
    }

    public void close() throws IOException {
        socket.close();
    }

    public boolean isClosed() {
        return socket.isClosed();
    }

    public void setTimeout(int milliseconds) throws IOException {
        socket.setSoTimeout(milliseconds);
    }

    public void setSendBufferSize(int sendBufferSize) throws IOException {
        socket.setSendBufferSize(sendBufferSize);
    }

    public String toString() {
        return "SocketCommunicationEndpoint(" + socket + ")";
    }
}
