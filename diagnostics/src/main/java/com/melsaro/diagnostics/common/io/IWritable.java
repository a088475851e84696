package com.melsaro.diagnostics.common.io;

import com.melsaro.diagnostics.common.data.captureevents.Streamable;
import com.melsaro.diagnostics.common.util.PatternReplacement;
import com.melsaro.diagnostics.common.util.StringByteEncoder;

import java.io.ByteArrayOutputStream;
import java.io.DataInput;
import java.io.DataOutput;
import java.io.EOFException;
import java.io.IOException;
import java.io.Serializable;

/**
 * Objects that serialize themselves through DataOut. The release constants are version bytes that
 * readers compare on every stream.
 */
public interface IWritable extends Serializable {
   
   public static final byte UNKNOWN_RELEASE = -1;
   
   public static final byte CYCLONE_RELEASE = 5;
   
   public static final byte TORNADO_RELEASE = 6;
   
   /**
    * Readers reject any version byte above this release, so raising it changes which streams
    * getAndCheckVersion accepts. Release 16 is the one the probe and the query clients write.
    */
   public final static byte CURRENT_RELEASE = 16;

    /**
     * Writes the data of this object.
     * 
     * @param output
     *            The interface to write the data onto.
     * @throws java.io.IOException
     */
    public void write(DataOut output) throws IOException;

    /**
     * @return the class whose WritableReader id this object is written under; a subclass may
     * answer a registered parent class.
     */
    public default Class getWritableClass() {
        return getClass();
    }
   

    /**
     * DataOut adds extra methods onto the java.io.DataOutput to enable storing metadata.
     * 
     * For instance, when converting this data to a string, we want each field to be labeled or tagged,
     * which adds additional output (unlike when converting binary data to binary). The IWritable.write() method
     * can receive either a regular DataOutput created for some output stream or a specialized one that
     * also prints out metadata.
     * 
     * The field name arguments on the write methods supply the metadata used for the tagged output.
     */
    public static interface DataOut  {

        /**
         * May be null when Impl was built without a factory.
         */
        public NodeDataFactory getNodeDataFactory();

        /**
         * Util.writeVersion compares this value to CYCLONE_RELEASE to decide which version byte to
         * emit.
         */
        public byte getTargetRelease();
        
        /**
         * Target any clients that use the generic DataOutput methods in their marshaling routine for that
         * which is not a part of IWritable interface.<BR>
         * <EM><b>Not recommended usage.</b></EM>
         * @return
         */
        public DataOutput getDataOutput();
        
        /**
         * 
         * @param v 
         * @param fieldName
         * @throws IOException
         */
        public void write(byte[] v,String fieldName) throws IOException;

        /**
         * 
         * @param v
         * @param fieldName
         * @throws IOException
         */
        public void writeBoolean(boolean v,String fieldName) throws IOException;
        
        /**
         * Write the eight low-order bits of the argument v.The
         * 24 high-order bits of v are ignored
         * @param v
         * @param fieldName
         * @throws IOException
         */
        public void writeByte(int v,String fieldName) throws IOException;

        
        /**
         * Write the two low-order bytes (high and low 8 bits) to the underlying output stream.<BR>
         * Internally the output stream may interpret the input as straight binary or as text (or both).
         * The underlying implementation is responsible for this behavior.
         * @param v
         * @param fieldName
         * @throws IOException
         */
        public void writeShort(int v,String fieldName) throws IOException;
        
        /**
         * Write an integer as a character as <TT>Unicode</TT> values to the underlying output stream.
         * @param v
         * @param fieldName
         * @throws IOException
         */
        public void writeChar(int v,String fieldName) throws IOException;
        
        
        /**
         * Write the four bytes of the integer (as binary) or the integer as text to the underlying output stream.
         * @param v
         * @param fieldName
         * @throws IOException
         */
        public void writeInt(int v,String fieldName) throws IOException;
        
        /**
         * Write the eight bytes of the long (as binary) or the long as text.
         * @param v
         * @param fieldName
         * @throws IOException
         */
        public void writeLong(long v,String fieldName) throws IOException;
        
        public void writeFloat(float v,String fieldName) throws IOException;
        public void writeDouble(double v,String fieldName) throws IOException;
        /**
         * Not recommended.<BR>
         * Writes the string to the underlying output stream as a sequence of bytes.
         * @param s
         * @param fieldName
         * @throws IOException
         */
        public void writeBytes(String s,String fieldName) throws IOException;

        /**
         * Writes a string to the output stream to be read by a corresponding read<TYPE>UTF from DataIn/DataInput.
         * This is at first first Length(UTF) followed by UTF encoding representation of the input string.
         * @param s
         * @param fieldName
         * @throws IOException
         */
        public void writeUTF(String s,String fieldName) throws IOException;
        
        /**
         * Writes the string.
         * @param str
         * @param fieldName
         * @throws IOException
         */
        public void writeAnyString(String str,String fieldName)  throws IOException;
        
        /**
         * Writes the byte array.
         * @param v
         * @param fieldName
         * @throws IOException
         */
        public void writeArray(byte[] v,String fieldName)  throws IOException;

        public void writeElementStart(String elementName)  throws IOException;
        public void writeElementEnd(String elementName)  throws IOException;
        
  
        /**
         * @param version the version to be written
         * @throws IOException
         */
        void writeVersion(byte version) throws IOException;

        /**
         * Writes the target release as the version.
         * @throws IOException
         */
        void writeVersion() throws IOException;

        /**
         * Writes the class's own format version when the target is CYCLONE_RELEASE, the target
         * release otherwise (see Util.writeVersion).
         * @param cycloneVersion the class's format version for Cyclone readers
         * @throws IOException
         */
        void writeCycloneVersion(int cycloneVersion) throws IOException;

        /**
         * @return the tokenizer that writes repeated objects once, or null
         */
        public IWritingTokenizer getTokenizer();

        public void setTokenizer(IWritingTokenizer tokenizer);

        /**
         * @return true when the node data should go through the tokenizer rather than be
         * written in full
         */
        public boolean tokenizeData(INodeData data);

        /**
         * @return true when this output writes tagged text rather than binary
         */
        public boolean toXML();

        /**
         * @return true when the node info of the given data is to be written
         */
        public boolean shouldWriteNII(INodeData data);

        /**
         * @return true when a remote node's aggregate rollup is to be written
         */
        public boolean shouldWriteAggregateRollup();

        /**
         * Gives the object that is written in place of the given one; null writes a null
         * IWritable.
         */
        public IWritable replaceObject(IWritable toWrite);

        /**
         * @param id the class id to be written
         * @throws IOException
         */
        void writeClassId(short id) throws IOException;

        /**
         * With toXML false every call goes straight to the DataOutput in binary form. With toXML
         * true each field becomes a UTF string wrapped in start and end tag strings, and version
         * and class id bytes are left out.
         */
        public static class Impl implements DataOut{

            private final NodeDataFactory factory;
            private final boolean toXML;
            private final DataOutput output;
            private IWritingTokenizer tokenizer;
            private final boolean shouldWriteAggregateRollup;
            private final boolean shouldWriteNII;

            /**
             * The type tags of Streamable.Format's string layout, which tell its reader the width
             * of the length that follows.
             */
            private static final byte TYPE_LONG_STRING = 19;
            private static final byte TYPE_STRING = 20;


            public Impl(DataOutput output,NodeDataFactory factory,IWritingTokenizer tokenizer,boolean toXML,
                        boolean shouldWriteAggregateRollup,boolean shouldWriteNII){
                this.output=output;
                this.factory=factory;
                this.tokenizer=tokenizer;
                this.toXML=toXML;
                this.shouldWriteAggregateRollup=shouldWriteAggregateRollup;
                this.shouldWriteNII=shouldWriteNII;
            }

            public Impl(DataOutput output,NodeDataFactory factory,IWritingTokenizer tokenizer){
                this(output,factory,tokenizer,false,false,true);
            }

            public Impl(DataOutput output,IWritingTokenizer tokenizer){
                this(output,null,tokenizer);
            }

            public Impl(DataOutput output,NodeDataFactory factory,boolean toXML){
                this(output,factory,null,toXML,false,true);
            }

            public Impl(DataOutput output,NodeDataFactory factory){
                this(output,factory,false);
            }

            public Impl(DataOutput output){
                this(output,null,false);
            }

            public NodeDataFactory getNodeDataFactory() {
                return factory;
            }
            

            /**
             * CURRENT_RELEASE unless a subclass targets an older reader, so Util.writeVersion
             * writes 16 rather than a per-class version through this implementation.
             */
            public byte getTargetRelease() {
                return IWritable.CURRENT_RELEASE;
            }

            public DataOutput getDataOutput() {
                return output;
            }
            
            public void write(byte[] v, String fieldName) throws IOException {
               
                // In XML mode the bytes go out as one hex dump string between tags rather than as
                // raw bytes.
                if (toXML){
                    writeElementStart(fieldName);
                    output.writeUTF(StringByteEncoder.hexDump(v));
                    writeElementEnd(fieldName);
                }else{
                    output.write(v);
                }
            }

            public void writeBoolean(boolean v,String fieldName) throws IOException {
                if (toXML){
                    writeElementStart(fieldName);
                    // Values are stored as their decimal text. For example, the int 42 becomes the
                    // UTF string "42", not four binary bytes.
                    output.writeUTF(v+"");
                    writeElementEnd(fieldName);
                }else{
                    output.writeBoolean(v);
                }
            }

            public void writeByte(int v,String fieldName) throws IOException {
                if (toXML){
                    writeElementStart(fieldName);
                    output.writeUTF(v+"");
                    writeElementEnd(fieldName);
                }else{
                    output.writeByte(v);
                }
            }

            public void writeShort(int v,String fieldName) throws IOException {
               if (toXML){
                    writeElementStart(fieldName);
                    output.writeUTF(v+"");
                    writeElementEnd(fieldName);
                }else{
                    output.writeShort(v);
                }
            }

            public void writeChar(int v,String fieldName) throws IOException {
                if (toXML){
                    writeElementStart(fieldName);
                    output.writeUTF(v+"");
                    writeElementEnd(fieldName);
                }else{
                    output.writeChar(v);
                }
            }

            public void writeInt(int v,String fieldName) throws IOException {
              if (toXML){
                    writeElementStart(fieldName);
                    output.writeUTF(v+"");
                    writeElementEnd(fieldName);
                }else{
                    output.writeInt(v);
                }
            }

            public void writeLong(long v,String fieldName) throws IOException {
               if (toXML){
                    writeElementStart(fieldName);
                    output.writeUTF(v+"");
                    writeElementEnd(fieldName);
                }else{
                    output.writeLong(v);
                }
            }

            public void writeFloat(float v,String fieldName) throws IOException {
                if (toXML){
                     writeElementStart(fieldName);
                     output.writeUTF(v+"");
                     writeElementEnd(fieldName);
                }else{
                     output.writeFloat(v);
                 }
            }

            public void writeDouble(double v,String fieldName) throws IOException {
               if (toXML){
                     writeElementStart(fieldName);
                     output.writeUTF(v+"");
                     writeElementEnd(fieldName);
                 }else{
                     output.writeDouble(v);
                 }
            }

            public void writeBytes(String s,String fieldName) throws IOException {
                if (toXML){
                    writeElementStart(fieldName);
                    output.writeUTF(s);
                    writeElementEnd(fieldName);
                }else{
                    output.writeBytes(s);
                }
            }

           /**
             * Writes a string to the output stream to be read by a corresponding read<TYPE>UTF from DataIn/DataInput.
             * This is at first first Length(UTF) followed by UTF encoding representation of the input string.
             * @param s
             * @param fieldName
             * @throws IOException
             */
            public void writeUTF(String s,String fieldName) throws IOException {
               if (toXML){
                    writeElementStart(fieldName);
                    // A null string in XML mode leaves an empty element. In binary mode null goes
                    // to writeUTF unchecked.
                    if (s!=null){
                        output.writeUTF(s);
                    }
                    writeElementEnd(fieldName);
                }else{
                    output.writeUTF(s);
                }

            }
            
            public void writeAnyString(String str,String fieldName)  throws IOException {
                if (toXML){
                    writeElementStart(fieldName);
                    if (str!=null){
                       output.writeUTF(str);
                    }
                    writeElementEnd(fieldName);
                }else{
                    // Binary layout here is the one Streamable.Format.readAnyString reads, which is
                    // not the same as writeUTF's: a type byte, a short (or, for long data, an int)
                    // length with -1 for null, then the UTF-8 bytes. It goes through this object's
                    // own write methods, so a subclass that re-encodes them keeps it readable by
                    // the matching DataIn.
                    byte[] data = (null == str) ? null : StringByteEncoder.getUtf8Bytes(str);
                    if (null == data) {
                        writeByte(TYPE_STRING, fieldName);
                        writeShort(-1, fieldName);
                    } else if (data.length >= Short.MAX_VALUE) {
                        writeByte(TYPE_LONG_STRING, fieldName);
                        writeInt(data.length, fieldName);
                        write(data, fieldName);
                    } else {
                        writeByte(TYPE_STRING, fieldName);
                        writeShort(data.length, fieldName);
                        write(data, fieldName);
                    }
                }
            }

             public void writeArray(byte[] v,String fieldName)  throws IOException {
                if (toXML){
                    write(v,fieldName);
                }else{
                    // In XML mode this is the same hex dump as write(byte[]), so in that mode the
                    // two are indistinguishable.
                    Streamable.Format.writeArray(output,v);
                }
            }



            public void writeElementStart(String elementName)  throws IOException {
                if (toXML){
                    // '$' in a name (as in nested class names) becomes '-' in the tag. Each tag is
                    // a separate writeUTF record with its own length prefix.
                    output.writeUTF("<"+elementName.replace('$','-')+">");
                }
            }

            public void writeElementEnd(String elementName)  throws IOException {
                if (toXML){
                    output.writeUTF("</"+elementName.replace('$','-')+">\n");
                }
            }

            public void writeVersion(byte version) throws IOException {
                // The XML form carries no version byte, so it cannot be read back by the binary
                // readers.
                if(toXML) {
                    // skip
                } else {
                    _writeVersion(version);
                }
            }

            public void writeVersion() throws IOException {
                writeVersion(getTargetRelease());
            }

            public void writeCycloneVersion(int cycloneVersion) throws IOException {
                Util.writeVersion(this, cycloneVersion);
            }

            protected void _writeVersion(byte version) throws IOException {
                this.output.writeByte(version);
            }

            /**
             * Writes the UTF-8 bytes of the string with no length before them.
             */
            protected void _writeUTFNoLengthBytes(String str) throws IOException {
                this.output.write(StringByteEncoder.getUtf8Bytes(str));
            }

            public void writeClassId(short id) throws IOException {
                if(toXML) {
                    // skip
                } else {
                    this.output.writeShort(id);
                }
            }

            public IWritingTokenizer getTokenizer() {
                return tokenizer;
            }

            public void setTokenizer(IWritingTokenizer tokenizer) {
                this.tokenizer = tokenizer;
            }

            /**
             * Node data goes through the tokenizer whenever there is one.
             */
            public boolean tokenizeData(INodeData data) {
                return null != tokenizer;
            }

            public boolean toXML() {
                return toXML;
            }

            public boolean shouldWriteNII(INodeData data) {
                return shouldWriteNII;
            }

            public boolean shouldWriteAggregateRollup() {
                return shouldWriteAggregateRollup;
            }

            public IWritable replaceObject(IWritable toWrite) {
                return toWrite;
            }

        }
    }

    /**
     * DataIn adds to java.io.DataInput the reads that pair with the DataOut writes: versions,
     * strings and arrays in the Streamable.Format layout, and timestamps shifted into this
     * side's clock. It also carries the factory that read node data is interned through and the
     * token table of a tokenized stream.
     */
    public static interface DataIn extends DataInput {

        /**
         * Reads a version byte written by DataOut.writeVersion or writeCycloneVersion.
         * @throws IOException for a version newer than this reader knows
         */
        public byte readAndCheckVersion(IWritable writable) throws IOException;

        public byte readAndCheckVersion(Class<?> streamClass) throws IOException;

        /**
         * Reads a string written by DataOut.writeAnyString; null comes back as null.
         */
        public String readAnyString() throws IOException;

        /**
         * Reads a byte array written by DataOut.writeArray; null comes back as null.
         */
        public byte[] readArray() throws IOException;

        public long readMillisecondTimestamp() throws IOException;

        public long readMicrosecondTimestamp() throws IOException;

        /**
         * May be null when Impl was built without a factory.
         */
        public NodeDataFactory getNodeDataFactory();

        public ITokenizedReader getTokenizer();

        public void setTokenizer(ITokenizedReader tokenizer);

        /**
         * Continues reading from another input, keeping the token table read so far.
         */
        public void setDataInput(DataInput input);

        /**
         * @return true when the replacements below are to be applied to the data read
         */
        public boolean applyModifications();

        public PatternReplacement getSqlReplacement();

        /**
         * @return the length SQL text is cut to, or -1 for no limit
         */
        public int getSqlMaxLength();

        public PatternReplacement getMethodNameReplacement();

        public PatternReplacement getMethodClassReplacement();

        public PatternReplacement getFragmentNameReplacement();

        /**
         * Reads from a DataInput. Timestamps are shifted by timeAdjustment, in microseconds;
         * no modifications are applied to the data read.
         */
        public static class Impl implements DataIn {

            /**
             * At most this many bytes after an unknown type are shown by typeBufferAsString.
             */
            private static final int TYPE_BUFFER_MAX = 4096;

            private DataInput input;
            private final NodeDataFactory factory;
            protected final long timeAdjustment;
            private ITokenizedReader tokenizer;
            /**
             * The two bytes of the last short read, which is where a class id comes from.
             */
            private final byte[] typeBuffer = new byte[2];

            public Impl(DataInput input, NodeDataFactory factory, long timeAdjustment) {
                this.input = input;
                this.factory = factory;
                this.timeAdjustment = timeAdjustment;
            }

            public byte readAndCheckVersion(IWritable writable) throws IOException {
                return Util.getAndCheckVersion(this, writable);
            }

            public byte readAndCheckVersion(Class<?> streamClass) throws IOException {
                return Util.getAndCheckVersion(this, streamClass);
            }

            public String readAnyString() throws IOException {
                return Streamable.Format.readAnyString(this);
            }

            public byte[] readArray() throws IOException {
                return Streamable.Format.readArray(this);
            }

            /**
             * Zero, negative values and Long.MAX_VALUE are markers and are not shifted.
             */
            public long readMillisecondTimestamp() throws IOException {
                long serializedTime = readLong();
                if (serializedTime > 0 && Long.MAX_VALUE != serializedTime) {
                    return serializedTime + timeAdjustment / 1000;
                } else {
                    return serializedTime;
                }
            }

            public long readMicrosecondTimestamp() throws IOException {
                long serializedTime = readLong();
                if (serializedTime > 0 && Long.MAX_VALUE != serializedTime) {
                    return serializedTime + timeAdjustment;
                } else {
                    return serializedTime;
                }
            }

            public NodeDataFactory getNodeDataFactory() {
                return factory;
            }

            public ITokenizedReader getTokenizer() {
                return tokenizer;
            }

            public void setTokenizer(ITokenizedReader tokenizer) {
                this.tokenizer = tokenizer;
            }

            public void setDataInput(DataInput input) {
                this.input = input;
            }

            public boolean applyModifications() {
                return false;
            }

            public PatternReplacement getSqlReplacement() {
                return null;
            }

            public int getSqlMaxLength() {
                return -1;
            }

            public PatternReplacement getMethodNameReplacement() {
                return null;
            }

            public PatternReplacement getMethodClassReplacement() {
                return null;
            }

            public PatternReplacement getFragmentNameReplacement() {
                return null;
            }

            /**
             * For a stream that turned out not to hold writables (an error page, say): the bytes
             * of the last class id read and what follows them, up to TYPE_BUFFER_MAX bytes or the
             * end of the input, as UTF-8 text. Reading them consumes the input.
             */
            public String typeBufferAsString() throws IOException {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                bytes.write(typeBuffer, 0, typeBuffer.length);
                try {
                    for (int i = 0; i < TYPE_BUFFER_MAX; i++) {
                        bytes.write(input.readUnsignedByte());
                    }
                } catch (EOFException e) {
                    // end of the input
                }
                return new String(bytes.toByteArray(), "UTF-8");
            }

            public void readFully(byte[] b) throws IOException {
                input.readFully(b);
            }

            public void readFully(byte[] b, int off, int len) throws IOException {
                input.readFully(b, off, len);
            }

            public int skipBytes(int n) throws IOException {
                return input.skipBytes(n);
            }

            public boolean readBoolean() throws IOException {
                return input.readBoolean();
            }

            public byte readByte() throws IOException {
                return input.readByte();
            }

            public int readUnsignedByte() throws IOException {
                return input.readUnsignedByte();
            }

            public short readShort() throws IOException {
                short v = input.readShort();
                typeBuffer[0] = (byte) (v >>> 8);
                typeBuffer[1] = (byte) v;
                return v;
            }

            public int readUnsignedShort() throws IOException {
                return input.readUnsignedShort();
            }

            public char readChar() throws IOException {
                return input.readChar();
            }

            public int readInt() throws IOException {
                return input.readInt();
            }

            public long readLong() throws IOException {
                return input.readLong();
            }

            public float readFloat() throws IOException {
                return input.readFloat();
            }

            public double readDouble() throws IOException {
                return input.readDouble();
            }

            @SuppressWarnings("deprecation")
            public String readLine() throws IOException {
                return input.readLine();
            }

            public String readUTF() throws IOException {
                return input.readUTF();
            }
        }
    }
    
    public static class Util {
        
        /**
         * Only when the target is CYCLONE_RELEASE is the caller's own version number written.
         * Otherwise the target release byte itself is written. A readable version must fit in a
         * byte because of the cast.
         */
        public static void writeVersion(DataOut out, int cycloneVersion) throws IOException {
            if(out.getTargetRelease() == IWritable.CYCLONE_RELEASE) {
                out.writeVersion((byte)cycloneVersion);
            } else { // write the target release as the version
                out.writeVersion(out.getTargetRelease());
            }
        }

        /**
         * Versions above CURRENT_RELEASE throw an IOException. Anything below CYCLONE_RELEASE,
         * including UNKNOWN_RELEASE (-1), is treated as CYCLONE_RELEASE.
         */
        public static byte getAndCheckVersion(DataInput in, IWritable writable) throws IOException {
            byte version = in.readByte();
            if(version > IWritable.CURRENT_RELEASE) {
                ExceptionThrower.throwNewerVersion(IWritable.CURRENT_RELEASE, version, writable.getClass());
            } else if(version < IWritable.CYCLONE_RELEASE) {
                version = IWritable.CYCLONE_RELEASE;
            }
            return version;
        }

        public static byte getAndCheckVersion(DataInput in, Class streamClass) throws IOException {
            byte version = in.readByte();
            if(version > IWritable.CURRENT_RELEASE) {
                ExceptionThrower.throwNewerVersion(IWritable.CURRENT_RELEASE, version, streamClass);
            } else if(version < IWritable.CYCLONE_RELEASE) {
                version = IWritable.CYCLONE_RELEASE;
            }
            return version;
        }
    }

    public static class MetaFieldWriterReader extends Streamable.Format {
        
    }
    
    /**
     * Each method here always throws an IOException. None returns normally.
     */
    public static class ExceptionThrower {
        
        public static void throwIncompatible(int version, IWritable writable) throws IOException {
            throw new IOException("Old (incompatible) version (" + version + ") of (type "+writable.getClass()+")");
        }

        public static void throwUnknown(int version, IWritable writable) throws IOException {
            throw new IOException("Unknown version "+version+" of (type "+writable.getClass()+")");
        }

        public static void throwNewerVersion(int currentVersion, int version, Class streamClass) throws IOException {
            throw new IOException("Newer version of "+streamClass + " (v"+version+") read when we support only v"+currentVersion);
        }
    }
}
