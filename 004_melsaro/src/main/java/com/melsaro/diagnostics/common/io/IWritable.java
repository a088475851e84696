package com.melsaro.diagnostics.common.io;

import com.melsaro.diagnostics.common.data.captureevents.Streamable;
import com.melsaro.diagnostics.common.util.StringByteEncoder;

import java.io.DataInput;
import java.io.DataOutput;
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
    * getAndCheckVersion accepts.
    */
   public final static byte CURRENT_RELEASE = TORNADO_RELEASE;

    /**
     * Writes the data of this object.
     * 
     * @param output
     *            The interface to write the data onto.
     * @throws java.io.IOException
     */
    public void write(DataOut output) throws IOException;

   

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


            public Impl(DataOutput output,NodeDataFactory factory,boolean toXML){
                this.output=output;
                this.factory=factory;
                this.toXML=toXML;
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
             * Always TORNADO_RELEASE, so Util.writeVersion writes 6 rather than a per-class
             * version through this implementation.
             */
            public byte getTargetRelease() {
                return IWritable.TORNADO_RELEASE;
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
                    // Binary layout here is whatever Streamable.Format defines, which is not the
                    // same as writeUTF's. Readers must use the matching Streamable read.
                    Streamable.Format.writeAnyString(output,str);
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
                    this.output.writeByte(version);
                }
            }

            public void writeClassId(short id) throws IOException {
                if(toXML) {
                    // skip
                } else {
                    this.output.writeShort(id);
                }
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
         * Versions above TORNADO_RELEASE throw an IOException. Anything below CYCLONE_RELEASE,
         * including UNKNOWN_RELEASE (-1), is treated as CYCLONE_RELEASE.
         */
        public static byte getAndCheckVersion(DataInput in, IWritable writable) throws IOException {
            byte version = in.readByte();
            if(version > IWritable.TORNADO_RELEASE) {
                ExceptionThrower.throwNewerVersion(IWritable.TORNADO_RELEASE, version, writable.getClass());
            } else if(version < IWritable.CYCLONE_RELEASE) {
                version = IWritable.CYCLONE_RELEASE;
            }
            return version;
        }

        public static byte getAndCheckVersion(DataInput in, Class streamClass) throws IOException {
            byte version = in.readByte();
            if(version > IWritable.TORNADO_RELEASE) {
                ExceptionThrower.throwNewerVersion(IWritable.TORNADO_RELEASE, version, streamClass);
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
