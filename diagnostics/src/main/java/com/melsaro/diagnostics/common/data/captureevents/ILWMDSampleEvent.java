/*
 * Models one sampled collection instance reported by an LWMD sample: its instance id, allocation
 * time, tokens for the collection class and contained type, size, growth, the top-N lists it
 * appears in, and when its size last increased. StreamFormat appends these after the ILWMDEvent
 * sample timestamp in a fixed order and, on read, picks one of two init overloads depending on the
 * stream version. StandardImpl keeps each field as set by the last init call and hands itself to
 * visitLWMDSampleEvent when visited.
 */
package com.melsaro.diagnostics.common.data.captureevents;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

public interface ILWMDSampleEvent extends ILWMDEvent
{
    /**
     * Bit flags for getTopNLists that can be combined, so BOTH is 1 | 2 = 3, a value equal to
     * neither single flag; test membership by masking the bit.
     */
    public static final byte TOP_N_BY_SIZE = 1;
    public static final byte TOP_N_BY_GROWTH = 2;
    public static final byte BOTH = TOP_N_BY_SIZE | TOP_N_BY_GROWTH;

    public int getInstanceId();
    public long getAllocationTimestamp();
    public int getCollectionClassToken();
    public int getSize();
    public int getGrowth();
    public int getContainedTypeToken();
    public byte getTopNLists();
    public long getLastSizeIncreaseTimestamp();

    public void initILWMDSampleEvent(int instanceId, long allocationTimestamp, int collectionClassToken,
                               int containedTypeToken, int size, int growth, byte topNLists);

    public void initILWMDSampleEvent(int instanceId, long allocationTimestamp, int collectionClassToken,
                               int containedTypeToken, int size, int growth, byte topNLists, long lastSizeIncreaseTimestamp);

    /**
     * Stream version, 14 in decimal, from which the trailing lastSizeIncreaseTimestamp long is
     * read; older versions end after the topNLists byte.
     */
    static final int LAST_SIZE_INCREASE_TIMESTAMP_VERSION = 0x0e;
    static class StreamFormat extends ILWMDEvent.StreamFormat
    {
        public static final StreamFormat INSTANCE = new StreamFormat();

        private StreamFormat() { }

        @Override
        public void readInto(Streamable streamable, DataInput dataIn, int version)
            throws IOException {
            super.readInto(streamable, dataIn, version);
            ILWMDSampleEvent event = (ILWMDSampleEvent)streamable;
            // At version 14 or later eight values are read, ending with the last size increase
            // timestamp; below that only seven are read and the seven-argument init is used. Java
            // evaluates arguments left to right, so the reads happen in the order the arguments
            // are listed, which must stay aligned with write.
            if(version >= LAST_SIZE_INCREASE_TIMESTAMP_VERSION)
                event.initILWMDSampleEvent( dataIn.readInt(), dataIn.readLong(), dataIn.readInt(),
                                          dataIn.readInt(), dataIn.readInt(), dataIn.readInt(), dataIn.readByte(), dataIn.readLong() );
            else
                event.initILWMDSampleEvent(dataIn.readInt(), dataIn.readLong(), dataIn.readInt(),
                                          dataIn.readInt(), dataIn.readInt(), dataIn.readInt(), dataIn.readByte());
        }

        @Override
        public void write(Streamable streamable, DataOutput dataOut)
            throws IOException {
            super.write(streamable, dataOut);
            ILWMDSampleEvent event = (ILWMDSampleEvent)streamable;
            // Wire order: instanceId, allocationTimestamp, collectionClassToken,
            // containedTypeToken, size, growth, topNLists, lastSizeIncreaseTimestamp;
            // containedTypeToken precedes size to match the init parameters, not the field
            // declarations.
            dataOut.writeInt(event.getInstanceId());
            dataOut.writeLong(event.getAllocationTimestamp());
            dataOut.writeInt(event.getCollectionClassToken());
            dataOut.writeInt(event.getContainedTypeToken());
            dataOut.writeInt(event.getSize());
            dataOut.writeInt(event.getGrowth());
            dataOut.writeByte(event.getTopNLists());
            // The timestamp is written unconditionally as the last eight bytes of the record.
            dataOut.writeLong(event.getLastSizeIncreaseTimestamp());
        }
    }

    static class StandardImpl extends ILWMDEvent.StandardImpl
                               implements ILWMDSampleEvent
    {
        private int instanceId;
        private long allocationTimestamp;
        private int collectionClassToken;
        private int size;
        private int growth;
        private int containedTypeToken;
        /**
         * Combination of TOP_N_BY_SIZE and TOP_N_BY_GROWTH bits as read from the stream; no check
         * limits it to those bits.
         */
        private byte topNLists;
        private long lastSizeIncreaseTimestamp;

        @Override
        public final byte getEventType()
        {
            // Fixed type code for this class, distinct from the code 20 used by the end-samples
            // event.
            return 19;
        }

		@Override
        public final Format getStreamFormat()
        {
            return ILWMDSampleEvent.StreamFormat.INSTANCE;
        }


        /**
         * Sets every field except lastSizeIncreaseTimestamp, which keeps its prior value, zero on
         * a freshly constructed object; readInto uses this overload for versions below 14.
         */
        @Override
        public final void initILWMDSampleEvent(int instanceId, long allocationTimestamp,
                                         int collectionClassToken, int containedTypeToken,
                                         int size, int growth, byte topNLists)
        {
            this.instanceId = instanceId;
            this.allocationTimestamp = allocationTimestamp;
            this.collectionClassToken = collectionClassToken;
            this.size = size;
            this.growth = growth;
            this.containedTypeToken = containedTypeToken;
            this.topNLists = topNLists;
        }

        /**
         * Sets all eight sample fields; readInto uses this overload for version 14 and later.
         */
        @Override
        public final void initILWMDSampleEvent(int instanceId, long allocationTimestamp,
                                         int collectionClassToken, int containedTypeToken,
                                         int size, int growth, byte topNLists, long lastSizeIncreaseTimestamp)
        {
            this.instanceId = instanceId;
            this.allocationTimestamp = allocationTimestamp;
            this.collectionClassToken = collectionClassToken;
            this.size = size;
            this.growth = growth;
            this.containedTypeToken = containedTypeToken;
            this.topNLists = topNLists;
            this.lastSizeIncreaseTimestamp = lastSizeIncreaseTimestamp;
        }

        @Override
        public final int getInstanceId()
        {
            return instanceId;
        }

		@Override
        public final long getAllocationTimestamp(){
			return this.allocationTimestamp;
		}

		@Override
        public final int getCollectionClassToken(){
			return this.collectionClassToken;
		}

        @Override
        public final int getSize()
        {
            return size;
        }

        @Override
        public final int getGrowth()
        {
            return growth;
        }

        @Override
        public final int getContainedTypeToken()
        {
            return containedTypeToken;
        }

        @Override
        public final byte getTopNLists()
        {
        	return topNLists;
        }

		@Override
		public final long getLastSizeIncreaseTimestamp() {
			return lastSizeIncreaseTimestamp;
		}

		@Override
		public void visit(CaptureEventVisitor visitor)
		{
			visitor.visitLWMDSampleEvent ( this );
		}


        @Override
        public String toString()
        {
            return super.toString() + ", instanceId= " + instanceId +
                ", allocationTimestamp=" + allocationTimestamp +
                ", collectionClassToken=" + collectionClassToken +
                ", size=" + size +
                ", growth=" + growth +
                ", containedTypeToken=" + containedTypeToken +
                ", topNLists=" + topNLists;
        }
    }
}
