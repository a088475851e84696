/*
 * Builds the query handles that read and change diagnostics data through one DataSource, handed to
 * the handles this class constructs. Many summary-style handles come from walking an EntityKey's
 * node path. Each node becomes a DataHandleType plus a FilterSet. The chain is then replayed from
 * a root SummaryDataHandle by deriving a drill-down set handle and then a filtered summary handle
 * for each step. Metadata, threshold, info, delete and entity-contents handles wrap such a summary
 * handle after calling getQuery on it. The nested DataHandleType keeps a shared map of handle
 * types keyed by query path string; its constants fill the map when the class is initialized, and
 * qualified names are added on demand.
 */
package com.melsaro.diagnostics.common.data.query.builder.handles;

import com.melsaro.diagnostics.common.data.IRun;
import com.melsaro.diagnostics.common.data.ScreenData;
import com.melsaro.diagnostics.common.data.graph.EntityKey;
import com.melsaro.diagnostics.common.data.graph.EntityKeyHelper;
import com.melsaro.diagnostics.common.data.graph.IGranularityData;
import com.melsaro.diagnostics.common.data.graph.Metric;
import com.melsaro.diagnostics.common.data.graph.TreeSummary;
import com.melsaro.diagnostics.common.data.graph.impl_oo.NodeDataPathKey;
import com.melsaro.diagnostics.common.data.graph.meta.INodeMetaDataItem;
import com.melsaro.diagnostics.common.data.graph.meta.NodeMetaData;
import com.melsaro.diagnostics.common.data.graph.node.AllocationData;
import com.melsaro.diagnostics.common.data.graph.node.AppContentsData;
import com.melsaro.diagnostics.common.data.graph.node.AppData;
import com.melsaro.diagnostics.common.data.graph.node.AppMetricsData;
import com.melsaro.diagnostics.common.data.graph.node.BizTxnData;
import com.melsaro.diagnostics.common.data.graph.node.BizTxnPathData;
import com.melsaro.diagnostics.common.data.graph.node.ClientMonitorData;
import com.melsaro.diagnostics.common.data.graph.node.CodeResourceData;
import com.melsaro.diagnostics.common.data.graph.node.CollectionData;
import com.melsaro.diagnostics.common.data.graph.node.CollectionLeakData;
import com.melsaro.diagnostics.common.data.graph.node.DistributedNodeData;
import com.melsaro.diagnostics.common.data.graph.node.FragmentArcData;
import com.melsaro.diagnostics.common.data.graph.node.FragmentData;
import com.melsaro.diagnostics.common.data.graph.node.GroupBy;
import com.melsaro.diagnostics.common.data.graph.node.HostData;
import com.melsaro.diagnostics.common.data.graph.node.IndexData;
import com.melsaro.diagnostics.common.data.graph.node.LayerData;
import com.melsaro.diagnostics.common.data.graph.node.MQChannelData;
import com.melsaro.diagnostics.common.data.graph.node.MQQueueData;
import com.melsaro.diagnostics.common.data.graph.node.MQTopicData;
import com.melsaro.diagnostics.common.data.graph.node.MethodData;
import com.melsaro.diagnostics.common.data.graph.node.MetricData;
import com.melsaro.diagnostics.common.data.graph.node.MonitorData;
import com.melsaro.diagnostics.common.data.graph.node.NIIKey;
import com.melsaro.diagnostics.common.data.graph.node.PortletData;
import com.melsaro.diagnostics.common.data.graph.node.ProbeArcData;
import com.melsaro.diagnostics.common.data.graph.node.ProbeData;
import com.melsaro.diagnostics.common.data.graph.node.ProbeGroupData;
import com.melsaro.diagnostics.common.data.graph.node.ProbeGroupOutboundArcData;
import com.melsaro.diagnostics.common.data.graph.node.ProbeGroupOutboundArcFragmentData;
import com.melsaro.diagnostics.common.data.graph.node.ServiceArcData;
import com.melsaro.diagnostics.common.data.graph.node.ServiceData;
import com.melsaro.diagnostics.common.data.graph.node.SqlStatementData;
import com.melsaro.diagnostics.common.data.graph.node.TxnData;
import com.melsaro.diagnostics.common.data.graph.node.VMwareGuestData;
import com.melsaro.diagnostics.common.data.graph.node.VMwareHostData;
import com.melsaro.diagnostics.common.data.graph.thresholds.Threshold;
import com.melsaro.diagnostics.common.data.query.builder.DataHandle;
import com.melsaro.diagnostics.common.data.query.builder.DataHandleDerivationStrategy;
import com.melsaro.diagnostics.common.data.query.builder.DataSource;
import com.melsaro.diagnostics.common.data.query.builder.DefaultDataHandleDerivationStrategy;
import com.melsaro.diagnostics.common.data.query.builder.TimeInterval;
import com.melsaro.diagnostics.common.data.query.builder.filter.FilterSet;
import com.melsaro.diagnostics.common.data.query.builder.handles.screen.AppDataHandle;
import com.melsaro.diagnostics.common.data.query.builder.handles.screen.DeleteScreenDataHandle;
import com.melsaro.diagnostics.common.data.query.builder.handles.screen.GetScreensDataHandle;
import com.melsaro.diagnostics.common.data.query.builder.handles.screen.ListScreensDataHandle;
import com.melsaro.diagnostics.common.data.query.builder.handles.screen.RenameScreenDataHandle;
import com.melsaro.diagnostics.common.data.query.builder.handles.screen.UploadScreenDataHandle;
import com.melsaro.diagnostics.common.io.INodeData;
import com.melsaro.diagnostics.common.util.PropertiesUtil;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * DataHandleFactory creates the appropriate data handles for different configurations;
 * for example, it creates a data handle based on a group by name; some data handles
 * create derivation handles based on the drill-down stack
 * 
 *
 */
public class DataHandleFactory {

  /**
   * Chooses which metadata handle createMetaDataHandle returns; GET is also what the switch's
   * default branch builds.
   */
  private enum Type { GET, SET, DELETE } 
  /**
   * Set once by the constructor and passed to every handle this class constructs directly, as well
   * as to root summary handles.
   */
  final protected DataSource dataSource;;
  /**
   * When non-null, this group-by roots every summary chain built from an EntityKey, even if the
   * key's path holds a different GroupBy. Search and file-list handles read its name, so those
   * methods need it set.
   */
  protected GroupBy groupBy;
  
  public GroupBy getGroupBy() {
    return groupBy;
  }
  
  /**
   * Configuration read by getTopNAction for the ui.topn setting; it is null until something
   * assigns it, and getTopNAction needs it to be non-null.
   */
  protected PropertiesUtil uiProps = null;

  public static final String NO_APPLICATION = "";

  /**
   * Only the data source is taken here; groupBy and uiProps stay null after this constructor.
   */
  public DataHandleFactory(final DataSource dataSource) {
      this.dataSource = dataSource;
  }

   /**
   * Creates a data handle that list screen definitions
   *
   * @param user
   * @param applicationId
   * @param customer
   *
   * @return
   */
  public ListScreensDataHandle createListScreensDataHandle(final String user, final String applicationId, final String customer) {
      // Screen handles get only the data source and the caller's identifiers; no group-by or
      // summary chain is involved in any of the five screen operations.
      return new ListScreensDataHandle(this.dataSource, user, applicationId, customer);
  }

  /**
   * Creates a data handle that gets a screen from the system
   *
   * @param user
   * @param applicationId
   * @param customer
   * @param file
   *
   * @return
   */
  public GetScreensDataHandle createGetScreensDataHandle(final String user, final String applicationId, final String customer, final String file) {
      return new GetScreensDataHandle(this.dataSource, user, applicationId, customer, file);
  }

  /**
   * Creates a data handle that uploads a screen to the system
   *
   * @param user
   * @param applicationId
   * @param customer
   * @param file
   * @param screenData
   *
   * @return
   */
  public UploadScreenDataHandle createUploadScreenDataHandle(final String user, final String applicationId, final String customer, final String file, final ScreenData screenData) {
      return new UploadScreenDataHandle(this.dataSource, user, applicationId, customer, file, screenData);
  }

  /**
	 * Creates a data handle that rename a screen in the system
	 *
	 * @param user
	 * @param applicationId
	 * @param customer
	 * @param oldName
	 * @param newName
	 * @param screenData
	 *
	 * @return
	 */
	public RenameScreenDataHandle createRenameScreenDataHandle(final String user, final String applicationId, final String customer, 
																final String oldName, final String newName, final ScreenData screenData) {
	  return new RenameScreenDataHandle(this.dataSource, user, applicationId, customer, oldName, newName, screenData);
	}

  /**
   * Creates a data handle that deletes a screen from the system
   *
   * @param user
   * @param applicationId
   * @param customer
   * @param file
   * @param lastModified
   *
   * @return
   */
  public DeleteScreenDataHandle createDeleteScreenDataHandle(final String user, final String applicationId, final String customer, 
	                                                           final String file, final Long lastModified) {
      return new DeleteScreenDataHandle(this.dataSource, user, applicationId, customer, file, lastModified);
  }

  /**
   * Creates a data handle that solves path queries based on a search pattern
   *
   * @param searchStr
   * @param appUID
   *
   * @return
   */
  public SearchDataHandle createSearchDataHandle(final String searchStr, final String appUID) {
      // The factory's groupBy must be non-null, because its name is read to scope the search.
      return new SearchDataHandle(searchStr, this.groupBy.getName(), appUID, this.dataSource);
  }
  /**
   * Probe health is queried directly by probe name, host name and probe type byte; no key path is
   * walked and no group-by is needed.
   */
  public ProbeHealthDataHandle createProbeHealthDataHandle(final String probeName, final String hostName, final byte probeType) {
	  	return new ProbeHealthDataHandle(this.dataSource, probeName, hostName, probeType);
  }
  /**
   * Creates a data handle that solves the top level query,
   * which is an amalgamation of groupByName, timeInterval and granularity
   *
   * @param groupBy      Specifies which summary level to access (e.g., groupByIndex (0), groupBy ("application"))
   * @param granularity specifies the level of detail/coverage (e.g., minute, five minute, hour, day...)
   *
   * @return
   */
  public SummaryDataHandle createRootDataHandle(GroupBy groupBy, final IGranularityData granularity) {
    // The new root always gets a fresh default derivation strategy. Callers that need a different
    // strategy replace it afterwards, as recreateDataHandleFromHandle does.
    SummaryDataHandle dataHandle = new SummaryDataHandle(groupBy, granularity, dataSource);
    setDerivationStrategy(dataHandle, new DefaultDataHandleDerivationStrategy());
    return dataHandle;
  }

  /**
   * Create a data handle for the root application from the stored query string 
   * that identifies the handle.
   * 
   * @param queryString
   * @param groupBy the current group by
   * 
   * @return
   */
  public SummaryDataHandle recreateDataHandle(final String queryString, final GroupBy groupBy) {
    // The SummaryDataHandle is built from the stored query string instead of a granularity, then
    // given a fresh default strategy exactly as createRootDataHandle does.
    SummaryDataHandle dataHandle = new SummaryDataHandle(queryString, groupBy, dataSource);
    setDerivationStrategy(dataHandle, new DefaultDataHandleDerivationStrategy());
    return dataHandle;    
  }
  
  /**
   * Re-create the specified SummaryDataHandle from the (presumably) cached query string
   * in the associated data handle.
   * 
   * @param derivedFrom A SummaryDataHandle that specifies the recreated handle in its query string
   * @param queryString
   * 
   * @return
   */
  public SummaryDataHandle recreateDataHandleFromHandle(SummaryDataHandle derivedFrom, final String queryString) {
    // Rebuilds in four steps: a root with this factory's groupBy and the source handle's
    // granularity, which takes the source's strategy; one drill-down of the type named by
    // queryString; a summary derived from that set; and finally a new summary over the set,
    // filtered by the set's own filter set. getCachedHandleType may register a new qualified type
    // for queryString, or return null when its stripped name is not registered.
    SummaryDataHandle dataHandle = createRootDataHandle(groupBy, derivedFrom.getGranularity());
    setDerivationStrategy(dataHandle, derivedFrom.getDerivationStrategy());
    SummarySetDataHandle ssdh = dataHandle.deriveDrillDownDataHandle(DataHandleType.getCachedHandleType(queryString));
    // The returned summary handle is not kept; the handle returned to the caller is constructed
    // from ssdh on the next line.
    ssdh.deriveSummaryDataHandle();
    dataHandle = new SummaryDataHandle(ssdh, ssdh.getFilterSet());
    setDerivationStrategy(dataHandle, ssdh.getDerivationStrategy());
    return dataHandle;
  }

  /**
   * Same rebuild as the overload above, except that the drill-down is derived with an explicit
   * null filter set and the final summary uses the caller's fs instead of the set's filter set.
   */
  public SummaryDataHandle recreateDataHandleFromHandle(SummaryDataHandle derivedFrom, final String queryString, final FilterSet fs) {
    SummaryDataHandle dataHandle = createRootDataHandle(groupBy, derivedFrom.getGranularity());
    setDerivationStrategy(dataHandle, derivedFrom.getDerivationStrategy());
    SummarySetDataHandle ssdh = dataHandle.deriveDrillDownDataHandle(DataHandleType.getCachedHandleType(queryString), null);
    ssdh.deriveSummaryDataHandle();
    dataHandle = new SummaryDataHandle(ssdh, fs);
    setDerivationStrategy(dataHandle, ssdh.getDerivationStrategy());
    return dataHandle;
  }

  /**
   * Single point where every summary handle built here gets its derivation strategy; it only
   * forwards to the handle.
   */
  private final static void setDerivationStrategy(final SummaryDataHandle dataHandle ,final DataHandleDerivationStrategy strategy) {
	  dataHandle.setDerivationStrategy(strategy);
  }
  /**
   * Creates a data handle that solves the instance tree,
   * the parent is an amalgamation of groupByName, timeInterval and granularity
   *
   * @param treeParentKey
   * @param treeSummary the tree summary, which also supplies the granularity
   *
   * @return
   */
  public InstanceTreeDataHandle createInstanceTreeDataHandle(EntityKey treeParentKey, TreeSummary treeSummary) {

	  // Builds the summary chain for treeParentKey at the tree summary's granularity, with no time
	  // interval and the default strategy, then derives the instance-tree handle from the end of
	  // that chain. A null key throws IllegalArgumentException from the chain builder.
	  SummaryDataHandle summary = createSummaryDataHandleFromSummaryKey(treeSummary.getGranularityData(), null, treeParentKey, null);
		  
	  return summary.deriveInstanceTreeDataHandle(treeSummary);
  }

  public GranularitiesDataHandle createGranularitiesHandle(final GroupBy groupBy) {
    return new GranularitiesDataHandle(groupBy, dataSource);
  }

  /**
   * Passes a null group-by to the one-argument overload.
   */
  public GranularitiesDataHandle createGranularitiesHandle() {
    return createGranularitiesHandle(null);
  }

  public DeleteGroupByDataHandle createDeleteGroupByHandle(final GroupBy groupBy) {
    return new DeleteGroupByDataHandle(groupBy, dataSource);
  }
  
	public GroupBysDataHandle createGetGroupBysDataHandle(final GroupBy groupBy, final IGranularityData granularity) {
		return new GroupBysDataHandle(groupBy, granularity, dataSource);
	}

  /**
   * Run information is queried per group-by straight from the data source; no summary chain is
   * built.
   */
  public DataHandle<IRun> createRunInfoHandle(final GroupBy groupBy) {
    return new RunInfoHandle(dataSource, groupBy);
  }

  public SummarySetDataHandle createApplicationsDataHandle(final GroupBy groupBy) {
      // The key is [groupBy, APPS_INDEX]. The path walk turns APPS_INDEX into one INDEX drill-down
      // filtered to that index, and the line below adds an APP drill-down, giving the set of
      // applications. If the factory's own groupBy is non-null, it roots the chain instead of this
      // argument.
      NodeDataPathKey appContentsKey = new NodeDataPathKey(Arrays.asList(new INodeData[]{groupBy, IndexData.APPS_INDEX}));
      SummaryDataHandle parentHandle = createSummaryDataHandleFromSummaryKey(null, null, appContentsKey, null);
      return parentHandle.deriveDrillDownDataHandle(DataHandleType.APP_DATA_HANDLE_TYPE);
  }
    
  /**
   * Public form of the path walk; it passes no application, so every FilterSet created during the
   * walk gets a null application.
   */
  public SummaryDataHandle createSummaryDataHandleFromSummaryKey(final IGranularityData granularity,
			final TimeInterval timeInterval,
			final EntityKey summaryKey, final DataHandleDerivationStrategy derivationStrategy) {
        return createSummaryDataHandleFromSummaryKey(granularity, timeInterval, summaryKey, derivationStrategy, null);
  }

  /**
   * Skips the key walk entirely: the set handle is built straight from the query parameter string
   * together with the granularity and interval.
   */
  public SummarySetDataHandle createSummarySetDataHandleFromQueryParams(final IGranularityData granularity,
			final TimeInterval timeInterval, final String qp) {

	  return new SummarySetDataHandle(qp, dataSource, granularity, timeInterval);
  }

  /**
   * Turns an EntityKey path into a chain of summary handles. The first pass records one (type,
   * filter) step for each non-GroupBy node, in path order, and picks up a server id. The second
   * pass replays the steps from a root handle. The time interval and the server id are applied
   * only to the final handle. A node type not covered by the branches below makes the whole build
   * fail.
   */
  @SuppressWarnings( {"unchecked"})
private SummaryDataHandle createSummaryDataHandleFromSummaryKey(final IGranularityData granularity,
			final TimeInterval timeInterval,
			final EntityKey summaryKey, final DataHandleDerivationStrategy derivationStrategy,
            final AppData application) {

	  // A null key is rejected before any work is done; a key whose path is null is accepted and
	  // yields just the root handle.
	  if (null == summaryKey) {
		  throw new IllegalArgumentException("Requires a non-null entity key");
	  }
	// One recorded drill-down step: the type to drill into and the filter that selects this node
	// within the resulting set.
	class DataHandleFilters {
	  
	  private final DataHandleType type;
	  private final FilterSet filterSet;
	  
	  DataHandleFilters(DataHandleType type, FilterSet filterSet ) {
		  this.type = type;
		  this.filterSet = filterSet;
	  }
	}
	
    // Starts from the factory's group-by. A GroupBy found in the path replaces it only when the
    // factory's own value is null.
    GroupBy dataHandleGroupBy = this.groupBy;
    final LinkedList<DataHandleFilters> list = new LinkedList<DataHandleFilters>();
    // Server id for the final handle. A ProbeGroupData or HostData node sets it, and a later such
    // node in the path overwrites an earlier one.
    String server = null;
    List<INodeData> summaryPath = summaryKey.getNodeDataPath();
    if (summaryPath != null) {

      Iterator<INodeData> i = summaryPath.listIterator(0);
      while (i.hasNext()) {
        final INodeData nodeData = i.next();
        // GroupBy nodes add no drill-down step; they can only supply the root's group-by.
        if (nodeData instanceof GroupBy) {
          if (null == this.groupBy) {
            dataHandleGroupBy = (GroupBy) nodeData;
          }
        }
        else if (nodeData instanceof TxnData) {
          // Each branch below follows the same pattern: build the node's filter set for the
          // matching handle type, passing the optional application, and append the step. The
          // instanceof tests run in order, so a node matching several of these types takes the
          // first branch that matches.
          final FilterSet f = FilterSet.createFilterSet(nodeData, application, DataHandleType.TRANSACTIONS_DATA_HANDLE_TYPE);
          list.addLast(new DataHandleFilters(DataHandleType.TRANSACTIONS_DATA_HANDLE_TYPE, f));

        } else if (nodeData instanceof ProbeGroupData) {
            final FilterSet f = FilterSet.createFilterSet(nodeData, application, DataHandleType.PROBE_GROUPS_DATA_HANDLE_TYPE);
            list.addLast(new DataHandleFilters(DataHandleType.PROBE_GROUPS_DATA_HANDLE_TYPE, f));
            ProbeGroupData pgd = (ProbeGroupData)nodeData;
            // The probe group's distributed source becomes the server id, unless a later node in
            // the path sets it again.
            server = pgd.getDistributedSource();
        } else if (nodeData instanceof ProbeData) {
            final FilterSet f = FilterSet.createFilterSet(nodeData, application, DataHandleType.PROBES_DATA_HANDLE_TYPE);
            list.addLast(new DataHandleFilters(DataHandleType.PROBES_DATA_HANDLE_TYPE, f));
        } else if (nodeData instanceof ProbeArcData) {
            final FilterSet f = FilterSet.createFilterSet(nodeData, application, DataHandleType.PROBE_ARCS_DATA_HANDLE_TYPE);
            list.addLast(new DataHandleFilters(DataHandleType.PROBE_ARCS_DATA_HANDLE_TYPE, f));
        } else if (nodeData instanceof ServiceData) {
          final FilterSet f = FilterSet.createFilterSet(nodeData, application, DataHandleType.SERVICES_DATA_HANDLE_TYPE);
          list.addLast(new DataHandleFilters(DataHandleType.SERVICES_DATA_HANDLE_TYPE, f));
        } else if (nodeData instanceof ServiceArcData) {
          final FilterSet f = FilterSet.createFilterSet(nodeData, application, DataHandleType.SERVICE_ARCS_DATA_HANDLE_TYPE);
          list.addLast(new DataHandleFilters(DataHandleType.SERVICE_ARCS_DATA_HANDLE_TYPE, f));
        } else if (nodeData instanceof FragmentData) {

          final FilterSet f = FilterSet.createFilterSet(nodeData, application, DataHandleType.SERVER_REQUESTS_DATA_HANDLE_TYPE);
          list.addLast(new DataHandleFilters(DataHandleType.SERVER_REQUESTS_DATA_HANDLE_TYPE, f));
        } else if (nodeData instanceof FragmentArcData) {

          final FilterSet f = FilterSet.createFilterSet(nodeData, application, DataHandleType.FRAGMENT_ARCS_DATA_HANDLE_TYPE);
          list.addLast(new DataHandleFilters(DataHandleType.FRAGMENT_ARCS_DATA_HANDLE_TYPE, f));

        } else if (nodeData instanceof VMwareHostData) {
            final FilterSet f = FilterSet.createFilterSet(nodeData, application, DataHandleType.VMWARE_HOST_DATA_HANDLE_TYPE);
            list.addLast(new DataHandleFilters(DataHandleType.VMWARE_HOST_DATA_HANDLE_TYPE, f));

        } else if (nodeData instanceof VMwareGuestData) {
            final FilterSet f = FilterSet.createFilterSet(nodeData, application, DataHandleType.VMWARE_GUEST_DATA_HANDLE_TYPE);
            list.addLast(new DataHandleFilters(DataHandleType.VMWARE_GUEST_DATA_HANDLE_TYPE, f));
            
        } else if (nodeData instanceof HostData) {
            final FilterSet f = FilterSet.createFilterSet(nodeData, application, DataHandleType.HOSTS_DATA_HANDLE_TYPE);
            list.addLast(new DataHandleFilters(DataHandleType.HOSTS_DATA_HANDLE_TYPE, f));
            HostData host = (HostData)nodeData;
            // As with probe groups, a host node supplies the server id used on the final handle.
            server = host.getDistributedSource();
        } else if (nodeData instanceof LayerData) {
          // Layer nodes are split by their layer type string. A layer type other than the five
          // compared here appends no step, so that node is passed over in the chain.
          if (((LayerData) nodeData).getLayerType().equals("method")) {
            final FilterSet f = FilterSet.createFilterSet(nodeData, application, DataHandleType.LAYERS_DATA_HANDLE_TYPE);
            list.addLast(new DataHandleFilters(DataHandleType.LAYERS_DATA_HANDLE_TYPE, f));
          } else if (((LayerData) nodeData).getLayerType().equals("portlet")) {
            final FilterSet f = FilterSet.createFilterSet(nodeData, application, DataHandleType.PORTLETS_DATA_HANDLE_TYPE);
            list.addLast(new DataHandleFilters(DataHandleType.PORTLETS_DATA_HANDLE_TYPE, f));
          } else if (((LayerData) nodeData).getLayerType().equals("version")) {
            final FilterSet f = FilterSet.createFilterSet(nodeData, application, DataHandleType.VERSIONS_DATA_HANDLE_TYPE);
            list.addLast(new DataHandleFilters(DataHandleType.VERSIONS_DATA_HANDLE_TYPE, f));
          } else if (((LayerData) nodeData).getLayerType().equals("oracleWait")) {
            final FilterSet f = FilterSet.createFilterSet(nodeData, application, DataHandleType.ORACLE_WAIT_DATA_HANDLE_TYPE);
            list.addLast(new DataHandleFilters(DataHandleType.ORACLE_WAIT_DATA_HANDLE_TYPE, f));
          } else if (((LayerData) nodeData).getLayerType().equals("sqlserverWait")) {
              final FilterSet f = FilterSet.createFilterSet(nodeData, application, DataHandleType.SQLSERVER_WAIT_DATA_HANDLE_TYPE);
              list.addLast(new DataHandleFilters(DataHandleType.SQLSERVER_WAIT_DATA_HANDLE_TYPE, f));
          }
        } else if (nodeData instanceof MethodData) {
          final FilterSet f = FilterSet.createFilterSet(nodeData, application, DataHandleType.METHOD_DATA_HANDLE_TYPE);
          list.addLast(new DataHandleFilters(DataHandleType.METHOD_DATA_HANDLE_TYPE, f));
        } else if (nodeData instanceof MetricData) {
          final FilterSet f = FilterSet.createFilterSet(nodeData, application, DataHandleType.METRIC_DATA_HANDLE_TYPE);
          list.addLast(new DataHandleFilters(DataHandleType.METRIC_DATA_HANDLE_TYPE, f));

        } else if (nodeData instanceof IndexData) {
          final FilterSet f = FilterSet.createFilterSet(nodeData, application, DataHandleType.INDEX_DATA_HANDLE_TYPE);
          list.addLast(new DataHandleFilters(DataHandleType.INDEX_DATA_HANDLE_TYPE, f));

        } else if (nodeData instanceof SqlStatementData) {
          final FilterSet f = FilterSet.createFilterSet(nodeData, application, DataHandleType.SQL_STATEMENT_DATA_HANDLE_TYPE);
          list.addLast(new DataHandleFilters(DataHandleType.SQL_STATEMENT_DATA_HANDLE_TYPE, f));
        } else if (nodeData instanceof PortletData) {
          final FilterSet f = FilterSet.createFilterSet(nodeData, application, DataHandleType.PORTLET_NEW_DATA_HANDLE_TYPE);
          list.addLast(new DataHandleFilters(DataHandleType.PORTLET_NEW_DATA_HANDLE_TYPE, f));
        } else if (nodeData instanceof MQQueueData) {
          final FilterSet f = FilterSet.createFilterSet(nodeData, application, DataHandleType.MQ_QUEUE_DATA_HANDLE_TYPE);
          list.addLast(new DataHandleFilters(DataHandleType.MQ_QUEUE_DATA_HANDLE_TYPE, f));
        } else if (nodeData instanceof MQChannelData) {
            final FilterSet f = FilterSet.createFilterSet(nodeData, application, DataHandleType.MQ_CHANNEL_DATA_HANDLE_TYPE);
            list.addLast(new DataHandleFilters(DataHandleType.MQ_CHANNEL_DATA_HANDLE_TYPE, f));
        } else if (nodeData instanceof MQTopicData) {
          final FilterSet f = FilterSet.createFilterSet(nodeData, application, DataHandleType.MQ_TOPIC_DATA_HANDLE_TYPE);
          list.addLast(new DataHandleFilters(DataHandleType.MQ_TOPIC_DATA_HANDLE_TYPE, f));
        } else if (nodeData instanceof CollectionData) {
          final FilterSet f = FilterSet.createFilterSet(nodeData, application, DataHandleType.COLLECTION_DATA_HANDLE_TYPE);
          list.addLast(new DataHandleFilters(DataHandleType.COLLECTION_DATA_HANDLE_TYPE, f));
        } else if (nodeData instanceof CodeResourceData) {
          final FilterSet f = FilterSet.createFilterSet(nodeData, application, DataHandleType.CODE_RESOURCE_DATA_HANDLE_TYPE);
          list.addLast(new DataHandleFilters(DataHandleType.CODE_RESOURCE_DATA_HANDLE_TYPE, f));
        } else if (nodeData instanceof CollectionLeakData) {
          final FilterSet f = FilterSet.createFilterSet(nodeData, application, DataHandleType.COLLECTION_LEAK_DATA_HANDLE_TYPE);
          list.addLast(new DataHandleFilters(DataHandleType.COLLECTION_LEAK_DATA_HANDLE_TYPE, f));
        } else if (nodeData instanceof AllocationData) {
          final FilterSet f = FilterSet.createFilterSet(nodeData, application, DataHandleType.ALLOCATION_DATA_HANDLE_TYPE);
          list.addLast(new DataHandleFilters(DataHandleType.ALLOCATION_DATA_HANDLE_TYPE, f));
        } else if (nodeData instanceof ProbeGroupOutboundArcData) {
          final FilterSet f = FilterSet.createFilterSet(nodeData, application, DataHandleType.PROBE_GROUP_ARCS_DATA_HANDLE_TYPE);
          list.addLast(new DataHandleFilters(DataHandleType.PROBE_GROUP_ARCS_DATA_HANDLE_TYPE, f));
        } else if (nodeData instanceof ProbeGroupOutboundArcFragmentData) {
            final FilterSet f = FilterSet.createFilterSet(nodeData, application, DataHandleType.PROBE_GROUP_ARC_FRAGMENT_DATA_HANDLE_TYPE);
            list.addLast(new DataHandleFilters(DataHandleType.PROBE_GROUP_ARC_FRAGMENT_DATA_HANDLE_TYPE, f));
        } else if (nodeData instanceof AppData) {
          final FilterSet f = FilterSet.createFilterSet(nodeData, application, DataHandleType.APP_DATA_HANDLE_TYPE);
          list.addLast(new DataHandleFilters(DataHandleType.APP_DATA_HANDLE_TYPE, f));

        } else if (nodeData instanceof AppContentsData) {
          final FilterSet f = FilterSet.createFilterSet(nodeData, application, DataHandleType.APP_CONTENTS_DATA_HANDLE_TYPE);
          list.addLast(new DataHandleFilters(DataHandleType.APP_CONTENTS_DATA_HANDLE_TYPE, f));
        } else if (nodeData instanceof AppMetricsData) {
          final FilterSet f = FilterSet.createFilterSet(nodeData, application, DataHandleType.APP_METRICS_DATA_HANDLE_TYPE);
          list.addLast(new DataHandleFilters(DataHandleType.APP_METRICS_DATA_HANDLE_TYPE, f));

        } else if (nodeData instanceof MonitorData) {
          final FilterSet f = FilterSet.createFilterSet(nodeData, application, DataHandleType.MONITOR_DATA_HANDLE_TYPE);
          list.addLast(new DataHandleFilters(DataHandleType.MONITOR_DATA_HANDLE_TYPE, f));

        } else if (nodeData instanceof BizTxnData) {
          final FilterSet f = FilterSet.createFilterSet(nodeData, application, DataHandleType.BIZTXN_DATA_HANDLE_TYPE);
          list.addLast(new DataHandleFilters(DataHandleType.BIZTXN_DATA_HANDLE_TYPE, f));

        } else if (nodeData instanceof BizTxnPathData) {
          final FilterSet f = FilterSet.createFilterSet(nodeData, application, DataHandleType.BIZTXN_PATH_DATA_HANDLE_TYPE);
          list.addLast(new DataHandleFilters(DataHandleType.BIZTXN_PATH_DATA_HANDLE_TYPE, f));

        } else if (nodeData instanceof CollectionLeakData) {
          final FilterSet f = FilterSet.createFilterSet(nodeData, application, DataHandleType.COLLECTION_LEAK_DATA_HANDLE_TYPE);
          list.addLast(new DataHandleFilters(DataHandleType.COLLECTION_LEAK_DATA_HANDLE_TYPE, f));

        } else if (nodeData instanceof ClientMonitorData) {
          final FilterSet f = FilterSet.createFilterSet(nodeData, application, DataHandleType.CLIENT_DATA_HANDLE_TYPE);
          list.addLast(new DataHandleFilters(DataHandleType.CLIENT_DATA_HANDLE_TYPE, f));
		  } else {
			  // Any other node type aborts the whole build with an exception that has no message;
			  // none of the steps recorded so far are used.
			  throw new UnsupportedOperationException();
		  }
      }
    }

    // Reached when neither the factory nor the key path supplied a GroupBy; the message carries
    // the key's text to identify the failing key.
    if (null == dataHandleGroupBy) {
      throw new IllegalStateException("summary key == " + summaryKey);
    }
    // The root is built with the chosen group-by and the caller's granularity, which may be null.
    SummaryDataHandle dataHandle = new SummaryDataHandle(dataHandleGroupBy, granularity, dataSource);
    // A null strategy means the root gets a new default strategy; otherwise the caller's strategy
    // is attached to the root.
    if (null == derivationStrategy) {
    	DataHandleDerivationStrategy defaultStrategy = new DefaultDataHandleDerivationStrategy();
    	setDerivationStrategy(dataHandle, defaultStrategy);
    } else {
    	setDerivationStrategy(dataHandle, derivationStrategy);
    }
    // Replays the steps in path order. For a key [GroupBy, HostData h, ProbeData p], this goes
    // root, then HOSTS set, then summary filtered to h, then PROBES set, then summary filtered to
    // p, and that last summary is returned.
    final Iterator<DataHandleFilters> entryIterator = list.iterator();
    while (entryIterator.hasNext()) {
    	DataHandleFilters dataHandleFilters = entryIterator.next();
    	SummarySetDataHandle handle = dataHandle.deriveDrillDownDataHandle(dataHandleFilters.type);
		dataHandle = handle.deriveSummaryDataHandle(dataHandleFilters.filterSet);
    }

    
    // Only the final handle in the chain receives the interval, which may be null.
    dataHandle.setTimeInterval(timeInterval);
    
    // If no probe group or host node in the path gave a server id, the key's last node supplies
    // one when it is distributed data.
    if (null == server && summaryKey.getLast() instanceof DistributedNodeData) {
    	 // for distributed drill down
    	DistributedNodeData dnd = (DistributedNodeData)summaryKey.getLast();
    	server = dnd.getDistributedSource();
    }
    
    // An empty server string is treated the same as none, and no local server id is set.
    if (null != server && server.length() > 0) {
    	dataHandle.setLocalServerId(server);
    }
    
    return dataHandle;
  }


  public ThresholdDataHandle createThresholdDataHandle(IGranularityData granularity,
                                                       TimeInterval timeInterval,
                                                       EntityKey summaryKey,
                                                       Metric metric,
                                                       Threshold threshold) {

    // The threshold handle wraps the summary chain for summaryKey. getQuery is called on the
    // parent before wrapping, as the other wrapping methods here also do, and its result is not
    // kept.
    SummaryDataHandle parentHandle = createSummaryDataHandleFromSummaryKey(granularity, timeInterval, summaryKey, null);
    parentHandle.getQuery();
    return new ThresholdDataHandle(parentHandle, threshold, metric);
  }

  /**
   * Thresholds are read per group-by straight from the data source, without a summary chain.
   */
  public GetThresholdsDataHandle createGetThresholdsHandle(final GroupBy groupBy) {
    return new GetThresholdsDataHandle(groupBy, dataSource);
  }

  public GetMetaDataHandle createGetMetaDataHandle(final EntityKey summaryKey) {
    // Metadata for an entity: builds the entity's chain with no granularity or interval, calls
    // getQuery on it, and wraps the result.
    SummaryDataHandle parentHandle = createSummaryDataHandleFromSummaryKey(null, null, summaryKey, null);
    parentHandle.getQuery();
    return new GetMetaDataHandle(parentHandle);
  }

  /**
   * Group-by-wide metadata handle built directly on the data source; the overload below adds a
   * filter set.
   */
  public GetMetaDataHandle createGetMetaDataHandle(final GroupBy groupBy) {
    return new GetMetaDataHandle(groupBy, dataSource);
  }

  public GetMetaDataHandle createGetMetaDataHandle(final GroupBy groupBy, final FilterSet
          filterSet) {
    return new GetMetaDataHandle(groupBy, dataSource, filterSet);
  }


  /**
   * Metric-level metadata read. An IOException from building the handle is swallowed and the
   * caller gets null. metricData must be non-null, because its identifying properties are read.
   */
  public GetMetaDataHandle createGetMetaDataHandle(final EntityKey parentKey, final INodeData metricData,
                                                  final Metric.Type metricType) {

      try {
          return (GetMetaDataHandle) createMetaDataHandle(Type.GET, parentKey, null, null, metricData, metricType);
      } catch (IOException e) {
          return null;
      }
  }


  /**
   * Unlike the get and delete variants, this one passes any IOException on to the caller.
   */
  public SetMetaDataHandle createSetMetaDataHandle(final EntityKey parentKey, INodeMetaDataItem.Type metadataType,
                                                   NodeMetaData nodeMetaData,
                                                   final INodeData metricData,
                                                   final Metric.Type metricType) throws IOException {
     return (SetMetaDataHandle)createMetaDataHandle(Type.SET, parentKey, metadataType, nodeMetaData, metricData, metricType);
  }

  /**
   * Entity-level metadata write with no metric step: the chain stops at summaryKey itself.
   */
  public SetMetaDataHandle createSetMetaDataHandle(final EntityKey summaryKey, INodeMetaDataItem.Type metadataType,
                                                   NodeMetaData nodeMetaData) throws IOException {

    SummaryDataHandle parentHandle = createSummaryDataHandleFromSummaryKey(null, null, summaryKey, null);
    parentHandle.getQuery();

    return new SetMetaDataHandle(parentHandle, metadataType, nodeMetaData);
  }

  public DeleteMetaDataHandle createDeleteMetaDataHandle(final EntityKey summaryKey, INodeMetaDataItem.Type type) {

    // Entity-level metadata delete; the parent chain is built and queried the same way as in the
    // set and get variants.
    SummaryDataHandle parentHandle = createSummaryDataHandleFromSummaryKey(null, null, summaryKey, null);
    parentHandle.getQuery();

    return new DeleteMetaDataHandle(parentHandle, type);
  }

    /**
     * Metric-level metadata delete. As in the get variant, an IOException results in null rather
     * than an exception.
     */
    public DeleteMetaDataHandle createDeleteMetaDataHandle(final EntityKey parentKey, final INodeMetaDataItem.Type metadataType,
                                                         final INodeData metricData,
                                                         final
                                                         Metric.Type metricType) {
        try {
            return (DeleteMetaDataHandle) createMetaDataHandle(Type.DELETE, parentKey, metadataType, null, metricData, metricType);
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * Builds the entity's chain, adds one METRIC drill-down filtered by the metric's identity and
     * type, and wraps the resulting summary in the handle kind named by handleType.
     */
    private EnterpriseServerDataHandle createMetaDataHandle(final Type handleType, final EntityKey entityKey,
                                                         INodeMetaDataItem.Type metadataType, NodeMetaData nodeMetaData,
                                                         final INodeData metricData,
                                                         final
                                                         Metric.Type metricType) throws IOException {


        EntityKey parentKey = entityKey;
        // The metric step is added explicitly below. A key that already ends in a MetricData is
        // therefore cut back to its parent, so the chain does not hold two METRIC drill-downs.
        // Without a metricData the key is used unchanged.
        if (metricData != null && entityKey.getLast() instanceof MetricData) {
            parentKey = entityKey.getParent();
        }
        SummaryDataHandle parentHandle = createSummaryDataHandleFromSummaryKey(null, null, parentKey, null);

        // The filter is built from the metric's identifying query properties plus a "type" entry
        // holding the metric type's key.
        Properties props= metricData.getIdentifyingQueryProperties();
        props.put("type",metricType.getKey());
        FilterSet metricFilterSet = FilterSet.createFilterSet(props);

        SummarySetDataHandle handle = parentHandle.deriveDrillDownDataHandle(DataHandleType.METRIC_DATA_HANDLE_TYPE, metricFilterSet);
        // The summary is derived without extra arguments, so the metric selection comes only from
        // the filter given to the drill-down.
        SummaryDataHandle dataHandle =   handle.deriveSummaryDataHandle();
        dataHandle.getQuery();
        
        // DELETE and SET pass metadataType on, and SET also passes nodeMetaData. Any other value,
        // including GET, produces a read handle.
        switch (handleType) {
          case DELETE:
            return new DeleteMetaDataHandle(dataHandle, metadataType);
          case SET:
            return new SetMetaDataHandle(dataHandle, metadataType, nodeMetaData);
          default:
            return new GetMetaDataHandle(dataHandle);
        }
    }


  /**
   * Alert events are queried per group-by directly; the overload below narrows them with a filter
   * set.
   */
  public GetAlertEventsHandle createGetAlertEventsHandle(final GroupBy groupBy) {
      return new GetAlertEventsHandle(groupBy, dataSource);
  }

  public GetAlertEventsHandle createGetAlertEventsHandle(final GroupBy groupBy, final FilterSet filterSet) {
      return new GetAlertEventsHandle(groupBy, dataSource, filterSet);
  }

  /**
   * Both the CI-type handle and the custom-path handle below take a query path key string, and
   * neither builds a summary chain.
   */
  public GetSummaryFromCiTypeHandle createGetSummaryFromCiTypeHandle(final GroupBy groupBy, final FilterSet filterSet,
          final String queryPathKey) {
      return new GetSummaryFromCiTypeHandle(groupBy, dataSource, filterSet, queryPathKey);
  }

  public GetSummaryFromCustomPath createGetSummaryFromCustomPath(final GroupBy groupBy, final FilterSet filterSet, final String queryPathKey) {
	  return new GetSummaryFromCustomPath(groupBy, dataSource, filterSet, queryPathKey);
  }


  /**
   * Builds and queries the entity's chain, then wraps it with one key/value assignment. The global
   * and canCreate flags are passed through unchanged.
   */
  public SetInfoHandle createSetInfoHandle(final EntityKey entityKey, final String key, final String value, final boolean global, final boolean canCreate) {
    SummaryDataHandle parentHandle = createSummaryDataHandleFromSummaryKey(null, null, entityKey, null);
    parentHandle.getQuery();
    return new SetInfoHandle(parentHandle, key, value, global, canCreate);
  }
  
  public DeleteEntityDataHandle createDeleteEntityDataHandle(final EntityKey summaryKey) {
    // Entity deletion targets the final handle of the entity's chain, after getQuery has been
    // called on it.
    SummaryDataHandle parentHandle = createSummaryDataHandleFromSummaryKey(null, null, summaryKey, null);
    parentHandle.getQuery();

    return new DeleteEntityDataHandle(parentHandle);
  }
  

  /**
   * File handles are addressed by name only. The second overload also carries the file's bytes.
   */
  public GetFileDataHandle createGetFileDataHandle(String fileName) {
    return new GetFileDataHandle(this.dataSource, fileName);
  }

  public GetFileDataHandle createGetFileDataHandle(String fileName, byte[] fileContent) {
    return new GetFileDataHandle(this.dataSource, fileName, fileContent);
  }
  public ListFilesDataHandle createListFileDataHandle() {
    // The factory's groupBy must be non-null, because its name scopes the listing.
    return new ListFilesDataHandle(this.dataSource, this.groupBy.getName());
  }



  /**
   * A handle type is a query path key string, optionally paired with a prototypical node. Every
   * instance registers itself in dataHandleTypeMap under its string when it is constructed.
   */
  public static final class DataHandleType {

    /**
     * Shared registry of every constructed type. It is declared before the constants below so that
     * it already exists when their static initializers run in textual order. A later type with the
     * same key replaces the earlier entry.
     */
    public static final Map<String, DataHandleType> dataHandleTypeMap
            = new HashMap<String, DataHandleType>();

    private final String type;
    private final INodeData prototypicalNodeData;
    private final String field = "name";

    private DataHandleType(final String type) {
      this(type, null);
    }

    /**
     * The type string is taken from the prototype's query path key, so the key and the prototype
     * always agree for constants built this way.
     */
    private DataHandleType(final INodeData prototypicalNodeData) {
      this(prototypicalNodeData.getQueryPathKey(), prototypicalNodeData);
    }

    /**
     * Registration happens under the map's lock, so types created at runtime by
     * getCachedHandleType are added the same way as the constants.
     */
    private DataHandleType(final String type, final INodeData prototypicalNodeData) {

      this.type = type;
      this.prototypicalNodeData = prototypicalNodeData;
      synchronized (dataHandleTypeMap) {
        dataHandleTypeMap.put(type, this);
      }
    }

    /**
     * Returns the exact registered type when there is one. Otherwise it strips the name to its
     * primary type and, if that primary type is registered, creates and registers a type under the
     * full name sharing the primary's prototype. For "x/y[k='v']" with "y" registered, a new type
     * "x/y[k='v']" is returned, and later calls hit the map directly. An unknown primary returns
     * null and registers nothing.
     */
    public static DataHandleType getCachedHandleType(final String name) {

    	DataHandleType ret = null;
      synchronized (dataHandleTypeMap) {
        ret = dataHandleTypeMap.get(name);
        if (null == ret) {
          DataHandleType baseType = getPrimaryHandleType(name);
          if (null != baseType) {
            ret = new DataHandleType(name, baseType.prototypicalNodeData);
          }
        }
      }
      return ret;
    }

    /**
     * Looks up only the stripped name, so any qualified or path-prefixed name resolves to its bare
     * registered type.
     */
    public static DataHandleType getPrimaryHandleType(final String name) {
      String tmp = stripType(name);
      return dataHandleTypeMap.get(tmp);
    }

    /**
     * Keeps the text after the last slash, then drops everything from the first bracket. For
     * example, "a/b[c='d']" becomes "b[c='d']" and then "b". A name with neither character is
     * returned unchanged.
     */
    private static String stripType(final String name) {
      // Snag the trailing type spec
      String tmp = name;
      int idx = tmp.lastIndexOf("/");
      if (idx >= 0) {
         tmp = tmp.substring(idx + 1);
      }
      // Strip the qualifications
      idx = tmp.indexOf("[");
      if (idx >= 0) {
          tmp = tmp.substring(0, idx);
      }
      return tmp;
    }

    public String getType() {
           return type;
    }
    /**
     * Primary form of this type's own string, using the same stripping as the registry lookups.
     */
    public String getPrimaryType() {
      return stripType(type);
    }

    public INodeData getPrototypicalNodeData() {
           return prototypicalNodeData;
    }

    /**
     * Most constants take their key from a node class's prototype metadata. The layer variants all
     * share LayerData but differ in which prototype they use, and therefore in their key.
     */
    public static final DataHandleType LAYERS_DATA_HANDLE_TYPE = new DataHandleType(LayerData.META_METHOD);
    public static final DataHandleType SERVER_REQUESTS_DATA_HANDLE_TYPE = new DataHandleType(FragmentData.META);
    public static final DataHandleType INDEX_DATA_HANDLE_TYPE = new DataHandleType(IndexData.META);
    public static final DataHandleType SQL_STATEMENT_DATA_HANDLE_TYPE = new DataHandleType(SqlStatementData.META);
    public static final DataHandleType MQ_QUEUE_DATA_HANDLE_TYPE = new DataHandleType(MQQueueData.META);
    public static final DataHandleType MQ_CHANNEL_DATA_HANDLE_TYPE = new DataHandleType(MQChannelData.META);
    public static final DataHandleType MQ_TOPIC_DATA_HANDLE_TYPE = new DataHandleType(MQTopicData.META);
    public static final DataHandleType COLLECTION_DATA_HANDLE_TYPE = new DataHandleType(CollectionData.META);
    public static final DataHandleType CODE_RESOURCE_DATA_HANDLE_TYPE = new DataHandleType(CodeResourceData.META);
    public static final DataHandleType COLLECTION_LEAK_DATA_HANDLE_TYPE = new DataHandleType(CollectionLeakData.META);
    public static final DataHandleType PORTLET_NEW_DATA_HANDLE_TYPE = new DataHandleType(PortletData.META);
    public static final DataHandleType TRANSACTIONS_DATA_HANDLE_TYPE = new DataHandleType(TxnData.META);
    public static final DataHandleType PROBES_DATA_HANDLE_TYPE = new DataHandleType(ProbeData.META_ANY);
    public static final DataHandleType PROBE_GROUPS_DATA_HANDLE_TYPE = new DataHandleType(ProbeGroupData.META);
    public static final DataHandleType HOSTS_DATA_HANDLE_TYPE = new DataHandleType(HostData.META);
    public static final DataHandleType PROBE_ARCS_DATA_HANDLE_TYPE = new DataHandleType(ProbeArcData.META);
    public static final DataHandleType PROBE_GROUP_ARCS_DATA_HANDLE_TYPE = new DataHandleType(ProbeGroupOutboundArcData.META);
    public static final DataHandleType PROBE_GROUP_ARC_FRAGMENT_DATA_HANDLE_TYPE = new DataHandleType(ProbeGroupOutboundArcFragmentData.META);
    public static final DataHandleType FRAGMENT_ARCS_DATA_HANDLE_TYPE = new DataHandleType(FragmentArcData.META);
    public static final DataHandleType SERVICES_DATA_HANDLE_TYPE = new DataHandleType(ServiceData.META);
    public static final DataHandleType SERVICE_ARCS_DATA_HANDLE_TYPE = new DataHandleType(ServiceArcData.META);
    public static final DataHandleType PORTLETS_DATA_HANDLE_TYPE = new DataHandleType(LayerData.META_PORTLET);
    public static final DataHandleType VERSIONS_DATA_HANDLE_TYPE = new DataHandleType(LayerData.META_VERSION);
    public static final DataHandleType ORACLE_WAIT_DATA_HANDLE_TYPE = new DataHandleType(LayerData.META_ORACLE_WAIT);
    public static final DataHandleType SQLSERVER_WAIT_DATA_HANDLE_TYPE = new DataHandleType(LayerData.META_SQLSERVER_WAIT);
    public static final DataHandleType METRIC_DATA_HANDLE_TYPE = new DataHandleType(MetricData.META);
    /**
     * String-only constants have a null prototype, and any qualified type that getCachedHandleType
     * derives from them also has a null prototype.
     */
    public static final DataHandleType ALLOCATION_DATA_HANDLE_TYPE = new DataHandleType("allocation");
    public static final DataHandleType INCIDENT_DATA_HANDLE_TYPE = new DataHandleType("incident");
    public static final DataHandleType METHOD_DATA_HANDLE_TYPE = new DataHandleType(MethodData.META);
    public static final DataHandleType APP_DATA_HANDLE_TYPE = new DataHandleType(AppData.META);
    public static final DataHandleType APP_CONTENTS_DATA_HANDLE_TYPE = new DataHandleType(AppContentsData.META);
    public static final DataHandleType APP_METRICS_DATA_HANDLE_TYPE = new DataHandleType(AppMetricsData.META);
    public static final DataHandleType MONITOR_DATA_HANDLE_TYPE = new DataHandleType(MonitorData.META);
    public static final DataHandleType BIZTXN_DATA_HANDLE_TYPE = new DataHandleType(BizTxnData.META);
    public static final DataHandleType BIZTXN_PATH_DATA_HANDLE_TYPE = new DataHandleType(BizTxnPathData.META);
    /**
     * This key is already qualified with a bracket. Stripping it gives "index", so its primary
     * type is whatever is registered under that bare key, not this constant.
     */
    public static final DataHandleType AGRREGATE_FRAGMENT_HANDLE_TYPE = new DataHandleType("index[name='rollup_fragmet']", IndexData.ROLLUP_FRAGMENT_INDEX);

    public static final DataHandleType VMWARE_HOST_DATA_HANDLE_TYPE = new DataHandleType(VMwareHostData.META);
    public static final DataHandleType VMWARE_GUEST_DATA_HANDLE_TYPE = new DataHandleType(VMwareGuestData.META);

    public static final DataHandleType CLIENT_DATA_HANDLE_TYPE = new DataHandleType(ClientMonitorData.META);
    /**
     * Like the rollup constant above, these browser and location keys carry a name qualifier and
     * an IndexData prototype, and strip to the same bare "index" key.
     */
    public static final DataHandleType CLIENT_BROWSER_HANDLE_TYPE = new DataHandleType("index[name='byBrowser']", IndexData.BROWSER_INDEX);
    public static final DataHandleType CLIENT_LOCATION_HANDLE_TYPE = new DataHandleType("index[name='byLocation']", IndexData.LOCATION_INDEX);
    public static final DataHandleType TBD = new DataHandleType("tbd");

  }

    /**
     * Reads ui.topn with a default of 0. A positive value n fills the placeholder, so 10 gives
     * "action[equals(topn, '10')]". Zero or a negative value returns null. uiProps must be
     * assigned before this is called.
     */
    public String getTopNAction() {
    // Pulled from config
    int topN = uiProps.getProperty("ui.topn",0);
    String topNAction = topN > 0
              ? "action[equals(topn, '<topN>')]".replace("<topN>" ,String.valueOf(topN)) : null;
    return topNAction;
    }

  /**
   * System health and user-defined technology types are fetched as raw bytes directly from the
   * data source.
   */
  public DataHandle<byte[]> createSystemHealthDataHandle() {
      return new SystemHealthDataHandle(dataSource);
  }

  public DataHandle<byte[]> createUserDefinedTechnologyTypesDataHandle() {
      return new UserDefinedTechnologyTypesDataHandle(dataSource);
  }

  public DataHandle<?> createProfilerActionDataHandle(final String groupBy, final String action) {
    // This is the only handle here given the factory itself rather than the data source, with the
    // group-by passed as a plain name.
    return new ProfilerActionDataHandle(this, groupBy, action);
  }

  public DataHandle<?> createPrincipalDataHandle(final GroupBy groupBy) {
    // Principal data is queried per group-by directly on the data source.
    return new PrincipalDataHandle(dataSource,  groupBy);
  }

  /**
   * Picks the topology from the key, in precedence order: no key gives a server-request topology
   * with an empty path; then a business transaction in the key; then fragment data; then a probe;
   * then a transaction. A key with none of these returns null.
   */
  public AbstractTopologyDataHandle createTopologyDataHandle(EntityKey parentKey, IGranularityData granularity, TimeInterval timeInterval) {

      if (parentKey == null) {
          return new ServerRequestTopologyDataHandle(dataSource, groupBy, "", granularity, timeInterval);

      } else {
          BizTxnData bizTxnData = EntityKeyHelper.getDataOfType(BizTxnData.class, parentKey);
          FragmentData srData = EntityKeyHelper.getFragmentData(parentKey);

          if (bizTxnData != null) {
              // A business transaction anywhere in the key wins over a fragment in the same key,
              // and its id replaces the path description.
              return new BizTxnTopologyDataHandle(dataSource, groupBy, bizTxnData.getId(), granularity, timeInterval);
          } else if (srData != null) {
              String pathAndServer;
              // Under a probe arc, the fragment is described together with the key's probe. A
              // missing probe throws IllegalArgumentException instead of falling back to the plain
              // description.
              if (EntityKeyHelper.isUnderProbeArcData(parentKey)) {
                  ProbeData probeData = EntityKeyHelper.getProbeData(parentKey);
                  if (probeData == null) {
                      throw new IllegalArgumentException("No Probe Data found, unable to create query.");
                  }
                  pathAndServer = EntityKeyHelper.describeWithServer(parentKey, probeData, srData, groupBy);
              } else {
                  pathAndServer = EntityKeyHelper.describeWithServer(parentKey, groupBy);
              }
              return new ServerRequestTopologyDataHandle(dataSource, groupBy, pathAndServer, granularity, timeInterval);
          } else {
              // With no business transaction or fragment, a probe or else a transaction in the key
              // yields a server-request topology over the key's description with server.
              ProbeData probeData = EntityKeyHelper.getDataOfType(ProbeData.class, parentKey);
              if (probeData != null) {
                  String pathAndServer = EntityKeyHelper.describeWithServer(parentKey, groupBy);
                  return new ServerRequestTopologyDataHandle(dataSource, groupBy, pathAndServer, granularity, timeInterval);
              } else {
                 TxnData txnData = EntityKeyHelper.getDataOfType(TxnData.class, parentKey);
                if (txnData != null) {
                    String pathAndServer = EntityKeyHelper.describeWithServer(parentKey, groupBy);
                    return new ServerRequestTopologyDataHandle(dataSource, groupBy, pathAndServer, granularity, timeInterval);
                }
              }
          }
      }
      return null;
  }

    public DataHandle<String> createAppDataUIDHandle() {
        // The application UID handle needs only the data source.
        return new AppDataHandle(dataSource);
    }

    public DataSource getDataSource()
    {
        return dataSource;
    }
    

  /**
   * Writes one entry into an application's contents node. The key is [first node of the entity's
   * path, APPS_INDEX, AppData(appUID), AppContentsData]. The info key is "pk_" plus the entity's
   * path key, and the entry is always global. canCreate is true only for a non-empty value, so
   * writing "" never creates an entry.
   */
  private SetInfoHandle createChangeAppContentsHandle(EntityKey entityKey, String appUID, String valueToSet) {
	  	// The entity path's first node is used as the group-by, so the entity key must have a
	  	// non-empty path.
	  	INodeData groupBy = entityKey.getNodeDataPath().get(0);
	  	INodeData actualEntity = entityKey.getLast();
        DistributedNodeData dnd;
        // When the entity is distributed data, it is passed into the contents node; otherwise null
        // is passed.
        if (actualEntity instanceof DistributedNodeData) {
            dnd = (DistributedNodeData) actualEntity;
        } else {
            dnd = null;
        }
        NodeDataPathKey appContentsKey = new NodeDataPathKey(Arrays.asList(new INodeData[]{groupBy, IndexData.APPS_INDEX,
                new AppData(appUID), new AppContentsData(groupBy.getName(), appUID, dnd)}));

        SetInfoHandle handle = createSetInfoHandle(appContentsKey, "pk_" + entityKey.getPathKey(), 
									        		valueToSet,
							        				true,
							        				!"".equals(valueToSet));
        return handle;
  }
  
  /**
   * Reads the entity's stored reason, keyed by its path key and why_ plus the application UID. A
   * null or empty reason, or one starting with "d", clears the entry with "". A reason starting
   * with "t:" writes "del". Any other reason, including one starting with "c:", throws
   * IllegalArgumentException.
   */
  public SetInfoHandle createHandleForRemoveFromApplication(EntityKey entityKey, String applicationUID) {
	  String why = entityKey.getLast().getInfo("" + entityKey.getPathKey(), NIIKey.why_.toString() + applicationUID);
    
    if (why == null || why.length() == 0 || why.startsWith("d")) {
     return createChangeAppContentsHandle(entityKey, applicationUID, "");
    } else {
    	
    	if (why.startsWith("t:")) {
          return createChangeAppContentsHandle(entityKey, applicationUID, "del");
    	} else if (why.startsWith("c:")) {
    		throw new IllegalArgumentException();
    	}
    	
    	throw new IllegalArgumentException();
    }

  }
  
  /**
   * Adding always writes "add", which is non-empty, so the contents entry may be created if it is
   * missing.
   */
  public SetInfoHandle createHandleForAddToApplication(EntityKey entityKey, String applicationUID) {
	    
	    return createChangeAppContentsHandle(entityKey, applicationUID, "add");
	  
  }
  
  /**
   * The only caller that passes an application into the path walk, so every filter set in this
   * chain is built with that application. getQuery is called on the parent before it is wrapped.
   */
  public EntityContentsDataHandle createEntityContentsDataHandle(EntityKey entityKey, AppData application, IGranularityData granularity, TimeInterval interval) {
      SummaryDataHandle parentHandle = createSummaryDataHandleFromSummaryKey(granularity, interval, entityKey, null, application);
      parentHandle.getQuery();
      return new EntityContentsDataHandle(parentHandle);
  }
  
  /**
   * Splits on "/" with String.split, which drops trailing empty strings but keeps a leading one.
   * For example, "a/b/" gives [a, b] and "/a" gives ["", a]. The returned list is a new LinkedList
   * that callers may change.
   */
  public static List<String> splitQueryString(String name) {
	    List<String> pathElements = new LinkedList<String>();
	    String[] pathArray = name.split("/");
	    for (int i = 0; i < pathArray.length; i++) {
	        pathElements.add(pathArray[i]);
	      }
	    return pathElements;
	  }

  /**
   * Joins the elements with "/" and no leading or trailing slash: [a, b] gives "a/b" and an empty
   * list gives "". Splitting then joining therefore loses a trailing slash.
   */
  public static String buildQueryString(List<String> nodes) {
      String queryString = "";
      for (int i = 0; i < nodes.size(); i++) {
          if (i > 0) {
              queryString += "/";
          }
          queryString += nodes.get(i);
      }
      return queryString;
  }



}
