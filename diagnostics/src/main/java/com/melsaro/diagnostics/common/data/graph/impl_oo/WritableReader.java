/*
 * Serializes IWritable objects as a short class id followed by the object's own payload, and reads
 * them back by switching on that id to the matching constructor or factory. Two static maps,
 * filled once in the static block, pair each registered class with its id for writing and lookup.
 * Reading relies on the switch in read(IWritable.DataIn, INode, boolean), so a new type needs a
 * constant, a map entry and a case there. When the held object is an ITreeNode, write(DataOut)
 * emits id 0 and a version, then hands the tree to TreeTraversal with this object as the
 * traverser, so enterNode writes each kept node with its child count while an optional visitor
 * prunes subtrees. readTraversed rebuilds such a stream with an explicit stack of
 * TraversedNodeReader frames, and the output stream and any traversal failure are held in instance
 * fields only while one tree write is running.
 */
package com.melsaro.diagnostics.common.data.graph.impl_oo;

import com.melsaro.diagnostics.common.data.graph.INode;
import com.melsaro.diagnostics.common.data.graph.ITreeNode;
import com.melsaro.diagnostics.common.data.graph.ITreeTraverser;
import com.melsaro.diagnostics.common.data.graph.Metric;
import com.melsaro.diagnostics.common.data.graph.TreeTraversal;
import com.melsaro.diagnostics.common.data.graph.node.AppContentsData;
import com.melsaro.diagnostics.common.data.graph.node.AppData;
import com.melsaro.diagnostics.common.data.graph.node.AppMetricsData;
import com.melsaro.diagnostics.common.data.graph.node.BizTxnData;
import com.melsaro.diagnostics.common.data.graph.node.BizTxnPathData;
import com.melsaro.diagnostics.common.data.graph.node.BucketData;
import com.melsaro.diagnostics.common.data.graph.node.ClientMonitorData;
import com.melsaro.diagnostics.common.data.graph.node.CodeResourceData;
import com.melsaro.diagnostics.common.data.graph.node.CollectionData;
import com.melsaro.diagnostics.common.data.graph.node.CollectionLeakData;
import com.melsaro.diagnostics.common.data.graph.node.FragmentArcData;
import com.melsaro.diagnostics.common.data.graph.node.FragmentData;
import com.melsaro.diagnostics.common.data.graph.node.GranularityData;
import com.melsaro.diagnostics.common.data.graph.node.GroupBy;
import com.melsaro.diagnostics.common.data.graph.node.HostData;
import com.melsaro.diagnostics.common.data.graph.node.InboundFragmentArcData;
import com.melsaro.diagnostics.common.data.graph.node.InboundProbeArcData;
import com.melsaro.diagnostics.common.data.graph.node.InboundWSServiceArcData;
import com.melsaro.diagnostics.common.data.graph.node.IndexData;
import com.melsaro.diagnostics.common.data.graph.node.LayerData;
import com.melsaro.diagnostics.common.data.graph.node.MQChannelData;
import com.melsaro.diagnostics.common.data.graph.node.MQQueueData;
import com.melsaro.diagnostics.common.data.graph.node.MQTopicData;
import com.melsaro.diagnostics.common.data.graph.node.MethodData;
import com.melsaro.diagnostics.common.data.graph.node.MetricData;
import com.melsaro.diagnostics.common.data.graph.node.MonitorData;
import com.melsaro.diagnostics.common.data.graph.node.OnlineCacheData;
import com.melsaro.diagnostics.common.data.graph.node.OutboundProbeArcData;
import com.melsaro.diagnostics.common.data.graph.node.OutboundWSServiceArcData;
import com.melsaro.diagnostics.common.data.graph.node.PortletData;
import com.melsaro.diagnostics.common.data.graph.node.ProbeData;
import com.melsaro.diagnostics.common.data.graph.node.ProbeGroupData;
import com.melsaro.diagnostics.common.data.graph.node.ProbeGroupOutboundArcData;
import com.melsaro.diagnostics.common.data.graph.node.ProbeGroupOutboundArcFragmentData;
import com.melsaro.diagnostics.common.data.graph.node.R3ServerRequestData;
import com.melsaro.diagnostics.common.data.graph.node.RemoteMethodData;
import com.melsaro.diagnostics.common.data.graph.node.SampledMethodData;
import com.melsaro.diagnostics.common.data.graph.node.ServiceArcData;
import com.melsaro.diagnostics.common.data.graph.node.ServiceData;
import com.melsaro.diagnostics.common.data.graph.node.SqlStatementData;
import com.melsaro.diagnostics.common.data.graph.node.SyntheticLevel;
import com.melsaro.diagnostics.common.data.graph.node.ThreadStateData;
import com.melsaro.diagnostics.common.data.graph.node.TreeData;
import com.melsaro.diagnostics.common.data.graph.node.TxnData;
import com.melsaro.diagnostics.common.data.graph.node.TxnInstanceData;
import com.melsaro.diagnostics.common.data.graph.node.VMwareGuestData;
import com.melsaro.diagnostics.common.data.graph.node.VMwareHostData;
import com.melsaro.diagnostics.common.data.graph.node.WSServiceData;
import com.melsaro.diagnostics.common.data.graph.node.WebServiceData;
import com.melsaro.diagnostics.common.data.graph.query.AppContentsQuery;
import com.melsaro.diagnostics.common.data.graph.query.AppContentsQueryResult;
import com.melsaro.diagnostics.common.data.graph.query.CallProfileRule;
import com.melsaro.diagnostics.common.data.graph.query.CheckAccessQuery;
import com.melsaro.diagnostics.common.data.graph.query.DeleteAlertRuleQueryResult;
import com.melsaro.diagnostics.common.data.graph.query.DeleteGroupByQuery;
import com.melsaro.diagnostics.common.data.graph.query.DeleteGroupByQueryResult;
import com.melsaro.diagnostics.common.data.graph.query.EmptyQueryResult;
import com.melsaro.diagnostics.common.data.graph.query.GenericQueryResult;
import com.melsaro.diagnostics.common.data.graph.query.GranularitiesQuery;
import com.melsaro.diagnostics.common.data.graph.query.GranularitiesQueryResult;
import com.melsaro.diagnostics.common.data.graph.query.HasDataQuery;
import com.melsaro.diagnostics.common.data.graph.query.HasDataQueryResult;
import com.melsaro.diagnostics.common.data.graph.query.InstanceTreeQuery;
import com.melsaro.diagnostics.common.data.graph.query.InstanceTreeQueryResult;
import com.melsaro.diagnostics.common.data.graph.query.MultipleQueryResult;
import com.melsaro.diagnostics.common.data.graph.query.NodeDataQuery;
import com.melsaro.diagnostics.common.data.graph.query.NodeDataQueryResult;
import com.melsaro.diagnostics.common.data.graph.query.ProbeConfigQuery;
import com.melsaro.diagnostics.common.data.graph.query.ProbeConfigQueryResult;
import com.melsaro.diagnostics.common.data.graph.query.ProbeDataQuery;
import com.melsaro.diagnostics.common.data.graph.query.QueryError;
import com.melsaro.diagnostics.common.data.graph.query.QueryTimeRange;
import com.melsaro.diagnostics.common.data.graph.query.RecordQuery;
import com.melsaro.diagnostics.common.data.graph.query.RecordQueryResult;
import com.melsaro.diagnostics.common.data.graph.query.SetAlertRuleQuery;
import com.melsaro.diagnostics.common.data.graph.query.SetAlertRuleQueryResult;
import com.melsaro.diagnostics.common.data.graph.query.SetInfoQueryResult;
import com.melsaro.diagnostics.common.data.graph.query.SetThresholdQuery;
import com.melsaro.diagnostics.common.data.graph.query.SetThresholdQueryResult;
import com.melsaro.diagnostics.common.data.graph.query.SummaryQuery;
import com.melsaro.diagnostics.common.data.graph.query.TopN;
import com.melsaro.diagnostics.common.data.graph.query.TreeNodeQuery;
import com.melsaro.diagnostics.common.data.graph.query.TreeNodeQueryResult;
import com.melsaro.diagnostics.common.data.graph.query.TrendQuery;
import com.melsaro.diagnostics.common.data.graph.query.TrendQueryResult;
import com.melsaro.diagnostics.common.data.graph.query.TrendSummaryQueryResult;
import com.melsaro.diagnostics.common.data.graph.query.search.SearchQuery;
import com.melsaro.diagnostics.common.data.graph.query.search.SearchQueryResult;
import com.melsaro.diagnostics.common.data.graph.query.search.result.ApplicationSearchResult;
import com.melsaro.diagnostics.common.data.graph.query.search.result.BznTransactionSearchResult;
import com.melsaro.diagnostics.common.data.graph.query.search.result.HostSearchResult;
import com.melsaro.diagnostics.common.data.graph.query.search.result.ProbeSearchResult;
import com.melsaro.diagnostics.common.data.graph.query.search.result.ServerRequestSearchResult;
import com.melsaro.diagnostics.common.data.graph.query.search.result.TransactionSearchResult;
import com.melsaro.diagnostics.common.io.INodeData;
import com.melsaro.diagnostics.common.io.ITokenizedReader;
import com.melsaro.diagnostics.common.io.IWritable;
import com.melsaro.diagnostics.common.io.IWritableReader;
import com.melsaro.diagnostics.common.io.IWritingTokenizer;
import com.melsaro.diagnostics.common.io.NodeDataFactory;
import com.melsaro.diagnostics.common.io.NodeIdentifier;
import com.melsaro.diagnostics.common.logging.Loggers;
import com.melsaro.diagnostics.common.net.probeinfo.ProbeInfo;

import java.io.DataInput;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Plays two roles at once: it is the IWritableReader wrapping one root object, and it is the
 * ITreeTraverser that TreeTraversal is given when that root is a tree, so the per-node writing
 * happens in the enterNode callback below.
 */
public class WritableReader implements IWritableReader, ITreeTraverser
{
	/**
	 * Keyed by exact class, not by type hierarchy: a subclass that is not registered itself gets
	 * no id. The static write looks up getWritableClass(), while getId(IWritable) looks up
	 * getClass(). Entries are added only in the static block.
	 */
	static final Map<Class,Short> classToIdMap = new HashMap<Class,Short>();
	/**
	 * Inverse of classToIdMap, built by the loop at the end of the static block. If two classes
	 * were ever given the same id, only the one iterated last by the HashMap would be kept here,
	 * so ids must stay unique.
	 */
	static final Map<Short, Class> idToClassMap = new HashMap<Short, Class>();

	/**
	 * Marks a traversed tree in the stream. read() sends this id to readTraversed. write(DataOut)
	 * writes the literal (short) 0 instead of this constant, so the two must keep the same value.
	 * This id is not in classToIdMap.
	 */
	static final short ID_WritableReader 			= 0;
	/**
	 * Null marker written by the static write and by enterNode for pruned nodes. read() returns
	 * null for any negative id, not just this one, and no payload follows it.
	 */
	static final short ID_NullIWritable 			= -1;
	/**
	 * This id and ID_WritableToken are not in classToIdMap. read() hands both to an
	 * ITokenizedReader, passing the id so the reader can tell the two cases apart.
	 */
	public static final short ID_WritableTokenAndWritable 	= 2;
	public static final short ID_WritableToken		= 3;
	/**
	 * Every value below is written into the stream by write() and matched again by the switch in
	 * read(). Each must stay unique and be identical on the writing and reading sides, and the
	 * declaration order here has no effect.
	 */
	static final short ID_AggregateRecord 			= 1;
	static final short ID_AggregateTreeNode 		= 4;
	static final short ID_Metric 					= 5;
	static final short ID_FragmentData				= 6;
	static final short ID_Record					= 7;
	static final short ID_GroupBy					= 8;
	public static final short ID_LayerData          = 10;
	static final short ID_MethodData				= 11;
	static final short ID_ProbeData					= 12;
	static final short ID_TxnData					= 13;
	public static final short ID_SummaryTrendRecord = 14;
	static final short ID_RemoteMethodData			= 15;
	static final short ID_TimedRecord 				= 16;
	static final short ID_AggregateTimedRecord 		= 17;
	static final short ID_AggregateMetricRecord 	= 18;
	public static final short ID_MetricTrendRecord 	= 19;
	public static final short ID_MetricData			= 20;
	static final short ID_HostData					= 21;
	static final short ID_TrendQuery 				= 22;
	static final short ID_TrendQueryResult 			= 23;
	static final short ID_SummaryQuery 				= 24;
	static final short ID_SummaryQueryResult 		= 25;
	static final short ID_HasDataQuery 				= 26;
	static final short ID_HasDataQueryResult 		= 27;
	static final short ID_DeleteGroupByQuery		= 28;
	static final short ID_DeleteGroupByQueryResult	= 29;
	static final short ID_GranularitiesQuery 		= 30;
	static final short ID_GranularitiesQueryResult = 31;
	static final short ID_InstanceTreeQuery 		= 32;
	static final short ID_InstanceTreeQueryResult = 33;
	static final short ID_TreeNodeQuery 			= 34;
	static final short ID_TreeNodeQueryResult 		= 35;
	static final short ID_RecordQuery 				= 36;
	static final short ID_RecordQueryResult 		= 37;
	static final short ID_QueryError 				= 38;
	static final short ID_Trend						= 39;
	static final short ID_SummaryImpl 				= 40;
	static final short ID_TimedTrendSummary			= 41;
	static final short ID_FlatAggregateRecord 		= 42;
	static final short ID_DummyAbstractNodeData 	= 43;
	static final short ID_BucketedAggregateTreeNode = 44;
	static final short ID_GranularityTemplate		= 45;
	static final short ID_QueryTimeRange			= 46;
	static final short ID_OnlineCacheData			= 50;
	static final short ID_ProbeDataQuery			= 51;
	static final short ID_NodeDataQuery				= 52;
	static final short ID_NodeDataQueryResult		= 53;
	static final short ID_FlatTimedAggregateRecord	= 54;
	static final short ID_FlatMetricAggregateRecord	= 55;
	static final short ID_MultipleRecordSummary		= 56;
	static final short ID_ProbeGroupData			= 57;
	static final short ID_ChildSummaryRecord		= 58;
	static final short ID_TreeSummary				= 59;
	static final short ID_InstanceTreeNode			= 60;
	static final short ID_TreeData					= 61;
	static final short ID_StatusRecord			= 62;
	static final short ID_MetricStatusRecord		= 63;
	static final short ID_SetThresholdQuery			= 64;
	static final short ID_EmptyQueryResult			= 65;
	static final short ID_GenericQueryResult		= 66;
	static final short ID_TxnInstanceAggregateTimedRecord = 67;
	static final short ID_RemoteInstanceTreeNode = 68;
	static final short ID_NodeIdentifier = 69;
	static final short ID_NONEXISTENT1 = 70;
	static final short ID_NodeDataPathKey = 71;
	static final short ID_CheckAccessQuery = 72;
	static final short ID_SetThresholdQueryResult			= 73;
	static final short ID_BucketData			= 74;
	static final short ID_WebServiceData			= 75;
	static final short ID_R3ServerRequest			= 76;
	static final short ID_OutboundProbeArcData    = 77;
    static final short ID_FragmentArcData         = 78;
    static final short ID_ProbeTrendRecord        = 79;
    static final short ID_ProbeTimedRecord        = 80;
    static final short ID_InboundProbeArcData     = 81;
    static final short ID_InstanceTreeRecord			= 82;
    static final short ID_SyntheticLevel           = 83;
    static final short ID_IndexData            = 84;
    static final short ID_SqlStatementData        = 85;
    static final short ID_MetricSummaryImpl        = 86;
    static final short ID_TimeRangeRecord			= 87;
    static final short ID_AggregateListNode     = 88;
    static final short ID_TxnInstanceData       = 89;
    static final short ID_ProbeConfigQuery         = 90;
    static final short ID_ProbeConfigQueryResult   = 91;
    static final short ID_MultipleQueryResult       = 92;
    static final short ID_ProbeGroupOutboundArcData   = 93;
    static final short ID_TopN   = 94;
    static final short ID_AppData   = 95;
    static final short ID_AppContentsData   = 96;
    static final short ID_ProbeGroupOutboundArcFragmentData   = 97;
    static final short ID_ContentsStatusRecord = 98;
    static final short ID_PortletData               = 99;
    static final short ID_MQQueueData               = 100;
    static final short ID_MQChannelData               = 101;

    static final short ID_SetInfoQueryResult = 102;
	static final short ID_ResourceData = 103;
	static final short ID_CollectionData = 104;
	static final short ID_AppContentsQuery = 105;
	static final short ID_AppContentsQueryResult = 106;
	static final short ID_AppMetricsData = 107;

	static final short ID_ServiceData = 108;
	static final short ID_WSServiceData = 109;
	static final short ID_ServiceArcData = 110;
	static final short ID_InboundWSServiceArcData = 111;
	static final short ID_OutboundWSServiceArcData = 112;
	static final short ID_MonitorData = 113;
    static final short ID_ContributedStatusRecord = 114;

    static final short ID_SetAlertQuery           = 115;
    static final short ID_SetAlertQueryResult     = 116;
    public static final short ID_AppCriticMetricTrendRecord = 117;
    static final short ID_SupposedInstanceTreeNode		= 118;
    static final short ID_SampledMethodData        = 119;
    static final short ID_BizTxnData                = 120;
    static final short ID_BizTxnPathData            = 121;
    static final short ID_InboundFragmentArcData    = 122;
    static final short ID_CollectionLeakData        = 123;
    static final short ID_CallProfileRuleEvaluator  = 124;
    static final short ID_VMwareHostData            = 125;
    static final short ID_VMwareGuestData           = 126;
    static final short ID_DeleteAlertRuleQueryResult           = 127;
    static final short ID_MQTopicData               = 128;
    static final short ID_SearchQuery = 129;
    static final short ID_SearchQueryResult = 130;
    static final short ID_HostSearchResult = 131;
    static final short ID_ProbeSearchResult = 132;
    static final short ID_TransactionSearchResult = 133;
    static final short ID_BznTransactionSearchResult = 134;
    static final short ID_ApplicationSearchResult = 135;
    static final short ID_ServerRequestSearchResult = 136;
    static final short ID_ClientData				= 137;
    static final short ID_ThreadStateData			= 138;
    static final short ID_ExportTrendData			= 139;
    static final short ID_ProbeInfo					= 140;

	/**
	 * Looks up the object's runtime class. If the class is not registered the map returns null,
	 * and unboxing that null Short to short throws NullPointerException rather than returning a
	 * sentinel.
	 */
	public static short getId( final IWritable object )
	{
		return classToIdMap.get(object.getClass());
	}

	/**
	 * Same lookup keyed by an explicit Class. An unregistered class throws NullPointerException on
	 * unboxing in the same way.
	 */
	public static short getId( final Class object )
	{
		return classToIdMap.get(object);
	}

	/**
	 * Reverse lookup through idToClassMap. Ids that only the switch in read() knows, such as 0 and
	 * the token ids, are not in the map and also throw here.
	 */
	public static Class getClassFromId( final short type )
	{
		Class object = idToClassMap.get(type);
		if( object == null )
		{
			throw new IllegalArgumentException( "Unknown object of type " + type );
		}
		return object;
	}

	/**
	 * Writes one object: the class id, then the object's own payload. In XML mode both are wrapped
	 * in elements named after fieldName and the simple class name. Pair it with
	 * read(IWritable.DataIn, INode), which consumes the id first and then lets the chosen
	 * constructor read the payload.
	 */
	public static void write( IWritable.DataOut output, IWritable toWrite, String fieldName ) throws IOException
    {
        // 'Distinct' reference evaluations occur in here
        toWrite = output.replaceObject( toWrite );

        // A null object produces only the -1 id: no payload and, even in XML mode, no field
        // element, so the reader sees just the marker.
        if ( null == toWrite )
        {
            output.writeClassId( ID_NullIWritable );
        }
        else
        {
            // The id comes from getWritableClass() rather than getClass(), so the lookup uses
            // whatever class the object reports. The reader will then build that reported class
            // from the payload.
            Class toWriteClass = toWrite.getWritableClass();

            final Short id = classToIdMap.get(toWriteClass);
            // Failing here happens before any byte of this object is emitted, although earlier
            // objects in the same stream have already been written.
            if ( null == id )
            {
                throw new IOException( "Unknown IWritable implementation: "+toWrite.getClass().getName() );
            }

            // XML mode strips the package by cutting after the last '.': for example, a.b.HostData
            // becomes HostData. A nested class keeps its '$' part, so
            // FlatAggregateRecord.DummyAbstractNodeData becomes
            // FlatAggregateRecord$DummyAbstractNodeData. The class id is still written inside the
            // elements.
            if (output.toXML())
            {
                String className = toWriteClass.getName();
                int idx = className.lastIndexOf('.');
                className = className.substring(idx+1);
                output.writeElementStart(fieldName);
                output.writeElementStart(className);

                // The id must come before the payload in both modes, because read() needs it to
                // choose which constructor parses the bytes that follow.
                output.writeClassId(id.shortValue());
                toWrite.write(output);
                output.writeElementEnd(className);

                output.writeElementEnd(fieldName);
            }
            else
            {
                // Binary mode: the id followed directly by the object's fields, with no framing or
                // length. A reader that picks the wrong type for an id will misparse everything
                // after it.
                output.writeClassId(id.shortValue());
                toWrite.write( output );
            }
        }
    }

    /**
     * Implementation of the tokenizedReader interface to support recursive
     * writes (like trees and nested objects that refer to themselves)
     */
    private IWritingTokenizer tokenizer = new WritableTokenizer.Impl();

    /**
     * Construct a new, default WritableReader instance, with no internal
     * visitor mechanism
     *
     * @param writable the writable writable we're dealing with
     */
    public WritableReader(IWritable writable)
    {
        // A null visitor means enterNode writes every node of a tree and exitNode never asks for a
        // node to be removed.
        this(writable, null);
    }

    /**
     * Construct a new WritableReader instance with an optional visitor
     *
     * @param writable the writable writable we're dealing with
     * @param visitor the visitor to use
     */
    public WritableReader(IWritable writable, ITreeDataVisitor visitor)
    {
        this.writable = writable;
        this.visitor = visitor;
    }

    /**
     * @return the ongoing tokenizer, for the case of subclasses that define their own
     * tokenizers off the ITokenizedReader structure
     */
    public IWritingTokenizer getTokenizer()
    {
        return tokenizer;
    }

    /**
     * The base member writable that's held in this reader
     */
    private final IWritable writable;

    /**
     * If this reader represents a tree of objects, the visitor iterates
     * over the entire tree, deciding which subtrees to include in the
     * write.  The children of a node with shouldWrite() == false are
     * not traversed.
     */
    private final ITreeDataVisitor visitor;

    /**
     * If writable is a single instance, write it out. Otherwise, traverse the tree
     * and write out each node.
     *
     * @param output the stream to write to
     * @throws IOException if the write fails
     */
    public void write(IWritable.DataOut output) throws IOException
    {
        // Only an ITreeNode root takes the traversal path. Any other object, including null, goes
        // through the static write under the field name "writable".
        if ( writable instanceof ITreeNode)
        {
            ITreeNode node = (ITreeNode) writable;
            // Cleared at the start so that a failure left over from an earlier write on this
            // instance is not thrown again.
            traversalException = null;
            // Kept in a field because enterNode is a traverser callback with no stream parameter;
            // it is cleared again right after the traversal.
            this.output = output;
            
            //  Write the marker that tells the reader a traversed tree follows
            output.writeClassId((short) 0);
            
            //  Write our writable version
            output.writeVersion();
            
            // The TreeTraversal instance is not kept. Nodes reach the stream only through this
            // object's callbacks, which is why enterNode records an IOException in
            // traversalException and returns CANCEL instead of throwing it.
            new TreeTraversal(node, this);
        
            // The field is reset before the saved failure is rethrown, so this reader stops
            // referring to the stream whether or not the traversal failed.
            this.output = null;
            // Surfaces the first IOException from enterNode only after the traversal has stopped.
            // Nodes written before the failure remain in the stream.
            if (null != traversalException)
            {
                throw traversalException;
            }
        }
        else
        {
            // Single-object path: the class id and payload, with no tree marker and no child
            // counts.
            write( output, writable, "writable" );
        }
    }

    /**
     * The top-level stream to write data out to
     */
    private IWritable.DataOut output;
    /**
     * Holds the IOException caught in enterNode, since that callback returns a Level and cannot
     * throw a checked exception. write(DataOut) resets it beforehand and throws it afterwards.
     */
    private IOException traversalException;

    /**
     * Count the number of nodes that were written during the traversal.
     *
     * If the traversal was performed with a visitor, not all nodes will be
     * written, so this will be less than actually traversed
     */
    private int treeNodesWritten = 0;

    /**
     * Read in a collection of IWritables
     *
     * @param input      the stream to read from
     * @param into  the collection to fill
     * @param node the node passed on to each read
     * @param <T> the class of the nodes returned in the Collection
     * @throws IOException if the read or write fails
     */
    public static <T extends IWritable> void readCollection( IWritable.DataIn input, Collection<T> into, INode<T> node) throws IOException
    {
        // A negative count makes the loop run zero times and leaves the collection unchanged. It
        // is not treated as null the way the array readers treat it.
        int count = input.readInt();
        for (int i=0;i<count;i++)
        {
            // Each element goes through the full read(), so it may be null (written as -1), a
            // token, or a whole traversed tree. The cast is unchecked, so a mismatched type only
            // fails later where the element is used.
            @SuppressWarnings("unchecked")
			T t = (T) read( input, node );
            // Null elements are added as they are, so the target collection must accept null. With
            // a Set, duplicates collapse and the final size can be smaller than count.
            into.add( t );
        }
    }

    /**
     * Write a collection of IWritables
     *
     * @param output the stream to write to
     * @param from  the collection to write
     * @throws IOException if the read or write fails
     */
    public static void writeCollection( IWritable.DataOut output, Collection<? extends IWritable> from ) throws IOException
    {
        // The size is written before iterating, so the reader's readCollection loop depends on the
        // iterator yielding exactly this many elements.
        int count = from.size();
        output.writeInt( count, "size" );

        for (IWritable iw: from)
        {
            // Guards the size prefix against a collection whose iterator yields more items than
            // size() reported. For example, size 3 with 4 items counts down 2, 1, 0, -1 and throws
            // on the fourth, after three entries are already in the stream.
            if (--count<0) throw new IllegalStateException();
            // Each element is written with its own class id, so a collection may mix registered
            // types and nulls.
            write(output, iw, "entry");
        }
        // The opposite case: fewer items than size() reported would leave the reader expecting
        // more, so it throws once iteration ends short.
        if (count!=0) throw new IllegalStateException();
    }

    public static long[] readLongArray( IWritable.DataIn input) throws IOException
    {
        // A negative count is the null marker that writeLongArray emits, and -1 decodes back to
        // null. A count of 0 yields an empty array, not null.
        int count = input.readInt();
        if (count<0) return null;
        // The first allocation is capped at 1024, so a large count costs memory only as elements
        // actually arrive. Any count of 1024 or less gets an exactly sized array straight away.
        long[] to = new long[Math.min(count, 1024)];
        for (int i=0;i<count;i++)
        {
            // Grows only when the buffer is full. It doubles each time but never exceeds count, so
            // the final array length always equals count; for example, 3000 grows 1024, 2048, then
            // min(3000, 4096) = 3000.
            if (i == to.length)
            {
                // The doubling is computed in long so that 2 * length cannot overflow int, and the
                // cast back is safe because the result is capped by count, which is an int.
                to = Arrays.copyOf(to, (int) Math.min((long) count, 2L * to.length));
            }
            to[i] = input.readLong();
        }
        return to;
    }

    public static void writeLongArray( IWritable.DataOut output, long[] from) throws IOException
    {
        // Null is encoded as size -1 with no values, which readLongArray turns back into null.
        if (from==null)
        {
            output.writeInt(-1, "size");
            return;
        }
        // The length is written first and each value follows under the element name "value". Empty
        // arrays write only the size 0.
        int count = from.length;
        output.writeInt( count, "size" );

        for (long aFrom : from)
        {
            output.writeLong( aFrom, "value" );
        }
    }

    public static List<Long> readLongList( IWritable.DataIn input) throws IOException
    {
        // Same encoding as readLongArray: a negative size returns null and 0 returns an empty
        // list.
        int count = input.readInt();
        if (count<0) return null;
        // Only the initial capacity is capped at 1024. The ArrayList grows by itself as values are
        // read, so larger counts still produce every element.
        ArrayList<Long> to = new ArrayList<Long>(Math.min(count, 1024));
        for (int i=0;i<count;i++)
        {
            to.add( input.readLong() );
        }
        return to;
    }

    public static void writeLongList( IWritable.DataOut output, List<Long> from) throws IOException
    {
        // Null is written as size -1 so readLongList returns null rather than an empty list.
        if (from==null)
        {
            output.writeInt(-1, "size");
            return;
        }
        // Writes the size, then one "value" per element, which is the same layout as
        // writeLongArray. Either reader can decode the other's output.
        int count = from.size();
        output.writeInt( count, "size" );

        for (Long aFrom : from)
        {
            output.writeLong( aFrom, "value" );
        }
    }

    public static int[] readIntArray( IWritable.DataIn input) throws IOException
    {
        // Int counterpart of readLongArray: negative size means null, and 0 means an empty array.
        int count = input.readInt();
        if (count<0) return null;
        // The capped first allocation and the growth below follow the same rules as readLongArray,
        // so the returned length always equals count.
        int[] to = new int[Math.min(count, 1024)];
        for (int i=0;i<count;i++)
        {
            if (i == to.length)
            {
                // Long arithmetic keeps the doubled size from overflowing before it is capped at
                // count.
                to = Arrays.copyOf(to, (int) Math.min((long) count, 2L * to.length));
            }
            to[i] = input.readInt();
        }
        return to;
    }

    public static void writeIntArray( IWritable.DataOut output, int[] from) throws IOException
    {
        // Null becomes size -1 with no values, which readIntArray decodes back to null.
        if (from==null)
        {
            output.writeInt(-1, "size");
            return;
        }
        // Size first, then each int under "value". This is the layout readIntArray expects.
        int count = from.length;
        output.writeInt( count, "size" );

        for (int aFrom : from)
        {
            output.writeInt( aFrom, "value" );
        }
    }

    /**
     * Every class written through the static write must be registered here, or write throws
     * IOException. Reading additionally needs a case in the switch of read(), because the
     * id-to-class map built below is not used to build objects.
     */
    static
	{
		// The constant names do not always match the class they are paired with (for example
		// GranularityData uses ID_GranularityTemplate and TrendSummaryQueryResult uses
		// ID_SummaryQueryResult); the pairing written here is what goes on the wire.
		classToIdMap.put(AggregateRecord.class, ID_AggregateRecord);
		classToIdMap.put(AggregateTreeNode.class, ID_AggregateTreeNode);
		classToIdMap.put(Metric.class, ID_Metric);
		classToIdMap.put(FragmentData.class, ID_FragmentData);
		classToIdMap.put(Record.class, ID_Record);
		classToIdMap.put(GroupBy.class, ID_GroupBy);
		classToIdMap.put(LayerData.class, ID_LayerData);
		classToIdMap.put(MethodData.class, ID_MethodData);
		classToIdMap.put(ProbeData.class, ID_ProbeData);
		classToIdMap.put(TxnData.class, ID_TxnData);
		classToIdMap.put(SummaryTrendRecordImpl.class, ID_SummaryTrendRecord);
		classToIdMap.put(RemoteMethodData.class, ID_RemoteMethodData);
		classToIdMap.put(TimedRecord.class, ID_TimedRecord);
		classToIdMap.put(AggregateTimedRecord.class, ID_AggregateTimedRecord);
		classToIdMap.put(AggregateMetricRecord.class, ID_AggregateMetricRecord);
		classToIdMap.put(MetricTrendRecord.class, ID_MetricTrendRecord);
		classToIdMap.put(MetricData.class, ID_MetricData);
		classToIdMap.put(HostData.class, ID_HostData);
		classToIdMap.put(TrendQuery.class, ID_TrendQuery);
		classToIdMap.put(TrendQueryResult.class, ID_TrendQueryResult );
		classToIdMap.put(SummaryQuery.class, ID_SummaryQuery );
		classToIdMap.put(TrendSummaryQueryResult.class, ID_SummaryQueryResult );
		classToIdMap.put(HasDataQuery.class, ID_HasDataQuery );
		classToIdMap.put(HasDataQueryResult.class, ID_HasDataQueryResult );
		classToIdMap.put(DeleteGroupByQuery.class, ID_DeleteGroupByQuery );
		classToIdMap.put(DeleteGroupByQueryResult.class, ID_DeleteGroupByQueryResult );
		classToIdMap.put(GranularitiesQuery.class, ID_GranularitiesQuery );
		classToIdMap.put(GranularitiesQueryResult.class, ID_GranularitiesQueryResult );
		classToIdMap.put(InstanceTreeQuery.class, ID_InstanceTreeQuery );
		classToIdMap.put(InstanceTreeQueryResult.class, ID_InstanceTreeQueryResult );
		classToIdMap.put(TreeNodeQuery.class, ID_TreeNodeQuery );
		classToIdMap.put(TreeNodeQueryResult.class, ID_TreeNodeQueryResult );
		classToIdMap.put(RecordQuery.class, ID_RecordQuery );
		classToIdMap.put(RecordQueryResult.class, ID_RecordQueryResult );
		classToIdMap.put( QueryError.class, ID_QueryError );
		classToIdMap.put( TrendImpl.class, ID_Trend );
		classToIdMap.put( SummaryImpl.class, ID_SummaryImpl );
		classToIdMap.put( TimedSummaryImpl.class, ID_TimedTrendSummary );
		classToIdMap.put(FlatAggregateRecord.class, ID_FlatAggregateRecord);
		// A nested class is registered separately under its own id. The lookup uses the exact
		// class, so the enclosing class's id does not cover it.
		classToIdMap.put(FlatAggregateRecord.DummyAbstractNodeData.class, ID_DummyAbstractNodeData);
		classToIdMap.put(BucketedAggregateTreeNode.class, ID_BucketedAggregateTreeNode );
		classToIdMap.put(GranularityData.class, ID_GranularityTemplate );
		classToIdMap.put( QueryTimeRange.class, ID_QueryTimeRange );
		classToIdMap.put( OnlineCacheData.class, ID_OnlineCacheData );
		classToIdMap.put( ProbeDataQuery.class, ID_ProbeDataQuery );
		classToIdMap.put( NodeDataQuery.class, ID_NodeDataQuery );
		classToIdMap.put( NodeDataQueryResult.class, ID_NodeDataQueryResult );
		classToIdMap.put( FlatTimedAggregateRecord.class, ID_FlatTimedAggregateRecord );
		classToIdMap.put( FlatMetricAggregateRecord.class, ID_FlatMetricAggregateRecord );
		classToIdMap.put( MultipleRecordSummary.class, ID_MultipleRecordSummary );
		classToIdMap.put( ProbeGroupData.class, ID_ProbeGroupData );
		classToIdMap.put( ChildSummaryRecord.class, ID_ChildSummaryRecord );
		classToIdMap.put( TreeSummaryImpl.class, ID_TreeSummary );
		classToIdMap.put( InstanceTreeNode.class, ID_InstanceTreeNode );
		classToIdMap.put( TreeData.class, ID_TreeData);
		classToIdMap.put( StatusRecord.class, ID_StatusRecord );
		classToIdMap.put( MetricStatusRecord.class, ID_MetricStatusRecord );
		classToIdMap.put( SetThresholdQuery.class, ID_SetThresholdQuery );
		classToIdMap.put( EmptyQueryResult.class, ID_EmptyQueryResult );
		classToIdMap.put( GenericQueryResult.class, ID_GenericQueryResult );
		classToIdMap.put( TxnInstanceAggregateTimedRecord.class, ID_TxnInstanceAggregateTimedRecord );
		classToIdMap.put( RemoteInstanceTreeNode.class, ID_RemoteInstanceTreeNode );
		classToIdMap.put( NodeIdentifier.class, ID_NodeIdentifier );
		classToIdMap.put( NodeDataPathKey.class, ID_NodeDataPathKey );
		classToIdMap.put( CheckAccessQuery.class, ID_CheckAccessQuery );
		classToIdMap.put( SetThresholdQueryResult.class, ID_SetThresholdQueryResult );
		classToIdMap.put( BucketData.class, ID_BucketData );
		classToIdMap.put( WebServiceData.class, ID_WebServiceData );
		classToIdMap.put( R3ServerRequestData.class, ID_R3ServerRequest );
		classToIdMap.put( OutboundProbeArcData.class, ID_OutboundProbeArcData );
		classToIdMap.put( FragmentArcData.class, ID_FragmentArcData);
	    classToIdMap.put( ProbeTrendRecord.class, ID_ProbeTrendRecord);
	    classToIdMap.put( ProbeTimedRecord.class, ID_ProbeTimedRecord);
	    classToIdMap.put( InboundProbeArcData.class, ID_InboundProbeArcData );
	    classToIdMap.put( InstanceTreeRecord.class, ID_InstanceTreeRecord );
	    classToIdMap.put( SyntheticLevel.class, ID_SyntheticLevel );
	    classToIdMap.put( IndexData.class, ID_IndexData );
	    classToIdMap.put( SqlStatementData.class, ID_SqlStatementData );
	    classToIdMap.put( MetricSummaryImpl.class, ID_MetricSummaryImpl );
	    classToIdMap.put( TimeRangeRecord.class, ID_TimeRangeRecord );
	    classToIdMap.put( AggregateListNode.class, ID_AggregateListNode );
	    classToIdMap.put( TxnInstanceData.class, ID_TxnInstanceData );
	    classToIdMap.put( ProbeConfigQuery.class, ID_ProbeConfigQuery );
	    classToIdMap.put( ProbeConfigQueryResult.class, ID_ProbeConfigQueryResult );
	    classToIdMap.put( MultipleQueryResult.class, ID_MultipleQueryResult );
	    classToIdMap.put( ProbeGroupOutboundArcData.class, ID_ProbeGroupOutboundArcData );
	    classToIdMap.put( TopN.class, ID_TopN );
		classToIdMap.put( AppData.class, ID_AppData );
		classToIdMap.put( AppContentsData.class, ID_AppContentsData );
		classToIdMap.put( ProbeGroupOutboundArcFragmentData.class, ID_ProbeGroupOutboundArcFragmentData);
        classToIdMap.put( ContentsStatusRecord.class, ID_ContentsStatusRecord);
        classToIdMap.put( PortletData.class, ID_PortletData);
        classToIdMap.put( MQQueueData.class, ID_MQQueueData);
        classToIdMap.put( MQChannelData.class, ID_MQChannelData);
        
        classToIdMap.put( SetInfoQueryResult.class, ID_SetInfoQueryResult);
		// CodeResourceData travels as ID_ResourceData, and read() builds a CodeResourceData for
		// that id, so both sides agree despite the differing names.
		classToIdMap.put( CodeResourceData.class, ID_ResourceData);
		classToIdMap.put( CollectionData.class, ID_CollectionData);
		classToIdMap.put( AppContentsQuery.class, ID_AppContentsQuery);
		classToIdMap.put( AppContentsQueryResult.class, ID_AppContentsQueryResult);
		classToIdMap.put( AppMetricsData.class, ID_AppMetricsData);
		classToIdMap.put( ServiceData.class, ID_ServiceData );
		classToIdMap.put( WSServiceData.class, ID_WSServiceData );
		classToIdMap.put( ServiceArcData.class, ID_ServiceArcData );
		classToIdMap.put( InboundWSServiceArcData.class, ID_InboundWSServiceArcData );
		classToIdMap.put( OutboundWSServiceArcData.class, ID_OutboundWSServiceArcData );
		classToIdMap.put( MonitorData.class, ID_MonitorData );
		classToIdMap.put( ContributedStatusRecord.class, ID_ContributedStatusRecord);

		classToIdMap.put( SetAlertRuleQuery.class, ID_SetAlertQuery);
		classToIdMap.put( SetAlertRuleQueryResult.class, ID_SetAlertQueryResult);
		classToIdMap.put( AppCriticMetricTrendRecord.class, ID_AppCriticMetricTrendRecord);

		classToIdMap.put( SupposedInstanceTreeNode.class, ID_SupposedInstanceTreeNode);
        classToIdMap.put(SampledMethodData.class, ID_SampledMethodData);
		classToIdMap.put( BizTxnData.class, ID_BizTxnData);
		classToIdMap.put( BizTxnPathData.class, ID_BizTxnPathData);
		classToIdMap.put( InboundFragmentArcData.class, ID_InboundFragmentArcData);

		classToIdMap.put( CollectionLeakData.class, ID_CollectionLeakData);
		// CallProfileRule is paired with ID_CallProfileRuleEvaluator, and read() constructs a
		// CallProfileRule for it.
		classToIdMap.put( CallProfileRule.class, ID_CallProfileRuleEvaluator);
		classToIdMap.put(VMwareHostData.class, ID_VMwareHostData);
		classToIdMap.put(VMwareGuestData.class, ID_VMwareGuestData);
        classToIdMap.put( DeleteAlertRuleQueryResult.class, ID_DeleteAlertRuleQueryResult);

        classToIdMap.put( MQTopicData.class, ID_MQTopicData);
        classToIdMap.put( SearchQuery.class, ID_SearchQuery);
        classToIdMap.put( SearchQueryResult.class, ID_SearchQueryResult);

        classToIdMap.put( HostSearchResult.class, ID_HostSearchResult);
        classToIdMap.put( ProbeSearchResult.class, ID_ProbeSearchResult);
        classToIdMap.put( TransactionSearchResult.class, ID_TransactionSearchResult);
        classToIdMap.put( BznTransactionSearchResult.class, ID_BznTransactionSearchResult);
        classToIdMap.put( ApplicationSearchResult.class, ID_ApplicationSearchResult);
        classToIdMap.put( ServerRequestSearchResult.class, ID_ServerRequestSearchResult);
		// ClientMonitorData is sent under ID_ClientData, and the matching case in read() builds a
		// ClientMonitorData.
		classToIdMap.put( ClientMonitorData.class, ID_ClientData);
		
		classToIdMap.put(ThreadStateData.class,ID_ThreadStateData);
		
		classToIdMap.put( ExportTrendImpl.class, ID_ExportTrendData);
		classToIdMap.put( ProbeInfo.class, ID_ProbeInfo);
		// Builds the inverse map only after every entry above has been added. Any class registered
		// later, outside this block, would be missing from idToClassMap.
		for ( Map.Entry<Class,Short> entry : classToIdMap.entrySet() )
		{
			idToClassMap.put( entry.getValue(), entry.getKey() );
		}
	}

    /**
     * A stack structure to keep track of which trees have open
     * child trees, and which subtrees have yet to be traversed
     */
    private static class TraversedNodeReader
    {
        /**
         * The frame to return to once this node's children are used up. It is null for the root,
         * and reaching it ends the loop in readTraversed.
         */
        final TraversedNodeReader parent;
        /**
         * The already-read node that the next children are attached to through addChildNode.
         */
        final INode node;
        /**
         * The number of child slots still to be read for this node. Each slot is decremented when
         * it is read, including slots that arrive as null because enterNode pruned them.
         */
        int children;
        public TraversedNodeReader(TraversedNodeReader parent, INode node, int children)
        {
            this.parent = parent;
            this.node = node;
            this.children = children;
        }
    }

    /**
     * Begins a read of a graph of IWritables
     * @return the top-most writable in the graph
     * @param input the stream
     * @param aNode the node to consider the root
     * @throws IOException if the read fails
     */
    private static IWritable readTraversed(IWritable.DataIn input, INode aNode) throws IOException
    {
        // The version byte is read and discarded without being checked, so streams of any tree
        // version are parsed the same way.
        input.readByte(); //  skip the tree version
        
        TraversedNodeReader current = null;
        // The root is read through the full read(), so it could itself be a token. Anything that
        // is not an INode makes this cast throw ClassCastException.
        INode node = (INode) read(input, aNode);
        // A null root, which is what a pruned root is written as, is returned as null and no child
        // count is read after it, since enterNode writes none for pruned nodes.
        if (null!=node)
        {
            int childCount = input.readInt();
            // A node with no children gets no frame. For a root with zero children the loop below
            // never runs.
            if (childCount>0)
            {
                current = new TraversedNodeReader(null, node, childCount);
            }
        }

        // An explicit stack of frames replaces recursion, so very deep trees do not use Java
        // call-stack depth. Trace for a root with children A (having child C) and B: the stream is
        // root,2 A,1 C,0 B,0. Read A and push A(1); read C, no push; A exhausted, pop to root(1);
        // read B; root exhausted, pop to null.
        while (null!=current)
        {
            // An exhausted frame is popped without reading anything, and the loop then continues
            // with the parent's remaining slots.
            if (current.children<=0)
            {
                current = current.parent;
                continue;
            }

            // Children arrive depth-first, in the order enterNode wrote them. Each read consumes
            // one slot of the current frame, whether the child turns out to be a node or a pruned
            // null.
            INode child = (INode) read(input, aNode);
            current.children--;
            // A pruned child (null) is neither attached nor followed by a child count, which
            // matches enterNode writing only the -1 marker in that case.
            if (null != child)
            {
                // The child is attached to its parent before its own children are read, and it
                // gets a frame only if it reported more than zero children.
                current.node.addChildNode(child);
                int childCount = input.readInt();
                if (childCount>0)
                {
                    current = new TraversedNodeReader(current, child, childCount);
                }
            }
        }
        
        // The root carries the whole rebuilt tree through the addChildNode calls made above.
        return node;
    }
 
    /**
     * Read in the next object from the stream. If the object is a ITreeData object,
     * read in the entire tree and return the root of the tree.
     *
     * @param input the stream to read from
     * @return the object read in
     * @throws IOException if the read fails
     */
    public static IWritable read(DataInput input, NodeDataFactory factory, INode node) throws IOException
    {
        // Wraps the raw DataInput in a new DataIn.Impl carrying the given factory, which read()
        // later uses to intern INodeData results.
        return read(new IWritable.DataIn.Impl(input, factory, 0L), node );
    }
    /**
     * Read in the next object from the stream. Repair missing data rows when applicable
     *
     * @param input the stream to read from
     * @return the object read in
     * @throws IOException if the read fails
     */
    public static IWritable readAndRepair(IWritable.DataIn input, INode node) throws IOException
    {
        // In the switch below, doRepair only changes how ProbeData is constructed. Objects that
        // payload constructors read themselves are not reached by this flag.
        return read(input,node,true);
    }

    /**
     * Convenience method for reading in an object of unknown
     * type. NOTE: This should only be called when the object being read in
     * was written using IWritableReader.write.
     *
     * @return the object read in
     * @param input the stream to read from
     * @throws IOException if the read fails
     */
    public static IWritable read( IWritable.DataIn input, INode node ) throws IOException
    {
        // Plain read with repair turned off. Most nested reads, such as readCollection and
        // readTraversed, come through this overload.
        return read(input,node,false);
    }

    /**
     * Convenience method for reading in an object of unknown
     * type. NOTE: This should only be called when the object being read in
     * was written using IWritableReader.write.
     *
     * @return the object read in
     * @param input the stream to read from
     * @throws IOException if the read fails
     */
    public static IWritable read( IWritable.DataIn input, INode node, boolean doRepair ) throws IOException
    {
        // The id is always read first. For ids 0, 2, 3 and negatives the method returns early, so
        // those results skip the interning step at the end.
        short type = input.readShort();

        // Any negative id, not only -1, yields null, and no payload bytes are consumed after it.
        if ( type<0 )
        {
            return null;
        }

        IWritable object;

        switch( type )
        {
            case ID_WritableReader:
            {
                return readTraversed(input, node);
            }
			// Special case - indicates a token for an object
			// seen previously in the stream
            case ID_WritableToken:
			case ID_WritableTokenAndWritable:
            {
                // The tokenizer is created on first use and stored on the input, so every later
                // token in the same stream is resolved against the same reader state.
                ITokenizedReader reader = input.getTokenizer();
                if (null==reader)
                {
                    reader = new WritableTokenizer.Reader();
                    input.setTokenizer(reader);
                }

                // The tokenizer gets the id so it can tell a bare token from a token followed by
                // its object. Its result is returned directly without interning.
                return reader.read(input, type);
            }
			case ID_AggregateRecord:
            {
                // Record-style types receive the node passed to read() as context. Most other
                // types are built from the input alone.
                object = new AggregateRecord( input, node);
                break;
            }
			case ID_AggregateTreeNode:
            {
                object = new AggregateTreeNode( input );
                break;
            }
			case ID_Metric:
            {
                // Built through a static factory rather than a constructor. Whatever the factory
                // returns still goes through the INodeData interning check at the end.
                object = Metric.getMetric( input );
                break;
            }
			case ID_FragmentData:
            {
                object = new FragmentData( input );
                break;
            }
			case ID_Record:
            {
                object = new Record( input, node );
                break;

            }
			case ID_GroupBy:
            {
                object = new GroupBy( input );
                break;

            }
            case ID_LayerData:
            {
                object = new LayerData( input ); 
                break;
            }
			case ID_MethodData:
            {
                object = new MethodData( input );
                break;
            }
			case ID_ProbeData:
            {
                // This is the one place in the switch where doRepair changes construction:
                // ProbeData gets the two-argument constructor with repair enabled.
                if (doRepair) {
                    object = new ProbeData( input, true );
                } else {
                    object = new ProbeData(input);
                }
                break;
            }
			case ID_TxnData:
            {
                object = new TxnData( input );
                break;
            }
			case ID_SummaryTrendRecord:
            {
                object = new SummaryTrendRecordImpl( input, node );
                break;
            }
			case ID_RemoteMethodData:
            {
                object = new RemoteMethodData( input );
                break;
            }
			case ID_TimedRecord:
            {
                object = new TimedRecord( input, node );
                break;
            }
			case ID_AggregateTimedRecord:
            {
                object = new AggregateTimedRecord( input, node );
                break;
            }
			case ID_AggregateMetricRecord:
            {
                object = new AggregateMetricRecord( input, node );
                break;
            }
			case ID_MetricTrendRecord:
            {
                object = new MetricTrendRecord( input, node );
                break;
            }
			case ID_MetricData:
            {
                object = new MetricData( input );
                break;
            }
			case ID_HostData:
            {
                object = new HostData( input );
                break;
            }
			case ID_TrendQuery:
            {
                object = new TrendQuery( input );
                break;
            }
			case ID_TrendQueryResult:
            {
                object = new TrendQueryResult( input );
                break;
            }
			case ID_SummaryQuery:
            {
                object = new SummaryQuery( input );
                break;
            }
			case ID_SummaryQueryResult:
            {
                object = new TrendSummaryQueryResult( input );
                break;
            }
			case ID_HasDataQuery:
            {
                object = new HasDataQuery( input );
                break;
            }
			case ID_HasDataQueryResult:
            {
                object = new HasDataQueryResult( input );
                break;
            }
			case ID_DeleteGroupByQuery:
            {
                object = new DeleteGroupByQuery( input );
                break;
            }
			case ID_DeleteGroupByQueryResult:
            {
                object = new DeleteGroupByQueryResult( input );
                break;
            }
			case ID_GranularitiesQuery:
            {
                object = new GranularitiesQuery( input );
                break;
            }
			case ID_GranularitiesQueryResult:
            {
                object = new GranularitiesQueryResult( input );
                break;
            }
			case ID_InstanceTreeQuery:
            {
                object = new InstanceTreeQuery( input );
                break;
            }
			case ID_InstanceTreeQueryResult:
            {
                object = new InstanceTreeQueryResult( input );
                break;
            }
			case ID_TreeNodeQuery:
            {
                object = new TreeNodeQuery( input );
                break;
            }
			case ID_TreeNodeQueryResult:
            {
                object = new TreeNodeQueryResult( input );
                break;
            }
			case ID_RecordQuery:
            {
                object = new RecordQuery( input );
                break;
            }
			case ID_RecordQueryResult:
            {
                object = new RecordQueryResult( input );
                break;
            }
			case ID_QueryError:
            {
                object = new QueryError( input );
                break;
            }
			case ID_Trend:
            {
                object = new TrendImpl( input );
                break;
            }
			case ID_SummaryImpl:
            {
                object = new SummaryImpl( input );
                break;
            }
			case ID_TimedTrendSummary:
            {
                object = new TimedSummaryImpl( input );
                break;
            }
			case ID_FlatAggregateRecord:
            {
                object = new FlatAggregateRecord( input );
                break;
            }
			case ID_DummyAbstractNodeData:
            {
                object = new FlatAggregateRecord.DummyAbstractNodeData( input );
                break;
            }
			case ID_BucketedAggregateTreeNode:
            {
                object = new BucketedAggregateTreeNode( input );
                break;
            }
			case ID_GranularityTemplate:
            {
                object = new GranularityData( input );
                break;
            }
			case ID_QueryTimeRange:
            {
                object = new QueryTimeRange( input );
                break;
            }
			case ID_OnlineCacheData:
            {
                object = new OnlineCacheData( input );
                break;
            }
            case ID_ProbeDataQuery:
            {
                object = new ProbeDataQuery( input );
                break;
            }
            case ID_NodeDataQuery:
            {
                object = new NodeDataQuery( input );
                break;
            }
            case ID_NodeDataQueryResult:
            {
                object = new NodeDataQueryResult( input );
                break;
            }
            case ID_FlatTimedAggregateRecord:
            {
                object = new FlatTimedAggregateRecord( input );
                break;
            }
            case ID_FlatMetricAggregateRecord:
            {
                object = new FlatMetricAggregateRecord( input );
                break;
            }
            case ID_MultipleRecordSummary:
            {
            	object = new MultipleRecordSummary( input );
            	break;
            }
            /*ChildSummaryRecord Read is unsupported*/
            case ID_ProbeGroupData:
            {
            	object = new ProbeGroupData( input );
            	break;
            }
            case ID_TreeSummary:
            {
                object = new TreeSummaryImpl( input );
                break;
            }
            case ID_InstanceTreeNode:
            {
                object = new InstanceTreeNode( input );
                break;
            }
            case ID_TreeData:
            {
                object = new TreeData(input);
                break;
            }
            case ID_StatusRecord :
            {
                object = new StatusRecord(input, node);
                break;
            }
            case ID_MetricStatusRecord :
            {
                object = new MetricStatusRecord(input, node);
                break;
            }
            case ID_SetThresholdQuery:
            {
                object = new SetThresholdQuery(input);
                break;
            }
            case ID_EmptyQueryResult:
            {
                object = new EmptyQueryResult(input);
                break;
            }
            case ID_TxnInstanceAggregateTimedRecord:
            {
                object = new TxnInstanceAggregateTimedRecord( input, node );
                break;
            }
            case ID_RemoteInstanceTreeNode:
            {
                object = new RemoteInstanceTreeNode( input );
                break;
            }
            case ID_NodeDataPathKey:
            {
                object = new NodeDataPathKey( input );
                break;
            }
            case ID_CheckAccessQuery:
            {
                object = new CheckAccessQuery( input );
                break;
            }
            case ID_SetThresholdQueryResult:
            {
                object = new SetThresholdQueryResult( input );
                break;
            }
            case ID_WebServiceData:
            {
                object = new WebServiceData(input);
                break;
            }
            case ID_R3ServerRequest:
            {
                object = new R3ServerRequestData(input);
                break;
            }
            case ID_OutboundProbeArcData:
            {
                object = new OutboundProbeArcData(input);
                break;
            }
            case ID_FragmentArcData:
            {
                object = new FragmentArcData(input);
                break;
            }
            case ID_ProbeTrendRecord:
            {
                object = new ProbeTrendRecord(input,node);
                break;
            }
            case ID_ProbeTimedRecord:
            {
                object = new ProbeTimedRecord(input,node);
                break;
            }
            case ID_InboundProbeArcData:
            {
                object = new InboundProbeArcData(input);
                break;
            }
            case ID_InstanceTreeRecord :
            {
                object = new InstanceTreeRecord(input, node);
                break;
            }
            case ID_SyntheticLevel:
            {
                object = new SyntheticLevel( input );
                break;
            }
            case ID_IndexData:
            {
                object = new IndexData( input );
                break;
            }
            case ID_SqlStatementData:
            {
                object = new SqlStatementData( input );
                break;
            }
            case ID_MetricSummaryImpl:
            {
                object = new MetricSummaryImpl( input );
                break;
            }
            case ID_TimeRangeRecord:
            {
                object = new TimeRangeRecord(input,node);
                break;
            }
            case ID_AggregateListNode:
            {
                object = new AggregateListNode( input );
                break;
            }

            case ID_TxnInstanceData:
            {
                object = new TxnInstanceData(input);
                break;
            }
            case ID_ProbeConfigQuery:
            {
                object = new ProbeConfigQuery(input);
                break;
            }
            case ID_ProbeConfigQueryResult:
            {
                object = new ProbeConfigQueryResult(input);
                break;
            }
            case ID_MultipleQueryResult:
            {
                object = new MultipleQueryResult(input);
                break;
            }
            case ID_ProbeGroupOutboundArcData:
            {
                object = new ProbeGroupOutboundArcData(input);
                break;
            }
            case ID_TopN:
            {
                // TopN is created by its own static factory reading from the input, rather than by
                // a constructor call.
                object = TopN.createTopN(input);
                break;
            }
            case ID_AppData:
            {
                object = new AppData(input);
                break;
            }
            case ID_AppContentsData:
            {
                object = new AppContentsData(input);
                break;
            }
			case ID_ProbeGroupOutboundArcFragmentData :
			{
				object = new ProbeGroupOutboundArcFragmentData(input);
				break;
			}
			case ID_ContentsStatusRecord :
			{
				object = new ContentsStatusRecord(input, node);
				break;
			}
            case ID_PortletData:
            {
                object = new PortletData(input);
                break;
            }
            case ID_MQQueueData:
            {
                object = new MQQueueData(input);
                break;
            }
            case ID_MQChannelData:
            {
                object = new MQChannelData(input);
                break;
            }
            
            case ID_SetInfoQueryResult:
            {
                object = new SetInfoQueryResult(input);
                break;
            }
			case ID_ResourceData:
			{
				object = new CodeResourceData(input);
				break;
			}
			case ID_CollectionData:
			{
				object = new CollectionData(input);
				break;
			}
			case ID_AppContentsQuery:
			{
				object = new AppContentsQuery(input);
				break;
			}
			case ID_AppContentsQueryResult:
			{
				object = new AppContentsQueryResult(input);
				break;
			}
			case ID_AppMetricsData:
			{
				object = new AppMetricsData(input);
				break;
			}
			case ID_ServiceData:
			{
				object = new ServiceData(input);
				break;
			}
			case ID_WSServiceData:
			{
				object = new WSServiceData( input );
				break;
			}
			case ID_ServiceArcData:
			{
				object = new ServiceArcData( input );
				break;
			}
			case ID_InboundWSServiceArcData:
			{
				object = new InboundWSServiceArcData( input );
				break;
			}
			case ID_OutboundWSServiceArcData:
			{
				object = new OutboundWSServiceArcData( input );
				break;
			}
			case ID_MonitorData:
			{
				object = new MonitorData( input );
				break;
			}
			case ID_ContributedStatusRecord :
			{
				object = new ContributedStatusRecord(input, node);
				break;
			}
			case ID_SetAlertQueryResult :
            {
                object = new SetAlertRuleQueryResult(input);
                break;
            }
			case ID_SetAlertQuery :
			{
				object = new SetAlertRuleQuery(input);
				break;
			}
			case ID_AppCriticMetricTrendRecord :
			{
				object = new AppCriticMetricTrendRecord();
				break;
			}
			case ID_SupposedInstanceTreeNode :
			{
				object = new SupposedInstanceTreeNode(input);
				break;
			}
            case ID_SampledMethodData :
                {
                    object = new SampledMethodData(input);
                    break;
                }
			case ID_BizTxnData :
			{
				object = new BizTxnData(input);
				break;
			}
			case ID_BizTxnPathData :
			{
				object = new BizTxnPathData(input);
				break;
			}
			case ID_InboundFragmentArcData :
			{
				object = new InboundFragmentArcData(input);
				break;
			}
			case ID_CollectionLeakData :
			{
				object = new CollectionLeakData(input);
				break;
			}
			case ID_CallProfileRuleEvaluator :
			{
				object = new CallProfileRule(input);
				break;
			}
			case ID_VMwareHostData :
			{
				object = new VMwareHostData(input);
				break;
			}
			case ID_VMwareGuestData :
			{
				object = new VMwareGuestData(input);
				break;
			}
            case ID_DeleteAlertRuleQueryResult:
            {
                object = new DeleteAlertRuleQueryResult(input);
                break;
            }
            	case ID_MQTopicData:
            	{
            		object = new MQTopicData(input);
            		break;
            	}
            case ID_SearchQuery:
            {
                object = new SearchQuery( input);
                break;
            }
            case ID_SearchQueryResult:
            {
                object = new SearchQueryResult( input );
                break;
            }
            case ID_HostSearchResult:
            {
                object = new HostSearchResult( input );
                break;
            }
            case ID_ProbeSearchResult:
            {
                object = new ProbeSearchResult( input );
                break;
            }
            case ID_TransactionSearchResult:
            {
                object = new TransactionSearchResult( input );
                break;
            }
            case ID_BznTransactionSearchResult:
            {
                object = new BznTransactionSearchResult( input );
                break;
            }
            case ID_ApplicationSearchResult:
            {
                object = new ApplicationSearchResult( input );
                break;
            }
            case ID_ServerRequestSearchResult:
            {
                object = new ServerRequestSearchResult( input );
                break;
            }
			case ID_ClientData:
			{
				object = new ClientMonitorData( input );
                break;
			}
			case ID_ThreadStateData:
			{
				object = new ThreadStateData(input);
				break;
		    }
			case ID_ExportTrendData:
			{
				object = new ExportTrendImpl(input);
				break;
			}
			case ID_ProbeInfo:
			{
				// ProbeInfo is built through its static getFromDataIn, which reads its payload
				// from the same input.
				object = ProbeInfo.getFromDataIn( input );
				break;
			}
			default :
			{

                /*
                    Code below logs the buffered type bytes as a string.
                    The following lines should be ahead of exception thrown for Unknown object of type.
                */
                object = null;
                // The extra logging applies only to the DataIn.Impl implementation, which can
                // render its buffered type bytes as text, and only when the logger is enabled at
                // the checked level.
                if ( input instanceof IWritable.DataIn.Impl ) {
                    try  {

                        if (Loggers.DATAIN.isEnabledFor(5))    {
                            String s = ((IWritable.DataIn.Impl)input).typeBufferAsString();
                            Loggers.DATAIN.debug("Invalid object Type received, parsing as string.\nExtracted Message: " + s);
                        }

                    } catch (Throwable e) {
                        throw e;
                    }
                }
                // Every id without a case above ends here, even if the id is present in
                // classToIdMap. Registering a class in the static block alone does not make it
                // readable.
                throw new IOException( "unknown object type: " + type );
            }
        }

        // INodeData results are passed through intern with the input's NodeDataFactory, and the
        // value intern returns, which may not be the object just read, is what the caller
        // receives.
        if ( object instanceof INodeData )
        {
            return ((INodeData)object).intern( input.getNodeDataFactory());
        }
        else
        {
            return object;
        }
    }

    /**
     * Traverse the current tree node, and write out
     * its children, and the complete subtrees of each child
     *
     * @param node the node to consider
     * @param parent the current depth in the tree
     * @return null to continue the traversal, or CANCEL, SKIP or REMOVE_NODE
     */
    public ITreeTraverser.Level enterNode(ITreeNode node, ITreeTraverser.Level parent)
    {
        // With no visitor, every node visited is written in full, children included.
        boolean shouldWrite = true;
        if (null != visitor)
        {
            shouldWrite = visitor.shouldWrite(node);
        }

        try
        {
            // A written node is followed by its full child count, including children the visitor
            // will later prune. Each pruned child still writes a -1 slot, which keeps the reader's
            // slot counter in step.
            if (shouldWrite)
            {
                // The counter is incremented before the write is attempted, so a node whose write
                // fails is still counted.
                treeNodesWritten++;
                write(output, node, "node");
                output.writeInt(node.getChildCount(), "childCount");
            }
            else
            {
                // No child count follows this marker, and readTraversed reads no count after a
                // null child, so the two stay in step.
                output.writeClassId( ID_NullIWritable ); // this will be skipped over in read()
            }
        }
        catch (IOException ioe)
        {
            // The exception is stored for write(DataOut) to rethrow, and CANCEL asks the traversal
            // to stop instead of writing further nodes into a broken stream.
            traversalException = ioe;
            return CANCEL;
        }

        if ( shouldWrite )
        {
            // Returning null continues into this node's children, so their slots follow its child
            // count in the stream.
            return null;
        }
        else
        {
            // The visitor is never null on this path, because shouldWrite can only be false when a
            // visitor answered it. REMOVE_NODE both prunes the subtree and asks for the node to be
            // dropped from the in-memory tree.
            if (visitor.doneShouldDelete(node))
            {
                return REMOVE_NODE;
            }
            else
            {
                // SKIP prunes the subtree from the stream but leaves the node in the tree.
                return SKIP;
            }
        }
    }

    /**
     * @inheritDoc
     */
    public boolean exitNode(ITreeTraverser.Level element)
    {
        // Without a visitor no node is ever removed on exit. With one, the visitor's
        // doneShouldDelete decides for the node of the level being left.
        return (null != visitor) && visitor.doneShouldDelete(element.getNode());
    }
    
    /**
     * @return the number of tree nodes that were actually written during the
     * traversal
     */
    public int getNodesWritten()
    {
        // The counter is never reset, so after several write calls on one instance it holds the
        // running total rather than the count for the last write.
        return treeNodesWritten;
    }


    /**
     * Simple interface that allows this class to filter out which nodes are written.
     */
    public interface ITreeDataVisitor
    {
        /**
         * Should the node be written (if false, then this subtree is pruned)
         *
         * @param node the node to consider
         * @return true if the node and its children should be written, or false if they shouldn't
         */
        boolean shouldWrite(ITreeNode node);

        /**
         * @param node the node to consider
         * @return true if the node should be removed from the tree
         */
        boolean doneShouldDelete(ITreeNode node);

    }

}
