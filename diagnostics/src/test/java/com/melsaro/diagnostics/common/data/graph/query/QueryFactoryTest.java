package com.melsaro.diagnostics.common.data.graph.query;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.melsaro.diagnostics.common.data.graph.EntityKey;
import com.melsaro.diagnostics.common.data.graph.FindNodesTraverser;
import com.melsaro.diagnostics.common.data.graph.IAggregateRecord;
import com.melsaro.diagnostics.common.data.graph.IAggregateTimedRecord;
import com.melsaro.diagnostics.common.data.graph.IAggregateNode;
import com.melsaro.diagnostics.common.data.graph.IQueryPathElement;
import com.melsaro.diagnostics.common.data.graph.INode;
import com.melsaro.diagnostics.common.data.graph.Metric;
import com.melsaro.diagnostics.common.data.graph.ITreeNode;
import com.melsaro.diagnostics.common.data.graph.TreeTraversal;
import com.melsaro.diagnostics.common.data.graph.impl_oo.AggregateTimedRecord;
import com.melsaro.diagnostics.common.data.graph.impl_oo.AggregateTreeNode;
import com.melsaro.diagnostics.common.data.graph.impl_oo.NodeDataPathKey;
import com.melsaro.diagnostics.common.data.graph.impl_oo.SummaryTrendRecordImpl;
import com.melsaro.diagnostics.common.data.graph.impl_oo.WritableReader;
import com.melsaro.diagnostics.common.data.graph.node.GroupBy;
import com.melsaro.diagnostics.common.data.graph.node.OnlineCacheData;
import com.melsaro.diagnostics.common.data.graph.node.ProbeGroupData;
import com.melsaro.diagnostics.common.data.graph.node.ProbeGroupOutboundArcFragmentData;
import com.melsaro.diagnostics.common.data.graph.node.TreeData;
import com.melsaro.diagnostics.common.io.INodeData;
import com.melsaro.diagnostics.common.io.IWritable;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

/**
 * Queries built by QueryFactory.createQuery(Map) run over a small cache the way a data store runs
 * them (a FindNodesTraverser over the query path), and find the values put into the cache.
 */
public class QueryFactoryTest {

    private static final String PROBE_GROUP = "/groupby[name='Default Client']/probegroup[name='Default']";

    /** Aggregates into trend point 1 of four. */
    private static final SummaryTrendRecordImpl.DefaultContext TREND_CONTEXT = new SummaryTrendRecordImpl.DefaultContext() {
        public SummaryTrendRecordImpl createRecord(IAggregateNode node, INode parent) {
            return new SummaryTrendRecordImpl(4, node, IAggregateTimedRecord.FIELD_TOTAL_TIME | IAggregateTimedRecord.FIELD_COUNT);
        }

        public int[] getTrendIndices() {
            return new int[] {1};
        }
    };

    private AggregateTreeNode cache;
    private ITreeNode probeGroup;
    private ITreeNode arc;

    @Before
    public void fillCache() {
        cache = new AggregateTreeNode(new OnlineCacheData("cache"), null);
        ITreeNode groupBy = cache.createChildNode(new GroupBy("Default Client", GroupBy.EMPTY_RUN, GroupBy.Flavor.AM));
        probeGroup = ((AggregateTreeNode) groupBy).createChildNode(new ProbeGroupData("Default"));
        ((AggregateTimedRecord) probeGroup.getRecord()).aggregateInstance(10, 0, 0, 0, 0);
        ((AggregateTimedRecord) probeGroup.getRecord()).aggregateInstance(30, 1, 0, 0, 0);
        ITreeNode slowest = ((AggregateTreeNode) probeGroup).createChildNode(new TreeData(Metric.Type.MAX, (byte) 1));
        ((AggregateTimedRecord) slowest.getRecord()).aggregateInstance(30, 1, 0, 0, 0);
        arc = new AggregateTreeNode(new ProbeGroupOutboundArcFragmentData("orders", "Web Service"), probeGroup, TREND_CONTEXT);
        probeGroup.addChildNode(arc);
        AggregateTimedRecord call = new AggregateTimedRecord();
        call.aggregateInstance(40, 0, 0, 0, 0);
        call.aggregateInstance(60, 0, 0, 0, 0);
        ((IAggregateRecord) arc.getRecord()).aggregate(call, TREND_CONTEXT);
    }

    private static Query query(String action, String path) throws InvalidQueryException {
        Map<String, String> request = new HashMap<String, String>();
        request.put(QueryFactory.ACTION_ARG, action);
        request.put(QueryFactory.PATH_ARG, path);
        return QueryFactory.createQuery(request);
    }

    private static final GroupBy NEXT = new GroupBy("Default Client", GroupBy.EMPTY_RUN, GroupBy.Flavor.AM);

    /** The object written for the given target release, followed by NEXT, ready to read back. */
    private static IWritable.DataIn streamOf(IWritable writable, final int targetRelease) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        IWritable.DataOut out = new IWritable.DataOut.Impl(new DataOutputStream(bytes)) {
            @Override
            public byte getTargetRelease() {
                return (byte) targetRelease;
            }
        };
        writable.write(out);
        WritableReader.write(out, NEXT, "next");
        return new IWritable.DataIn.Impl(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())), null, 0L);
    }

    /** Runs the query path over the cache as a data store does and returns the matched nodes. */
    private List<INode> find(Query query) {
        final List<INode> found = new ArrayList<INode>();
        new TreeTraversal(cache, new FindNodesTraverser(query.getPath(), new INode.RecordMatcher(
            new INode.RecordMatchListener<INode.RecordContext, Object>() {
                public void matchedRecord(INode node, FindNodesTraverser.DepthLevel depthLevel,
                                          ArrayList<INode> pathToNode, INode.RecordContext context) {
                    found.add(node);
                }
            })));
        return found;
    }

    @Test
    public void summaryQueryFindsTheAggregatedValues() throws Exception {
        Query query = query("summary", PROBE_GROUP);
        assertTrue(query instanceof SummaryQuery);

        List<INode> found = find(query);

        assertEquals(1, found.size());
        IAggregateTimedRecord record = (IAggregateTimedRecord) found.get(0).getRecord();
        assertEquals(2, record.getCount());
        assertEquals(40, record.getTotalTime());
        assertEquals(10.0, record.getMinimum(), 0.0);
        assertEquals(30.0, record.getMaximum(), 0.0);
        assertEquals(1, record.getExceptionCount());
    }

    @Test
    public void treeQueryFindsTheInstanceTree() throws Exception {
        Query query = query("tree", PROBE_GROUP + "/instance[type='max',id='1']");
        assertTrue(query instanceof InstanceTreeQuery);

        List<INode> found = find(query);

        assertEquals(1, found.size());
        INodeData data = found.get(0).getData();
        assertEquals(new TreeData(Metric.Type.MAX, (byte) 1), data);
        assertEquals(30.0, ((IAggregateTimedRecord) found.get(0).getRecord()).getMaximum(), 0.0);
    }

    @Test
    public void trendQueryFindsTheTrendPoints() throws Exception {
        Query query = query("trend[type='count']", PROBE_GROUP + "/probegrouparcfragment[name='orders']");
        assertTrue(query instanceof TrendQuery);

        List<INode> found = find(query);

        assertEquals(1, found.size());
        assertSame(arc, found.get(0));
        SummaryTrendRecordImpl trend = (SummaryTrendRecordImpl) found.get(0).getRecord();
        assertArrayEquals(new double[] {0, 2, 0, 0}, trend.getPersistedTrend(IAggregateTimedRecord.FIELD_COUNT), 0.0);
        assertArrayEquals(new double[] {0, 100, 0, 0}, trend.getPersistedTrend(IAggregateTimedRecord.FIELD_TOTAL_TIME), 0.0);
        assertEquals(2.0, trend.getPersistedFieldValue(IAggregateTimedRecord.FIELD_COUNT), 0.0);
    }

    @Test
    public void pathNotInTheCacheFindsNothing() throws Exception {
        assertTrue(find(query("summary", "/groupby[name='Other Client']/probegroup[name='Default']")).isEmpty());
        assertTrue(find(query("summary", "/groupby[name='Default Client']/level[name='trees']")).isEmpty());
    }

    @Test
    public void containsMatchIsNotLookedUpAsAnExactEntity() throws Exception {
        Query query = query("summary", "/groupby[name='Default Client']/probegroup[contains(name,'Def')]");

        assertEquals(IQueryPathElement.Type.MATCHES, query.getPath().get(2).getNodeDataMatchType());
        assertNull(query.getPath().get(2).getNodeData());
        assertEquals(1, find(query).size());
    }

    @Test(expected = InvalidQueryException.class)
    public void trendQueryWithoutTypeIsRefused() throws Exception {
        query("trend", PROBE_GROUP);
    }

    @Test
    public void nodeDataResultForAnOlderReleaseLeavesTheNextObjectInPlace() throws Exception {
        IWritable.DataIn in = streamOf(new NodeDataQueryResult(new HashSet<EntityKey>(), new ArrayList<Long>(Arrays.asList(4L))), 12);
        assertNull(new NodeDataQueryResult(in).getMissingPathKeys());
        assertEquals(NEXT, WritableReader.read(in, null));
    }

    @Test
    public void alertRuleAndThresholdQueriesKeepTheirEntireWeekAndOverwriteFlagsInTheStream() throws Exception {
        Map<String, String> request = new HashMap<String, String>();
        request.put("entireWeek", "true");
        request.put("overwrite", "false");
        request.put(QueryFactory.ACTION_ARG, "delete_alert_rule[type='max']");
        Query delete = QueryFactory.createQuery(request);
        request.put(QueryFactory.ACTION_ARG, "set_alert_rule[name='slow',alert_on_yellow='true']");
        Query alertRule = QueryFactory.createQuery(request);
        request.put(QueryFactory.ACTION_ARG, "set_threshold[threshType='FIXED_CUSTOM',critical='5',warning='2']");
        SetThresholdQuery threshold = (SetThresholdQuery) QueryFactory.createQuery(request);
        // parsed path elements do not go into the binary stream
        delete.getPath().clear();
        alertRule.getPath().clear();
        threshold.getPath().clear();

        IWritable.DataIn in = streamOf(delete, IWritable.CURRENT_RELEASE);
        DeleteAlertRuleQuery readDelete = new DeleteAlertRuleQuery(in);
        assertTrue(readDelete.entireWeek);
        assertEquals(Metric.Type.MAX, readDelete.getMetricType());
        assertEquals(NEXT, WritableReader.read(in, null));
        in = streamOf(alertRule, IWritable.CURRENT_RELEASE);
        SetAlertRuleQuery readAlertRule = new SetAlertRuleQuery(in);
        assertTrue(readAlertRule.entireWeek && !readAlertRule.overwriteExisting && readAlertRule.alertOnYellow);
        assertEquals("slow", readAlertRule.name);
        assertEquals(NEXT, WritableReader.read(in, null));
        in = streamOf(threshold, IWritable.CURRENT_RELEASE);
        SetThresholdQuery readThreshold = new SetThresholdQuery(in);
        assertTrue(readThreshold.entireWeek && !readThreshold.overwriteExisting);
        assertEquals(threshold.getThreshold(), readThreshold.getThreshold());
        assertEquals(NEXT, WritableReader.read(in, null));

        // a stream for an older release has no flags and leaves the next object in place
        in = streamOf(delete, 12);
        assertFalse(new DeleteAlertRuleQuery(in).entireWeek);
        assertEquals(NEXT, WritableReader.read(in, null));
        in = streamOf(alertRule, 12);
        readAlertRule = new SetAlertRuleQuery(in);
        assertFalse(readAlertRule.entireWeek || !readAlertRule.overwriteExisting);
        assertEquals(NEXT, WritableReader.read(in, null));
        in = streamOf(threshold, 15);
        readThreshold = new SetThresholdQuery(in);
        assertFalse(readThreshold.entireWeek || !readThreshold.overwriteExisting);
        assertEquals(NEXT, WritableReader.read(in, null));
    }

    @Test
    public void entityContentsKeepTheirStaticRelationFlagInTheStream() throws Exception {
        NodeDataPathKey key = new NodeDataPathKey(NEXT);
        key.setPathKeys(new ArrayList<Long>(Arrays.asList(4L)));
        EntityContentsQueryResult result = new EntityContentsQueryResult();
        result.setRelation(key, "callers", INodeData.METHOD_LAYER_TYPE, true, true);

        IWritable.DataIn in = streamOf(result, IWritable.CURRENT_RELEASE);
        EntityContentsQueryResult.EntityContentsInfo info = new EntityContentsQueryResult(in).getInfo(key).iterator().next();
        assertTrue(info.isRelation && info.isStaticRelation);
        assertEquals(NEXT, WritableReader.read(in, null));
    }

    @Test
    public void setMetaQueryKeepsItsMetadataTypeInTheStream() throws Exception {
        Query query = query("set_meta[type='threshold',metadata='rO0AB']", PROBE_GROUP);
        query.getPath().clear();

        IWritable.DataIn in = streamOf(query, IWritable.CURRENT_RELEASE);
        assertEquals("threshold", new SetMetaDataQuery(in).getMetadataType());
        assertEquals(NEXT, WritableReader.read(in, null));
    }
}
