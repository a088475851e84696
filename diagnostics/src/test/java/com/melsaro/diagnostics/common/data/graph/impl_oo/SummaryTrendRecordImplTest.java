package com.melsaro.diagnostics.common.data.graph.impl_oo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.melsaro.diagnostics.common.data.graph.IAggregateTimedRecord;
import com.melsaro.diagnostics.common.data.graph.IBucketedAggregateTreeNode;
import com.melsaro.diagnostics.common.data.graph.IRecord;
import com.melsaro.diagnostics.common.data.graph.node.GroupBy;
import com.melsaro.diagnostics.common.data.graph.node.HostData;
import com.melsaro.diagnostics.common.data.graph.node.MetricData;
import com.melsaro.diagnostics.common.data.graph.node.ProbeData;
import com.melsaro.diagnostics.common.data.graph.node.WSServiceData;
import com.melsaro.diagnostics.common.io.IWritable;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.StringWriter;
import java.lang.reflect.Proxy;

import org.junit.Test;

public class SummaryTrendRecordImplTest {

    @Test
    public void aTrendRecordReadsBackWhatWasWritten() throws IOException {
        int fields = IAggregateTimedRecord.FIELD_COUNT | IAggregateTimedRecord.FIELD_MINIMUM_TIME;
        SummaryTrendRecordImpl record = new SummaryTrendRecordImpl(3, null, fields);

        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        record.write(new IWritable.DataOut.Impl(new DataOutputStream(bytes), null, new WritableTokenizer.Writer()));
        DataInputStream data = new DataInputStream(new ByteArrayInputStream(bytes.toByteArray()));
        SummaryTrendRecordImpl read = new SummaryTrendRecordImpl(new IWritable.DataIn.Impl(data, null, 0L), null);

        assertEquals(fields, read.getTrendedPersistedFields());
        assertEquals(3, read.getNumTrendDataPoints());
        assertArrayEquals(record.getPersistedTrend(IAggregateTimedRecord.FIELD_MINIMUM_TIME),
                read.getPersistedTrend(IAggregateTimedRecord.FIELD_MINIMUM_TIME), 0.0);
        assertEquals(-1, data.read());
    }

    @Test
    public void aProbeTrendAggregatedIntoAnotherCountsItsPointsOnce() {
        ProbeTrendRecord.IProbeTrendContext context = (ProbeTrendRecord.IProbeTrendContext) Proxy.newProxyInstance(
                getClass().getClassLoader(), new Class<?>[] {ProbeTrendRecord.IProbeTrendContext.class},
                (proxy, method, args) -> "getTrendPoint".equals(method.getName())
                        ? new AggregateMetricRecord((Long) args[1]) : 1000L);
        InstanceTreeNode node = new InstanceTreeNode(new ProbeData("orders", ProbeData.JAVA_PROBE_TYPE_NAME,
                new HostData("app-host", "Linux", "127.0.0.1", "Default")));
        AggregateMetricRecord sample = new AggregateMetricRecord(1000L);
        sample.aggregate(5.0, 2, 2.0, 3.0, 0);
        ProbeTrendRecord leaf = new ProbeTrendRecord(node, (short) 20);
        leaf.aggregate((IRecord) sample, context);

        ProbeTrendRecord rollup = new ProbeTrendRecord(node, (short) 20);
        rollup.aggregate((IRecord) leaf, context);

        assertEquals(2, rollup.getCount());
        assertEquals(5.0, rollup.getValue(), 0.0);
        assertEquals(2, rollup.getTrendHead().getCount());
    }

    @Test
    public void anEmptyContentsStatusRecordKeepsItsCountsApartFromTheOriginal() {
        ContentsStatusRecord original = new ContentsStatusRecord(null);
        original.childTypesCount[3] = 2;
        original.childTypesStatus[3] = 4;

        ContentsStatusRecord copy = (ContentsStatusRecord) original.createEmptyRecordOfSameType();
        assertEquals(0, copy.childTypesCount[3]);
        copy.aggregate(original, null);
        assertEquals(2, copy.childTypesCount[3]);
        assertEquals(2, original.childTypesCount[3]);

        copy.reset();
        assertEquals(2, original.childTypesCount[3]);
        assertEquals(4, original.childTypesStatus[3]);
    }

    @Test
    public void aFlatGroupByRecordKeepsTheTotalsAndStartTime() {
        GroupBy orders = new GroupBy("orders", "orders", GroupBy.MODE_AM);
        GroupByAggregateRecord record = new GroupByAggregateRecord(new AggregateTreeNode(orders, null),
                orders, null, null, 5000L);
        record.aggregate(5.0, 2, 2.0, 3.0);

        GroupByAggregateRecord flat = (GroupByAggregateRecord) FlatAggregateRecord.getFlatRecord(record);
        assertEquals(2, flat.getCount());
        assertEquals(5.0, flat.getValue(), 0.0);
        assertEquals(5000L, flat.getStartTime());
    }

    @Test
    public void aTrimmedTrendKeepsThePointsWhoseMinimumIsZero() {
        IBucketedAggregateTreeNode.BucketedRecordContext window = (IBucketedAggregateTreeNode.BucketedRecordContext)
                Proxy.newProxyInstance(getClass().getClassLoader(),
                        new Class<?>[] {IBucketedAggregateTreeNode.BucketedRecordContext.class},
                        (proxy, method, args) -> new FixedTrendManager(1000L, 3, 100L));
        SummaryTrendRecordImpl trend = new SummaryTrendRecordImpl(3, null, IAggregateTimedRecord.FIELD_TOTAL_TIME
                | IAggregateTimedRecord.FIELD_COUNT | IAggregateTimedRecord.FIELD_MINIMUM_TIME
                | IAggregateTimedRecord.FIELD_MAXIMUM_TIME);
        int[][] points = {{0, 4, 2, 0, 4}, {1, 5, 1, 5, 5}, {2, 7, 1, 7, 7}};
        for (int[] p : points) {
            trend.aggregate((IRecord) new AggregateTimedRecord(null, p[1], p[2], 0, 0, p[3], p[4], 0.0),
                    (SummaryTrendRecordImpl.ISummaryTrendAggregationContext) Proxy.newProxyInstance(
                            getClass().getClassLoader(),
                            new Class<?>[] {SummaryTrendRecordImpl.ISummaryTrendAggregationContext.class},
                            (proxy, method, args) -> new int[] {p[0]}));
        }

        SummaryTrendRecordImpl trimmed = trend.createTrimmedSTRI(trend, window, 1000L, 1150L);
        assertEquals(3, trimmed.getCount());
        assertEquals(9L, trimmed.getTotalTime());

        MetricTrendRecord metric = new MetricTrendRecord(3, null);
        metric.addSample(0, 0.0, null);
        metric.addSample(1, 4.0, null);
        metric.addSample(2, 6.0, null);
        MetricTrendRecord trimmedMetric = MetricTrendRecord.createTrimmedSTRI(metric, window, 1000L, 1150L);
        assertEquals(2, trimmedMetric.getCount());
        assertArrayEquals(new double[] {1.0, 1.0, 0.0},
                trimmedMetric.getPersistedTrend(IAggregateTimedRecord.FIELD_COUNT), 0.0);
    }

    @Test
    public void aTrimmedTrendTakesWholeNumbersIntoItsDoublePoints() {
        IBucketedAggregateTreeNode.BucketedRecordContext window = (IBucketedAggregateTreeNode.BucketedRecordContext)
                Proxy.newProxyInstance(getClass().getClassLoader(),
                        new Class<?>[] {IBucketedAggregateTreeNode.BucketedRecordContext.class},
                        (proxy, method, args) -> new FixedTrendManager(1000L, 3, 100L));
        SummaryTrendRecordImpl trend = new SummaryTrendRecordImpl(3, null, IAggregateTimedRecord.FIELD_TOTAL_TIME
                | IAggregateTimedRecord.FIELD_COUNT | IAggregateTimedRecord.FIELD_MINIMUM_TIME);
        SummaryTrendRecordImpl trimmed = trend.createTrimmedSTRI(trend, window, 1000L, 1300L);
        trimmed.aggregate((IRecord) new AggregateTimedRecord(null, 9, 2, 0, 0, 4, 5, 0.0),
                (SummaryTrendRecordImpl.ISummaryTrendAggregationContext) Proxy.newProxyInstance(
                        getClass().getClassLoader(),
                        new Class<?>[] {SummaryTrendRecordImpl.ISummaryTrendAggregationContext.class},
                        (proxy, method, args) -> new int[] {1}));
        assertEquals(2.0, trimmed.getPersistedTrend(IAggregateTimedRecord.FIELD_COUNT)[1], 0.0);
        assertEquals(9.0, trimmed.getPersistedTrend(IAggregateTimedRecord.FIELD_TOTAL_TIME)[1], 0.0);
        assertEquals(4.0, trimmed.getPersistedTrend(IAggregateTimedRecord.FIELD_MINIMUM_TIME)[1], 0.0);

        MetricTrendRecord metric = MetricTrendRecord.createTrimmedSTRI(new MetricTrendRecord(3, null), window, 1000L, 1300L);
        metric.addSample(2, 6.0, null);
        assertArrayEquals(new double[] {0.0, 0.0, 1.0}, metric.getPersistedTrend(IAggregateTimedRecord.FIELD_COUNT), 0.0);
    }

    @Test
    public void aTrimmedTrendWithoutMinAndMaxTrendsLeavesTheirSummaryUnset() {
        IBucketedAggregateTreeNode.BucketedRecordContext window = (IBucketedAggregateTreeNode.BucketedRecordContext)
                Proxy.newProxyInstance(getClass().getClassLoader(),
                        new Class<?>[] {IBucketedAggregateTreeNode.BucketedRecordContext.class},
                        (proxy, method, args) -> new FixedTrendManager(1000L, 3, 100L));
        SummaryTrendRecordImpl trend = new SummaryTrendRecordImpl(3, null, IAggregateTimedRecord.FIELD_TOTAL_TIME
                | IAggregateTimedRecord.FIELD_COUNT);
        for (int point = 0; point < 3; point++) {
            final int index = point;
            trend.aggregate((IRecord) new AggregateTimedRecord(null, 12, 2, 0, 0, 5, 7, 0.0),
                    (SummaryTrendRecordImpl.ISummaryTrendAggregationContext) Proxy.newProxyInstance(
                            getClass().getClassLoader(),
                            new Class<?>[] {SummaryTrendRecordImpl.ISummaryTrendAggregationContext.class},
                            (proxy, method, args) -> new int[] {index}));
        }

        SummaryTrendRecordImpl trimmed = trend.createTrimmedSTRI(trend, window, 1000L, 1150L);
        assertEquals(4, trimmed.getCount());
        assertEquals(24L, trimmed.getTotalTime());
        assertEquals(Integer.MAX_VALUE, trimmed.getMinimum(), 0.0);
        assertEquals(Integer.MIN_VALUE, trimmed.getMaximum(), 0.0);
    }

    @Test
    public void aggregatingContentsStatusRecordsLeavesTheSourceCategoryCountsAlone() throws IOException {
        WSServiceData quote = new WSServiceData("Quote", "urn:quotes");
        ContentsStatusRecord first = new ContentsStatusRecord(null);
        ContentsStatusRecord second = new ContentsStatusRecord(null);
        first.updateStatusCountsByEntityTypeAndMetricCategories(quote, "latency", (byte) 4);
        second.updateStatusCountsByEntityTypeAndMetricCategories(quote, "latency", (byte) 4);
        ContentsStatusRecord total = new ContentsStatusRecord(null);
        total.aggregate(first, null);
        total.aggregate(second, null);

        long token = MetricData.STATUS_METRIC.getNodeIdentifier().getSymbolToken();
        MetricData.STATUS_METRIC.getNodeIdentifier().setSymbolToken(7);
        try {
            StringWriter json = new StringWriter();
            first.writeJson(json, null);
            assertTrue(json.toString(), json.toString().contains("{\"latency\":{\"cr\":1}}"));
            json = new StringWriter();
            total.writeJson(json, null);
            assertTrue(json.toString(), json.toString().contains("{\"latency\":{\"cr\":2}}"));
        } finally {
            MetricData.STATUS_METRIC.getNodeIdentifier().setSymbolToken(token);
        }
    }
}
