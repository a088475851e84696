package com.melsaro.diagnostics.probeservice;

import com.melsaro.diagnostics.common.data.graph.FindNodesTraverser;
import com.melsaro.diagnostics.common.data.graph.IAggregateNode;
import com.melsaro.diagnostics.common.data.graph.IAggregateRecord;
import com.melsaro.diagnostics.common.data.graph.IAggregateTimedRecord;
import com.melsaro.diagnostics.common.data.graph.IBucketedAggregateTreeNode;
import com.melsaro.diagnostics.common.data.graph.IGranularity;
import com.melsaro.diagnostics.common.data.graph.IGranularityData;
import com.melsaro.diagnostics.common.data.graph.INode;
import com.melsaro.diagnostics.common.data.graph.INodeFilter;
import com.melsaro.diagnostics.common.data.graph.IProbeTrendPoint;
import com.melsaro.diagnostics.common.data.graph.IQueryPathElement;
import com.melsaro.diagnostics.common.data.graph.IRecord;
import com.melsaro.diagnostics.common.data.graph.ITreeNode;
import com.melsaro.diagnostics.common.data.graph.ITrendManager;
import com.melsaro.diagnostics.common.data.graph.Metric;
import com.melsaro.diagnostics.common.data.graph.Summary;
import com.melsaro.diagnostics.common.data.graph.SummaryRecord;
import com.melsaro.diagnostics.common.data.graph.TimedSummary;
import com.melsaro.diagnostics.common.data.graph.Trend;
import com.melsaro.diagnostics.common.data.graph.TrendFunctions;
import com.melsaro.diagnostics.common.data.graph.TrendRecord;
import com.melsaro.diagnostics.common.data.graph.impl_oo.AggregateMetricRecord;
import com.melsaro.diagnostics.common.data.graph.impl_oo.AggregateTimedRecord;
import com.melsaro.diagnostics.common.data.graph.impl_oo.ChildSummaryRecord;
import com.melsaro.diagnostics.common.data.graph.impl_oo.FixedTrendManager;
import com.melsaro.diagnostics.common.data.graph.impl_oo.LatencyRecordUtil;
import com.melsaro.diagnostics.common.data.graph.impl_oo.MetricTrendRecord;
import com.melsaro.diagnostics.common.data.graph.impl_oo.NodeDataPathKey;
import com.melsaro.diagnostics.common.data.graph.impl_oo.ProbeTrendRecord;
import com.melsaro.diagnostics.common.data.graph.impl_oo.SummaryTrendRecordImpl;
import com.melsaro.diagnostics.common.data.graph.impl_oo.TrendImpl;
import com.melsaro.diagnostics.common.data.graph.node.GranularityData;
import com.melsaro.diagnostics.common.data.graph.node.MetricData;
import com.melsaro.diagnostics.common.data.graph.node.SyntheticLevel;
import com.melsaro.diagnostics.common.data.graph.query.GranularitiesQuery;
import com.melsaro.diagnostics.common.data.graph.query.GranularitiesQueryResult;
import com.melsaro.diagnostics.common.data.graph.query.IQuery;
import com.melsaro.diagnostics.common.data.graph.query.IQueryResult;
import com.melsaro.diagnostics.common.data.graph.query.InstanceTreeQuery;
import com.melsaro.diagnostics.common.data.graph.query.InstanceTreeQueryResult;
import com.melsaro.diagnostics.common.data.graph.query.QueryError;
import com.melsaro.diagnostics.common.data.graph.query.QueryTimeRange;
import com.melsaro.diagnostics.common.data.graph.query.SummaryQuery;
import com.melsaro.diagnostics.common.data.graph.query.TopN;
import com.melsaro.diagnostics.common.data.graph.query.TrendQuery;
import com.melsaro.diagnostics.common.data.graph.query.TrendQueryResult;
import com.melsaro.diagnostics.common.data.graph.query.TrendSummaryQueryResult;
import com.melsaro.diagnostics.common.data.graph.thresholds.Threshold;
import com.melsaro.diagnostics.common.data.graph.thresholds.ThresholdFactory;
import com.melsaro.diagnostics.common.logging.Loggers;
import com.melsaro.diagnostics.common.onlinecache.BaseCacheStructure;
import com.melsaro.diagnostics.common.util.TimeDurationConverter;
import com.melsaro.diagnostics.probe.DataPullingTokenProvider;
import com.melsaro.diagnostics.probe.onlinecache.ProbeQueryEngine;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Query engine of the probe aggregator. Besides the probe data pulls and the record queries of
 * its base class, it answers the summary, trend and instance tree queries from the online cache:
 * the probe trend records of the cache's metric nodes are laid over the query's time range (one
 * trend point for each point of the cache) as summary trend records, from which the summaries and
 * trends are built.
 */
public class ProbeAggregatorQueryEngine extends ProbeQueryEngine {

    /** Records whose trend points hold timed values are trended in all of their fields. */
    private static final int ALL_TIMED_FIELDS = IAggregateTimedRecord.FIELD_TOTAL_TIME
            | IAggregateTimedRecord.FIELD_COUNT | IAggregateTimedRecord.FIELD_MINIMUM_TIME
            | IAggregateTimedRecord.FIELD_MAXIMUM_TIME | IAggregateTimedRecord.FIELD_SUM_TIMES_SQUARED
            | IAggregateTimedRecord.FIELD_EXCEPTION_COUNT | IAggregateTimedRecord.FIELD_TIMEOUT_COUNT
            | IAggregateTimedRecord.FIELD_CPU_TIME | IAggregateTimedRecord.FIELD_CPU_TIME_COUNT;

    /** The granularity of the online cache, used for the "first" granularity. */
    private static final String ONLINE_CACHE_GRANULARITY = "5m";

    /** The online cache's trend point resolution, as its trends context reads it. */
    private static final String TREND_POINT_RESOLUTION_KEY = "cache.trend.point.resolution";
    private static final long DEFAULT_TREND_POINT_RESOLUTION = 20000L;

    public ProbeAggregatorQueryEngine(DataPullingTokenProvider dataPullingTokenProvider) {
        super(dataPullingTokenProvider);
    }

    @Override
    public IQueryResult execute(IQuery query, INodeFilter nodeFilter) {
        IQueryResult result;
        int levelAdded = -1;
        try {
            if (query instanceof SummaryQuery || query instanceof TrendQuery || query instanceof InstanceTreeQuery) {
                levelAdded = lookUnderTrendsLevel(query.getPath());
            }
            if (query instanceof SummaryQuery) {
                result = getSummaries((SummaryQuery) query);
            } else if (query instanceof TrendQuery) {
                result = getTrends((TrendQuery) query);
            } else if (query instanceof InstanceTreeQuery) {
                result = getInstanceTree((InstanceTreeQuery) query);
            } else if (query instanceof GranularitiesQuery) {
                result = getGranularities();
            } else {
                return super.execute(query, nodeFilter);
            }
        } catch (IllegalArgumentException | UnsupportedOperationException e) {
            // an unknown granularity, or a metric type the selected records do not trend
            Loggers.QUERY.warning("Invalid query - " + query + ": " + e.getMessage());
            result = new QueryError("Invalid query - " + query + ": " + e.getMessage());
        } finally {
            // the reply formatters link the path the client sent
            if (levelAdded >= 0) {
                query.getPath().remove(levelAdded);
            }
        }
        if (Loggers.QUERY.isEnabledFor(5)) {
            Loggers.QUERY.debug("   --> RETURNING: " + result);
        }
        return result;
    }

    /**
     * One summary for each node the path selects that holds data in the time range: the summary
     * of its metric children, or of the node itself when it is a metric node.
     */
    public TrendSummaryQueryResult getSummaries(SummaryQuery query) {
        final Window window = new Window(query.getQueryTimeRange());
        final List<Summary> summaries = new ArrayList<Summary>();
        findNodes(query, new INode.RecordMatchListener<INode.RecordContext, Object>() {
            @Override
            public void matchedRecord(INode node, FindNodesTraverser.DepthLevel depth, ArrayList<INode> pathToNode,
                    INode.RecordContext recordContext) {
                Summary summary = window.summarize(node);
                if (null != summary) {
                    summary.setParentPath(new ArrayList<INode>(pathToNode));
                    window.updateContributionValues(summary, pathToNode);
                    summaries.add(summary);
                }
            }
        });

        // the rows under one parent share the time of all of them, as in a collated result
        TrendSummaryQueryResult result = new TrendSummaryQueryResult(new HashSet<Summary>(summaries));
        result.setContribValues();

        TopN topN = query.getTopN();
        if (topN.isSpecified() && summaries.size() > topN.value) {
            final Metric metric = topN.metric;
            Collections.sort(summaries, new Comparator<Summary>() {
                public int compare(Summary a, Summary b) {
                    return Double.compare(valueOf(b, metric), valueOf(a, metric));
                }
            });
            result.getTrendSummaries().removeAll(summaries.subList(topN.value, summaries.size()));
        }
        return result;
    }

    /**
     * The trend of the query's metric type for each metric node the path selects that holds data
     * in the time range, computed from the raw trends (count, total, ...) that type needs.
     */
    public TrendQueryResult getTrends(final TrendQuery query) {
        final Window window = new Window(query.getQueryTimeRange());
        final Set<Trend> trends = new HashSet<Trend>();
        findNodes(query, new INode.RecordMatchListener<INode.RecordContext, Object>() {
            @Override
            public void matchedRecord(INode node, FindNodesTraverser.DepthLevel depth, ArrayList<INode> pathToNode,
                    INode.RecordContext recordContext) {
                IRecord record = window.getRecord(node);
                if (record instanceof TrendRecord) {
                    Map<Metric.Type, Trend> rawTrends = new HashMap<Metric.Type, Trend>();
                    TrendFunctions.updateMetricTrends(query.getMetricType(), rawTrends, (TrendRecord) record, null,
                            window.trendManager);
                    Trend trend = new TrendImpl(new NodeDataPathKey(pathToNode), node.getData(),
                            query.getMetricType(), window.trendManager.getTimePerPoint());
                    TrendFunctions.calculateTrend(trend, rawTrends);
                    // the cache keeps no thresholds: the trend's is unset, so no threshold line is drawn
                    trend.setThreshold(ThresholdFactory.createUnsetThreshold(query.getMetricType(),
                            Threshold.Type.NONE_DEFAULT));
                    trends.add(trend);
                }
            }
        });
        return new TrendQueryResult(trends);
    }

    /**
     * The tree the path selects in the cache, with the instance trees selected under its
     * fragments.
     */
    public IQueryResult getInstanceTree(InstanceTreeQuery query) {
        final ITreeNode[] tree = new ITreeNode[1];
        findNodes(query, new INode.RecordMatchListener<INode.RecordContext, Object>() {
            @Override
            public void matchedRecord(INode node, FindNodesTraverser.DepthLevel depth, ArrayList<INode> pathToNode,
                    INode.RecordContext recordContext) {
                if (null == tree[0]) {
                    tree[0] = (ITreeNode) node;
                }
            }
        });
        if (null == tree[0]) {
            return new QueryError("No tree at " + query.getPath());
        }
        return new InstanceTreeQueryResult(tree[0]);
    }

    /**
     * A path that names no level of the cache (the form the clients send: the bucket, then the
     * group-by) is looked up under the cache's trends level; answers where the level was added, or -1.
     */
    private static int lookUnderTrendsLevel(ArrayList<IQueryPathElement> path) {
        if (path.size() > 1 && SyntheticLevel.QUERY_PATH_KEY.equals(path.get(1).getQueryKey())) {
            return -1;
        }
        int index = Math.min(1, path.size());
        path.add(index, BaseCacheStructure.TRENDS_PATH.createQueryPathElement());
        return index;
    }

    /**
     * The granularities the summaries and trends are answered for: the online cache's, one
     * bucket of its duration with the cache's trend points.
     */
    public GranularitiesQueryResult getGranularities() {
        int unitIndex = ONLINE_CACHE_GRANULARITY.length() - 1;
        long resolution = null == properties ? DEFAULT_TREND_POINT_RESOLUTION
                : properties.getTimeDurationProperty(TREND_POINT_RESOLUTION_KEY, DEFAULT_TREND_POINT_RESOLUTION);
        Set<IGranularityData> granularities = new HashSet<IGranularityData>();
        granularities.add(new GranularityData(ONLINE_CACHE_GRANULARITY, 0, 1,
                TimeDurationConverter.getTimeInMillis(ONLINE_CACHE_GRANULARITY, -1L), resolution, true,
                Integer.parseInt(ONLINE_CACHE_GRANULARITY.substring(0, unitIndex)),
                GranularityData.getCalendarUnits(ONLINE_CACHE_GRANULARITY.substring(unitIndex)), false, -1));
        return new GranularitiesQueryResult(granularities);
    }

    private static double valueOf(Summary summary, Metric metric) {
        Number value = summary.getValueForMetric(metric);
        return null == value ? Double.NEGATIVE_INFINITY : value.doubleValue();
    }

    /**
     * The time range of one query, as one bucket of the cache's trend points, and the summary
     * trend records it lays over the cache's probe trend records.
     */
    private static class Window extends SummaryTrendRecordImpl.DefaultContext {
        private final long startTime;
        private final long endTime;
        private ITrendManager trendManager;
        private IBucketedAggregateTreeNode.BucketedRecordContext.DefaultBucketedRecordContext bucketContext;
        private final Map<INode, IRecord> records = new HashMap<INode, IRecord>();

        Window(QueryTimeRange timeRange) {
            long now = System.currentTimeMillis();
            long start = timeRange.getStartTime();
            long end = timeRange.getEndTime();
            if (Long.MAX_VALUE == end) {
                end = now;
            }
            if (Long.MAX_VALUE == start) {
                String granularity = timeRange.isOnlineCacheGranularity() ? ONLINE_CACHE_GRANULARITY
                        : timeRange.getGranularityName();
                long duration = TimeDurationConverter.getTimeInMillis(granularity, -1L);
                if (duration <= 0) {
                    throw new IllegalArgumentException("unknown granularity " + granularity);
                }
                start = end - duration;
            }
            if (end <= start) {
                throw new IllegalArgumentException("empty time range " + start + " to " + end);
            }
            startTime = start;
            endTime = end;
        }

        /**
         * The record the summaries and trends read for a metric node: the node's probe trend
         * points that fall in the time range, or null if none does.
         */
        IRecord getRecord(INode node) {
            if (records.containsKey(node)) {
                return records.get(node);
            }
            IRecord record = null;
            if (node.getData() instanceof MetricData && node.getRecord() instanceof ProbeTrendRecord) {
                ProbeTrendRecord probeTrend = (ProbeTrendRecord) node.getRecord();
                IProbeTrendPoint head = probeTrend.getTrendHead();
                if (null != head) {
                    createTrendManager(probeTrend.getTrendResolution());
                    IAggregateRecord trendRecord = null;
                    if (head instanceof AggregateTimedRecord) {
                        trendRecord = new SummaryTrendRecordImpl(trendManager.getNumberOfPoints(), node,
                                ALL_TIMED_FIELDS);
                    } else if (head instanceof AggregateMetricRecord) {
                        trendRecord = new MetricTrendRecord(trendManager.getNumberOfPoints(), node);
                    }
                    if (null != trendRecord) {
                        trendRecord.aggregate(probeTrend, this);
                        if (trendRecord.getCount() > 0) {
                            record = trendRecord;
                        }
                    }
                }
            }
            records.put(node, record);
            return record;
        }

        /**
         * The summary of a node: of its own record for a metric node, else of its metric children.
         */
        Summary summarize(INode node) {
            IRecord record = getRecord(node);
            if (record instanceof SummaryRecord) {
                return ((SummaryRecord) record).createOrUpdateSummary(null, bucketContext);
            }
            boolean anyData = false;
            for (Iterator<INode> i = node.getChildIterator(MetricData.class); i.hasNext(); ) {
                anyData |= null != getRecord(i.next());
            }
            if (!anyData) {
                return null;
            }
            return new ChildSummaryRecord(node).createOrUpdateSummary(null, bucketContext);
        }

        /**
         * Gives the latency of a summary its parent node's latency as the time of its parent's
         * children, so its percent contribution is its share of its parent's time. A parent that
         * holds no latency of its own (a group-by) has the summary's time as far as it alone
         * knows; the sum-of-children step then shares it among the summary's siblings.
         */
        void updateContributionValues(Summary summary, ArrayList<INode> pathToNode) {
            IRecord contribRecord = summary.getRecordForMetric(
                    Metric.getMetric(Metric.Type.LATENCY_CONTRIBUTION, Metric.LATENCY));
            if (contribRecord instanceof TimedSummary && !pathToNode.isEmpty()) {
                TimedSummary latency = (TimedSummary) contribRecord;
                IAggregateTimedRecord parentLatency = LatencyRecordUtil.getLatencyRecord(
                        (IAggregateNode) pathToNode.get(pathToNode.size() - 1), bucketContext);
                latency.updateContributionValues(null, null, (null != parentLatency) ? parentLatency : latency);
            }
        }

        /**
         * The trend points of the query: the cache's points that overlap the time range.
         */
        private void createTrendManager(long resolution) {
            if (null != trendManager) {
                return;
            }
            long first = startTime - (startTime % resolution);
            int points = (int) ((endTime - first + resolution - 1) / resolution);
            trendManager = new FixedTrendManager(first, points, resolution);
            final long bucketDuration = trendManager.getEndTime() - first;
            IGranularity granularity = new IGranularity.Default() {
                @Override
                public long getBucketDuration() {
                    return bucketDuration;
                }

                @Override
                public ITrendManager getTrendManager(int bucketRecordIndex) {
                    return trendManager;
                }
            };
            bucketContext = new IBucketedAggregateTreeNode.BucketedRecordContext.DefaultBucketedRecordContext(
                    granularity, 0) {
                @Override
                public IRecord getRecord(INode node) {
                    return Window.this.getRecord(node);
                }
            };
        }

        /**
         * Probe trend records place each of their points by its own time, so no fixed trend
         * indices apply.
         */
        public int[] getTrendIndices() {
            return new int[0];
        }

        @Override
        public ITrendManager getCurrentTrendManager() {
            return trendManager;
        }
    }
}
