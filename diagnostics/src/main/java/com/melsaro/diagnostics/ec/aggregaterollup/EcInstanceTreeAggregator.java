/*
 * Aggregates one transaction instance tree from the collector into a new group-by aggregate tree
 * and hands it to the online cache as a time bucket. aggregateFromEc resolves the transaction
 * strings and builds the group-by root. It passes that root and a listener-parameter object to the
 * inherited aggregateProbes, which returns the data source, then gives addBucket an
 * InstanceTreeListener sharing the recorded fragment instances. When the cache aggregates a
 * fragment or service node, that listener forwards the matching instances to every call profile
 * manager and to the cache's instance-tree store. Protected methods decide whether a fast fragment
 * is aggregated, build transaction node data, add SQL statements and attach metrics.
 */
package com.melsaro.diagnostics.ec.aggregaterollup;

import com.melsaro.diagnostics.common.annotation.PicoConstructor;
import com.melsaro.diagnostics.common.annotation.PicoReference;
import com.melsaro.diagnostics.common.data.bucket.TxnType;
import com.melsaro.diagnostics.common.data.graph.IAggregateTreeNode;
import com.melsaro.diagnostics.common.data.graph.IAggregationContext;
import com.melsaro.diagnostics.common.data.graph.ITreeNode;
import com.melsaro.diagnostics.common.data.graph.ITreeTraverser;
import com.melsaro.diagnostics.common.data.graph.impl_oo.AggregateTimedRecord;
import com.melsaro.diagnostics.common.data.graph.impl_oo.AggregateTreeNode;
import com.melsaro.diagnostics.common.data.graph.impl_oo.InstanceTreeNode;
import com.melsaro.diagnostics.common.data.graph.node.FragmentData;
import com.melsaro.diagnostics.common.data.graph.node.GroupBy;
import com.melsaro.diagnostics.common.data.graph.node.IndexData;
import com.melsaro.diagnostics.common.data.graph.node.MetricData;
import com.melsaro.diagnostics.common.data.graph.node.ServiceData;
import com.melsaro.diagnostics.common.data.graph.node.SqlStatementData;
import com.melsaro.diagnostics.common.data.graph.node.TxnInstanceData;
import com.melsaro.diagnostics.common.io.INodeData;
import com.melsaro.diagnostics.common.io.NodeDataFactory;
import com.melsaro.diagnostics.common.modules.monitoring.IMetricProvider;
import com.melsaro.diagnostics.common.net.probeinfo.ProbeInfo;
import com.melsaro.diagnostics.common.onlinecache.BaseAggregateRollup;
import com.melsaro.diagnostics.common.onlinecache.ProbeTreeSelector;
import com.melsaro.diagnostics.common.util.DynamicPropertiesUtil;
import com.melsaro.diagnostics.common.util.MutableLong;
import com.melsaro.diagnostics.common.util.PropertiesUtil;
import com.melsaro.diagnostics.common.util.collections.MethodInfoTable;
import com.melsaro.diagnostics.common.util.collections.TxnInfoTable;
import com.melsaro.diagnostics.common.util.symboltable.IStringSymbolTable;
import com.melsaro.diagnostics.ec.api.IAggregator;
import com.melsaro.diagnostics.ec.api.IFragmentManager;
import com.melsaro.diagnostics.ec.api.ITxnInstanceNode;
import com.melsaro.diagnostics.ec.api.IURIAggregator;
import com.melsaro.diagnostics.ec.tree.MethodInstanceNode;
import com.melsaro.diagnostics.ec.tree.TxnInstanceNode;
import com.melsaro.diagnostics.ec.util.GlobalSymbolTable;
import com.melsaro.diagnostics.probe.ProbeId;
import com.melsaro.neptune.capture.callprofile.CPManagerFactory;
import com.melsaro.neptune.capture.callprofile.ICallProfileManager;
import com.melsaro.neptune.capture.correlation.ServerRequestMetricsCache;

import java.util.List;
import java.util.Map;

public class EcInstanceTreeAggregator extends BaseInstanceTreeAggregator implements IMetricProvider,
    DynamicPropertiesUtil.Listener
{
  /**
   * Info key on interned fragment data holding, as a MutableLong, the last time that fragment's
   * latency reached minSRLatency; 0 means never.
   */
  private static final String NII_LAST_EXCEEDED = "last_exceeded_trim_latency_time";

  @PicoReference
  protected final TxnInfoTable txnInfoTable;
  @PicoReference
  protected final IStringSymbolTable globalSymbolTable;
  @PicoReference
  protected final ProbeTreeSelector probeTreeSelector;

  /**
   * Passes the shared collaborators to the base class and keeps the symbol table, transaction info
   * table and probe tree selector. The two base-class flags are set after super, so these values
   * replace whatever the base constructor set.
   */
  @PicoConstructor
  public EcInstanceTreeAggregator(PropertiesUtil props, IOnlineCacheAdapter onlineCache, IAggregator aggregator,
      IAvailabilityCalculationListener availCalculator, IFragmentManager fMgr, IURIAggregator uriAggregator,
      GlobalSymbolTable globalSymbolTable, TxnInfoTable txnInfoTable, ProbeTreeSelector probeTreeSelector,
      CPManagerFactory cpManagerFactory, ServerRequestMetricsCache srMetricsCache)
  {
    super(props, onlineCache, aggregator, availCalculator, fMgr, uriAggregator, cpManagerFactory, srMetricsCache);
    this.globalSymbolTable = globalSymbolTable;
    this.txnInfoTable = txnInfoTable;
    this.probeTreeSelector = probeTreeSelector;
    useLocalKeys = false;
    enableRollupFragments = false;
  }

  public void aggregateFromEc(long bucketTime, ITxnInstanceNode txNode, boolean aggregateAsRU)
  {
    AggregationListenerParameters listenerParams = new AggregationListenerParameters();
    TxnInstanceNode txn = (TxnInstanceNode) txNode;
    String[] txnInfo;
    // A transaction id of -1 or lower means there are no transaction strings to look up, so
    // txnInfo stays null.
    if (txn.txnId > -1) {
      txnInfo = txn.getTxnStrings(globalSymbolTable, txnInfoTable);
      // txnInfo may be null here as well, so it is checked once before either branch uses it.
      if (txnInfo != null) {
        // Both branches blank index 3 of txnInfo, the entry getNodeDataForTransaction later reads
        // as the transaction parameters.
        if (TxnType.isLROfflineType(txn.getTxnType())) {
          // custom name refers to transaction name, which we don't collect
          // data under in this case
          txnInfo[3] = null;
        } else if (txnInfo[1] == null && txnInfo[2] == null) {
          txnInfo[3] = null; // user txn params - if empty blank out
        }
      }
    } else {
      txnInfo = null;
    }
    GroupBy groupByData = getGroupBy(txn);
    // A new group-by root is built on each call, so each call yields its own bucket tree.
    AggregateTreeNode groupBy = new AggregateTreeNode(groupByData, AggregateTreeNode.DEFAULT_CREATOR);
    onlineCache.updateRunKeepAliveTime(groupBy);

    // aggregateProbes fills groupBy and records fragment instances in listenerParams, keyed by
    // nodes of the groupBy tree; its return value is the data source passed to addBucket.
    String dataSource = aggregateProbes(groupBy, txn, txnInfo, listenerParams);

    // The listener holds the same fragment map, so it forwards exactly what aggregateProbes
    // recorded, looked up by the node the cache is aggregating.
    IAggregationContext.IAggregationListener listener = new InstanceTreeListener(listenerParams.instanceTreeFragments, groupBy, txn,
        txnInfo);
    // For LR offline transactions each recorded fragment is turned into an instance tree and
    // aggregated beneath the node it was recorded under, before addBucket, so these children are
    // already in the tree the cache receives.
    if (TxnType.isLROfflineType(txn.getTxnType())) {
      for (Map.Entry<ITreeNode, List<FragmentInstanceData>> entry : listenerParams.instanceTreeFragments
          .entrySet())
      {
        for (FragmentInstanceData id : entry.getValue()) {

          InstanceTreeNode instanceNode = id.fragmentNode.convertToInstanceTree(uriAggregator,
              id.probeInfo);
          BaseAggregateRollup.aggregateChildren((IAggregateTreeNode) entry.getKey(), instanceNode, CONTEXT);
        }
      }
    }

    // Handing over groupBy with the listener lets the cache call back per node while it aggregates
    // this bucket.
    onlineCache.addBucket(bucketTime, groupBy, dataSource, listener);
  }


  /**
   * Fragments whose latency is below the minimum server request latency are
   * only aggregated if the fragment exceeded that threshold within the reset
   * duration. The last time the fragment exceeded the threshold is cached on
   * the interned fragment data and refreshed at most every 5 minutes.
   */
  protected boolean shouldAggregateFragment(IAggregateTreeNode groupByNode,
      FragmentData fragmentData, long fragmentLatency)
  {
    // Long.MIN_VALUE means no minimum latency is configured, so every fragment is aggregated and
    // no time is recorded.
    if (minSRLatency == Long.MIN_VALUE) {
      return true;
    } else {
      boolean shouldAggregate = true;
      // The timestamp is read and written on the interned instance, so it carries over between
      // calls for equal fragment data.
      fragmentData = (FragmentData) onlineCache.getSymbolManager().intern(fragmentData);
      MutableLong lastExceededTime = (MutableLong) fragmentData.getInfoValue(NodeDataFactory.UNSPECIFIED_PATH_KEY_STRING,
          NII_LAST_EXCEEDED);
      if (null == lastExceededTime) {
        lastExceededTime = new MutableLong(0);
        fragmentData.setInfoValue(0, NII_LAST_EXCEEDED, lastExceededTime);
      }

      long currentTime = System.currentTimeMillis();
      // Example with minSRLatency 100 and a reset duration of 600000 ms: a fragment at latency 50
      // that never reached 100 is dropped; one that last reached it 200000 ms ago is aggregated;
      // one that last reached it 700000 ms ago is dropped.
      if (fragmentLatency < minSRLatency) {
        if (lastExceededTime.longValue() == 0) {
          shouldAggregate = false;
        } else if (currentTime - lastExceededTime.longValue() >= minSRLatencyResetDuration) {
          shouldAggregate = false;
        }
      } else {
        long lastTime = lastExceededTime.longValue();
        // The stored time is refreshed when it was never set, when the clock went backwards, or
        // after 300000 ms. Between refreshes it can lag the true last exceed by up to five
        // minutes, which shortens the effective reset window by that much.
        if (lastTime == 0 || currentTime < lastTime
            || (currentTime - lastTime) >= 300000 /* 5 min */)
        {
          lastExceededTime.set(currentTime);
        }
      }
      return shouldAggregate;
    }
  }

  /**
   * txnInfo must be non-null with at least four entries; index 3 is null when aggregateFromEc
   * blanked it.
   */
  protected INodeData getNodeDataForTransaction(String txnName, String[] txnInfo, long txnInstanceId) {
    return TxnInstanceData.createTxnInstanceData(txnName, txnInfo[3], txnInstanceId);
  }


  /**
   * Adds one SQL statement's latency under the SQL index of the probe group, of the probe, or
   * both, as the policy allows. sqlRecursionCheck holds the method that started the current SQL
   * statement. Calls beneath it carrying SQL are ignored until LayerVisitor.leaveNode clears the
   * reference on leaving that method.
   */
  protected void aggregateSql(String argument, ProbeInfo probeInfo, MethodInfoTable.MethodData data, String methodName,
      FragmentData fragmentData, MethodInstanceNode methodNode, IAggregateTreeNode probeGroup,
      IAggregateTreeNode probe, MutableReference<MethodInstanceNode> sqlRecursionCheck)
  {
    // calls without a sql argument are skipped
    if (argument != null) {
      if (sqlRecursionCheck.ref != null) {
        // don't create double encapsulated sql statements
      } else {
        sqlRecursionCheck.ref = methodNode;
        // The class name is resolved through the probe's own symbol table, since the class name id
        // belongs to that probe's method data.
        String className = probeInfo.symbolTable.getString(data.classNameId);
        SqlStatementData sqlFragmentData = new SqlStatementData(argument, className, methodName,
            fragmentData.getDisplayName());
        // Interned so the trim flag below is shared by every occurrence of an equal statement.
        sqlFragmentData = (SqlStatementData) onlineCache.getSymbolManager().intern(sqlFragmentData);
        Boolean trackSQL = (Boolean) sqlFragmentData.getInfoValue(NodeDataFactory.UNSPECIFIED_PATH_KEY_STRING,
            "sql_has_exceeded_trim");
        // Once a statement's latency has reached sqlTrim, the TRUE flag is stored and that
        // statement is tracked from then on, whatever its later latencies. Integer division
        // applies: a latency of 2999 gives 2, which passes a trim of 2 but not 3.
        if (null == trackSQL || Boolean.FALSE == trackSQL) {
          trackSQL = Boolean.FALSE;
          if (methodNode.latency / 1000 >= sqlTrim) {
            trackSQL = Boolean.TRUE;
            sqlFragmentData.setInfoValue(0, "sql_has_exceeded_trim", trackSQL);
          }
        }
        if (Boolean.TRUE == trackSQL) {
          // Each latency goes into both the statement's own node and the summary node of the SQL
          // index. If both policies are disabled, the flag is still stored but nothing is
          // aggregated.
          if (!sqlAggregationPolicy.isByProbeGroupDisabled()) {
            // Probe Groups Detailed Rule
            ITreeNode sqlIndexNode = probeGroup.createChildNode(IndexData.SQL_INDEX);
            ITreeNode sqlNode = sqlIndexNode.createChildNode(sqlFragmentData);
            aggregateTimedRecord(
                (AggregateTimedRecord) sqlNode.createChildNode(MetricData.LATENCY_METRIC).getRecord(), methodNode);
            // Probe Groups Summarized Rule
            aggregateTimedRecord(
                (AggregateTimedRecord) sqlIndexNode.createChildNode(MetricData.LATENCY_METRIC).getRecord(), methodNode);
          }

          if (!sqlAggregationPolicy.isByProbeDisabled()) {
            IAggregateTreeNode sqlIndexNodeUnderProbe = (IAggregateTreeNode) probe.createChildNode(IndexData.SQL_INDEX);
            ITreeNode sqlNode = sqlIndexNodeUnderProbe.createChildNode(sqlFragmentData);
            aggregateTimedRecord(
                (AggregateTimedRecord) sqlNode.createChildNode(MetricData.LATENCY_METRIC).getRecord(), methodNode);
            aggregateTimedRecord(
                (AggregateTimedRecord) sqlIndexNodeUnderProbe.createChildNode(MetricData.LATENCY_METRIC).getRecord(),
                methodNode);
          }
        }
      }
    }
  }

  /**
   * Delegates to the static rollup helper with this class's CONTEXT; listenerParams and
   * fragmentInstanceList play no part here.
   */
  protected void attachMetrics(ITreeNode node, FragmentData fragmentData, long latency, AggregationListenerParameters listenerParams, List<FragmentInstanceData> fragmentInstanceList, boolean addThresholdViolationMetric, boolean latencyViolatesThreshold, MetricData[] soapFaultMetrics, boolean excludedSoapFault, int collectedHttpStatus)
    {
       BaseAggregateRollup.attachMetrics(node, fragmentData, latency, addThresholdViolationMetric, latencyViolatesThreshold, soapFaultMetrics, excludedSoapFault, collectedHttpStatus, CONTEXT);
    }

  /**
   * Aggregation callback created per bucket. It holds the fragment instances recorded for that
   * bucket and sends them on once the cache has aggregated the node they were recorded under.
   */
  private class InstanceTreeListener implements IAggregationContext.IAggregationListener {
    private final Map<ITreeNode, List<FragmentInstanceData>> fragments;
    AggregateTreeNode groupBy;
    TxnInstanceNode txn;
    String[] txnInfo;

    InstanceTreeListener(Map<ITreeNode, List<FragmentInstanceData>> fragments, AggregateTreeNode groupBy,
        TxnInstanceNode txn, String[] txnInfo)
    {
      this.fragments = fragments;
      this.groupBy = groupBy;
      this.txn = txn;
      this.txnInfo = txnInfo;
    }

    public void preAggregation(IAggregationContext context, ITreeNode source, IAggregateTreeNode target)
    {
    }

    public void postAggregation(IAggregationContext context, ITreeNode sourceNode, IAggregateTreeNode targetNode)
    {
      // Only fragment and service nodes carry recorded instances; other nodes return at once.
      if (!(targetNode.getData() instanceof FragmentData) && !((Object) targetNode.getData() instanceof ServiceData)) {
        return;
      }
      // No entry means nothing was recorded under this source node.
      List<FragmentInstanceData> instances = fragments.get(sourceNode);
      if (instances == null) {
        return;
      }

      for (FragmentInstanceData instanceData : instances) {
        if(null == instanceData) {
          continue;
        }
        // Each call profile manager receives each instance. The ProbeId is rebuilt from the
        // instance's probe info with empty address and port, since those are not available at this
        // point.
        for(ICallProfileManager cpManager : cpManagerFactory.getAllCPManagers()) {
          ProbeInfo probeInfo = instanceData.probeInfo;
          ProbeId probeId = new ProbeId(
                  probeInfo.getProbeName(),
                  probeInfo.getProbeGroup(),
                  probeInfo.getSystemGroup(),
                  probeInfo.getProbeType(),
                  "", // Dont have mcAddress here. So, passing as empty
                  "", // Dont have mcPort here. So, passing as empty
                  null,
                  probeInfo.getServiceName(),
                  probeInfo.getProbeHostName());
          cpManager.manage(instanceData, 0L, probeId);
        }
        // After the managers, the instance is stored in the cache at the level currently being
        // aggregated, as read from the context.
        onlineCache.addEcInstanceTree(instanceData, (ITreeTraverser.Level) context.getCurrentAggregateLevel(), uriAggregator);
      }

    }
  }

}
