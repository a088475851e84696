/*
 * Writes IWritable call profile objects to an output stream as Thrift compact-protocol records,
 * the counterpart of ThriftCallProfileDeserializer. write() wraps each object in a WritableReader,
 * whose write(dataOut) calls the primitive write methods of a private ThriftDataOut. Those methods
 * send each value through a single TCompactProtocol over the stream. The order and types of these
 * writes define the wire format, so each method here must stay paired with the reader method of
 * the same kind. If the DataOut cannot be built, dataOut stays null and every write() fails.
 */
package com.melsaro.diagnostics.common.serialization.thrift;

import com.melsaro.diagnostics.common.data.graph.impl_oo.WritableReader;
import com.melsaro.diagnostics.common.data.graph.impl_oo.WritableTokenizer;
import com.melsaro.diagnostics.common.io.IWritable;
import com.melsaro.diagnostics.common.logging.Loggers;
import com.melsaro.diagnostics.common.serialization.SerializationTechnology;
import com.melsaro.diagnostics.common.serialization.Serializer;
import com.melsaro.diagnostics.common.util.InfrequentLogger;
import com.melsaro.diagnostics.common.util.StringByteEncoder;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;

import org.apache.thrift.TException;
import org.apache.thrift.protocol.TCompactProtocol;
import org.apache.thrift.protocol.TProtocol;
import org.apache.thrift.transport.TIOStreamTransport;

/**
 * ThriftCallProfileSerializer used to Write Thrift-styled Call Profile Data into the OS
 * Each call to write() outputs a Thrift record representing an IWritable
 */
public class ThriftCallProfileSerializer
    implements Serializer {
    /**
     * create our own dedicated DataOut, so we can set the starting versions for writing objects
     */
    IWritable.DataOut            dataOut;

    /**
     * the Byte SerializationVersion that this Thrift Data Serializer handles
     */
    public static Byte           HANDLED_SERIALIZATION_VERSION           = (byte) 16;

    /**
     * Default Constructor
     *
     * @param outputStream
     *            the OutputStream to handle
     */
    public ThriftCallProfileSerializer(OutputStream outputStream) {
        try {
            // Passes true as shouldWriteNII, which ThriftDataOut forwards to its superclass.
            dataOut = new ThriftDataOut(outputStream, true);
        } catch (IOException e) {
            // A null dataOut marks a failed construction and is checked at the top of write(), so
            // the failure surfaces as an IOException on the first write.
            dataOut = null;
            String key = "ThriftCallProfileSerializer - Failed to create the dedicated DataOut object. Cannot serialize";
            InfrequentLogger.getInfrequentLogger(Loggers.SERIALIZATION, key, null,
                                            InfrequentLogger.HOURLY).severe(key);
        }
    }

    /**
     * get the SerializationTechnology supported by this Serializer
     *
     * @return SerializationTechnology supported by this Serializer
     */
    @Override
    public SerializationTechnology getSerializationTechnology() {
        return SerializationTechnology.Thrift_CallProfile;
    }

    /**
     * get the SerializationVersion supported by this Serializer
     *
     * @return SerializationVersion supported by this Serializer
     */
    @Override
    public Byte getHandledSerializeVersion() {
        return HANDLED_SERIALIZATION_VERSION;
    }

    /**
     * write an IWritable to underlying stream in Thrift format
     *
     * @param object
     *            the IWritable to write
     * @throws IOException
     */
    @Override
    public void write(Object object)
        throws IOException{

        // dataOut is null only after the constructor caught an IOException.
        if (null == dataOut) {
            String key = "ThriftCallProfileSerializer - Unable to serialize due to invalid initialization of the serialization method";
            InfrequentLogger.getInfrequentLogger(Loggers.SERIALIZATION, key, null,
                                            InfrequentLogger.HOURLY).severe(key);
            throw new IOException(key);
        }

        if (object instanceof IWritable) {
            // The object is wrapped in a WritableReader, whose write(dataOut) emits it through the
            // overridden primitive methods of ThriftDataOut.
            WritableReader wr = new WritableReader((IWritable) object);
            wr.write(dataOut);
        } else {
            // Anything that is not an IWritable is rejected. Its class name goes into the logged
            // message but not into the thrown exception's text.
            String key = "ThriftCallProfileSerializer - Unable to serialize object other than IWritable: [";
            InfrequentLogger.getInfrequentLogger(Loggers.SERIALIZATION, key, null,
                                            InfrequentLogger.HOURLY).severe(key
                                                                            + object.getClass() + "]");
            throw new IOException(key);
        }
    }

    /**
     * Thrift DataOut instance
     */
    private class ThriftDataOut
        extends IWritable.DataOut.Impl {

        TProtocol protocol;

        public ThriftDataOut(OutputStream outputStream, boolean shouldWriteNII)
            throws IOException {
            // The DataOutputStream given to the superclass wraps the same stream as protocol, but
            // each primitive write overridden here sends its value through protocol instead.
            super(new DataOutputStream(outputStream), null, new WritableTokenizer.Writer(), false, false, shouldWriteNII);
            protocol = new TCompactProtocol(new TIOStreamTransport(outputStream));
        }

        @Override
        public void write(byte[] v, String methodName)
            throws IOException{

            try {
                // Bytes go out as one compact-protocol byte each with no length prefix, so the
                // reader must know the count in advance and reads them back with readFully. An
                // empty array writes nothing.
                for (byte b : v) {
                    protocol.writeByte(b);
                }
            } catch (TException e) {
                String key = "ThriftCallProfileSerializer - Unable to serialize byte stream: " + v;
                InfrequentLogger.getInfrequentLogger(Loggers.SERIALIZATION, key, null,
                                                InfrequentLogger.HOURLY).severe(key);
                throw new IOException(key, e);
            }
        }


        @Override
        public void writeBoolean(boolean v, String methodName)
            throws IOException{
            try {
                protocol.writeBool(v);
            } catch (TException e) {
                String key = "ThriftCallProfileSerializer - Unable to serialize boolean: " + v;
                InfrequentLogger.getInfrequentLogger(Loggers.SERIALIZATION, key, null,
                                                InfrequentLogger.HOURLY).severe(key);
                throw new IOException(key, e);
            }
        }

        @Override
        public void writeByte(int v, String methodName)
            throws IOException{
            try {
                // Only the low 8 bits are kept; for example, 300 is written as 44.
                protocol.writeByte((byte) v);
            } catch (TException e) {
                String key = "ThriftCallProfileSerializer - Unable to serialize byte: " + v;
                InfrequentLogger.getInfrequentLogger(Loggers.SERIALIZATION, key, null,
                                                InfrequentLogger.HOURLY).severe(key);
                throw new IOException(key, e);
            }
        }

        @Override
        public void writeShort(int v, String methodName)
            throws IOException{
            try {
                // Values outside the short range wrap around: 70000 is written as 4464. Values are
                // read back by readShort.
                protocol.writeI16((short) v);
            } catch (TException e) {
                String key = "ThriftCallProfileSerializer - Unable to serialize short: " + v;
                InfrequentLogger.getInfrequentLogger(Loggers.SERIALIZATION, key, null,
                                                InfrequentLogger.HOURLY).severe(key);
                throw new IOException(key, e);
            }
        }

        @Override
        public void writeChar(int v, String methodName)
            throws IOException{
            try {
                // A char is written as one byte holding its low 8 bits, matching readChar. 'A'
                // (65) round-trips, but 0x0141 is written as 0x41.
                protocol.writeByte((byte) v);
            } catch (TException e) {
                String key = "ThriftCallProfileSerializer - Unable to serialize char: " + v;
                InfrequentLogger.getInfrequentLogger(Loggers.SERIALIZATION, key, null,
                                                InfrequentLogger.HOURLY).severe(key);
                throw new IOException(key, e);
            }
        }

        @Override
        public void writeInt(int v, String methodName)
            throws IOException{
            try {
                protocol.writeI32(v);
            } catch (TException e) {
                String key = "ThriftCallProfileSerializer - Unable to serialize int: " + v;
                InfrequentLogger.getInfrequentLogger(Loggers.SERIALIZATION, key, null,
                                                InfrequentLogger.HOURLY).severe(key);
                throw new IOException(key, e);
            }
        }

        @Override
        public void writeLong(long v, String methodName)
            throws IOException{
            try {
                // Read back by readLong, which the timestamp readers also use.
                protocol.writeI64(v);
            } catch (TException e) {
                String key = "ThriftCallProfileSerializer - Unable to serialize long: " + v;
                InfrequentLogger.getInfrequentLogger(Loggers.SERIALIZATION, key, null,
                                                InfrequentLogger.HOURLY).severe(key);
                throw new IOException(key, e);
            }
        }

        @Override
        public void writeFloat(float v, String methodName)
            throws IOException{
            try {
                // The float's raw IEEE 754 bits go out as an I32, which readFloat turns back with
                // Float.intBitsToFloat; 1.0f is sent as 0x3F800000.
                protocol.writeI32(Float.floatToIntBits(v));
            } catch (TException e) {
                String key = "ThriftCallProfileSerializer - Unable to serialize float: " + v;
                InfrequentLogger.getInfrequentLogger(Loggers.SERIALIZATION, key, null,
                                                InfrequentLogger.HOURLY).severe(key);
                throw new IOException(key, e);
            }
        }

        @Override
        public void writeDouble(double v, String methodName)
            throws IOException{
            try {
                protocol.writeDouble(v);
            } catch (TException e) {
                String key = "ThriftCallProfileSerializer - Unable to serialize double: " + v;
                InfrequentLogger.getInfrequentLogger(Loggers.SERIALIZATION, key, null,
                                                InfrequentLogger.HOURLY).severe(key);
                throw new IOException(key, e);
            }
        }

        /*
         * (non-Javadoc)
         *
         * @see com.melsaro.diagnostics.common.io.IWritable.DataOut.Impl#writeBytes(java.lang.String, String fieldName )
         */
        @Override
        public void writeBytes(String s, String methodName)
            throws IOException{
            try {
                // A null string raises an IOException inside the try. It is neither caught (the
                // catch handles only TException) nor logged.
                if (s == null) {
                    throw new IOException(
                                          "ThriftCallProfileSerializer - writeBytes cannot write a null value");
                }
                // getBytes() with no argument uses the platform default charset, and the bytes go
                // out as a length-prefixed binary value.
                protocol.writeBinary(ByteBuffer.wrap(s.getBytes()));
            } catch (TException e) {
                String key = "ThriftCallProfileSerializer - Unable to serialize bytes: " + s;
                InfrequentLogger.getInfrequentLogger(Loggers.SERIALIZATION, key, null,
                                                InfrequentLogger.HOURLY).severe(key);
                throw new IOException(key, e);
            }
        }

        /*
         * (non-Javadoc)
         *
         * @see com.melsaro.diagnostics.common.io.IWritable.DataOut.Impl#writeUTF(java.lang.String)
         */
        @Override
        public void writeUTF(String s, String fieldName)
            throws IOException{
            // Strings go through the inherited writeAnyString; the reading side mirrors this with
            // readAnyString in readUTF.
            writeAnyString(s, fieldName);
        }

        @Override
        public void writeArray(byte[] v, String methodName)
            throws IOException{
            try {
                // As in writeBytes, null throws an IOException directly, without logging.
                if (null == v) {
                    throw new IOException(
                                          "ThriftCallProfileSerializer - writeArray cannot write a null value");
                }
                // Written as length-prefixed binary and read back by readArray.
                protocol.writeBinary(ByteBuffer.wrap(v));
            } catch (TException e) {
                String key = "ThriftCallProfileSerializer - Unable to serialize array: " + v;
                InfrequentLogger.getInfrequentLogger(Loggers.SERIALIZATION, key, null,
                                                InfrequentLogger.HOURLY).severe(key);
                throw new IOException(key, e);
            }
        }

        /*
        * (non-Javadoc)
        *
        * @see
        * com.melsaro.diagnostics.common.io.IWritable.DataOut.Impl#writeClassId(short)
        */
        @Override
        public void writeClassId(short id)
            throws IOException{
            // Class ids are written as I16 through writeShort with an empty method name, and come
            // back through readShort.
            writeShort(id, "");
        }

        /*
        * (non-JavaDoc)
        *
        * @see com.melsaro.diagnostics.common.io.IWritable.DataOut.Impl#_writeUTFNoLengthBytes(java.lang.String)
        */
        @Override
        protected void _writeUTFNoLengthBytes(String str)
            throws IOException{
            try {
                // As in writeBytes, null throws directly without logging.
                if (str == null) {
                    throw new IOException(
                                          "ThriftCallProfileSerializer - _writeUTFNoLengthBytes cannot write a null value");
                }
                // uses our own customized UTF8 Encoding for String to Bytes conversion
                protocol.writeBinary(ByteBuffer.wrap(StringByteEncoder.getUtf8Bytes(str)));
            } catch (TException e) {
                String key = "ThriftCallProfileSerializer - Unable to serialize string:" + str;
                InfrequentLogger.getInfrequentLogger(Loggers.SERIALIZATION, key, null,
                                                InfrequentLogger.HOURLY).severe(key);
                throw new IOException(key, e);
            }
        }

        /*
         * (non-Javadoc)
         *
         * @see com.melsaro.diagnostics.common.io.IWritable.DataOut.Impl#_writeVersion(byte)
         */
        @Override
        protected void _writeVersion(byte version)
            throws IOException{
            try {
                // The version is a single protocol byte. The reader's readAndCheckVersion reads it
                // with readByte and rejects any value above the stream version.
                protocol.writeByte(version);
            } catch (TException e) {
                String key = "ThriftCallProfileSerializer - Unable to serialize version: "
                             + version;
                InfrequentLogger.getInfrequentLogger(Loggers.SERIALIZATION, key, null,
                                                InfrequentLogger.HOURLY).severe(key);
                throw new IOException(key, e);
            }
        }

    }

}
