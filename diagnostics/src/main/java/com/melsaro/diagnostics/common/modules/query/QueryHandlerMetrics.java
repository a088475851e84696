/*
 * Builds the counters kept for handled queries and can register them with a monitor. For each
 * query kind there is a count and an elapsed-time counter. Compound metrics are built from the
 * per-kind counters, and ratio metrics are each given a time metric and its matching count for
 * average response time. updateMetrics sorts a finished query by its type and increments that
 * kind's count and time, plus an error count when asked. Descriptions are read from resource keys
 * once, at construction.
 */
package com.melsaro.diagnostics.common.modules.query;

import com.melsaro.diagnostics.common.data.graph.query.InstanceTreeQuery;
import com.melsaro.diagnostics.common.data.graph.query.Query;
import com.melsaro.diagnostics.common.data.graph.query.SummaryQuery;
import com.melsaro.diagnostics.common.data.graph.query.TrendQuery;
import com.melsaro.diagnostics.common.modules.monitoring.CompoundLongCounterMetric;
import com.melsaro.diagnostics.common.modules.monitoring.IMetricProvider;
import com.melsaro.diagnostics.common.modules.monitoring.IMonitor;
import com.melsaro.diagnostics.common.modules.monitoring.LongCounterMetric;
import com.melsaro.diagnostics.common.modules.monitoring.RatioMetric;
import com.melsaro.diagnostics.common.util.resource.IResourceManager;
import com.melsaro.diagnostics.common.util.resource.ResourceManager;
import com.melsaro.diagnostics.common.util.resource.ResourceManagerKey;

/**
 * Metrics for the queries handled by the query service.
 */
public class QueryHandlerMetrics implements IMetricProvider {

	// WARNING the following values are language specific.
	// Do not include language extensions when placing these
	// strings in the language specific resource files.
	private static final String RESPONSE_ERROR_COUNT_DESCRIPTION = "query.response.error.count.description";
	/**
	 * Resource keys rather than text; each is resolved through resourceManager when its metric is
	 * created.
	 */
	private static final String OTHER_QUERY_COUNT_DESCRIPTION = "query.other.count.description";
	private static final String TREE_QUERY_COUNT_DESCRIPTION = "query.tree.count.description";
	private static final String TREND_QUERY_COUNT_DESCRIPTION = "query.trend.count.description";
	private static final String TREND_SUMMARY_QUERY_COUNT_DESCRIPTION = "query.trend_summary.count.description";
	private static final String INVALID_QUERY_COUNT_DESCRIPTION = "query.invalid.count.description";
	private static final String QUERY_COUNT_DESCRIPTION = "query.count.description";
	private static final String TREND_QUERY_TIME_DESCRIPTION = "query.trend.time.description";
	private static final String TREND_SUMMARY_QUERY_TIME_DESCRIPTION = "query.trend_summary.time.description";
	private static final String TREE_QUERY_TIME_DESCRIPTION = "query.tree.time.description";
	private static final String OTHER_QUERY_TIME_DESCRIPTION = "query.other.time.description";
	private static final String QUERY_TIME_DESCRIPTION = "query.time.description";
	private static final String QUERY_AVG_RESPONSE_DESCRIPTION = "query.avg_response.description";
	private static final String OTHER_QUERY_AVG_RESPONSE_DESCRIPTION = "query.other.avg_response.description";
	private static final String TREE_QUERY_AVG_RESPONSE_DESCRIPTION = "query.tree.avg_response.description";
	private static final String TREND_QUERY_AVG_RESPONSE_DESCRIPTION = "query.trend.avg_response.description";
	private static final String TREND_SUMMARY_QUERY_AVG_RESPONSE_DESCRIPTION = "query.trend_summary.avg_response.description";

	/**
	 * Declared before the count fields because field initializers run in textual order and those
	 * fields call resourceManager. It uses the default language, unlike the per-language lookup in
	 * QueryService.
	 */
	private final IResourceManager resourceManager = ResourceManager.getResourceManager(ResourceManagerKey.class);
	
  /**
   * Assigned in the constructor, which runs after the count field initializers below, so the
   * counts already exist when they are added to it.
   */
  private final CompoundLongCounterMetric queryCount;
	private final LongCounterMetric queryErrorCount;
	
	/**
	 * These count metrics are built in field initializers so they exist before the constructor
	 * body adds them to queryCount.
	 */
	private final LongCounterMetric trendQueryCount = new LongCounterMetric(
	    "total", "trend queries", 
	    resourceManager.getString(TREND_QUERY_COUNT_DESCRIPTION));
	
  private final LongCounterMetric trendSummaryQueryCount = new LongCounterMetric(
	    "total", "trend summary queries", 
	    resourceManager.getString(TREND_SUMMARY_QUERY_COUNT_DESCRIPTION));
	
  private final LongCounterMetric treeQueryCount = new LongCounterMetric(
	    "total", "tree queries", 
	    resourceManager.getString(TREE_QUERY_COUNT_DESCRIPTION));

  private final LongCounterMetric otherQueryCount = new LongCounterMetric(
	    "total", "misc. queries", 
	    resourceManager.getString(OTHER_QUERY_COUNT_DESCRIPTION));

  private final LongCounterMetric invalidQueryCount = new LongCounterMetric(
	    "total", "invalid queries", 
	    resourceManager.getString(INVALID_QUERY_COUNT_DESCRIPTION));
	
	private final LongCounterMetric trendQueryTime;
	private final LongCounterMetric trendSummaryQueryTime;
	private final LongCounterMetric treeQueryTime;
	private final LongCounterMetric otherQueryTime;
	private final CompoundLongCounterMetric queryTime;
  
	
	private final RatioMetric queryAvgResponse;
	private final RatioMetric trendQueryAvgResponse;
	private final RatioMetric trendSummaryQueryAvgResponse;
	private final RatioMetric treeQueryAvgResponse;
	private final RatioMetric otherQueryAvgResponse;

	/**
	 * 
	 * @param monitor the monitor to register the metrics with, may be null
	 */
	public QueryHandlerMetrics (IMonitor monitor) {

		// Not added to queryCount and not registered with the monitor below.
		queryErrorCount = new LongCounterMetric(
		    "total", "response errors", 
		    resourceManager.getString(RESPONSE_ERROR_COUNT_DESCRIPTION));
		
		queryCount = new CompoundLongCounterMetric(
		    "total", "queries", 
		    resourceManager.getString(QUERY_COUNT_DESCRIPTION));
		queryCount.addMetric(trendQueryCount);
		queryCount.addMetric(trendSummaryQueryCount);
		queryCount.addMetric(treeQueryCount);
		queryCount.addMetric(otherQueryCount);
		// The total count includes invalid queries, but queryTime gets no invalid-query component.
		// queryAvgResponse therefore pairs a time that excludes invalid queries with a count that
		// includes them.
		queryCount.addMetric(invalidQueryCount);

		trendQueryTime = new LongCounterMetric(
		    "total", "trend query time", 
		    resourceManager.getString(TREND_QUERY_TIME_DESCRIPTION));
		
		trendSummaryQueryTime = new LongCounterMetric(
		    "total", "trend summary query time", 
		    resourceManager.getString(TREND_SUMMARY_QUERY_TIME_DESCRIPTION));
		
		treeQueryTime = new LongCounterMetric(
		    "total", "tree query time", 
		    resourceManager.getString(TREE_QUERY_TIME_DESCRIPTION));

		otherQueryTime = new LongCounterMetric(
		    "total", "misc. query time", 
		    resourceManager.getString(OTHER_QUERY_TIME_DESCRIPTION));

		queryTime = new CompoundLongCounterMetric(
		    "total", "query time", 
		    resourceManager.getString(QUERY_TIME_DESCRIPTION));
		// Only the four typed time counters feed the total time, matching the four branches in
		// updateMetrics that record time.
		queryTime.addMetric(trendQueryTime);
		queryTime.addMetric(trendSummaryQueryTime);
		queryTime.addMetric(treeQueryTime);
		queryTime.addMetric(otherQueryTime);

		// Each ratio is given the time counter and the count counter for the same query kind, in
		// that order.
		trendQueryAvgResponse = new RatioMetric(
		    "avg. response time(ms)", "trend query", 
		    resourceManager.getString(TREND_QUERY_AVG_RESPONSE_DESCRIPTION), 
		    trendQueryTime, trendQueryCount);
		
		trendSummaryQueryAvgResponse = new RatioMetric(
		    "avg. response time(ms)", "trend summary query", 
		    resourceManager.getString(TREND_SUMMARY_QUERY_AVG_RESPONSE_DESCRIPTION), 
		    trendSummaryQueryTime, trendSummaryQueryCount);
		
    treeQueryAvgResponse = new RatioMetric(
        "avg. response time(ms)", "tree query", 
        resourceManager.getString(TREE_QUERY_AVG_RESPONSE_DESCRIPTION), 
        treeQueryTime, treeQueryCount);
		
    otherQueryAvgResponse = new RatioMetric(
        "avg. response time(ms)", "misc. query", 
        resourceManager.getString(OTHER_QUERY_AVG_RESPONSE_DESCRIPTION), 
        otherQueryTime, otherQueryCount);
		
    // The overall ratio takes the two compound metrics, so it covers all kinds together.
    queryAvgResponse = new RatioMetric(
        "avg response time(ms)", "query", 
        resourceManager.getString(QUERY_AVG_RESPONSE_DESCRIPTION), 
        queryTime, queryCount);
		
		
		// With a null monitor the metrics are still built and updated; they are simply not
		// registered. queryErrorCount and invalidQueryCount are not registered individually.
		if (monitor != null) {
		  monitor.addMetric(this, trendQueryCount);
		  monitor.addMetric(this, trendSummaryQueryCount);
		  monitor.addMetric(this, treeQueryCount);
		  monitor.addMetric(this, otherQueryCount);
		  monitor.addMetric(this, queryCount);
		  
		  monitor.addMetric(this, trendQueryTime);
		  monitor.addMetric(this, trendSummaryQueryTime);
		  monitor.addMetric(this, treeQueryTime);
		  monitor.addMetric(this, otherQueryTime);
		  monitor.addMetric(this, queryTime);

		  monitor.addMetric(this, trendQueryAvgResponse);
		  monitor.addMetric(this, trendSummaryQueryAvgResponse);
		  monitor.addMetric(this, treeQueryAvgResponse);
		  monitor.addMetric(this, otherQueryAvgResponse);
		  monitor.addMetric(this, queryAvgResponse);
		}
	}

	/** getMetricProviderName
	 * 
	 * @return the name of this metric provider
	 */
	@Override
	public String getMetricProviderName() {
		return "Query";
	}

	/** updateMetrics - update the metrics associated with the query
	 * 
	 * @param query - the query, null counts as an invalid query
	 * @param start - time the query started, in milliseconds
	 * @param error - true if the query had an error, false otherwise
	 */
	public void updateMetrics(Query query, long start, boolean error) {
	  // TrendQuery is tested before SummaryQuery and InstanceTreeQuery, so a query of more than
	  // one of these types is counted only under the first.
	  if (query != null) {
      if (query instanceof TrendQuery) { 
        trendQueryCount.increment();
        // Elapsed time is now minus start in milliseconds; a query started 250 ms ago adds 1 to
        // the count and 250 to the time.
        trendQueryTime.increment((System.currentTimeMillis() - start));
      } else if (query instanceof SummaryQuery) {
        trendSummaryQueryCount.increment();
        trendSummaryQueryTime.increment((System.currentTimeMillis() - start));
      } else if (query instanceof InstanceTreeQuery) {
        treeQueryCount.increment();
        treeQueryTime.increment((System.currentTimeMillis() - start));
      } else {
        // Any other non-null query type is counted as a misc. query.
        otherQueryCount.increment();
        otherQueryTime.increment((System.currentTimeMillis() - start));
      }
	  } else {
	    // A null query adds only to the invalid count; no elapsed time is recorded for it.
	    invalidQueryCount.increment();
	  }
	  // Errors are counted apart from the type branches, so a null query can raise both the
	  // invalid count and the error count.
	  if (error) {
	    queryErrorCount.increment();
	  }
	}
}
