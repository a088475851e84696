/*
 * Defines an application discovery event carrying a transaction instance id and tokens for an
 * application's name and version, on top of the threaded event data. StandardImpl stores the three
 * values set by initIApplicationDiscoveryEvent, and StreamFormat writes and reads them after the
 * superclass fields, in the same order.
 */
package com.melsaro.diagnostics.common.data.captureevents;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/** Captures an edge event for application discovery
 */ 
public interface IApplicationDiscoveryEvent extends IThreadedEvent, ITransactionEvent
{

    /**
     * Sets all three values at once; StreamFormat.readInto uses it to fill an event read from a
     * stream.
     */
    void initIApplicationDiscoveryEvent(long transactionInstanceId, int nameToken, int versionToken );
    
    /**
     * The token representing the name of the application
     */
    int getNameToken();

    /**
     * The token representing the version of the application 
     */
    int getVersionToken(); 
    
    static class StreamFormat extends IThreadedEvent.StreamFormat
    {
        public static final IApplicationDiscoveryEvent.StreamFormat INSTANCE = new IApplicationDiscoveryEvent.StreamFormat();

        @Override
        protected void readInto(final Streamable streamable, final DataInput in, final int remoteVersion)
                                                                                                         throws IOException
        {
            super.readInto(streamable, in, remoteVersion);
            IApplicationDiscoveryEvent te = (IApplicationDiscoveryEvent) streamable;
            // Java evaluates arguments left to right, so the long and two ints are read in the
            // order write puts them: transaction id, name token, version token.
            te.initIApplicationDiscoveryEvent( in.readLong(), in.readInt(), in.readInt() );        }

        @Override
        protected void write(final Streamable streamable, final DataOutput out) throws IOException
        {
            // Superclass fields must come first on both sides for the stream to line up.
            super.write(streamable, out);
            IApplicationDiscoveryEvent te = (IApplicationDiscoveryEvent) streamable;
            out.writeLong( te.getTransactionInstanceId() );
            out.writeInt(te.getNameToken());
            out.writeInt(te.getVersionToken());
        }

    }

    static class StandardImpl extends IThreadedEvent.StandardImpl implements IApplicationDiscoveryEvent
    {
        public StandardImpl()
        {
        }

        /**
         * Ties each instance to the shared StreamFormat singleton used to read and write it.
         */
        @Override
        public Streamable.Format getStreamFormat()
        {
            return IApplicationDiscoveryEvent.StreamFormat.INSTANCE;
        }

        private int nameToken;
        private int versionToken;
        private long transactionInstanceId;

        public final void initIApplicationDiscoveryEvent( long transactionInstanceId, int nameToken, int versionToken ) {
			this.transactionInstanceId = transactionInstanceId;
			this.nameToken = nameToken; 
			this.versionToken = versionToken;
        }

        /**
         * Lets the visitor handle this event through its own application discovery method.
         */
        public void visit(final CaptureEventVisitor visitor)
        {
            visitor.visitAppliationDiscoveryEvent(this); 
        }

        public byte getEventType()
        {
            // event type code of the application discovery event
            return 26;
        }

        public final int getNameToken() {
            return nameToken;
        }

        public final int getVersionToken() {
            return versionToken;
        }

        public final long getTransactionInstanceId(){
            return transactionInstanceId;
        }

        public String toString()
        {
            return super.toString() + ", transactionInstanceId="+transactionInstanceId + ", nameToken="+nameToken+ ", versionToken="+versionToken ;
        }

    }

}
