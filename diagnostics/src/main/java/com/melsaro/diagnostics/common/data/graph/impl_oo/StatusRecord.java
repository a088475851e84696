package com.melsaro.diagnostics.common.data.graph.impl_oo;

import com.melsaro.diagnostics.common.data.graph.EntityKey;
import com.melsaro.diagnostics.common.data.graph.IAggregateRecord;
import com.melsaro.diagnostics.common.data.graph.IAggregateTreeNode;
import com.melsaro.diagnostics.common.data.graph.IAggregationContext;
import com.melsaro.diagnostics.common.data.graph.IGranularity;
import com.melsaro.diagnostics.common.data.graph.INode;
import com.melsaro.diagnostics.common.data.graph.IRecord;
import com.melsaro.diagnostics.common.data.graph.IStatusChangeBroadcaster;
import com.melsaro.diagnostics.common.data.graph.IStatusRecord;
import com.melsaro.diagnostics.common.data.graph.ITimedRecord;
import com.melsaro.diagnostics.common.data.graph.ITreeTraverser;
import com.melsaro.diagnostics.common.data.graph.JsonSerialization;
import com.melsaro.diagnostics.common.data.graph.Metric;
import com.melsaro.diagnostics.common.data.graph.StatusChangeEvent;
import com.melsaro.diagnostics.common.data.graph.Summary;
import com.melsaro.diagnostics.common.data.graph.meta.MetaDataFlags;
import com.melsaro.diagnostics.common.data.graph.node.MetricData;
import com.melsaro.diagnostics.common.data.graph.thresholds.Threshold;
import com.melsaro.diagnostics.common.io.INodeData;
import com.melsaro.diagnostics.common.io.IWritable;
import com.melsaro.diagnostics.common.logging.Loggers;
import com.melsaro.diagnostics.common.util.json.JsonUtil;

import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

/**
 * A StatusRecord is a Summary object that is used to represent the status
 * of a node and its children. StatusRecords are stored in the status metric
 * child node of each parent node. A parent node with a StatusRecord will
 * by default have a status equal to the worst child status. If the status
 * of a StatusRecord changes then a StatusChange event is broadcast.
 * <p>
 * Status equal to zero represents being in good state, the worse state the larger
 * the value of status.
 */
public class StatusRecord implements IStatusRecord, Summary
{

	/** tags this class when it becomes a streamed object */
	private static final long serialVersionUID = -5895980881152254513L;

	/** 
	 * statics used for alerting
	 */
	private static transient IStatusChangeBroadcaster statusChangeBroadcaster;

	/**
	 * the parent node of the summary record
	 */
	private INode<?> node;
	
	/**
	 * <code>status</code> the stored status. 
	 */
	private byte status;

	/**
	 * metrics supported
	 */
	private static final Set<Metric> metricsSet = new HashSet<Metric>(Arrays.asList(Metric.PRIMARY_STATUS_METRIC));

	/**
	 * metric type supported
	 */
	private static final Set<Metric.Type> metricTypeSet = new HashSet<Metric.Type>(Arrays.asList(Metric.Type.STATUS));

        /**
         * Constructor
        */
	public StatusRecord(INode<?> node) {
	    this(node,(byte) 0);
	}

        /**
         * Constructor
        */
        public StatusRecord(IWritable.DataIn input, INode<?> node) throws IOException 
        {

            this.node = node;
            
            // The version is read before the status byte, matching the order that write uses.
            input.readAndCheckVersion(this);

            status = input.readByte();

        }

        /**
         * Constructor
        */
	protected StatusRecord(INode<?> node, byte status) {
	    this.node = node;
	    this.status = status;
	}

	/**
	 * Copy Constructor
	 */
	protected StatusRecord(StatusRecord other) {

            this.node = other.node;
            this.status = other.status;
        }

	/**
	 * Registers a StatusChangeBroadcaster. Only the first registration is kept.
	 * @param changeBroadcaster the object used to broadcast status change events.
	 */
	public static void setStatusChangeBroadcaster(IStatusChangeBroadcaster changeBroadcaster)
	{
		// Static and set only once: later calls are logged and ignored, and until it is set no
		// events are sent.
		if( null == statusChangeBroadcaster )
		{
			statusChangeBroadcaster = changeBroadcaster;
		}
		else
		{
		    Loggers.ALERTING.warning( "Attempt to register multiple status change listeners" );		    
		}
	}
	
	/**
	 * Does this status have any data
	 * @param recordContext the record context
	 * @return never, StatusRecords don't have gathered data
	 */
	public boolean hasAnyData(INode.RecordContext recordContext)
	{
		return false;
	}

	/**
	 * The current status of this record.
	 *
	 * @return the status
	 */
	public byte getStatus()
	{
		return status;
	}

	/**
	 * @return Whether or not this record is threshold based
	 */
	public boolean isThresholdBased()
	{
		return false;
	}

	/**
	 * Evaluates the status of this record from the worst status of the parent's
	 * other children, if and only if granularity is raw (0). All other cycle types
	 * (aggregated) always return the UNKNOWN (-1) status.
	 *
	 * @param parent the parent node
	 * @param granularity the granularity (time duration represented by this tree)
	 * @param level the traversal level
	 * @return the evaluated status
	 */
	public byte evaluate(INode<?> parent, IGranularity granularity, ITreeTraverser.Level level) {

		// there is a secondary benefit to this if statement, we get to avoid
		// computing the values we're about to ignore, aggregated levels don't have
		// raw data to evaluate...
		int granularityIndex = granularity.getIndex();
		// Only raw granularity (index 0) is evaluated; aggregated levels return -1 and leave the
		// stored status unchanged.
		if( granularityIndex != 0 ) {

			/* aggregated data, return unknown so we don't change our stored status */
			return -1;
		}

		// not aggregated data
		return evaluateWorstChildRule( parent, granularity );

	}

        /**
         * Constructs and returns the current Summary of this record, a copy
         * of this StatusRecord.
         *
         * @return A summary describing the record
         */
        public Summary getSummary() {
            // The copy shares the node reference and keeps the status at the time of the call.
            return new StatusRecord(this);
        }

	/**
	 * Returns a string representation of the current state
	 * @return the string value of the status
	 */
	public String toString() {
	    return "status: " + IStatusRecord.Helper.getStatusText(getStatus()) + "(" + getStatus() +")";
	}
	
	/**
	 * Set the status of this node and send status change event.
	 * @param granularity the cycle type the data was captured in.
	 * @param status the status change
	 */
	public void setStatus(byte status, INode<?> parent, IGranularity granularity, INode<?> responsibleNode )
	{
		// check to see if status changes at all 
	        byte oldStatus = this.status;
		// An event is sent only when the status actually changes, so setting the same value again
		// is silent.
		if( oldStatus != status )
		{		
		    this.status = status;
		    sendStatusChangeEvent( parent, oldStatus, status, granularity, responsibleNode, null );
		}		
	}

	/**
	 * Send a status change event.  If metric type is avg then set the status 
	 */	
	protected void sendStatusChangeEvent(INode<?> parent, byte oldStatus, byte newStatus, 
	                                     IGranularity granularity, INode<?> responsibleNode, Metric.Type metricType )
	{
		// For AVERAGE metrics the status is stored here, so a later different status still counts
		// as a change.
		if( metricType == Metric.Type.AVERAGE )
		{
		    // set status so that we could detect another new status
		    this.status = newStatus;
		}
        
		if( null != statusChangeBroadcaster )
		{       
			long currentTime = System.currentTimeMillis();
			// The event timestamp is the current time as adjusted by the broadcaster.
			long timeStamp = statusChangeBroadcaster.adjustTimeToTarget( currentTime );
			StatusChangeEvent result = new StatusChangeEvent( parent, oldStatus, newStatus, granularity, timeStamp, responsibleNode, metricType );
			statusChangeBroadcaster.statusChanged( result );
		}		
	}

	/**
	 * Set the status of this node and send status change event.
	 * @param granularity the cycle type the data was captured in.
	 * @param status the status change
	 */
	public void setStatus(byte status, INode<?> parent, IGranularity granularity )
	{
	    setStatus(status, parent, granularity, parent );
	}

	/**
	 * Sets the stored value directly without sending a status change event. 
	 * @param status
	 */
	protected void setStatusWithoutChangeEvent(byte status)
	{
	    this.status = status;
	}	

	/**
	 * Evaluate this parent based on the worst child rule
	 * @param parent the parent node
	 * @param granularity the granularity
	 * @return the evaluated status
	 */
	protected byte evaluateWorstChildRule( INode<?> parent, IGranularity granularity )
	{
		// This also stores the result and may send a change event.
		byte newStatus = getWorstChildStatus( parent );
		setStatus( newStatus, parent, granularity );
		return newStatus;
	}

	/**
	 * Determines the worst status amongst the status records of the
	 * parent's other children.
	 */
	public byte getWorstChildStatus(INode<?> parent) 
	{
	        // Starts at 0, the good state, so a parent with no status-bearing siblings evaluates
	        // to 0.
	        byte newStatus = 0;
		Iterator<?> siblingsIterator = parent.getChildIterator();
		while( siblingsIterator.hasNext() )
		{
			INode<?> siblingNode = (INode<?>)siblingsIterator.next();
			
			// get ready to skip over us since we always have a status
			if( siblingNode.getRecord() == this ) {
                            continue;
                        }
						
			// Assumes every sibling is an IAggregateTreeNode; any other node type throws a
			// ClassCastException.
			INode<?> siblingChildNode = ((IAggregateTreeNode)siblingNode).getChildNode(MetricData.STATUS_METRIC);
			if( siblingChildNode != null )
			{
				IRecord siblingChildRecord = siblingChildNode.getRecord();
				if (siblingChildRecord instanceof IStatusRecord)
				{
                                    IStatusRecord siblingChildStatusRecord = (IStatusRecord)siblingChildRecord;
                                    newStatus = worst( newStatus, siblingChildStatusRecord.getStatus() );      
				}
			}
		}
		return newStatus;
	}

        /**
	 * Returns the status with the worst (maximum) value
	 * @param status1 the first status
	 * @param status2 the second status
	 * @return the worst status value amongst the two inputs
	 */
	static public byte worst( byte status1, byte status2 ) {

		// A larger value is worse, as the class comment states. This compares signed bytes, so -1
		// loses to 0.
		return (
				( status1 >= status2 )
				? status1
				: status2
		);
	}

	/**
	 * Returns the class of the object.
	 *
	 * @return the class
	 */
	public Class<?> getWritableClass() 
        {
	    return getClass();
	}

	/**
	 * Writes the status record
	 *
	 * @param output the data output
	 * @throws IOException if an error occurs
	 */
        public void write(IWritable.DataOut output) throws IOException 
        {
            // The version number must match what readAndCheckVersion expects in the stream
            // constructor.
            output.writeCycloneVersion(3);
            
            output.writeByte(status, "status");                    		
        }		

	/**
	 * Writes this StatusRecord to JSON format.
	 *
	 * @param output the writer
	 * @param context the JSON serialization context
	 * @throws IOException if writing fails
	 */
	public void writeJson( Writer output, JsonSerialization.Context context ) throws IOException
	{
		// getUniqueKey always builds a NodeDataPathKey, so this cast holds here.
		NodeDataPathKey pathKey = (NodeDataPathKey)getUniqueKey();
                pathKey.writeJson( output, context);

                output.write(",");			
		
		output.write( JsonUtil.getJsonNameValuePair( Metric.Type.STATUS, this ) );			        
	}

 // From IRecord, Summary and others

	public double getValue() {
	    return status; 
	}

	public INode<?> getNode()
	{
		return node;
	}
	
	public EntityKey getUniqueKey()
	{
	    return new NodeDataPathKey( getData() );
	}

	// From INodeReference
	public INodeData getData()
	{
		return MetricData.STATUS_METRIC;
	}

	public INodeData getDataForMetric(Metric metric)
	{
		return getData();
	}

	public IRecord getRecordForMetric(Metric metric)
	{
		return this;
	}

    // From INodeReference
    public final void setParentPath(ArrayList<INode> parentPath) {
        throw new UnsupportedOperationException("Setting parent path on "
                + this.getClass() + " is not allowed.");
    }	

    // From INodeReference
    public ArrayList<INodeData> getPath() {
        return getUniqueKey().getNodeDataPath();
    }	

    //From IRecord
    public void reset()
    {
         // Resets straight to 0, the good state, without sending a change event.
         this.status = 0;
    }    

    //From IRecord
    public Number getValueForMetric(Metric metric)
    {
    	switch( metric.type )
    	{
    		case STATUS:
    		    return status;
    		default:
    			throw new IllegalArgumentException("Unknown metric (" + metric + ") for class "
                    + this.getClass().getName());
    	}    	
    }

    //From IRecord
    public Threshold getThresholdForMetric(Metric metric)
    {
    	return null;
    }

    // From IRecord
    public Set<Metric.Type> getMetricTypes()
    {
        return metricTypeSet;
    }

    // From Summary
    public void addChildTypes(long childTypes) {
        // nothing to set, there will only be one type
    }

    // From Summary
    public long getChildTypes() {
        // nothing to return, there will only be one type
        return 0L;
    }

    /**
     * A count of 1 means any filter that requires count above zero keeps this record.
     */
    public long getCount() {
        //all records that are non-null should be counted...
        return 1l;
    }

    public double getMinimum() {
        return getStatus();
    }

    public double getMaximum() {
        return getStatus();
    }

    public double getAverage() {
        return getStatus();
    }

    public void aggregate(IRecord other, IAggregationContext context) {
        if(other instanceof IStatusRecord) {
          IStatusRecord otherStatusRecord = (IStatusRecord)other;
          // Merging keeps the worse of the two statuses and sends no event.
          status = worst(status,otherStatusRecord.getStatus()); 
        } else {
          throw new IllegalStateException("Cannot aggregate a record of type "+other.getClass()+" into "+getClass());
        }
    }

    /**
     * Aggregating a StatusRecord with anything other than a StatusRecord is not allowed, as there is no sane mathematical
     * context to do so. Calling this method will result in an {@link UnsupportedOperationException} being thrown.
     */
    public final void aggregate(double value, long count, double min, double max) {
        throw new UnsupportedOperationException("Cannot aggregate values directly into "+getClass());
    }

    public String getName() {
        return getData().getName();
    }

    public Set<Metric> getMetrics() {
        return metricsSet;
    }

    public Metric getMetricOfTypeForMetric(Metric.Type type, Metric metric) {
        String metricName = metric.getName();
        for(Metric currentMetric : metricsSet) {
            if((currentMetric.type == type) && (currentMetric.getName().equals(metricName))) {
                return currentMetric;
            }
        }
        return null;
    }

    /**
     * {@inheritDoc}
     * STATUS records do not have any metadata flags associated with them - this implementation always returns zero.
     */
    public final long getMetaDataFlagsForMetric(Metric metric) {
        return 0L;
    }


    public void updateContributionValues(ITimedRecord parentRecord, IAggregateRecord breakDownRecord, ITimedRecord parentChildrenRecord) {
        // not implemented for STATUS record.  This is only of use for ITimedRecords
    }

    public void updateDurationBasedValues(long durationSeconds) {
        // not implemented for STATUS record.  This is only of use for ITimedRecords

    }

    /**
     * {@inheritDoc}
     * STATUS records do not have any metadata associated with them
     */
    public final MetaDataFlags getMetaDataFlags() {
        return MetaDataFlags.NO_META_DATA;
    }

    /**
     * {@inheritDoc}
     * STATUS records do not have any metadata associated with them
     */
    public final void setMetaDataFlags(MetaDataFlags newData) {
        throw new UnsupportedOperationException("Setting meta data on "
                + this.getClass() + " is not allowed.");
    }

    /**
     * This returns a record for the same node with the status reset to 0, the good state.
     */
    public IRecord createEmptyRecordOfSameType()
    {
        return new StatusRecord(node);
    }

}
