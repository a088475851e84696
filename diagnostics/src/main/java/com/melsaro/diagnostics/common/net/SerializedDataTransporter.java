package com.melsaro.diagnostics.common.net;

import com.melsaro.diagnostics.common.util.B64Code;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * Carries a Java-serialized object as Base64 text, so it can travel in a string field of another
 * format.
 */
public final class SerializedDataTransporter {

    private SerializedDataTransporter() {
    }

    /**
     * Serializes the object (which must be Serializable) and returns the bytes as Base64 text.
     */
    public static String serializeAndEncode(Object object) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ObjectOutputStream out = new ObjectOutputStream(bytes);
        out.writeObject(object);
        out.close();
        return new String(B64Code.encode(bytes.toByteArray()));
    }

    /**
     * The reverse of serializeAndEncode.
     */
    public static Object decodeAndDeserialize(String encoded) throws IOException, ClassNotFoundException {
        ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(B64Code.decode(encoded.toCharArray())));
        try {
            return in.readObject();
        } finally {
            in.close();
        }
    }
}
