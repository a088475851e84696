/*
 * Declares what an aggregator exposes to the rest of the code: its shared tables and metrics, its
 * distribution queue and bucket timeout list, and its clock. It also takes bucket trace updates
 * and renders bucket sets and bucket instances as HTML or XML for Jetty requests. The nested
 * Unsupported class implements the whole contract by throwing, so it can stand in wherever an
 * IAggregator is required but no real aggregator exists.
 */
package com.melsaro.diagnostics.ec.api;

import com.melsaro.diagnostics.common.data.bucket.Bucket;
import com.melsaro.diagnostics.common.modules.monitoring.AverageDurationMetric;
import com.melsaro.diagnostics.common.modules.monitoring.IMetricProvider;
import com.melsaro.diagnostics.common.modules.monitoring.MonitoredQueue;
import com.melsaro.diagnostics.common.modules.timemanager.OpalTime;
import com.melsaro.diagnostics.common.net.mediator.BucketTraceInfo;
import com.melsaro.diagnostics.common.util.collections.TxnInfoTable;
import com.melsaro.diagnostics.common.util.symboltable.SafeStringSymbolTableGen;

import java.util.List;

import org.eclipse.jetty.server.Request;

/**
 * Aggregator Interface
 */
public interface IAggregator {
  public SafeStringSymbolTableGen getSymbolTable();


  public TxnInfoTable getTxnInfoTable();

  public IURIAggregator getURIAggregator();

  public IMetricProvider getMetrics();

  public AverageDurationMetric getTransactionDurationMetric();

  public MonitoredQueue getDistributionQueue();

  /**
   * Returns a reference to bucketTimeoutList
   * @return
   */
  public List<Bucket> getBucketTimeoutList();

  public OpalTime getOpalTime();

  public void applyBucketTraceInfo(BucketTraceInfo bucketTraceInfo);

  /**
   * Renders the list of known bucket sets as HTML; the Jetty request is passed in so the page can
   * be built for that request.
   */
  public String getBucketSetListHTML(Request request);

  /**
   * bucketSetName picks which bucket set's instances are listed in the HTML.
   */
  public String getBucketInstanceListHTML(Request request, String bucketSetName);

  /**
   * Looks up one bucket instance by its set name and its start time, and returns that instance as
   * XML.
   */
  public String getBucketInstanceXML(String bucketSetName, long bucketStartTime);

  /**
   * Every method throws UnsupportedOperationException rather than returning null, so a caller that
   * really needs aggregator state fails at the call site instead of later on a null reference.
   */
  public class Unsupported implements IAggregator {

  @Override
  public SafeStringSymbolTableGen getSymbolTable(){
    throw new UnsupportedOperationException();
  }

  @Override
  public TxnInfoTable getTxnInfoTable() {
    throw new UnsupportedOperationException();
  }

  @Override
  public IURIAggregator getURIAggregator() {
    throw new UnsupportedOperationException();
  }

  @Override
  public IMetricProvider getMetrics() {
    throw new UnsupportedOperationException();
  }

  @Override
  public AverageDurationMetric getTransactionDurationMetric() {
    throw new UnsupportedOperationException();
  }

  @Override
  public MonitoredQueue getDistributionQueue() {
    throw new UnsupportedOperationException();
  }

  @Override
  public List<Bucket> getBucketTimeoutList() {
    throw new UnsupportedOperationException();
  }

  @Override
  public OpalTime getOpalTime() {
    throw new UnsupportedOperationException();
  }

  @Override
  public void applyBucketTraceInfo(BucketTraceInfo bucketTraceInfo) {
    throw new UnsupportedOperationException();
  }

  @Override
  public String getBucketSetListHTML(Request request) {
    throw new UnsupportedOperationException();
  }

  @Override
  public String getBucketInstanceListHTML(Request request, String bucketSetName) {
    throw new UnsupportedOperationException();
  }

  @Override
  public String getBucketInstanceXML(String bucketSetName, long bucketStartTime) {
    throw new UnsupportedOperationException();
  }
  }
}
