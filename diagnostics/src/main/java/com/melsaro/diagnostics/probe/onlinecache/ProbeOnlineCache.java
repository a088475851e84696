/*
 * Keeps an in-memory tree of aggregated probe data, rooted in an aggregate node and guarded by the
 * single cacheLock monitor. Incoming nodes, instance nodes and info maps are routed by path:
 * getContext picks a per-subtree context from the first non-root path element, and findExactPath
 * walks (and optionally creates) the nodes while refreshing their time ranges. getCacheData
 * serializes requested subtrees to byte arrays through WritableReader, resetting and deleting
 * nodes as it writes. A scheduled task prunes stale nodes only while the server connection is
 * down, and the class doubles as its own NodeDataFactory for serialization.
 */
package com.melsaro.diagnostics.probe.onlinecache;

import com.melsaro.diagnostics.common.annotation.PicoReference;
import com.melsaro.diagnostics.common.data.graph.FindNodesTraverser;
import com.melsaro.diagnostics.common.data.graph.IAggregateRecord;
import com.melsaro.diagnostics.common.data.graph.IAggregateTimedRecord;
import com.melsaro.diagnostics.common.data.graph.IAggregateTreeNode;
import com.melsaro.diagnostics.common.data.graph.IAggregationContext;
import com.melsaro.diagnostics.common.data.graph.IDataTimeRange;
import com.melsaro.diagnostics.common.data.graph.IInstanceNode;
import com.melsaro.diagnostics.common.data.graph.INode;
import com.melsaro.diagnostics.common.data.graph.IQueryPathElement;
import com.melsaro.diagnostics.common.data.graph.IRecord;
import com.melsaro.diagnostics.common.data.graph.ISimpleInstanceNode;
import com.melsaro.diagnostics.common.data.graph.ITreeNode;
import com.melsaro.diagnostics.common.data.graph.ITreeTraverser;
import com.melsaro.diagnostics.common.data.graph.TreeTraversal;
import com.melsaro.diagnostics.common.data.graph.impl_oo.AggregateTimedRecord;
import com.melsaro.diagnostics.common.data.graph.impl_oo.AggregateTreeNode;
import com.melsaro.diagnostics.common.data.graph.impl_oo.InstanceTreeNode;
import com.melsaro.diagnostics.common.data.graph.impl_oo.WritableReader;
import com.melsaro.diagnostics.common.data.graph.impl_oo.WritableTokenizer;
import com.melsaro.diagnostics.common.data.graph.node.CollectionData;
import com.melsaro.diagnostics.common.data.graph.node.CollectionLeakData;
import com.melsaro.diagnostics.common.data.graph.node.FragmentArcData;
import com.melsaro.diagnostics.common.data.graph.node.FragmentData;
import com.melsaro.diagnostics.common.data.graph.node.GroupBy;
import com.melsaro.diagnostics.common.data.graph.node.HostData;
import com.melsaro.diagnostics.common.data.graph.node.MQChannelData;
import com.melsaro.diagnostics.common.data.graph.node.MQQueueData;
import com.melsaro.diagnostics.common.data.graph.node.MetricData;
import com.melsaro.diagnostics.common.data.graph.node.MonitorData;
import com.melsaro.diagnostics.common.data.graph.node.NIIKey;
import com.melsaro.diagnostics.common.data.graph.node.OnlineCacheData;
import com.melsaro.diagnostics.common.data.graph.node.OutboundProbeArcData;
import com.melsaro.diagnostics.common.data.graph.node.OutboundWSServiceArcData;
import com.melsaro.diagnostics.common.data.graph.node.ProbeData;
import com.melsaro.diagnostics.common.data.graph.node.TxnData;
import com.melsaro.diagnostics.common.data.graph.node.TypedDataMapping;
import com.melsaro.diagnostics.common.data.graph.query.IQuery;
import com.melsaro.diagnostics.common.data.graph.query.IQueryResult;
import com.melsaro.diagnostics.common.data.graph.query.ProbeDataQuery;
import com.melsaro.diagnostics.common.data.graph.query.QueryError;
import com.melsaro.diagnostics.common.data.graph.query.QueryTimeRange;
import com.melsaro.diagnostics.common.data.graph.query.TreeNodeQueryResult;
import com.melsaro.diagnostics.common.io.INodeData;
import com.melsaro.diagnostics.common.io.IWritable;
import com.melsaro.diagnostics.common.io.NodeDataFactory;
import com.melsaro.diagnostics.common.loader.AbstractModuleObject;
import com.melsaro.diagnostics.common.loader.IModule;
import com.melsaro.diagnostics.common.logging.Loggers;
import com.melsaro.diagnostics.common.modules.monitoring.LongCounterMetric;
import com.melsaro.diagnostics.common.modules.timemanager.ICurrentTime;
import com.melsaro.diagnostics.common.onlinecache.BaseCacheStructure;
import com.melsaro.diagnostics.common.onlinecache.ProbeTreeSelector;
import com.melsaro.diagnostics.common.util.DynamicPropertiesUtil;
import com.melsaro.diagnostics.common.util.InfrequentEventScheduler;
import com.melsaro.diagnostics.common.util.InfrequentLogger;
import com.melsaro.diagnostics.common.util.MutableLong;
import com.melsaro.diagnostics.common.util.PropertiesUtil;
import com.melsaro.diagnostics.probe.enterprise.IServerCommunication;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Cache for managing Probe data within a Tree structure
 */
public class ProbeOnlineCache extends AbstractModuleObject
		implements IProbeCache, NodeDataFactory, DynamicPropertiesUtil.Listener {

	private static final boolean DELETION_DEBUG = false;

	protected final ITreeNode rootNode;
	/**
	 * Guards the tree, recordReferenceNodes, the stale-check timestamps and the pull counter;
	 * every mutating path takes it after resolving its context.
	 */
	private final Object cacheLock = new Object();

	/**
	 * Supplies the per-subtree contexts, path translation for older client releases and the
	 * canDelete gate used while writing query results.
	 */
	protected final ICacheStructure STRUCTURE;

	private final ICurrentTime currentTime;

	/**
	 * Interval between stale passes, in seconds after the conversion in the constructor.
	 */
	protected final int STALE_CHECK_FREQ;

	/**
	 * Zero means no stale check has run yet, so the first scheduled call only records the time.
	 */
	private long lastStaleCheck = 0;

	/**
	 * System time in milliseconds before which shouldDelete is told that no tick increment is
	 * allowed; it advances by one STALE_CHECK_FREQ period each time a check runs with the
	 * increment allowed.
	 */
	private long nextTimeIncrementAllowed = 0;

	private LongCounterMetric numberOfPulls = new LongCounterMetric(
			"Online Cache pulls", "Number of", "");

	private final ProbeTreeSelector treeSelector;

	/**
	 * Lets the tree selector read each node's own record when comparing candidates.
	 */
	private final INode.RecordContext selectionRecordContext = new INode.RecordContext() {
		public IRecord getRecord(INode node) {
			return node.getRecord();
		}
	};

	// For keeping track of IRecords that other classes can get while locked so
	// that we don't do lots of tree walking to aggregate the root node
	private final HashSet<ITreeNode> recordReferenceNodes = new HashSet<ITreeNode>();

	// to hold on to which set of data is cached for the cloned probe
	private List<IQueryResult>[] cachedResults = new List[2];

	private int lastPopulatedCachedResultsBucket = 1;

	// for aggregation of root node record with dummy contents (so we can get
	// root node to reflect time passing)
	private final IRecord
			dummyRecord = new AggregateTimedRecord(null);
	/**
	 * Trends context looked up once at construction; getCacheData waits on it for the current
	 * bucket to end when a query asks for trend sync.
	 */
	private final ProbeTrendsContext PROBE_TRENDS;

	private HashMap<String, Integer> clonedProbeCacheResultsMap = new HashMap<String, Integer>();

	/**
	 * Its connection state decides whether the periodic stale pass prunes anything.
	 */
	@PicoReference private final IServerCommunication serverComm;

	/**
	 * Read as a time duration in milliseconds, defaulting to 15000.
	 */
	private static final String STALE_CHECK_FREQ_PROPERTY = //
			"onlinecache.stale.deletion.frequency";

	public ProbeOnlineCache(PropertiesUtil properties,
			ICacheStructure cacheStructure, ICurrentTime currentTime,
			IServerCommunication serverComm) {
		// Without a tree selector, addInstanceNode attaches incoming instance nodes directly
		// instead of selecting among them.
		this(properties, null, cacheStructure, currentTime, serverComm);
	}

	public ProbeOnlineCache(
			final PropertiesUtil properties,
			final ProbeTreeSelector treeSelector,
			final ICacheStructure cacheStructure,
			final ICurrentTime currentTime,
			final IServerCommunication serverComm) {
		this.treeSelector = treeSelector;
		this.currentTime = currentTime;
		this.serverComm = serverComm;
		this.STRUCTURE = cacheStructure;

		long frequency = properties.getTimeDurationProperty(
				STALE_CHECK_FREQ_PROPERTY,
				15000L);
		// Worked example: the default 15000 ms becomes 15 seconds, which Math.max then raises to
		// 120; a setting of 300000 ms stays at 300.
		int staleCheckFreq = (int) (frequency / 1000L);
		// stale checks run at most every 120 seconds
		STALE_CHECK_FREQ = Math.max(staleCheckFreq, 120);
		// With the 120-second floor, the first tick increment is allowed 120000 ms after
		// construction.
		this.nextTimeIncrementAllowed =
				System.currentTimeMillis() + 1000 * STALE_CHECK_FREQ;

		String cacheName = "onlineCache";

		// The root is registered as a reference node below, so _updateRootTimeRanges keeps its
		// time range moving even when only deeper records change.
		rootNode = (ITreeNode) new AggregateTreeNode(new OnlineCacheData(cacheName), null);

		cacheStructure.initialize(rootNode);
		recordReferenceNodes.add(rootNode);

		PROBE_TRENDS = (ProbeTrendsContext) cacheStructure
				.getContext(BaseCacheStructure.TRENDS_PATH);
	}

	/**
	 * @see com.melsaro.diagnostics.common.loader.AbstractModuleObject#postInitialize(com.melsaro.diagnostics.common.loader.IModule)
	 */
	@Override
	public void postInitialize(IModule module) {
		// Registers the periodic stale pass with STALE_CHECK_FREQ as the interval; the first run
		// only primes lastStaleCheck.
		super.postInitialize(module);

		InfrequentEventScheduler.getSharedInstance().addEvent(new Runnable() {
			public void run() {
				_checkForStale();
			}
		}, STALE_CHECK_FREQ);
	}

	/**
	 * @see DynamicPropertiesUtil.Listener#propertiesScanned(com.melsaro.diagnostics.common.util.DynamicPropertiesUtil)
	 */
	public void propertiesScanned(DynamicPropertiesUtil properties) {
	}

	/**
	 * @see DynamicPropertiesUtil.Listener#propertiesChanged(com.melsaro.diagnostics.common.util.DynamicPropertiesUtil)
	 */
	public void propertiesChanged(DynamicPropertiesUtil properties) {
	}

	// implements IProbeCache
	/**
	 * @see IProbeCache#getFactory()
	 */
	public NodeDataFactory getFactory() {
		return this;
	}

	// implements IProbeCache
	/**
	 * @see IProbeCache#addNode(com.melsaro.diagnostics.common.data.graph.IAggregateTreeNode,
	 *      long)
	 */
	public void addNode(IAggregateTreeNode node, long timestamp) {
		// Places the incoming node under the trends subtree by default.
		ArrayList<INodeData> path = new ArrayList<INodeData>();
		path.add(BaseCacheStructure.TRENDS_PATH);
		addNode(node, path, timestamp);
	}

	// implements IProbeCache
	/**
	 * @see IProbeCache#addNode(com.melsaro.diagnostics.common.data.graph.IAggregateTreeNode,
	 *      java.util.ArrayList, long)
	 */
	public void addNode(IAggregateTreeNode node, ArrayList<INodeData> path,
			long timestamp) {
		addNode(node, path, timestamp, null);
	}

	// implements IProbeCache
	/**
	 * @see IProbeCache#addNode(com.melsaro.diagnostics.common.data.graph.IAggregateTreeNode,
	 *      java.util.ArrayList, long,
	 *      com.melsaro.diagnostics.common.data.graph.IAggregationContext.IAggregationListener)
	 */
	public void addNode(IAggregateTreeNode node, final ArrayList<INodeData> path,
			final long timestamp,
			final IAggregationContext.IAggregationListener listener) {
		// Non-positive timestamps are logged and dropped before any lock is taken or any node is
		// created.
		if (timestamp <= 0) {
			_logInvalidTimestamp(timestamp);
			return;
		}

		INodeData nodeData = node.getData();

		// Resolved outside the lock; the context object is shared by all writers to the same
		// subtree, so its timestamp and listener are set only inside the lock.
		final ProbeCacheContext context = getContext(path);
		synchronized (cacheLock) {

			// Must be set before findExactPath, because node creation and the time-range refresh
			// along the path aggregate at this timestamp.
			context.setAggregationTimestamp(timestamp);

			if (null != listener) {
				// The listener is attached only for this call and detached below so later
				// aggregations through the same shared context do not notify it.
				context.setAdditionalListener(listener);
			}

			ITreeNode cacheNode = findExactPath(path, true, false, context);
			// The incoming node's data gives the child under the path's end node, and the incoming
			// subtree is then aggregated into that child.
			cacheNode = cacheNode.createChildNode(nodeData, context);
			if (cacheNode instanceof IAggregateTreeNode) {
				((IAggregateTreeNode)cacheNode).aggregate((ITreeNode)node, context);
			} else {
				InfrequentLogger.getInfrequentLogger(Loggers.ONLINECACHE,
						"Non-aggregate node",
						null, 60*60*1000)
						.warning("Non-IAggregateTreeNode ["+cacheNode.getClass().getName()+"],"
								+" unable to aggregate incoming data. (This message is logged infrequently)");
			}

			if (null != listener) {
				context.setAdditionalListener(null);
			}
		}
	}

	// implements IProbeCache
	/**
	 * @see IProbeCache#addInstanceNode(com.melsaro.diagnostics.common.data.graph.IInstanceNode,
	 *      java.util.ArrayList, long, boolean)
	 */
	public boolean addInstanceNode(IInstanceNode instanceNode,
			ArrayList<INodeData> path, long timestamp, boolean skipCrossVM)
	{
		// Returns false only for an invalid timestamp; the warning branches below still return
		// true.
		if (timestamp <= 0) {
			_logInvalidTimestamp(timestamp);
			return false;
		}

		final ProbeCacheContext context = getContext(path);

		synchronized (cacheLock) {

			context.setAggregationTimestamp(timestamp);

			ITreeNode cacheNode = findExactPath(path, true, false, context);

			// Without a selector every instance node is kept as a child, so nothing is aggregated
			// into the path node's record here.
			if (null == treeSelector) {
				cacheNode.addChildNode(instanceNode);
			} else {
				if (cacheNode instanceof IAggregateTreeNode) {
					final IRecord record = cacheNode.getRecord();
					if (record instanceof IAggregateTimedRecord) {
						final IAggregateRecord timedRecord =
								(IAggregateRecord)record;
						// Aggregation happens before selection so the selector compares against an
						// average that already includes this instance.
						timedRecord.aggregate(instanceNode, context);
						if (!instanceNode.isForAggregationOnly()) {
							// Shifts the instance's times onto the cache's clock: the timestamp is
							// scaled by 1000 and the instance end time subtracted, so a timestamp
							// of 5 and an end time of 4200 give an adjustment of 800.
							long timeAdjustment = timestamp * 1000L
									- instanceNode.getEndTime();
							treeSelector.updateSelection(
									(IAggregateTreeNode)cacheNode,
									timedRecord.getAverage(),
									selectionRecordContext,
									(InstanceTreeNode)instanceNode, context,
									timeAdjustment, skipCrossVM);
						}
					} else {
						InfrequentLogger.getInfrequentLogger(
								Loggers.ONLINECACHE, "Non-aggregate node", null,
								60 * 60 * 1000).warning("Non-IAggregateRecord ["
								+ record.getClass().getName() + "],"
								+ " unable to select incoming tree."
								+ " (This message is logged infrequently)");
					}
				} else {
					InfrequentLogger.getInfrequentLogger(Loggers.ONLINECACHE,
							"Non-aggregate node", null, 60 * 60 * 1000)
							.warning("Non-IAggregateTreeNode ["
									+ cacheNode.getClass().getName() + "],"
									+ " unable to select incoming tree."
									+ " (This message is logged infrequently)");
				}
			}
		}
		return true;
	}

	public boolean addInstanceNode(ISimpleInstanceNode instanceNode,
			ArrayList<INodeData> path, long timestamp, boolean skipCrossVM) {
		if (timestamp <= 0) {
			_logInvalidTimestamp(timestamp);
			return false;
		}

		final ProbeCacheContext context = getContext(path);

		synchronized (cacheLock) {

			context.setAggregationTimestamp(timestamp);

			// Unlike the other overload, this one always aggregates into the path node's record
			// and treats the selector as optional.
			ITreeNode cacheNode = findExactPath(path, true, false, context);

			if (cacheNode instanceof IAggregateTreeNode) {
				final IRecord record = cacheNode.getRecord();
				if (record instanceof IAggregateTimedRecord) {
					final IAggregateRecord timedRecord = (IAggregateRecord)record;
					((AggregateTimedRecord)timedRecord).aggregateInstance(
							instanceNode.getTotalTime(), 0L,
							instanceNode.wasExceptionThrown() ? 1L : 0L,
							instanceNode.getCpuTime(),
							instanceNode.getCpuTimeCount());
					// Simple instances are offered to the selector with no time adjustment;
					// aggregation-only instances only feed the averages.
					if (null != treeSelector && !instanceNode.isForAggregationOnly()) {
						treeSelector.updateSelection((IAggregateTreeNode)cacheNode,
								timedRecord.getAverage(), selectionRecordContext,
								instanceNode, context, 0L, skipCrossVM);
					}
				} else {
					InfrequentLogger.getInfrequentLogger(Loggers.ONLINECACHE,
							"Non-aggregate node", null, 60 * 60 * 1000).warning(
							"Non-IAggregateRecord [" + record.getClass().getName() + "],"
									+ " unable to select incoming tree."
									+ " (This message is logged infrequently)");
				}
			} else {
				InfrequentLogger.getInfrequentLogger(Loggers.ONLINECACHE,
						"Non-aggregate node", null, 60 * 60 * 1000).warning(
						"Non-IAggregateTreeNode [" + cacheNode.getClass().getName() + "],"
								+ " unable to select incoming tree."
								+ " (This message is logged infrequently)");
			}
		}
		return true;
	}

	/**
	 * @see IProbeCache#setInfo(java.util.ArrayList, java.util.Map, long)
	 */
	// implements IProbeCache
	public void setInfo(ArrayList<INodeData> path, Map<String, Object> info,
			long timestamp)
	{
		if (timestamp <= 0) {
			_logInvalidTimestamp(timestamp);
			return;
		}

		final ProbeCacheContext context = getContext(path);

		synchronized (cacheLock) {
			context.setAggregationTimestamp(timestamp);

			// The path is created before the NII check, so nodes along it remain even when the
			// exception below is thrown.
			ITreeNode cacheNode = findExactPath(path, true, false, context);

			INodeData cacheNodeData = cacheNode.getData();
			if (!cacheNodeData.supportsNII()) {
				throw new IllegalArgumentException(
						"Node data " + cacheNode.getClass().getName() + " does not support NII");
			}

			for (Map.Entry<String, Object> entry : info.entrySet()) {
				// The topology entry on probe data is stored as a whole map under the data
				// object's own monitor, so its value must be a HashMap; every other entry goes
				// through setInfoValue at index 0.
				if (NIIKey.app_server_topology.toString()
						.equals(entry.getKey())
						&& (cacheNodeData instanceof ProbeData)) {
					synchronized (cacheNodeData) {
						((ProbeData)cacheNodeData).setInfoMap(0,
								NIIKey.app_server_topology,
								(HashMap)entry.getValue());
					}
				} else {
					cacheNodeData.setInfoValue(0, entry.getKey(),
							entry.getValue());
				}
			}
		}
	}

	/**
	 * @see IProbeCache#getContext(java.util.ArrayList)
	 */
	// implements IProbeCache
	public ProbeCacheContext getContext(ArrayList path) {

		// An empty path leaves level null, and the structure decides which context that maps to.
		INodeData level = null;

		if (path.size() > 0) {
			level = getNodeData(path.get(0));

			// A leading root element is skipped, so [root, TRENDS_PATH, x] and [TRENDS_PATH, x]
			// resolve to the same trends context; a path holding only the root keeps the root's
			// data.
			if (level == rootNode.getData() && path.size() > 1) {
				level = getNodeData(path.get(1));
			}
		}

		return STRUCTURE.getContext(level);
	}

	protected ITreeNode findExactPath(ArrayList path, boolean create,
			boolean addToReferenceNodes, ProbeCacheContext context)
	{
		// An empty path, or one holding only the root element, returns the root node itself.
		ITreeNode ret = rootNode;

		Iterator iterator = path.iterator();

		while (iterator.hasNext()) {
			Object o = iterator.next();

			INodeData data = getNodeData(o);
			// The root element is skipped only while still at the root, so a root-equal element
			// deeper in the path is looked up as a normal child.
			if (ret == rootNode && data == rootNode.getData()) {
				continue;
			}

			if (ret instanceof IAggregateTreeNode) {
				ITreeNode child =
						(ITreeNode)((IAggregateTreeNode)ret).getChildNode(data);

				if (null != child) {
					ret = child;
				} else if (create) {
					// Creation uses the caller's context, whose aggregation timestamp must already
					// be set.
					ret = ret.createChildNode(data, context);
				} else {
					// With create false, a missing step returns null, which is how read-only
					// lookups report an absent path.
					ret = null;
					break;
				}
			} else {
				throw new UnsupportedOperationException(
						"Can't find by-path for non-IAggregateTreeNode: "
								+ ret.getClass().getName());
			}

			// Registers every node on the path except the last one, so their records keep
			// reflecting elapsed time through _updateRootTimeRanges.
			if (addToReferenceNodes && iterator.hasNext()) {
				recordReferenceNodes.add(ret);
			}
			if (create) {
				// refresh the time range of every node along the path
				_updateTimeRange(ret, context);
			}
		}

		return ret;
	}

	/**
	 * Turn path element into a node data; accepts INodeData or IQueryPathElement.
	 *
	 * @param o Should be castable to IQueryPathElement or INodeData
	 * @return The node data
	 */
	private INodeData getNodeData(Object o) {
		INodeData ret;

		if (o instanceof INodeData) {
			ret = (INodeData)o;
		} else if (o instanceof IQueryPathElement) {
			IQueryPathElement iqpe = (IQueryPathElement)o;

			ret = iqpe.getNodeData();

			if (null == ret) {
				// A bucket element without node data stands for the root, which findExactPath then
				// skips.
				if (iqpe.getQueryKey().equals("bucket")) {
					return rootNode.getData();
				}
				throw new UnsupportedOperationException(
						"Probe query paths must specify a SINGLE node in the Cache tree.");
			}
		} else {
			throw new UnsupportedOperationException(o.getClass().getName());
		}
		return ret;
	}

	@SuppressWarnings("static-access")
	public NodeDataFactory findNodes(IQuery query,
			INode.RecordMatchListener listener) {

		ArrayList<IQueryPathElement> path = query.getPath();

		synchronized (cacheLock) {
			// Walks the whole tree from the root under the lock; matching is done by
			// FindNodesTraverser against the query path and reported through the listener, and the
			// traversal object is not kept.
			new TreeTraversal(rootNode,
					new FindNodesTraverser(path, new INode.RecordMatcher(
							listener)));
		}

		return getFactory();
	}

	private void _updateRootTimeRanges(ProbeCacheContext context) {
		// Refreshes the root and every node registered by getActualRecord or findExactPath, so
		// records handed out earlier show the current aggregation timestamp.
		for (Iterator<ITreeNode> iter = recordReferenceNodes.iterator(); iter
				.hasNext();) {
			ITreeNode node = iter.next();
			_updateTimeRange(node, context);
		}
	}

	private void _updateTimeRange(INode node, ProbeCacheContext context) {
		IRecord record = node.getRecord();

		// Aggregating the empty dummy record advances an aggregate record's time range to the
		// context's timestamp without adding measured values.
		if (null != record && record instanceof IAggregateRecord) {
			((IAggregateRecord)record).aggregate(dummyRecord, context);
		}
		// Every refreshed node, aggregate or not, is marked as having just received data.
		node.setTimeSinceLastData((byte)0);
	}

	private void _checkForStale() {
		long systemTimestamp = System.currentTimeMillis();
		checkForStale(systemTimestamp);
	}

	/**
	 * [package visible for test]
	 */
	protected void checkForStale(long systemTimestamp) {

		// don't delete anything the first time through
		if (lastStaleCheck == 0) {
			// Only primes the timestamp; a later call then measures elapsed time from here.
			lastStaleCheck = systemTimestamp;
			return;
		}
		// Nothing is pruned while the server is connected; in this class, nodes are then removed
		// through the delete checks in getCacheData.
		if (serverComm.isConnected()) {
			return;
		}

		InfrequentLogger.getInfrequentLogger(Loggers.ONLINECACHE,
				"checkForStale", null, 60 * 60 * 1000).info(
				"checkForStale process is running...");

		// Captured once before locking and passed to every shouldDelete call in this pass.
		boolean tickIncrementAllowed = systemTimestamp > nextTimeIncrementAllowed;

		synchronized (cacheLock) {
			// Worked example: a last check at 1000000 ms and a call at 1130000 ms give 130
			// seconds, which passes the default 120-second interval; lastStaleCheck is not updated
			// when too early, so elapsed time keeps accumulating.
			int secondsSinceLastCheck = (int)((systemTimestamp - lastStaleCheck) / 1000);

			if (secondsSinceLastCheck >= STALE_CHECK_FREQ) {

				// Staleness is judged against the time module's clock, while scheduling uses the
				// system clock.
				final long staleCurrentTime = currentTime.currentTimeMillis();

				new TreeTraversal(rootNode, new ITreeTraverser() {
							ProbeCacheContext currentContext = null;
							long staleTime;

							public Level enterNode(ITreeNode node, Level parent) {
								// The root gets a level without any deletion check.
								if (null == parent) {
									return new OldestTimeLevel(node, null);
								}

								// Each direct child of the root starts a subtree with its own
								// context and retention; deeper nodes reuse the context set by
								// their top-level ancestor, which relies on the traversal
								// finishing one subtree before entering the next.
								if (parent.getNode() == rootNode) {
									currentContext = STRUCTURE
											.getContext(node.getData());

									// Retention is scaled by 1000 to match the millisecond clock,
									// giving the cutoff used for nodes whose children report no
									// time.
									staleTime = staleCurrentTime
											- (currentContext.getDataRetention()
													* 1000);
								}

								// Nodes the context marks for deletion get REMOVE_NODE instead of
								// a level, so they are not passed to checkForStale on exit.
								if (currentContext.shouldDelete(node,
										tickIncrementAllowed, STALE_CHECK_FREQ)) {
									return REMOVE_NODE;
								}

								return new OldestTimeLevel(node, parent);
							}

							public boolean exitNode(Level element) {
								// Returns early when there is no level, or when no top-level child
								// has set a context yet.
								if (null == element || null == currentContext) {
									return false;
								}

								OldestTimeLevel oldestTimeLevel =
										(OldestTimeLevel)element;
								// -1 means no child reported a time, so fall
								// back to the stale time
								long time =
										(oldestTimeLevel.oldestTime == -1 ? staleTime
												: oldestTimeLevel.oldestTime);

								// The context checks this node against the oldest start time among
								// its children and returns this node's own start time.
								long startTime = currentContext.checkForStale(
										element.getNode(), time);

								Level parentLevel = oldestTimeLevel.getParent();

								// Passes this node's start time up, so each parent sees the
								// minimum over its children; for children reporting 500 and 300,
								// the parent uses 300.
								if (null != parentLevel) {
									((OldestTimeLevel)parentLevel)
											.updateOldestTime(startTime);
								}
								return false;
							}

							private class OldestTimeLevel extends Level {
								/**
								 * -1 marks that no child has reported yet; any reported time
								 * replaces it, and afterwards only smaller times do.
								 */
								long oldestTime = -1;

								public OldestTimeLevel(ITreeNode node,
										Level parent) {
									super(node, parent);
								}

								void updateOldestTime(long candidateTime) {
									if (oldestTime == -1
											|| candidateTime < oldestTime) {
										oldestTime = candidateTime;
									}
								}
							}
						});

				// Reached only when a full pass ran, so skipped or early calls leave the timing
				// state unchanged.
				_updateCacheCheck(systemTimestamp, tickIncrementAllowed);
			}
		}
	}

	private void _logInvalidTimestamp(long timestamp) {
		InfrequentLogger.getInfrequentLogger(Loggers.ONLINECACHE,
				"invalid incoming timestamp",
				null, 60*60*1000)
				.warning("Invalid incoming timestamp [" + timestamp + "],"
						+" must be > 0 (This message is logged infrequently)");
	}

	private void _updateCacheCheck(long systemTimestamp,
			boolean timeIncrementAllowed) {
		// Always records the check time; the tick allowance moves forward only when it was used,
		// for example 120000 ms past this check with the default interval.
		lastStaleCheck = systemTimestamp;
		if (timeIncrementAllowed) {
			nextTimeIncrementAllowed =
					lastStaleCheck + 1000 * STALE_CHECK_FREQ;
		}
	}

	public long getNumberOfPulls() {
		// Read under cacheLock because getCacheData increments the counter under the same lock.
		synchronized (cacheLock) {
			return numberOfPulls.longValue();
		}

	}

	private List<IQueryResult> replaceProbeNameInCachedResults(
			List<IQueryResult> cachedResults, final String clonedProbedName) throws IOException {
		ArrayList<IQueryResult> changedList =
				new ArrayList<IQueryResult>();
		for (Iterator<IQueryResult> iter = cachedResults.iterator(); iter
				.hasNext();) {
			IQueryResult cachedResult = iter.next();
			if (!(cachedResult instanceof TreeNodeQueryResult)) {
				changedList.add(cachedResult);
				continue;
			}
			TreeNodeQueryResult queryResult = (TreeNodeQueryResult)cachedResult;
			queryResult.getOldSerializedObject();
			ITreeNode rootNode = queryResult.getTree();
			ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(byteStream);

			IWritable.DataOut out = new IWritable.DataOut.Impl(dos, null,
					new WritableTokenizer.Impl()) {
				@Override
				public IWritable replaceObject(IWritable toWrite) {
					if (toWrite instanceof ProbeData) {
						return new ProbeData(clonedProbedName,
								((ProbeData)toWrite).getType(),
								((ProbeData)toWrite).getHostData());
					}
					return super.replaceObject(toWrite);
				}
			};
			WritableReader wr = new WritableReader(rootNode);
			wr.write(out);
			TreeNodeQueryResult changedResult = new TreeNodeQueryResult(
					byteStream.toByteArray(), queryResult.getNodeDataFactory(),
					queryResult.getTimeRange());
			changedList.add(changedResult);
		}
		return changedList;
	}

	private List<IQueryResult> getDataForClonedProbe(ProbeDataQuery query)
			throws IOException {
		List<IQueryResult> result = null;
		int lastBucketReturnedForClonedProbe = 0;
		if (clonedProbeCacheResultsMap.get(query.getProbeName()) != null) {
			lastBucketReturnedForClonedProbe =
					clonedProbeCacheResultsMap.get(query.getProbeName());
			lastBucketReturnedForClonedProbe =
					(lastBucketReturnedForClonedProbe == 0) ? 1 : 0;
		}
		result = cachedResults[lastBucketReturnedForClonedProbe];
		if (result != null) {
			clonedProbeCacheResultsMap.put(query.getProbeName(),
					lastBucketReturnedForClonedProbe);
			return replaceProbeNameInCachedResults(result,
							query.getProbeName());
		}
		return null;
	}

	// implements IProbeCache
	/**
	 * @see IProbeCache#getCacheData(com.melsaro.diagnostics.common.data.graph.query.ProbeDataQuery)
	 */
	public List<IQueryResult> getCacheData(final ProbeDataQuery query)
			throws IOException {
		long systemTimestamp = System.currentTimeMillis();

		// Captured once per call, so every path in this query sees the same allowance even though
		// _updateCacheCheck runs after each one.
		boolean tickIncrementAllowed = systemTimestamp > nextTimeIncrementAllowed;

		if (query.shouldSyncTrends()) {
			// Waits before taking cacheLock, so writers are not blocked while the trends bucket
			// closes.
			PROBE_TRENDS.awaitBucketEnd(systemTimestamp);
		}

		final MutableLong nodesWritten = new MutableLong(0);
		synchronized (cacheLock) {
			numberOfPulls.increment();
			if (isClonedProbe(query)) {
				List<IQueryResult> clonedProbeResults =
						getDataForClonedProbe(query);
				if (clonedProbeResults != null) {
					return clonedProbeResults;
				}
			}

			List<ArrayList<IQueryPathElement>> queryPaths = query.getPaths();
			ArrayList<IQueryResult>
					results = new ArrayList<IQueryResult>(queryPaths.size());
			for (ArrayList<IQueryPathElement> queryPath : queryPaths) {
				final QueryTimeRange timeRange = new QueryTimeRange();
				// Rewrites the path in place to match the client's release before it is resolved.
				STRUCTURE.translatePath(queryPath, query.getClientRelease());
				// Releases below 7 get an error entry in the result list and no tree for this
				// path.
				if (query.getClientRelease() < 7) {
					InfrequentLogger.getOnceAndOnlyOnceLogger(Loggers.ONLINECACHE,
							"An older AppPulse Trace server release is not supported: "
									+ query.getClientRelease()
									+ ".  This message is only logged once.");
					results.add(new QueryError("An older AppPulse Trace server release is not supported."));
					continue;
				}
				final ProbeCacheContext context = getContext(queryPath);
				// Read-only lookup: nothing is created and no time range is refreshed, so a query
				// does not make the cache look fresh.
				final ITreeNode cacheNode = findExactPath(queryPath, false, false, context);

				WritableReader.ITreeDataVisitor visitor = new WritableReader.ITreeDataVisitor() {
							/**
							 *
							 * @see WritableReader.ITreeDataVisitor#shouldWrite(ITreeNode)
							 */
							public boolean shouldWrite(ITreeNode node) {
								final IRecord record = node.getRecord();

								// Writes the requested node itself, nodes with no record, and
								// nodes holding any data; every written record widens the returned
								// time range.
								boolean shouldWrite =
										(node == cacheNode || null == record || node
												.hasAnyData(null));

								if (shouldWrite) {
									nodesWritten.increment(1);

									if (record instanceof IDataTimeRange) {
										timeRange.updateTimeRange((IDataTimeRange)record);
									}
								}

								return shouldWrite;
							}

							/**
							 *
							 * @see WritableReader.ITreeDataVisitor#doneShouldDelete(ITreeNode)
							 */
							public boolean doneShouldDelete(ITreeNode node) {
								// On a reset query each visited node's record is reset after
								// writing; a node that asks to be deleted after the reset is
								// dropped with its subtree taken out of the reference set.
								if (query.getResetRecords()) {
									context.resetNode(node);

									if (node.shouldDeleteAfterReset()) {
										removeSubtreeFromReferenceNodes(node);
										return true;
									}
								}

								// The structure can veto deletion before the context's own
								// staleness rule is consulted.
								if (!STRUCTURE.canDelete(node)) {
									return false;
								}
								boolean shouldDelete =
										(context.shouldDelete(node,
												tickIncrementAllowed,
												STALE_CHECK_FREQ));

								if (shouldDelete) {
									removeSubtreeFromReferenceNodes(node);
									return true;
								}

								return false;
							}
						};

				WritableReader writer = new WritableReader(cacheNode, visitor);
				ByteArrayOutputStream stream = new ByteArrayOutputStream();
				DataOutputStream dos = new DataOutputStream(stream);

				IWritable.DataOut output =
						new IWritable.DataOut.Impl(dos, getFactory(),
								new WritableTokenizer.Writer()) {
							// Node-info items are written only for these data types; info on any
							// other type is left out of the stream.
							public boolean shouldWriteNII(INodeData data) {
								return (data instanceof FragmentData)
										|| (data instanceof OutboundWSServiceArcData)
										|| (data instanceof FragmentArcData)
										|| (data instanceof OutboundProbeArcData)
										|| (data instanceof ProbeData)
										|| (data instanceof HostData)
										|| (data instanceof CollectionData)
										|| (data instanceof CollectionLeakData)
										|| (data instanceof MQChannelData)
										|| (data instanceof MQQueueData)
										|| (data instanceof MonitorData)
										|| (data instanceof TxnData);
							}

							public boolean shouldWriteAggregateRollup() {
								return true;
							}

							// Lets the writer shape its output for the client's release, matching
							// the translation applied to the path.
							public byte getTargetRelease() {
								return query.getClientRelease();
							}
						};

				writer.write(output);

				// Counts the pull as a stale check, pushing back the periodic pass and, when
				// allowed, the next tick increment.
				_updateCacheCheck(systemTimestamp, tickIncrementAllowed);

				TreeNodeQueryResult result =
						new TreeNodeQueryResult(stream.toByteArray(),
								getFactory(), timeRange);
				results.add(result);
			}

			return results;
		}
	}

	/**
	 * Recurses over the whole subtree, so its depth follows the tree depth; nodes never registered
	 * are simply absent from the set.
	 */
	private void removeSubtreeFromReferenceNodes(ITreeNode<ITreeNode> node) {
		recordReferenceNodes.remove(node);
		for (Iterator<ITreeNode> iter = node.getChildIterator(); iter
				.hasNext();) {
			ITreeNode childNode = iter.next();
			removeSubtreeFromReferenceNodes(childNode);
		}
	}

	private boolean isClonedProbe(ProbeDataQuery query) {
		return false;
	}

	/**
	 * @see IProbeCache#getActualRecord(java.util.ArrayList)
	 */
	public IRecord getActualRecord(ArrayList<INodeData> path) {
		// The context comes from the full path before its last element is removed.
		final ProbeCacheContext context = getContext(path);
		long timestamp = currentTime.currentTimeMillis();
		// The caller's list is shortened temporarily and restored below, so it must have at least
		// one element and should not be shared during the call.
		INodeData last = path.remove(path.size() - 1);

		ITreeNode node;
		synchronized (cacheLock) {

			context.setAggregationTimestamp(timestamp);

			// Creates the parent path if needed and registers every node on it except the parent,
			// which is added on the next line.
			node = findExactPath(path, true, true, context);

			recordReferenceNodes.add(node);

			// The last element is passed to createChildNode under the registered parent, and the
			// record returned is read after the lock is released.
			node = node.createChildNode(last, context);
		}

		path.add(last);

		return node.getRecord();
	}

	/**
	 * @see IProbeCache#whileLocked(java.util.ArrayList, com.melsaro.diagnostics.common.data.graph.IRecord,
	 *      long, java.lang.Object, IProbeCache.Updator)
	 */
	public void whileLocked(ArrayList<INodeData> path, IRecord record,
			long timestamp, Object customContext, Updator updator) {
		if (timestamp <= 0) {
			_logInvalidTimestamp(timestamp);
			return;
		}

		final ProbeCacheContext context = getContext(path);

		synchronized (cacheLock) {
			context.setAggregationTimestamp(timestamp);

			// The updator runs under cacheLock with the context timestamp already set, so its
			// aggregations use this timestamp.
			updator.updateWhileLocked(record, timestamp, customContext, context);

			// The record may be detached from any node, in which case only the reference nodes are
			// refreshed.
			INode node = record.getNode();

			if (null != node) {
				node.setTimeSinceLastData((byte)0);
			}

			// Moves the root and every registered node forward to this timestamp, so totals read
			// through getActualRecord records stay current.
			_updateRootTimeRanges(context);
		}
	}

	/**
	 * @see NodeDataFactory#dataAccessible()
	 */
	public boolean dataAccessible() {
		return true;
	}

	/**
	 * @see NodeDataFactory#assertThreadNotHoldingDataLocks()
	 */
	public void assertThreadNotHoldingDataLocks() {
		// noop
	}

	/**
	 * Key-to-data mapping for the factory methods; guarded by this object's monitor, not by
	 * cacheLock.
	 */
	private TypedDataMapping dataMapping = new TypedDataMapping();

	// implements NodeDataFactory
	/**
	 * @see NodeDataFactory#getDataByKey(java.lang.Class,
	 *      java.lang.Object)
	 */
	public synchronized INodeData getDataByKey(Class c, Object key) {
		return dataMapping.getDataByKey(c, key);
	}

	// implements NodeDataFactory
	/**
	 * @see NodeDataFactory#addDataByKey(java.lang.Class,
	 *      java.lang.Object,
	 *      com.melsaro.diagnostics.common.io.INodeData)
	 */
	public synchronized void addDataByKey(Class c, Object key,
			INodeData nodeData) {
		dataMapping.addDataByKey(c, key, nodeData);
	}

	// implements NodeDataFactory
	/**
	 * @see NodeDataFactory#intern(com.melsaro.diagnostics.common.io.INodeData)
	 */
	public synchronized INodeData intern(INodeData nodeData) {
		// Delegates to the shared interning helper, passing this factory.
		return NodeDataFactory.Impl.intern(this, nodeData);
	}

	// implements NodeDataFactory
	/**
	 * @see NodeDataFactory#getValue(long)
	 */
	public INodeData getValue(long localKey) {
		throw new UnsupportedOperationException();
	}

	// implements NodeDataFactory
	/**
	 * @see NodeDataFactory#getLocalKey(com.melsaro.diagnostics.common.io.INodeData, boolean)
	 */
	public long getLocalKey(INodeData value, boolean create) {
		return 0;
	}

	/**
	 * @see IProbeCache#cleanUpNodes(GroupBy)
	 */
	public void cleanUpNodes(final GroupBy runGroupBy) {
		synchronized (cacheLock) {
			// Runs under cacheLock so no writer can register nodes while the group's reference
			// entries are removed.
			new TreeTraversal(rootNode,
					new ITreeTraverser() {

						// True while the traversal is inside the subtree of the group-by node
						// being cleaned.
						boolean withinGroupBy = false;

						/**
						 * @see ITreeTraverser#enterNode(ITreeNode,
						 *      ITreeTraverser.Level)
						 */
						public Level enterNode(ITreeNode node, Level parent) {
							INodeData data = node.getData();

							// Only the first node equal to runGroupBy opens the group; it is
							// deregistered like the nodes below it.
							if (!withinGroupBy && runGroupBy.equals(data)) {
								withinGroupBy = true;

								// deregisters the group by as a reference node
								recordReferenceNodes.remove(node);
							} else if (withinGroupBy) {
								// Metric subtrees inside the group are skipped and keep their
								// reference entries.
								if (data instanceof MetricData) {
									return SKIP;
								}

								// A node that was not registered has its subtree skipped; a
								// registered one is removed from the set and its children are
								// visited.
								if (!recordReferenceNodes.remove(node)) {
									return SKIP;
								}
							}

							return null;
						}

						/**
						 * @see ITreeTraverser#exitNode(ITreeTraverser.Level)
						 */
						public boolean exitNode(Level element) {
							// Leaving the group-by node ends group mode, so later matches
							// elsewhere in the tree are treated as new groups.
							if (withinGroupBy
									&& runGroupBy.equals(element.getNode()
											.getData())) {
								withinGroupBy = false;
							}
							return false;
						}
					});
		}
	}
}
