/*
 * Defines a binary wire format for mediator events. serializeEvent writes a type byte, a version
 * byte, then the subclass's own fields. deserializeEvent reads the two header bytes and builds the
 * matching subclass through createSMEvent. It then lets that subclass read its fields, so each
 * subclass's serialize and deserialize must match in field order. The static string helpers give
 * subclasses a length-prefixed encoding for nullable text.
 */
package com.melsaro.diagnostics.common.net.mediator;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

public abstract class SMEvent {
    //Event types
    public static final byte NEWINSTANCE = 0;
    public static final byte ELT = 1;
    public static final byte INSTANCETIMEDOUT = 2;
    public static final byte INSTANCEAGGREGATED = 3;
    public static final byte BUCKETFINISHED = 4;
    public static final byte BUCKETTRACEINFO = 5;

    /**
     * Events built locally default to version 1; events read back carry whatever version byte the
     * stream held.
     */
    protected byte version = 1;
    protected byte type;

    /**
     * Only builds an empty event of the right subclass; dataInput is not read here, so the caller
     * must still call deserialize. An unknown type such as 6 leaves event null and ends in an
     * IOException.
     */
    public static final SMEvent createSMEvent(final byte type, final byte version,
        final DataInput dataInput) throws IOException {

        SMEvent event = null;
        switch (type) {
        case NEWINSTANCE:
            event = new NewInstanceEvent();
            break;
        case ELT:
            event = new ELTEvent();
            break;
        case INSTANCETIMEDOUT:
            event = new InstanceTimeoutEvent();
            break;
        case INSTANCEAGGREGATED:
            event = new InstanceAggregatedEvent();
            break;
        case BUCKETFINISHED:
            event = new BucketFinishedEvent();
            break;
        case BUCKETTRACEINFO:
            event = new BucketTraceInfo();
            break;
        }
        if (event != null) {
            // Overwrites the type and version set by the subclass constructor with the values read
            // from the stream.
            event.type = type;
            event.version = version;
        } else {
            throw new IOException("Unexpected event type " + type);
        }

        return event;
    }

    public SMEvent(final byte type){
        this.type = type;
    }

    public void serializeEvent(final DataOutput dataOutput) throws IOException {
        dataOutput.writeByte(type);
        dataOutput.writeByte(version);
        serialize(dataOutput);
    }

    protected abstract void serialize(final DataOutput dataOutput) throws IOException;

    public static SMEvent deserializeEvent(final DataInput dataInput) throws IOException {
        final byte type = dataInput.readByte();
        final byte version = dataInput.readByte();
        // The two header bytes must be consumed before the subclass reads its fields, or every
        // field would be shifted by two bytes.
        final SMEvent event = createSMEvent(type, version, dataInput);
        event.deserialize(dataInput);
        return event;
    }

    protected abstract void deserialize(final DataInput dataInput) throws IOException;

    public abstract void dump();

    private String mediatorOID;

    public void setMediatorOID(final String mediatorOID) {
        this.mediatorOID = mediatorOID;
    }

    public String getMediatorOID() {
        return mediatorOID;
    }

    /**
     * Null is written as length -1. Otherwise a signed short length is followed by UTF-8 bytes, so
     * encodings over 32767 bytes are rejected with an IOException.
     */
    public static void writeStringOrNull(final DataOutput out, final String str) throws IOException {
        if (str == null) {
            out.writeShort(-1);
        } else {
            final byte[] bytes = str.getBytes("UTF-8");
            if (bytes.length > Short.MAX_VALUE) {
                throw new IOException("String encoding too long: " + bytes.length + " bytes");
            }
            out.writeShort(bytes.length);
            out.write(bytes);
        }
    }

    public static String readStringOrNull(final DataInput in) throws IOException {
        String ret = null;
        // readShort sign-extends, so any negative length yields null, not only -1; a length of 0
        // gives an empty string.
        final int len = in.readShort();
        if (len >= 0) {
            final byte[] bytes = new byte[len];
            in.readFully(bytes);
            ret = new String(bytes, "UTF-8");
        }
        return ret;
    }

}
