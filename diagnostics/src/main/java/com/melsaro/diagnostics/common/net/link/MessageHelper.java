package com.melsaro.diagnostics.common.net.link;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Builds and reads the byte bodies of link messages: values written go to the outgoing data,
 * values read come from the incoming data.
 */
public class MessageHelper {

    private final ByteArrayOutputStream outBytes = new ByteArrayOutputStream();
    private final DataOutputStream out = new DataOutputStream(outBytes);
    private DataInputStream in;

    public MessageHelper() {
        this(new byte[0]);
    }

    /**
     * @param inData the body of a received message
     */
    public MessageHelper(byte[] inData) {
        setInData(inData);
    }

    public void setInData(byte[] inData) {
        in = new DataInputStream(new ByteArrayInputStream(inData));
    }

    public byte[] getOutData() throws IOException {
        out.flush();
        return outBytes.toByteArray();
    }

    public void writeUTF(String value) throws IOException {
        out.writeUTF(value);
    }

    public String readUTF() throws IOException {
        return in.readUTF();
    }
}
