package com.melsaro.diagnostics.common.data.captureevents;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

public interface IObjectData extends Streamable {

    /**
     * Standard format for IObjectData.
     */
    public static class StreamFormat extends Streamable.Format {
        public static final StreamFormat INSTANCE = new StreamFormat();

        private StreamFormat() {
        }

        /**
         * Reads three fields after the base format: object id, class-name token and the class
         * flag, in that order. It does not read the leading marker byte that write emits; read
         * consumes that byte before calling here.
         */
        protected void readInto(Streamable streamable, DataInput in, int remoteVersion) throws IOException {
            super.readInto(streamable, in, remoteVersion);
            IObjectData event = (IObjectData) streamable;
            event.initIObjectData(in.readInt(), in.readInt(), in.readBoolean()); //objectId, classNameToken, isClass
        }

        protected IObjectData read(CaptureEventStream stream, DataInput in, int remoteVersion) throws IOException {
            byte handler = in.readByte();
            // A marker byte of NULL (-1) means a null object was written, and no further bytes
            // follow for it.
            if (NULL == handler) return null;
            IObjectData ret = stream.newIObjectData();
            readInto(ret, in, remoteVersion);
            return ret;
        }

        protected void write(Streamable streamable, DataOutput out) throws IOException {
            if (null == streamable)
                out.writeByte(NULL);
            else {
                // Layout: marker byte 1, then the object id, the class-name token and the flag,
                // whatever the id, since readInto always reads all three.
                IObjectData objectData = (IObjectData) streamable;
                out.writeByte(1);
                out.writeInt(objectData.getObjectId());
                out.writeInt(objectData.getClassNameToken());
                out.writeBoolean(objectData.isClass());
            }
        }
    }

    /**
     * The byte count of the int, int and boolean that readInto consumes: 4 + 4 + 1 = 9. With the
     * marker byte it is 10.
     */
    int LENGTH = 10;

    byte NULL = -1;

    /**
     * The identifier for this object.
     * <p/>
     * The {@link ID} utility class calculates the value of this property.
     *
     * @see System#identityHashCode(Object)
     */
    int getObjectId();

    /**
     * The runtime class of the object.
     *
     * @see Object#getClass()
     */
    int getClassNameToken();

    /**
     * Test method to see if this IOD is for a <code>Class</code> object.
     *
     * @return <code>true</code> if this object encapsulates a
     *         <code>Class</code> object, <code>false</code> otherwise.
     */
    boolean isClass();

    /**
     * Initialize this instance.
     */
    void initIObjectData(int objectId, int classNameToken, boolean isClass);


    public static class ID {
        /**
         * Returns -1 for null, otherwise the identity hash. Identity hashes are not unique, so two
         * live objects can share an id.
         */
        public static int objectId(Object ob) {
            return null == ob ? -1 : System.identityHashCode(ob);
        }
    }

    public static class StandardImpl implements IObjectData {

        int objectId;
        int classNameToken;
        boolean isClass;

        @Override
        public final void initIObjectData(int objectId, int classNameToken, boolean isClass) {
            this.objectId = objectId;
            this.isClass = isClass;
            this.classNameToken = classNameToken;
        }

        @Override
        public final int getObjectId() {
            return objectId;
        }

        @Override
        public final int getClassNameToken() {
            return classNameToken;
        }

        @Override
        public final boolean isClass() {
            return isClass;
        }

        @Override
        public Streamable.Format getStreamFormat() {
            return StreamFormat.INSTANCE;
        }

        @Override
        public String toString() {
            return "IObjectData{" +
                    "objectId=" + objectId +
                    ", classNameToken='" + classNameToken + '\'' +
                    ", isClass=" + isClass +
                    '}';
        }
    }

}
