/*
 * Reads a stream of Thrift compact-protocol call profile records back into IWritable objects, the
 * reverse of ThriftCallProfileSerializer. The constructor takes the stream version and the probe
 * time delta from the configuration map and builds a private ThriftDataIn over the stream. read()
 * then hands that DataIn to WritableReader, which pulls each primitive through the overridden
 * methods below. Those reads share one TCompactProtocol, so values must be read in the same order
 * and with the same types the serializer wrote them. If the version is missing, dataIn stays null
 * and every later read() fails, rather than the constructor throwing.
 */
package com.melsaro.diagnostics.common.serialization.thrift;

import com.melsaro.diagnostics.common.data.graph.impl_oo.WritableReader;
import com.melsaro.diagnostics.common.io.IWritable;
import com.melsaro.diagnostics.common.logging.Loggers;
import com.melsaro.diagnostics.common.serialization.Deserializer;
import com.melsaro.diagnostics.common.serialization.SerializationTechnology;
import com.melsaro.diagnostics.common.util.InfrequentLogger;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

import org.apache.thrift.TException;
import org.apache.thrift.protocol.TCompactProtocol;
import org.apache.thrift.protocol.TProtocol;
import org.apache.thrift.transport.TIOStreamTransport;

/**
 * ThriftCallProfileDeserializer used to Read the Thrift Data [stream of individual Call Profile records] into IWritable
 * Objects
 * The Version of the incoming data needs to be known before creating this Deserializer so that the proper handling will be used while
 * reading
 */
public class ThriftCallProfileDeserializer implements Deserializer {
    /**
     * create our own dedicated DataIn, so we can set the starting versions for reading objects
     */
    IWritable.DataIn  dataIn;
    /**
     * the Byte SerializationVersion that this Thrift Data Deserializer handles
     */
    public static Byte                    HANDLED_SERIALIZATION_VERSION            = (byte) 16;
    /**
     * the version of the serialized object
     */
    Byte                                  inputStreamSerializationVersion;

    /**
     * PROBE_TIME_DELTA Delta time of the Probe relative to the Collector
     */
    Long                                  probeTimeDelta;

    /**
     * default Constructor
     *
     * @param inputStream the InputStream to handle
     * @param configurationsMap The Configurations Map
     */

    public ThriftCallProfileDeserializer(InputStream inputStream,
                                         Map<String, Object> configurationsMap) {
        // Only an IOException from building the DataIn is caught here. A map value of the wrong
        // type raises a ClassCastException, and a null map raises a NullPointerException; both
        // reach the caller.
        try {
            // Read Configuration details
            inputStreamSerializationVersion = (Byte) configurationsMap.get("SERIALIZATION_VERSION");
            probeTimeDelta = (Long) configurationsMap.get("PROBE_TIME_DELTA");
            // A missing delta is replaced by 0, so ThriftDataIn is never given null.
            if (probeTimeDelta == null) {
                probeTimeDelta = 0L;
            }

            // Create Deserializer
            if (inputStreamSerializationVersion == null) {
                // A null dataIn marks a failed construction: the object is still built, and read()
                // checks for null and throws, so a bad configuration surfaces on the first read.
                // It also means that whenever dataIn is set, the version is non-null, which read()
                // relies on when it unboxes it.
                dataIn = null;
                String key = "ThriftCallProfileDeserializer - Failed to create the dedicated DataIn object. Unable to get Probe Input Serialization version. Cannot de-serialize";
                InfrequentLogger.getInfrequentLogger(Loggers.SERIALIZATION, key, null,
                                                InfrequentLogger.HOURLY).severe(key);
            } else {
                dataIn = new ThriftDataIn(inputStream, probeTimeDelta);
            }
        } catch (IOException e) {
            dataIn = null;
            String key = "ThriftCallProfileDeserializer - Failed to create the dedicated DataIn object. Cannot de-serialize";
            InfrequentLogger.getInfrequentLogger(Loggers.SERIALIZATION, key, null,
                                            InfrequentLogger.HOURLY).severe(key);
        }

    }


    /*
     * (non-Javadoc)
     *
     * @see com.melsaro.diagnostics.common.serialization.Deserializer#read(byte[])
     */
    @Override
    public Object read(byte[] array) throws IOException {
        // Always throws, because records are read one at a time from the stream given at
        // construction and there is no byte-array entry point.
        String err = "read(byte[] array) API is not supported for this deserializer ["
                     + "ThriftCallProfileDeserializer" + "] - Use read() instead";
        Loggers.SERIALIZATION.severe(err);
        throw new IOException(err);
    }

    /**
     * get the SerializationTechnology supported by this Deserializer
     *
     * @return SerializationTechnology supported by this Deserializer
     */
    @Override
    public SerializationTechnology getSerializationTechnology() {
        return SerializationTechnology.Thrift_CallProfile;
    }

    /**
     * get the Byte SerializationVersion supported by this Deserializer
     *
     * @return SerializationVersion supported by this Deserializer
     */
    @Override
    public Byte getHandledSerializeVersion() {
        return HANDLED_SERIALIZATION_VERSION;
    }

    /**
     * read a Call Profile record from the underlying stream
     *
     * @return the IWritable object that was read in
     *         <p/>
     *         NOTE : the stream Version must be 16 or higher, otherwise an IOException is thrown
     */
    @Override
    public Object read()
        throws IOException{

        // dataIn is null only after construction failed (missing version or IOException), so every
        // call on such an instance throws here.
        if (null == dataIn) {
            String key = "ThriftCallProfileSerializer - Unable to de-serialize due to invalid initialization of the de-serialization method";
            InfrequentLogger.getInfrequentLogger(Loggers.SERIALIZATION, key, null,
                                            InfrequentLogger.HOURLY).severe(key);
            throw new IOException(key);
        }

        // The unboxing cannot meet null here, because dataIn is set only when the version was
        // present. Example: a version of 16 or 20 reads a record, while 15 takes the else branch
        // and throws with "[15]" appended.
        if (inputStreamSerializationVersion >= 16) {
            try {
                // incoming Thrift data of any stream version from 16 upward is read the same way
                return WritableReader.read(dataIn, null);
            } catch (IOException e) {
                String key = "ThriftLogMessageDeserializer - Failed to de-serialize a Call Profile";
                InfrequentLogger.getInfrequentLogger(Loggers.SERIALIZATION, key, null,
                                                InfrequentLogger.HOURLY).severe(key);
                // The original exception is kept as the cause, so the caller can see which
                // primitive read failed.
                throw new IOException(key, e);
            }
        } else {
            // The version is appended to the logged message and to the exception text, but not to
            // the key passed to getInfrequentLogger.
            String key = "ThriftCallProfileDeserializer - Failed to de-serialize due to an unsupported Version [";
            InfrequentLogger.getInfrequentLogger(Loggers.SERIALIZATION, key, null,
                                            InfrequentLogger.DAILY).severe(key
                                                                           + inputStreamSerializationVersion + "]");
            throw new IOException(key + inputStreamSerializationVersion + "]");
        }

    }

    /**
     * Thrift DataIn instance
     */
    private class ThriftDataIn
        extends IWritable.DataIn.Impl {

        /**
         * One compact protocol over the raw input stream. Each overridden primitive read uses it,
         * and these reads must mirror the serializer's ThriftDataOut writes call for call.
         */
        TProtocol protocol;

        public ThriftDataIn(InputStream inputStream, Long probeTimeDelta)
            throws IOException {
            // The superclass gets a DataInputStream over the same stream, plus probeTimeDelta. The
            // primitive reads overridden in this class bypass that DataInputStream and read
            // through protocol instead.
            super(new DataInputStream(inputStream), null, probeTimeDelta);
            protocol = new TCompactProtocol(new TIOStreamTransport(inputStream));
        }

        /**
         * Reads a long and adds the inherited timeAdjustment. Zero, negative values and
         * Long.MAX_VALUE are returned unchanged, so they are never shifted. Example: a stored
         * 1000000 with timeAdjustment 250 gives 1000250.
         */
        @Override
        public long readMicrosecondTimestamp()
            throws IOException{
            long serializedTime = readLong();
            if (serializedTime > 0 && Long.MAX_VALUE != serializedTime) {
                return serializedTime + timeAdjustment;
            } else {
                return serializedTime;
            }
        }

        /**
         * Same rule as the microsecond reader, but the adjustment is divided by 1000 with integer
         * division before it is added. Example: an adjustment of 250 adds 0, and 1999 adds 1, so a
         * stored 5000 becomes 5001.
         */
        @Override
        public long readMillisecondTimestamp()
            throws IOException{
            long serializedTime = readLong();
            if (serializedTime > 0 && Long.MAX_VALUE != serializedTime) {
                return serializedTime + timeAdjustment / 1000;
            } else {
                return serializedTime;
            }
        }

        @Override
        public byte readAndCheckVersion(IWritable writable)
            throws IOException{
            return readAndCheckVersion(writable.getClass());
        }

        /**
         * Reads one version byte and compares it with the stream version from the configuration
         * map. With stream version 16, a byte of 17 throws an IOException, 12 returns 12, and 3 or
         * any negative byte returns 5. The method is final, so subclasses keep this check.
         */
        @Override
        public final byte readAndCheckVersion(Class<?> clazz)
            throws IOException{
            byte version = readByte();
            if (version > inputStreamSerializationVersion) {
                String key = "ThriftCallProfileDeserializer - Newer version of "
                             + clazz + " (v" + version + ") is encountered while only v"
                             + inputStreamSerializationVersion + "is supported";
                InfrequentLogger.getInfrequentLogger(Loggers.SERIALIZATION, key, null,
                                                InfrequentLogger.HOURLY).severe(key);
                throw new IOException(key);
            }

            if (version < 5) {
                // versions older than 5 are read as version 5
                version = 5;
            }
            return version;
        }

        @Override
        public byte[] readArray()
            throws IOException{
            try {
                // Reads a length-prefixed compact-protocol binary value, matching
                // ThriftDataOut.writeArray, and returns the array that backs the resulting
                // ByteBuffer.
                return protocol.readBinary().array();
            } catch (TException e) {
                String key = "ThriftCallProfileDeserializer - Unable to de-serialize array";
                InfrequentLogger.getInfrequentLogger(Loggers.SERIALIZATION, key, null,
                                                InfrequentLogger.HOURLY).severe(key);
                throw new IOException(key, e);
            }
        }

        @Override
        public void readFully(byte[] b, int off, int len)
            throws IOException{
            // Only a negative length is rejected here. An offset or length past the end of the
            // array fails with ArrayIndexOutOfBoundsException on the store, after the earlier
            // bytes have already been consumed from the stream.
            if (len < 0) {
                String key = "ThriftCallProfileDeserializer - Unable to de-serialize array with length: "
                             + len + " and offset: " + off;
                InfrequentLogger.getInfrequentLogger(Loggers.SERIALIZATION, key, null,
                                                InfrequentLogger.HOURLY).severe(key);
                throw new IndexOutOfBoundsException(key);
            }
            // Each byte is a separate protocol byte. This matches ThriftDataOut.write(byte[],
            // String), which writes each byte on its own with no length prefix, so the caller must
            // already know len.
            for (int n = 0; n < len; ++n) {
                b[off + n] = readByte();
            }
        }

        @Override
        public void readFully(byte[] b)
            throws IOException{
            readFully(b, 0, b.length);
        }

        @Override
        public int skipBytes(int n)
            throws IOException{
            // Skipping consumes bytes through the protocol, one readByte each. It returns n for a
            // positive n and 0 for zero or a negative n; a failed read throws instead of returning
            // a shorter count.
            int total = 0;
            for (total = 0; total < n; ++total) {
                readByte();
            }
            return total;
        }

        @Override
        public boolean readBoolean()
            throws IOException{
            try {
                return protocol.readBool();
            } catch (TException e) {
                String key = "ThriftCallProfileDeserializer - Unable to de-serialize boolean";
                InfrequentLogger.getInfrequentLogger(Loggers.SERIALIZATION, key, null,
                                                InfrequentLogger.HOURLY).severe(key);
                throw new IOException(key, e);
            }
        }

        @Override
        public byte readByte()
            throws IOException{
            try {
                // This single-byte read also serves readFully, skipBytes, readChar and
                // readAndCheckVersion.
                return protocol.readByte();
            } catch (TException e) {
                String key = "ThriftCallProfileDeserializer - Unable to de-serialize byte";
                InfrequentLogger.getInfrequentLogger(Loggers.SERIALIZATION, key, null,
                                                InfrequentLogger.HOURLY).severe(key);
                throw new IOException(key, e);
            }
        }

        @Override
        public int readUnsignedByte()
            throws IOException{
            // Unsigned reads always throw, so any structure that relies on them cannot be read
            // through this DataIn.
            throw new IOException(
                                  "ThriftCallProfileDeserializer - ReadUnsignedByte operation is unsupported");
        }

        @Override
        public short readShort()
            throws IOException{
            try {
                return protocol.readI16();
            } catch (TException e) {
                String key = "ThriftCallProfileDeserializer - Unable to de-serialize short";
                InfrequentLogger.getInfrequentLogger(Loggers.SERIALIZATION, key, null,
                                                InfrequentLogger.HOURLY).severe(key);
                throw new IOException(key, e);
            }
        }

        @Override
        public int readUnsignedShort()
            throws IOException{
            throw new IOException(
                                  "ThriftCallProfileDeserializer - ReadUnsignedShort operation is unsupported");
        }

        @Override
        public char readChar()
            throws IOException{
            try {
                // A char is one protocol byte, matching ThriftDataOut.writeChar, which keeps only
                // the low 8 bits. The byte is sign-extended by the cast: byte 65 gives 'A', but
                // byte -1 gives char 0xFFFF.
                return (char) protocol.readByte();
            } catch (TException e) {
                String key = "ThriftCallProfileDeserializer - Unable to de-serialize char";
                InfrequentLogger.getInfrequentLogger(Loggers.SERIALIZATION, key, null,
                                                InfrequentLogger.HOURLY).severe(key);
                throw new IOException(key, e);
            }
        }

        @Override
        public int readInt()
            throws IOException{
            try {
                return protocol.readI32();
            } catch (TException e) {
                String key = "ThriftCallProfileDeserializer - Unable to de-serialize int";
                InfrequentLogger.getInfrequentLogger(Loggers.SERIALIZATION, key, null,
                                                InfrequentLogger.HOURLY).severe(key);
                throw new IOException(key, e);
            }
        }

        @Override
        public long readLong()
            throws IOException{
            try {
                // Both timestamp readers also get their raw value from this I64 read.
                return protocol.readI64();
            } catch (TException e) {
                String key = "ThriftCallProfileDeserializer - Unable to de-serialize long";
                InfrequentLogger.getInfrequentLogger(Loggers.SERIALIZATION, key, null,
                                                InfrequentLogger.HOURLY).severe(key);
                throw new IOException(key, e);
            }
        }

        @Override
        public float readFloat()
            throws IOException{
            try {
                // A float arrives as its raw IEEE 754 bits in an I32, matching writeFloat. For
                // example, bits 0x3F800000 give 1.0f.
                return Float.intBitsToFloat(protocol.readI32());
            } catch (TException e) {
                String key = "ThriftCallProfileDeserializer - Unable to de-serialize float";
                InfrequentLogger.getInfrequentLogger(Loggers.SERIALIZATION, key, null,
                                                InfrequentLogger.HOURLY).severe(key);
                throw new IOException(key, e);
            }
        }

        @Override
        public double readDouble()
            throws IOException{
            try {
                return protocol.readDouble();
            } catch (TException e) {
                String key = "ThriftCallProfileDeserializer - Unable to de-serialize double";
                InfrequentLogger.getInfrequentLogger(Loggers.SERIALIZATION, key, null,
                                                InfrequentLogger.HOURLY).severe(key);
                throw new IOException(key, e);
            }
        }

        /*
         * (non-Javadoc)
         *
         * @see com.melsaro.diagnostics.common.io.IWritable.DataIn.Impl#readUTF()
         *
         * strings are read through readAnyString()
         */
        @Override
        public String readUTF()
            throws IOException{
            // Strings are decoded by the inherited readAnyString, mirroring
            // ThriftDataOut.writeUTF, which calls writeAnyString.
            return readAnyString();
        }

    }

}
