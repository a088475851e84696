package com.melsaro.diagnostics.common.net;

import com.melsaro.diagnostics.common.util.B64Code;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * Carries a Java-serialized object as Base64 text, so it can travel in a string field of another
 * format.
 */
public final class SerializedDataTransporter {

    /**
     * Admits the classes the product's own serialized messages are made of: java.lang, java.util, the
     * product's own and the colt and concurrent collections its data holds. Any other class is refused
     * before an object of it is made.
     */
    public static final ObjectInputFilter PRODUCT_CLASSES = ObjectInputFilter.Config.createFilter(
            "java.lang.**;java.util.**;com.melsaro.**;cern.colt.**;EDU.oswego.cs.dl.util.concurrent.**;!*");

    /**
     * PRODUCT_CLASSES and any Throwable: a query result carries the exception that failed the query,
     * whatever its class.
     */
    public static final ObjectInputFilter PRODUCT_CLASSES_AND_THROWABLES = info ->
            info.serialClass() != null && Throwable.class.isAssignableFrom(info.serialClass())
                    ? ObjectInputFilter.Status.ALLOWED : PRODUCT_CLASSES.checkInput(info);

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
     * The reverse of serializeAndEncode, for an object made of PRODUCT_CLASSES only; any other class
     * throws InvalidClassException.
     */
    public static Object decodeAndDeserialize(String encoded) throws IOException, ClassNotFoundException {
        ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(B64Code.decode(encoded.toCharArray())));
        in.setObjectInputFilter(PRODUCT_CLASSES);
        try {
            return in.readObject();
        } finally {
            in.close();
        }
    }
}
