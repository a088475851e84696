/*
 * Summarises a node's contents as a status record: on top of the primary status from StatusRecord,
 * it keeps the worst status and a count for each child-type slot, probe counts, overall
 * availability and performance statuses, and warning and critical counts keyed by entity type and
 * metric category. Callers feed it through updateChildType, the update* counters and
 * updateStatusCountsByEntityTypeAndMetricCategories, and aggregate merges another record of this
 * class into it. The binary write and reading constructor carry only the superclass data, the
 * child-type arrays and the discovery fields, while the counters, overall statuses and entity map
 * reach only writeJson. resetForStartOfStatusRound clears the per-round state before the next
 * round of updates.
 */
package com.melsaro.diagnostics.common.data.graph.impl_oo;

import com.melsaro.diagnostics.common.data.graph.IAggregationContext;
import com.melsaro.diagnostics.common.data.graph.IGranularity;
import com.melsaro.diagnostics.common.data.graph.INode;
import com.melsaro.diagnostics.common.data.graph.IRecord;
import com.melsaro.diagnostics.common.data.graph.ITreeTraverser;
import com.melsaro.diagnostics.common.data.graph.JsonSerialization;
import com.melsaro.diagnostics.common.data.graph.Metric;
import com.melsaro.diagnostics.common.data.graph.Summary;
import com.melsaro.diagnostics.common.data.graph.node.IndexData;
import com.melsaro.diagnostics.common.data.graph.node.PortletData;
import com.melsaro.diagnostics.common.data.graph.node.ProbeData;
import com.melsaro.diagnostics.common.io.INodeData;
import com.melsaro.diagnostics.common.io.IWritable;
import com.melsaro.diagnostics.common.logging.Loggers;
import com.melsaro.diagnostics.common.util.InfrequentLogger;
import com.melsaro.diagnostics.common.util.collections.Pair;
import com.melsaro.diagnostics.common.util.json.JsonUtil;

import java.io.IOException;
import java.io.Serializable;
import java.io.Writer;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

public class ContentsStatusRecord extends StatusRecord implements Summary
{

    private final static long serialVersionUID = 593392197565803773L;

    /**
     * Version written by write through writeCycloneVersion and checked by the reading constructor
     * through readAndCheckVersion.
     */
    final static private int MAX_CYCLONE_VERSION = 1;

    /**
     * Static and shared by every instance: getMetrics hands out a copy of metricsSet, but
     * getMetricTypes returns metricTypeSet itself.
     */
    static private Set<Metric>      metricsSet   = new HashSet<Metric>();
    static private Set<Metric.Type> metricTypeSet = new HashSet<Metric.Type>();

    /**
     * Indexed by child-type slot, with length INodeData.MAX_PSEUDOBIT; the array references are
     * final but their contents are updated, summed and cleared in place.
     */
    public final byte[] childTypesStatus;
    public final int[] childTypesCount;
    
    /**
     * Per-round values that are never written by write, so a record read back from binary input
     * starts with them at zero.
     */
    private int probeCount = 0;
    private byte overallAvailabilityStatus = 0;
    private byte overallPerformanceStatus = 0;
    
    // entity type id -> metric category -> status counts
    private HashMap<Set<Pair<String, String>>, HashMap<String, StatusCounts>> entityTypeMap = new HashMap<Set<Pair<String, String>>, HashMap<String, StatusCounts>>();
    
    int probeAvailabilityViolationCount = 0;
    int probePerformanceViolationCount = 0;
    /**
     * Discovery fields are merged by OR and max in aggregate, are written only for target release
     * 10 or later, and are not cleared by resetForStartOfStatusRound.
     */
    public long lastDiscoveryCompleted;
    public boolean fullDiscoveryInProgress;
    public boolean partialDiscoveryInProgress;
    public long timeOfStatusGeneration;
    
    static
    {
        metricsSet.add(Metric.PRIMARY_STATUS_METRIC);
        metricTypeSet.add(Metric.Type.STATUS);
    }



    public ContentsStatusRecord(INode node)
    {
        this(node, (byte)0);
    }

    private ContentsStatusRecord( INode node, byte status )
    {
        super( node, status );
        childTypesStatus = new byte[INodeData.MAX_PSEUDOBIT];
        childTypesCount = new int[INodeData.MAX_PSEUDOBIT];
    }

    /**
     * The read order must mirror write: superclass data, version, status array, count array, then
     * the four discovery fields.
     */
    public ContentsStatusRecord( IWritable.DataIn input, INode node ) throws IOException
    {
        super( input, node );
        byte version = input.readAndCheckVersion( this );
        childTypesStatus = input.readArray();
        childTypesCount = WritableReader.readIntArray( input );
        // Input below version 10 carries no discovery fields, so they keep their defaults of 0 and
        // false.
        if ( version >= 10 )
        {
            lastDiscoveryCompleted = input.readLong() ;
            fullDiscoveryInProgress = input.readBoolean() ;
            partialDiscoveryInProgress = input.readBoolean() ;
            timeOfStatusGeneration = input.readLong() ;
        }
    }

    /** Copies the primary status and gets its own empty child type arrays of the same length */
    private ContentsStatusRecord ( ContentsStatusRecord metricStatusRecord )
    {
        // Used by createEmptyRecordOfSameType; the discovery fields, counters and entity map start
        // at their defaults.
        super( metricStatusRecord.getNode(), metricStatusRecord.getStatus() );
        this.childTypesStatus = new byte[metricStatusRecord.childTypesStatus.length];
        this.childTypesCount = new int[metricStatusRecord.childTypesCount.length];
    }

    /**
     * Always returns -1, the value evaluate uses for "not evaluated"; this record's contents come
     * from the update methods and aggregate instead.
     */
    @Override
    public byte evaluate(INode node, IGranularity granularity, ITreeTraverser.Level level)
    {
        //this does not evaluate based on the granularity.
        return -1;
    }

    /**
     * Picks a slot for the child from its node type and, for some types, its parent or grandparent
     * in level, then adds one to that slot's count and folds in its status; level must reach up
     * two ancestors for method, queue and grouping-index children.
     */
    public void updateChildType(INodeData childType, byte childStatus, ITreeTraverser.Level level)
    {
        if ( !childType.isUserVisible() )
        {
            // non user visible children are not counted
            return;
        }
        int bit;
        long childTypeId = childType.getNodeDataType();
        // A regular fragment's slot depends on its parent: a rollup fragment index maps to the
        // PG-requests slot, a probe maps to the ordinary fragment slot, and a portlet parent means
        // the fragment is not counted.
        if (childTypeId == INodeData.REGULAR_FRAGMENT_TYPE)
        {
            INodeData parentData = level.getParent().getNodeData();
            if (IndexData.ROLLUP_FRAGMENT_INDEX.equals(parentData))
            {
                bit = INodeData.PSEUDOBIT_FOR_PG_REQUESTS;
            }
            else if (parentData instanceof ProbeData)
            {
                bit = INodeData.Helper.convertNodeTypeToBit(childTypeId);
            }
            else if (parentData instanceof PortletData)
            {
                return;
            }
            else
            {
                String msg = "Unsupported fragment location for CAM thresholding: " + parentData;
                // Any other parent is only logged, with 3600000 ms (one hour) passed to the
                // infrequent logger, and the child is not counted.
                InfrequentLogger.getInfrequentLogger(Loggers.THRESHOLDING, msg, null,
                        3600000L).warning(msg);
                return;
            }
        }
        else if (childTypeId == INodeData.METHOD_TYPE)
        {
            // For a method, the grandparent's type decides the slot; methods nested under
            // fragments or other methods are skipped so they are not counted twice.
            long parentTypeId = level.getParent().getParent().getNodeData().getNodeDataType();
            if(parentTypeId == INodeData.JAVA_PROBE_NDTYPE
             ||parentTypeId == INodeData.DOTNET_PROBE_NDTYPE
             ||parentTypeId == INodeData.PYTHON_PROBE_NDTYPE
             ||parentTypeId == INodeData.UNKNOWN_PROBE_NDTYPE)
            {
                bit = INodeData.Helper.convertNodeTypeToBit(INodeData.METHOD_TYPE);
            }
            else if(parentTypeId == INodeData.PROBEGROUP_TYPE)
            {
                bit = INodeData.PSEUDOBIT_FOR_PG_TRENDED_METHODS;
            }
            else if(parentTypeId == INodeData.PORTLET_TYPE)
            {
                bit = INodeData.PSEUDOBIT_FOR_PORTLET_LIFECYCLE_METHODS;
            }
            else if(parentTypeId == INodeData.REGULAR_FRAGMENT_TYPE)
            {
                // derived from fragments, no statuses on count processing
                return;
            }
            else if(parentTypeId == INodeData.METHOD_TYPE)
            {
                // derived from methods, no statuses on count processing
                return;
            }
            else
            {
                String msg = "Unsupported method location for CAM thresholding: " + parentTypeId;
                InfrequentLogger.getInfrequentLogger(Loggers.THRESHOLDING, msg, null,
                        3600000L).warning(msg);
                return;
            }
        }
        else if (childTypeId == INodeData.MQ_QUEUE_TYPE)
        {
        	// The grandparent is cast to ProbeData, so a queue under any other grandparent throws
        	// ClassCastException. Its type string selects the EMS, WM or MQ queue slot, and any
        	// other type is not counted.
        	ProbeData nodeData = (ProbeData) level.getParent().getParent().getNodeData();
        	String type = nodeData.getType();
        	if("EMS".equals(type))
        		bit = INodeData.PSEUDOBIT_FOR_EMS_QUEUES;
        	else if("WM".equals(type))
        		bit = INodeData.PSEUDOBIT_FOR_WM_QUEUES;
        	else if("MQ".equals(type))
        		bit = INodeData.PSEUDOBIT_FOR_MQ_QUEUES;
        	else
        		return;
        }        
        else if (childTypeId == INodeData.INDEX_TYPE && ((IndexData)childType).isGroupingNode())
        {
            INodeData parentData = level.getParent().getNodeData();
            INodeData parentParentData = level.getParent().getParent().getNodeData();
            // A grouping index counts only when its grandparent is the client index and its parent
            // is the browser or location index.
            if (!IndexData.CLIENT_INDEX.equals(parentParentData))
            {
                return;
            }
            if (IndexData.BROWSER_INDEX.equals(parentData))
            {
                bit = INodeData.PSEUDOBIT_FOR_BY_BROWSER;
            }
            else if (IndexData.LOCATION_INDEX.equals(parentData))
            {
                bit = INodeData.PSEUDOBIT_FOR_BY_LOCATION;
            }
            else
            {
                return;
            }
        }
        else
        {
            // Every other visible type maps straight to its own slot.
            bit = INodeData.Helper.convertNodeTypeToBit(childTypeId);
        }
        
        // Only positive statuses change the slot's status, but the count goes up either way; two
        // children with statuses 0 and 3 leave count 2 and status worst(0, 3).
        if(childStatus > 0)
        {
            childTypesStatus[bit] = StatusRecord.worst(childTypesStatus[bit], childStatus);
        }
        ++childTypesCount[bit];
    }
    
    public void updateProbeCount()
    {
    	++probeCount;
    }
    
    public void updateProbeAvailabilityViolationCount()
    {
    	++probeAvailabilityViolationCount;
    }
    
    public void updateProbePerformanceViolationCount()
    {
    	++probePerformanceViolationCount;
    }
    
    /**
     * Keeps the worst of all statuses passed in since the last reset.
     */
    public void updateAvailabilityStatus(byte status)
    {
    	overallAvailabilityStatus = StatusRecord.worst(overallAvailabilityStatus, status);
    }
    
    public void updatePerformanceStatus(byte status)
    {
    	overallPerformanceStatus = StatusRecord.worst(overallPerformanceStatus, status);
    }
    
    @Override
    public String toString()
    {
        return super.toString();
    }

    @Override
    public void write(IWritable.DataOut output) throws IOException
    {
        // The field order must match the reading constructor; the string arguments are labels, not
        // part of the order.
        super.write(output);
        output.writeCycloneVersion( MAX_CYCLONE_VERSION );
        output.writeArray( childTypesStatus, "childTypesStatus" );
        WritableReader.writeIntArray( output, childTypesCount );
        // The discovery fields are written only when the target release is 10 or later, matching
        // the version check on read.
        if ( output.getTargetRelease() >= 10 )
        {
            output.writeLong( lastDiscoveryCompleted, "lastFullDiscoveryCompletedTime" );
            output.writeBoolean( fullDiscoveryInProgress, "fullDiscoveryInProgress" );
            output.writeBoolean( partialDiscoveryInProgress, "partialDiscoveryInProgress" );
            output.writeLong( timeOfStatusGeneration, "timeOfStatusGeneration" );
        }
    }

	@Override
	public void writeJson(Writer output, JsonSerialization.Context context) throws IOException {
        // Continues the superclass JSON with a comma and then the counters, overall statuses and a
        // status_counts array with one object per entity type, in HashMap iteration order.
        super.writeJson(output, context);
        output.write(",");
        output.write(JsonUtil.getJsonNameValuePair("probe_c", Integer.valueOf(probeCount)));
        output.write(",");
        output.write(JsonUtil.getJsonNameValuePair("probe_avail_c", Integer.valueOf(probeAvailabilityViolationCount)));
        output.write(",");
        output.write(JsonUtil.getJsonNameValuePair("probe_perf_c", Integer.valueOf(probePerformanceViolationCount)));
        output.write(",");
        output.write(JsonUtil.getJsonNameValuePair("avail_s", Byte.valueOf(overallAvailabilityStatus)));
        output.write(",");
        output.write(JsonUtil.getJsonNameValuePair("perf_s", Byte.valueOf(overallPerformanceStatus)));
        output.write(",");
        output.write("\"status_counts\"");
        output.write(":");
        output.write("[");
        boolean first = true;
        for(Map.Entry<Set<Pair<String, String>>, HashMap<String, StatusCounts>> entry : entityTypeMap.entrySet())
        {
        	// A comma goes before every entry but the first, so an empty map gives
        	// "status_counts":[].
        	if(!first)
        		output.write(",");
        	
        	output.write("{");
        	writeStatusCountByEntityTypeAndMetricCategories(output, context, entry.getKey(), entry.getValue());
        	output.write("}");
        	
        	first = false;
        }
        output.write("]");
	}
	
	/**
	 * Writes the entity type's path, then a categories array in which each element maps one
	 * category name to its counts.
	 */
	private void writeStatusCountByEntityTypeAndMetricCategories(Writer output, JsonSerialization.Context context, Set<Pair<String, String>> entityTypeId, HashMap<String, StatusCounts> metricCatToStatusMap) throws IOException
	{
		output.write(entityTypeIdToJson(entityTypeId));
		output.write(",");
		output.write("\"categories\"");
		output.write(":");
		output.write("[");
		
		boolean first = true;
		for(Map.Entry<String, StatusCounts> entry : metricCatToStatusMap.entrySet())
		{
			if(!first)
				output.write(",");
			output.write("{");
			output.write("\"");
			output.write(entry.getKey());
			output.write("\"");
			output.write(":");
			output.write("{");
			StatusCounts counts = entry.getValue();
			// Zero counts are left out: critical 0 and warning 2 gives {"wa":2}, both at 0 gives
			// {}, and the comma appears only when both are written.
			if(counts.criticalCount > 0)
				output.write(JsonUtil.getJsonNameValuePair("cr", Integer.valueOf(counts.criticalCount)));
			if(counts.warningCount > 0)
			{
				if(counts.criticalCount > 0)
					output.write(",");
				
				output.write(JsonUtil.getJsonNameValuePair("wa", Integer.valueOf(counts.warningCount)));
			}
			output.write("}");
			
			output.write("}");
			
			first = false;
		}
		
		output.write("]");
	}

    @Override
    public void reset()
    {
    	// Clears the superclass state first, then every per-round field of this class.
    	super.reset();
    	resetForStartOfStatusRound();
    }
    
    @Override
    public Number getValueForMetric(Metric metric)
    {
        return super.getValueForMetric(metric);
    }

    @Override
    public Set<Metric.Type> getMetricTypes()
    {
        return metricTypeSet;
    }

    @Override
    public void aggregate(IRecord record, IAggregationContext context)
    {
        // Only another ContentsStatusRecord can be merged, and both records' two arrays must all
        // have the same length; otherwise IllegalStateException is thrown before anything is
        // changed.
        if ( record instanceof ContentsStatusRecord )
        {
            super.aggregate(record, context);
            ContentsStatusRecord csr = (ContentsStatusRecord)record;
            if ( childTypesCount.length != csr.childTypesCount.length )
                throw new IllegalStateException();
            if ( childTypesCount.length != childTypesStatus.length )
                throw new IllegalStateException();
            if ( csr.childTypesCount.length != csr.childTypesStatus.length )
                throw new IllegalStateException();
            // Counts are summed and statuses keep the worse value per slot; for example, counts
            // [2,0] merged with [1,3] give [3,3].
            for(int i=0; i<childTypesCount.length; ++i)
            {
                childTypesCount[i] += csr.childTypesCount[i];
                childTypesStatus[i] = StatusRecord.worst(childTypesStatus[i], csr.childTypesStatus[i]);
            }

            fullDiscoveryInProgress |= csr.fullDiscoveryInProgress;
            partialDiscoveryInProgress |= csr.partialDiscoveryInProgress;
            // The discovery flags are ORed and the two timestamps keep the later value, so the
            // merged record reports activity from any source.
            lastDiscoveryCompleted = Math.max( lastDiscoveryCompleted, csr.lastDiscoveryCompleted ) ;
            timeOfStatusGeneration = Math.max( timeOfStatusGeneration, csr.timeOfStatusGeneration ) ;
            overallAvailabilityStatus = StatusRecord.worst( overallAvailabilityStatus, csr.overallAvailabilityStatus );
            overallPerformanceStatus = StatusRecord.worst( overallPerformanceStatus, csr.overallPerformanceStatus );
            this.probeCount += csr.probeCount ;
            this.probeAvailabilityViolationCount += csr.probeAvailabilityViolationCount ;
            this.probePerformanceViolationCount += csr.probePerformanceViolationCount ;
            // Runs last, after the scalar fields, to merge the per-entity, per-category counts.
            aggregateMetricCategoryStatuses((ContentsStatusRecord)record);
        }
        else
        {
            throw new IllegalStateException( "Cannot aggregate a record of type " + record.getClass() + " into " + this.getClass() );
        }
    }

    /**
     * A new entity type gets its own StatusCounts objects, so a later aggregation into this record
     * leaves the source's counts unchanged.
     */
    private void aggregateMetricCategoryStatuses(ContentsStatusRecord sourceRecord)
    {
    	for(Map.Entry<Set<Pair<String, String>>, HashMap<String, StatusCounts>> srcEntityTypeEntry : sourceRecord.entityTypeMap.entrySet())
    	{
    		Set<Pair<String, String>> entityType = srcEntityTypeEntry.getKey();
    		// The source's key set object is put into this map as is; only the StatusCounts values
    		// are new.
    		HashMap<String, StatusCounts> tgtMetricCatMap = entityTypeMap.get(entityType);
    		if(tgtMetricCatMap == null)
    		{
    			tgtMetricCatMap = new HashMap<String, StatusCounts>();
    			entityTypeMap.put(entityType, tgtMetricCatMap);
    		}
    		//perform aggregation
    		HashMap<String, StatusCounts> srcMetricCatMap = srcEntityTypeEntry.getValue();
    		for(Map.Entry<String, StatusCounts> srcMetricCatEntry : srcMetricCatMap.entrySet())
    		{
    			StatusCounts srcStatusCounts = srcMetricCatEntry.getValue();
    			String srcMetricCat = srcMetricCatEntry.getKey();
    			StatusCounts tgtStatusCounts = tgtMetricCatMap.get(srcMetricCat);
    			if(tgtStatusCounts == null)
    			{
    				tgtStatusCounts = new StatusCounts();
    				tgtMetricCatMap.put(srcMetricCat, tgtStatusCounts);
    			}
    			// Counts are summed per category; target cpu {cr 1} plus source cpu {cr 2, wa 1}
    			// gives cpu {cr 3, wa 1}.
    			tgtStatusCounts.aggregate(srcStatusCounts);
    		}
    	}
	}

	@Override
    public Set<Metric> getMetrics()
    {
        // A fresh set each time, so callers can change it without touching the shared static
        // metricsSet.
        Set<Metric> metrics = new HashSet<Metric>();
        metrics.addAll(metricsSet);
        return metrics;
    }
    
    @Override
    public IRecord createEmptyRecordOfSameType()
    {
        return new ContentsStatusRecord(this);
    }
    
	/**
	 * Fills the arrays in place.
	 */
	public void resetForStartOfStatusRound() 
	{
		Arrays.fill(childTypesStatus, (byte) 0);
		Arrays.fill(childTypesCount, 0);
		// The discovery fields are not cleared here and carry over from round to round.
		overallAvailabilityStatus = 0;
		overallPerformanceStatus = 0;
		probeCount = 0;
		probeAvailabilityViolationCount = 0;
		probePerformanceViolationCount = 0;
		// Dropping the map removes every entity type, so entries from earlier rounds do not appear
		// in the next writeJson.
		entityTypeMap.clear();
	}

	public void updateStatusCountsByEntityTypeAndMetricCategories(INodeData entity, String metricCategory, byte status) 
	{
		//path construction and traversal
		Set<Pair<String, String>> type = getEntityTypeId(entity);
		HashMap<String, StatusCounts> categoriesStatusCountMap = entityTypeMap.get(type);
		if(categoriesStatusCountMap == null)
		{
			StatusCounts statusCounts = new StatusCounts();
			statusCounts.addToStatusCount(status, 1);
			categoriesStatusCountMap = new HashMap<String, StatusCounts>();
			categoriesStatusCountMap.put(metricCategory, statusCounts);
			entityTypeMap.put(type, categoriesStatusCountMap);
		}
		else
		{
			StatusCounts statusCounts = categoriesStatusCountMap.get(metricCategory);
			if(statusCounts == null)
			{
				statusCounts = new StatusCounts();
				categoriesStatusCountMap.put(metricCategory, statusCounts);
			}
			statusCounts.addToStatusCount(status, 1);
		}
	}

	/**
	 * The key is a set of pairs, so pair order doesn't matter: it always holds the query path key
	 * and, for a probe, also its probeType identifying property.
	 */
	private Set<Pair<String, String>> getEntityTypeId(INodeData node)
	{
		Set<Pair<String, String>> entityTypeId = new HashSet<Pair<String, String>>();
		Pair<String, String> pair = new Pair<String, String>("query-key", node.getQueryPathKey());
		entityTypeId.add(pair);
		if(node instanceof ProbeData)
		{
			Properties idQueryProps = node.getIdentifyingQueryProperties();
			pair = new Pair<String, String>("probeType", idQueryProps.getProperty("probeType"));
			entityTypeId.add(pair);
		}
		
		return entityTypeId;
	}
	
	/**
	 * Builds the path member, e.g. "path":[{"query-key":"k","id":{"probeType":"t"}}], with pairs
	 * in HashSet iteration order and each non-query-key pair wrapped in an id object.
	 */
	private String entityTypeIdToJson(Set<Pair<String, String>> entityTypeId)
	{
		StringBuilder stringBuilder = new StringBuilder();
		stringBuilder.append("\"");
		stringBuilder.append("path");
		stringBuilder.append("\"");
		stringBuilder.append(":");
		stringBuilder.append("[");
		
		stringBuilder.append("{");
		boolean first = true;
		for(Pair<String, String> pair : entityTypeId)
		{
			if(!first)
				stringBuilder.append(",");
			if(pair.getLeft().equals("query-key"))
			{
				JsonUtil.getJsonNameValuePair("query-key", pair.getRight(), stringBuilder);
			}
			else
			{
				stringBuilder.append("\"");
				stringBuilder.append("id");
				stringBuilder.append("\"");
				stringBuilder.append(":");
				stringBuilder.append("{");
				JsonUtil.getJsonNameValuePair(pair.getLeft(), pair.getRight(), stringBuilder);
				stringBuilder.append("}");
			}
			first = false;
		}
		stringBuilder.append("}");
		stringBuilder.append("]");
		return stringBuilder.toString();
	}

	/**
	 * An inner class holding only warning and critical tallies; aggregate adds another instance's
	 * tallies to these.
	 */
	private class StatusCounts implements Serializable
	{
		private static final long serialVersionUID = 1L;
		private int warningCount = 0;
		private int criticalCount = 0;
		
		void aggregate(StatusCounts statusCounts)
		{
			this.warningCount += statusCounts.warningCount;
			this.criticalCount += statusCounts.criticalCount;
		}
		
		/**
		 * Statuses other than critical and warning are ignored, so count is lost for them.
		 */
		void addToStatusCount(byte status, int count)
		{
			// 4 = critical, 3 = warning
			if(status == 4)
				criticalCount+=count;
			else if(status == 3)
				warningCount+=count;
		}
	}
}
