/*
 * Decides which child instance tree of an aggregate fragment node, if any, receives a newly
 * recorded instance. updateSelection first rebuilds each category's state by scanning the
 * fragment's existing tree children. It then sends a cross-VM tagged instance to a TAGGED_TREE
 * child. Otherwise it offers the instance to the categories in a fixed order: max, min, SOAP
 * fault, exception, average, on-demand. The first category whose shouldReplace accepts gets the
 * instance, either in a reused tree or in a newly created child. Selection state lives in mutable
 * fields of the TypedSelection objects and is rebuilt on every call.
 */
package com.melsaro.diagnostics.common.onlinecache;

import com.melsaro.diagnostics.common.annotation.PicoConstructor;
import com.melsaro.diagnostics.common.data.graph.IAggregateTreeNode;
import com.melsaro.diagnostics.common.data.graph.IAggregationContext;
import com.melsaro.diagnostics.common.data.graph.IInstanceNode;
import com.melsaro.diagnostics.common.data.graph.IInstanceSelection;
import com.melsaro.diagnostics.common.data.graph.INode;
import com.melsaro.diagnostics.common.data.graph.INode.RecordContext;
import com.melsaro.diagnostics.common.data.graph.ITreeNode;
import com.melsaro.diagnostics.common.data.graph.Metric.Type;
import com.melsaro.diagnostics.common.data.graph.impl_oo.BucketedAggregateTreeNode;
import com.melsaro.diagnostics.common.data.graph.impl_oo.InstanceTreeRecord;
import com.melsaro.diagnostics.common.data.graph.node.ProbeArcData;
import com.melsaro.diagnostics.common.data.graph.node.TreeData;
import com.melsaro.diagnostics.common.dbfoundation.IDBConnectionStringMask;
import com.melsaro.diagnostics.common.io.INodeData;
import com.melsaro.diagnostics.common.modules.monitoring.IMetricProvider;
import com.melsaro.diagnostics.common.modules.monitoring.IMonitor;
import com.melsaro.diagnostics.common.modules.monitoring.LongCounterMetric;
import com.melsaro.diagnostics.common.util.PropertiesUtil;

import java.util.Iterator;
import java.util.Random;

public class ProbeTreeSelector
{
	private static final String METRIC_DESCRIPTION_MIN_TREES          = "Number of minimum instance trees selected";
	private static final String METRIC_DESCRIPTION_MAX_TREES          = "Number of maximum instance trees selected";
	private static final String METRIC_DESCRIPTION_AVG_TREES          = "Number of average instance trees selected";
	private static final String METRIC_DESCRIPTION_SOAP_FAULT_TREES   = "Number of SOAP fault instance trees selected";
	private static final String METRIC_DESCRIPTION_EXCEPTION_TREES    = "Number of exception instance trees selected";
	private static final String METRIC_DESCRIPTION_ON_DEMAND_TREES    = "Number of on demand instance trees selected";
	private static final String METRIC_DESCRIPTION_TOTAL_TREES        = "Number of total instance trees selected";

	/**
	 * These counters are static, so every ProbeTreeSelector in the JVM increments the same
	 * objects, and each constructor that gets a monitor registers them again.
	 */
	private static final LongCounterMetric minTreesSelected           = new LongCounterMetric("selected", "min trees",          METRIC_DESCRIPTION_MIN_TREES); 
	private static final LongCounterMetric maxTreesSelected           = new LongCounterMetric("selected", "max trees",          METRIC_DESCRIPTION_MAX_TREES); 
	private static final LongCounterMetric avgTreesSelected           = new LongCounterMetric("selected", "avg trees",          METRIC_DESCRIPTION_AVG_TREES); 
	private static final LongCounterMetric soapFaultTreesSelected     = new LongCounterMetric("selected", "soap fault trees",   METRIC_DESCRIPTION_SOAP_FAULT_TREES); 
	private static final LongCounterMetric exceptionTreesSelected     = new LongCounterMetric("selected", "exception trees",    METRIC_DESCRIPTION_EXCEPTION_TREES); 
	private static final LongCounterMetric onDemandTreesSelected     = new LongCounterMetric("selected", "on demand trees",    METRIC_DESCRIPTION_ON_DEMAND_TREES); 
	private static final LongCounterMetric totalTreesSelected         = new LongCounterMetric("selected", "total trees",        METRIC_DESCRIPTION_TOTAL_TREES); 
	
	/**
	 * A fraction, not a percent: the configured value divided by 100, so the default 10 becomes
	 * 0.10.
	 */
	private final double averageSelectionPercent;
	/**
	 * Configured duration multiplied by 1000.0. It is compared directly against differences of
	 * getStartTime values.
	 */
	private final double minimumSelectionWait;
	private final double minimumSelectionWaitForSoapFaults;
	
	/**
	 * Assigned in the constructor body. The anonymous selectors below are field initializers, so
	 * they already exist when the constructor wraps them in TypedSelection objects.
	 */
	private final TypedSelection MIN_TYPE;
	
	/**
	 * Relative gain in closeness to the average when moving from current to candidate. For
	 * example, average 100, current 150 and candidate 120 give distances 50 and 20, so (50-20)/50
	 * = 0.6. Distances are truncated to whole numbers by the long casts. The division is done on
	 * doubles, so a zero current distance yields infinity or NaN instead of an exception.
	 */
	private double howCloseIsIt(double average, long candidateTime, long currentTime)
	{
		double currentDelta = (long)Math.abs(currentTime - average);
		double candidateDelta = (long)Math.abs(candidateTime - average);
		return (currentDelta - candidateDelta) / currentDelta;
	}

	/**
	 * Decides whether a faster candidate displaces the current min tree. It wins outright when the
	 * start times differ by more than minimumSelectionWait. Otherwise it needs the magnitude of
	 * howCloseIsIt to exceed averageSelectionPercent. With average 100, current 80 and candidate
	 * 70, the value is (20-30)/20 = -0.5, whose magnitude 0.5 exceeds 0.1, so the candidate wins.
	 */
	private final RecordSelector MIN_SELECTOR = new RecordSelector(){
		@Override
		public LongCounterMetric getMetric() { return minTreesSelected; }

		@Override
		public IInstanceSelection select(double summaryAverage, IInstanceSelection candidate, IInstanceSelection current)
		{
			long candidateTime = candidate.getTotalTime();
			long currentTime = current.getTotalTime();
			if(candidateTime < currentTime) {
				if(Math.abs(candidate.getStartTime() - current.getStartTime()) > minimumSelectionWait) {
					return candidate;
				} else {
					double diff = howCloseIsIt(summaryAverage, candidateTime, currentTime);
					if(Math.abs(diff) > averageSelectionPercent) {
						return candidate;
					}
				}
			}
			return current;			
		}		
	};
	private final TypedSelection MAX_TYPE;
	/**
	 * Mirror of the min rule: only a candidate with a larger total time can win, under the same
	 * time-gap and closeness tests.
	 */
	private final RecordSelector MAX_SELECTOR = new RecordSelector()
	{
		@Override
		public LongCounterMetric getMetric() { return maxTreesSelected; }

		public IInstanceSelection select(double summaryAverage, IInstanceSelection candidate, IInstanceSelection current)
		{
			long candidateTime = candidate.getTotalTime();
			long currentTime = current.getTotalTime();
			if(candidateTime > currentTime) {
				if(Math.abs(candidate.getStartTime() - current.getStartTime()) > minimumSelectionWait) {
					return candidate;
				} else {
					double diff = howCloseIsIt(summaryAverage, candidateTime, currentTime);
					if(Math.abs(diff) > averageSelectionPercent) {
						return candidate;
					}
				}
			}
			return current;						
		}		
	};

	private final TypedSelection AVERAGE_TYPE;
	/**
	 * Keeps whichever time is nearer the fragment average. The gain is divided by the candidate's
	 * distance. With average 100, current 130 and candidate 110, the gain is (30-10)/10 = 2.0 >
	 * 0.1, so the candidate wins. A current value exactly on the average is never displaced. A
	 * candidate exactly on the average divides by 0.0, giving positive infinity, so it wins.
	 */
	private final RecordSelector AVERAGE_SELECTOR = new RecordSelector()
	{
		@Override
		public LongCounterMetric getMetric() { return avgTreesSelected; }

		public IInstanceSelection select(double summaryAverage, IInstanceSelection candidate, IInstanceSelection current)
		{
			long currentDelta = (long)Math.abs(current.getTotalTime() - summaryAverage);
			if(0 == currentDelta) {
				return current;
			}

			long candidateDelta = (long)Math.abs(candidate.getTotalTime() - summaryAverage);
			double diff = (double)(currentDelta - candidateDelta) / (double)candidateDelta;
			if(diff > averageSelectionPercent) {
				return candidate;
			} else {
				return current;
			}
		}		
	};
	private final SoapFaultSelection SOAP_FAULT_TYPE;
	/**
	 * Purely time-based and signed. A candidate replaces the current fault tree only if it starts
	 * more than minimumSelectionWaitForSoapFaults after it. Earlier candidates never win.
	 */
	private final RecordSelector SOAP_FAULT_SELECTOR = new RecordSelector()
	{
		@Override
		public LongCounterMetric getMetric() { return soapFaultTreesSelected; }

		public IInstanceSelection select(double summaryAverage, IInstanceSelection candidate, IInstanceSelection current)
		{
			if((candidate.getStartTime() - current.getStartTime()) > minimumSelectionWaitForSoapFaults) {
				return candidate;
			} else {
				return current;
			}
		}		
	};
	private final ExceptionSelection EXCEPTION_TYPE;
	/**
	 * ExceptionSelection overrides update and shouldReplace without consulting its selector, so
	 * this selector only supplies the counter for updateTree. select must not be called.
	 */
	private final RecordSelector EXCEPTION_SELECTOR = new RecordSelector()
	{
		@Override
		public LongCounterMetric getMetric() { return exceptionTreesSelected; }

		public IInstanceSelection select(double summaryAverage, IInstanceSelection candidate, IInstanceSelection current)
		{
			throw new UnsupportedOperationException("EXCEPTION_SELECTOR.select() should never get called");
		}		
	};
	private final OnDemandSelection ON_DEMAND_TYPE;
	/**
	 * Same arrangement as the exception selector: OnDemandSelection makes its own decisions and
	 * uses this object only for its metric.
	 */
	private final RecordSelector ON_DEMAND_SELECTOR = new RecordSelector()
	{
		@Override
		public LongCounterMetric getMetric() { return onDemandTreesSelected; }

		public IInstanceSelection select(double summaryAverage, IInstanceSelection candidate, IInstanceSelection current)
		{
			throw new UnsupportedOperationException("ON_DEMAND_SELECTOR.select() should never get called");
		}		
	};

	/**
	 * May be null, for example from the single-argument constructor. It is handed unchanged to
	 * postProcessSelectedInstance.
	 */
	private IDBConnectionStringMask dbConnectionStringMask;

	/**
	 * No monitor, so the counters are not registered, and no connection-string mask.
	 */
	@PicoConstructor
	public ProbeTreeSelector(PropertiesUtil properties)
	{
		this(properties, null, null);
	}
	
	@PicoConstructor
	public ProbeTreeSelector(PropertiesUtil properties, IDBConnectionStringMask dbConnectionStringMask, IMonitor monitor)
	{
		// Each count is cast to byte, so a configured value outside -128..127 wraps around; for
		// example, 200 becomes -56. Each count caps how many trees of its category one fragment
		// may hold.
		byte minCount = (byte)properties.getProperty("min.instance.tree.count", 1);
		byte maxCount = (byte)properties.getProperty("max.instance.tree.count", 2);
		byte averageCount = (byte)properties.getProperty("average.instance.tree.count", 1);
		byte soapFaultCount = (byte)properties.getProperty("soap.fault.instance.tree.count", 2);
		byte exceptionCount = (byte)properties.getProperty("exception.instance.tree.count", 4);
		byte onDemandCount = (byte)properties.getProperty("ondemand.instance.tree.count", 100);
		averageSelectionPercent = properties.getProperty("instance.tree.average.selection.percent", 10) / 100.0;
		// Both waits go through the same scaling by 1000.0, so they share a unit when compared
		// with start-time gaps.
		minimumSelectionWait = 1000.0 * properties.getTimeDurationProperty("instance.tree.minimum.selection.wait", 4000L);
		minimumSelectionWaitForSoapFaults = 1000.0 * properties.getTimeDurationProperty("instance.tree.minimum.selection.wait.for.soap.faults", 60000L);

		MIN_TYPE = new TypedSelection(Type.MIN, MIN_SELECTOR, minCount);
		MAX_TYPE = new TypedSelection(Type.MAX, MAX_SELECTOR, maxCount);
		AVERAGE_TYPE = new TypedSelection(Type.AVERAGE, AVERAGE_SELECTOR, averageCount);
		SOAP_FAULT_TYPE = new SoapFaultSelection(SOAP_FAULT_SELECTOR, soapFaultCount);
		EXCEPTION_TYPE = new ExceptionSelection(EXCEPTION_SELECTOR, exceptionCount);
		ON_DEMAND_TYPE = new OnDemandSelection(ON_DEMAND_SELECTOR, onDemandCount);

		// Provider name under which all seven counters are grouped in the monitor.
		IMetricProvider provider = new IMetricProvider() {
			public String getMetricProviderName() { return "TreeSelector"; }
		};
		if(null != monitor) {
			monitor.addMetric(provider, minTreesSelected);
			monitor.addMetric(provider, maxTreesSelected);
			monitor.addMetric(provider, avgTreesSelected);
			monitor.addMetric(provider, soapFaultTreesSelected);
			monitor.addMetric(provider, exceptionTreesSelected);
			monitor.addMetric(provider, onDemandTreesSelected);
			monitor.addMetric(provider, totalTreesSelected);
		}
		
		this.dbConnectionStringMask = dbConnectionStringMask;
	}
	
	public void updateSelection(
			IAggregateTreeNode fragmentNode, 
			double fragmentAverage, 
			RecordContext recordContext, 
			IInstanceSelection instanceContext, 
			IAggregationContext createContext,
			long timeAdjustment,
			boolean skipCrossVM)
	{
		// Convenience overload that passes no instance tree on to instanceSelected.
		updateSelection(fragmentNode, fragmentAverage, recordContext, instanceContext, createContext, timeAdjustment, skipCrossVM, null);
	}
	
	public void updateSelection(
			IAggregateTreeNode fragmentNode, 
			double fragmentAverage, 
			RecordContext recordContext, 
			IInstanceSelection instanceContext, 
			IAggregationContext createContext,
			long timeAdjustment,
			boolean skipCrossVM,
			IInstanceNode instanceTree)
	{
		// Must run first. It resets every category and records, from the existing children, which
		// tree each category would overwrite and which type ids are in use. The shouldReplace
		// calls below depend on that state.
		updateSelectionTypes(fragmentNode, fragmentAverage, recordContext, instanceContext);

		boolean treeSelected = false;
		
		//If the cross vm tree is selected, we will not replace either min or max tree
		if(!skipCrossVM && handleCrossVMTree(instanceContext, fragmentNode, recordContext, createContext, instanceTree)) {
			treeSelected = true;
		}

		// Precedence order: the first category that accepts stops the chain. An instance is
		// therefore recorded into at most one tree per call.
		if(!treeSelected) {
			treeSelected = updateTree(MAX_TYPE, fragmentNode, fragmentAverage, recordContext, instanceContext, createContext, instanceTree);
		}
		if(!treeSelected) {
			treeSelected = updateTree(MIN_TYPE, fragmentNode, fragmentAverage, recordContext, instanceContext, createContext, instanceTree);
		}
		if(!treeSelected) {
			treeSelected = updateTree(SOAP_FAULT_TYPE, fragmentNode, fragmentAverage, recordContext, instanceContext, createContext, instanceTree);
		}
		if(!treeSelected) {
			treeSelected = updateTree(EXCEPTION_TYPE, fragmentNode, fragmentAverage, recordContext, instanceContext, createContext, instanceTree);
		}
		if(!treeSelected) {
			treeSelected = updateTree(AVERAGE_TYPE, fragmentNode, fragmentAverage, recordContext, instanceContext, createContext, instanceTree);
		}
		if(!treeSelected) {
			treeSelected = updateTree(ON_DEMAND_TYPE, fragmentNode, fragmentAverage, recordContext, instanceContext, createContext, instanceTree);
		}

		// Post-processing and the total counter run once per call, and only when some tree
		// actually took the instance.
		if(treeSelected) {
			instanceContext.postProcessSelectedInstance(timeAdjustment, dbConnectionStringMask);
			totalTreesSelected.increment();
		}
	}	
	
	/**
	 * Tagged instances always target a child created through createChildNode with TAGGED_TREE and
	 * type id 0. They are recorded with crossVM set to true, which is the only path that passes
	 * true.
	 */
	protected boolean handleCrossVMTree(	IInstanceSelection instanceContext,
											IAggregateTreeNode fragmentNode,
											RecordContext recordContext, 
											IAggregationContext createContext, IInstanceNode instanceTree)
	{
		if(instanceContext.isCrossVMTagged()) {
			TreeData data = new TreeData(Type.TAGGED_TREE, (byte)0);
			ITreeNode targetNode = fragmentNode.createChildNode(data, createContext);
			addTree(targetNode, recordContext, instanceContext, true, instanceTree);
			return true;
		} else {
			return false;
		}
	}

	private void updateSelectionTypes(	IAggregateTreeNode fragmentNode, 
										double fragmentAverage, 
										RecordContext recordContext, 
										IInstanceSelection instanceContext)
	{
		Iterator trees = fragmentNode.getChildIterator();
		
		MIN_TYPE.reset();
		MAX_TYPE.reset();
		AVERAGE_TYPE.reset();
		// These two resets take the incoming instance because their category depends on it: the
		// SOAP fault code picks which fault tree type competes, and the first exception code is
		// what gets matched.
		SOAP_FAULT_TYPE.reset(instanceContext);
		EXCEPTION_TYPE.reset(instanceContext);
		ON_DEMAND_TYPE.reset();
		
		while (trees.hasNext()) {
			INode node = (INode)trees.next();
			INodeData nodeData = node.getData();
			// Children that are not instance trees are ignored, so other child kinds may share the
			// fragment.
			if(!(nodeData instanceof TreeData)) {
				continue;
			}

			ITreeNode tree = (ITreeNode)node;
			TreeData data = (TreeData)tree.getData();
			
			switch(data.getType()) {
				case MIN:
					MIN_TYPE.update(fragmentAverage, recordContext, tree);
					break;
				case MAX:
					MAX_TYPE.update(fragmentAverage, recordContext, tree);
					break;
				case AVERAGE:
					AVERAGE_TYPE.update(fragmentAverage, recordContext, tree);
					break;
				case SOAP_FAULT_DATA_ENCODING_UNKNOWN_TREE:
				case SOAP_FAULT_MUST_UNDERSTAND_TREE:
				case SOAP_FAULT_RECEIVER_TREE:
				case SOAP_FAULT_SENDER_TREE:
				case SOAP_FAULT_VERSION_MISMATCH_TREE:
					SOAP_FAULT_TYPE.update(fragmentAverage, recordContext, tree);
					break;
				// Tagged trees take part in no category, so they are never replacement targets
				// here.
				case TAGGED_TREE:
					//The handleCrossVMTree already handled this tree
					break;
				case ON_DEMAND_TREE:
					ON_DEMAND_TYPE.update(fragmentAverage, recordContext, tree);
					break;
				case EXCEPTION_TREE:
					EXCEPTION_TYPE.update(fragmentAverage, recordContext, tree);
					break;
				// Any new tree Type that can appear as a child must get a case above, or every
				// later update of that fragment fails with this exception.
				default:
					throw new IllegalStateException("unknown instance tree type: " + data.getType());
			}
		}		
	}
	
	private boolean updateTree(	TypedSelection toReplace, 
								IAggregateTreeNode fragmentNode, 
								double fragmentAverage, 
								RecordContext recordContext, 
								IInstanceSelection instanceContext, 
								IAggregationContext createContext, 
								IInstanceNode instanceTree)
	{
		// shouldReplace also leaves behind the target node and the type id to use, so it must be
		// called before getMinId and getTargetNode.
		if(!toReplace.shouldReplace(fragmentAverage, recordContext, instanceContext)) {
			return false;
		}
		// The category counter is incremented before the tree is written, once for each accepted
		// instance.
		toReplace.selector.getMetric().increment();
		
		byte minId = toReplace.getMinId();
		ITreeNode targetNode = toReplace.getTargetNode();
		// No existing tree to overwrite means a new slot. For example, with a max count of 2 and
		// one existing max tree with id 0, shouldReplace raises id to 1 and a child TreeData(MAX,
		// 1) is created.
		if(null == targetNode) {
			TreeData data = new TreeData(toReplace.getType(), minId);
			targetNode = fragmentNode.createChildNode(data, createContext);
		}
		addTree(targetNode, recordContext, instanceContext, false, instanceTree);
		return true;
	}
	
	/**
	 * Every target tree must have an InstanceTreeRecord in this record context; a missing one is
	 * treated as an inconsistent graph.
	 */
	private void addTree(ITreeNode targetNode, RecordContext recordContext, IInstanceSelection instanceContext, boolean crossVM, IInstanceNode instanceTree)
	{
		InstanceTreeRecord record = (InstanceTreeRecord)recordContext.getRecord(targetNode);
		if(null == record) {
			throw new IllegalStateException("No InstanceTreeRecord from node: " + targetNode.getClass().getName());
		}
		instanceContext.instanceSelected(record, crossVM, instanceTree);
	}
	
	/**
	 * Builds a readable chain of node names for diagnostics. It starts at the given node and
	 * follows lookupNode links through InnerAggregateTimedRecord records. For probe arcs it also
	 * appends the endpoint name. It stops at a missing link or at a node whose record is of
	 * another type. The first cast fails with a ClassCastException if the starting node's record
	 * is of another type.
	 */
	private String parents(INode targetNode)
	{
		StringBuffer sb = new StringBuffer();
		sb.append(targetNode.getData().getName()).append("  ->  ");
	
		BucketedAggregateTreeNode.InnerAggregateTimedRecord record = 
			(BucketedAggregateTreeNode.InnerAggregateTimedRecord) targetNode.getRecord();
		
		while(record != null && record.lookupNode != null) {
			targetNode = record.lookupNode;
			if(targetNode.getData() instanceof ProbeArcData) {
				ProbeArcData pd = (ProbeArcData)targetNode.getData();
				sb.append(targetNode.getData().getName()).append(" endpoint=").append(pd.getEndpoint().getName()).append("  ->  ");					
			} else {
				sb.append(targetNode.getData().getName()).append("  ->  ");
			}
			if(targetNode.getRecord() instanceof BucketedAggregateTreeNode.InnerAggregateTimedRecord) {
				record = (BucketedAggregateTreeNode.InnerAggregateTimedRecord) targetNode.getRecord();
			} else {
				break;
			}
		}
		return sb.toString();
	}

	/**
	 * Per-category selection state. toReplace holds the existing tree that would be overwritten,
	 * and id holds the highest type id seen, later the slot to fill. count caps how many trees of
	 * this category a fragment holds. reset must run before each scan.
	 */
	class TypedSelection
	{
		Type type;
		final RecordSelector selector;
		protected final byte count;
		ITreeNode toReplace;
		byte id;

		TypedSelection(Type type, RecordSelector selector, byte count)
		{
			this.type = type;
			this.selector = selector;
			this.count = count;
		}
		void reset()
		{
			toReplace = null;
			// -1 means no tree of this category has been seen yet, so the first increment in
			// shouldReplace yields slot 0.
			id = -1;
		}
		public byte getCount() { return count; };
		public ITreeNode getTargetNode() { return toReplace; }
		public byte getMinId() { return id; }
		/**
		 * Only trees with a record count. Once the chosen tree has no data it is kept, since an
		 * empty tree is the cheapest to overwrite. Otherwise a candidate without data displaces
		 * it, or the selector decides. The tree the selector does not keep becomes toReplace, so
		 * after the scan toReplace is the weakest existing tree, such as the shortest of the max
		 * trees.
		 */
		void update(double fragmentAverage, RecordContext recordContext, ITreeNode candidate)
		{
			if(0 == count)
				return;
			InstanceTreeRecord candidateRecord = (InstanceTreeRecord)recordContext.getRecord(candidate);
			if(null != candidateRecord) {
				TreeData data = (TreeData)candidate.getData();
				if(data.getTypeId() > id) {
					id = data.getTypeId();
				}
				if(null == toReplace) {
					toReplace = candidate;
				} else {
					InstanceTreeRecord currentRecord = (InstanceTreeRecord)recordContext.getRecord(toReplace);
					if(currentRecord.hasAnyData(recordContext)) {
						if(!candidateRecord.hasAnyData(recordContext)) {
							toReplace = candidate;
						} else {
							IInstanceSelection best = selector.select(fragmentAverage, candidateRecord, currentRecord);
							if(best != candidateRecord) {
								toReplace = candidate;
							}
						}
					}
				}
			}
		}
		/**
		 * If the fragment holds fewer trees than count, it asks for a new tree with the next id
		 * after the highest one seen. Otherwise it compares the incoming instance with the weakest
		 * existing tree and returns false (id reset to -1) when that tree has data and the
		 * selector keeps it. For example, with count 2 and ids 0 and 1, the increment gives 2, so
		 * the comparison decides. With count 0, id stays -1 and the result is false.
		 */
		public boolean shouldReplace(double fragmentAverage, RecordContext recordContext, IInstanceSelection candidate)
		{
			if(0 == count) {
				toReplace = null;
			} else if(++id < count) {
				toReplace = null;
			} else {
				InstanceTreeRecord currentRecord = (InstanceTreeRecord)recordContext.getRecord(toReplace);
				if(currentRecord.hasAnyData(recordContext)
						&& selector.select(fragmentAverage, candidate, currentRecord) != candidate) {
					id = -1;
				}
			}
			return id >= 0;
		}
		public Type getType()
		{
			return type;
		}
		public String toString()
		{
			StringBuilder buf = new StringBuilder();
			buf.append("\t").append(type).append(":\n");
			buf.append("\t\tid: ").append(id);
			buf.append("\ttoReplace: ").append(toReplace);
			return buf.toString();
		}
	}
	
	/**
	 * Given the incoming or scanned candidate and the current holder, returns whichever one should
	 * be kept.
	 */
	interface RecordSelector
	{
		IInstanceSelection select(double fragmentAverage, IInstanceSelection candidate, IInstanceSelection current);
		LongCounterMetric getMetric();
	}
	
	/**
	 * Fault trees of each fault type compete only with trees of the same type, chosen from the
	 * incoming instance's fault code. When the instance has no fault, type is null and this
	 * category neither scans nor accepts. One count applies to every fault type.
	 */
	class SoapFaultSelection extends TypedSelection
	{
		SoapFaultSelection(RecordSelector selector, byte count) { super((Type)null, selector, count); }
		
		void update(double fragmentAverage, RecordContext recordContext, ITreeNode candidate)
		{
			if(null == type) {
				return;
			}
			if(type != ((TreeData)candidate.getData()).getType()) {
				return;
			}
			super.update(fragmentAverage, recordContext, candidate);
		}
		
		public boolean shouldReplace(double fragmentAverage, RecordContext recordContext, IInstanceSelection candidate)
		{
			if(null == type) {
				return false;
			}
			return super.shouldReplace(fragmentAverage, recordContext, candidate);
		}

		/**
		 * Blocked so that the fault type is always recomputed from the incoming instance.
		 */
		void reset()
		{
			throw new UnsupportedOperationException("SoapFaultSelection supports a specialized reset(IInstanceSelection) only.");
		}

		void reset(IInstanceSelection instanceContext)
		{
			super.reset();
			
			if(instanceContext.hasSoapFault()) {
				type = Type.get(instanceContext.getSoapFaultCode());
			} else {
				type = null;
			}
		}
	}

	/**
	 * Keeps at most one tree per distinct first-exception code. exceptionCode is indexed by tree
	 * type id, so exception tree ids must stay below count, or update fails with an index error.
	 */
	class ExceptionSelection extends TypedSelection
	{
		private int incomingException;
		private int[] exceptionCode;

		ExceptionSelection(RecordSelector selector, byte count)
		{
			super(Type.EXCEPTION_TREE, selector, count);
			exceptionCode = new int[count];
		}
		
		void reset()
		{
			throw new UnsupportedOperationException("ExceptionSelection supports a specialized reset(IInstanceSelection) only.");
		}

		void reset(IInstanceSelection instanceContext)
		{
			super.reset();
			
			// A code of 0 is treated as no exception, and it also marks an empty slot in
			// exceptionCode.
			incomingException = instanceContext.getFragmentFirstExceptionCode();
			for(int i=0; i<count; i++) {
				exceptionCode[i] = 0;
			}
		}
		
		void update(double fragmentAverage, RecordContext recordContext, ITreeNode candidate)
		{
			if(0 == count || 0 == incomingException) {
				return;
			}

			InstanceTreeRecord candidateRecord = (InstanceTreeRecord)recordContext.getRecord(candidate);
			if(null != candidateRecord) {
				TreeData data = (TreeData)candidate.getData();
				int treeId = data.getTypeId();
				int exception = candidateRecord.getFragmentFirstExceptionCode();
				exceptionCode[treeId] = exception;
			}
		}
		
		/**
		 * Rejects instances without an exception and codes already held by a tree. Otherwise it
		 * picks the lowest free slot. For example, with count 4 and slots 0 and 1 holding codes 7
		 * and 9, an incoming 9 is rejected and an incoming 5 gets id 2. If all slots are taken,
		 * nothing is replaced.
		 */
		public boolean shouldReplace(double fragmentAverage, RecordContext recordContext, IInstanceSelection candidate)
		{
			if(0 == count || 0 == incomingException) {
				return false;
			}
			byte k;
			for(k=0; k<count; k++) {
				if(exceptionCode[k] == incomingException) {
					return false;
				}
			}
			for(k=0; k<count; k++) {
				if(exceptionCode[k] == 0) {
					id = k;
					return true;
				}
			}
			return false;
		}
	}

	/**
	 * Keeps a pool of up to count on-demand trees. Once the pool is full, the trees with the
	 * earliest and latest start times are always preserved, and the tree to overwrite is drawn at
	 * random from the rest.
	 */
	class OnDemandSelection extends TypedSelection
	{
		private final Random generator = new Random(System.currentTimeMillis());
		private ITreeNode earlyTree;
		private ITreeNode lateTree;
		private ITreeNode toSacrifice;
		private long earlyTime;
		private long lateTime;
		private byte minId;
		private int seen;

		OnDemandSelection(RecordSelector selector, byte count) { super(Type.ON_DEMAND_TREE, selector, count); }
		
		private boolean roll(double p)
		{
			return (generator.nextDouble() < p);
		}

		/**
		 * minId starts at count so that any existing tree id lowers it during the scan.
		 */
		void reset()
		{
			super.reset();
			toSacrifice = lateTree = earlyTree = null;
			lateTime = earlyTime = 0L;
			seen = 0;
			minId = count;
		}
		
		/**
		 * Tracks the lowest and highest ids in use. Among trees with data, it keeps the earliest
		 * and latest. A displaced extreme is swapped into candidate and becomes eligible for
		 * sacrifice instead. Middle trees go through reservoir sampling: the nth one seen replaces
		 * the pick with probability 1/n, so each has an equal chance. With only two trees holding
		 * data, no sacrifice is chosen.
		 */
		void update(double fragmentAverage, RecordContext recordContext, ITreeNode candidate)
		{
			if(0 == count) {
				return;
			}

			InstanceTreeRecord candidateRecord = (InstanceTreeRecord)recordContext.getRecord(candidate);
			if(null != candidateRecord) {
				TreeData data = (TreeData)candidate.getData();
				byte typeId = data.getTypeId();

				if(typeId < minId) {
					minId = typeId;
				}
				if(typeId > id) {
					id = typeId;
				}
				
				if(candidateRecord.hasAnyData(recordContext)) {
					long timestamp = candidateRecord.getStartTime();

					if(null == earlyTree) {
						//first one
						earlyTree = candidate;
						earlyTime = timestamp;
					} else if(null == lateTree) {
						//are we later than the first?
						if(earlyTime <= timestamp) {
							lateTree = candidate;
							lateTime = timestamp;
						} else {
							lateTree = earlyTree;
							lateTime = earlyTime;

							earlyTree = candidate;
							earlyTime = timestamp;
						}
					} else {
						ITreeNode tmpNode;
						//first check to see if we are the first or last
						if(timestamp < earlyTime) {
							earlyTime = timestamp;
							tmpNode = earlyTree;
							earlyTree = candidate;
							candidate = tmpNode;
						} else if(timestamp > lateTime) {
							lateTime = timestamp;
							tmpNode = lateTree;
							lateTree = candidate;
							candidate = tmpNode;
						}
						if(null == toSacrifice) {
							//somebody has to go, this is our only choice so we always get picked
							toSacrifice = candidate;
						} else {
							//reservoir sampling
							if(roll(1.0 / (1+ ++seen))) {
								toSacrifice = candidate;
							}
						}						
					}
				} else {
					//no data hit one, we always replace the first null data one we see
					if(null == toReplace) {
						toReplace = candidate;
					}
				}
			}
		}
		
		/**
		 * Accepts only on-demand tagged instances, in this order: a new id above the highest while
		 * fewer than count; then unused ids below the lowest existing one; then the first empty
		 * tree; then the sampled victim. For example, with count 100 and ids 5..99, the id goes to
		 * 100 so the first test fails, minId drops to 4, and a tree with id 4 is created.
		 */
		public boolean shouldReplace(double fragmentAverage, RecordContext recordContext, IInstanceSelection candidate)
		{
			if(0 == count || !candidate.isOnDemandTagged()) {
				return false;
			}
			
			if(++id < count) {
				//build the pool
				toReplace = null;
				return true;
			}

			if(minId-- > 0) {
				//fill the unused ids below the lowest existing one
				toReplace = null;
				id = minId;
				return true;
			}

			if(null != toReplace) {
				//found an empty shell
				return true;
			}
			
			if(null != toSacrifice) {
				long timestamp = candidate.getStartTime();
				// An instance newer or older than every kept tree always displaces the victim. One
				// inside the kept time span does so only with probability 1/count.
				if(timestamp > lateTime || timestamp < earlyTime || roll(1.0 / (double)count)) {
					toReplace = toSacrifice;
					return true;
				}
			}
			
			return false;
		}
	}

	public byte getAverageCount() { return AVERAGE_TYPE.getCount(); }
	public byte getMaxCount() { return MAX_TYPE.getCount(); }
	public byte getMinCount() { return MIN_TYPE.getCount(); }
	/**
	 * All five fault-type getters return the single count shared by every SOAP fault type.
	 */
	public byte getSoapFaultDataEncodingUnknownCount() { return SOAP_FAULT_TYPE.getCount(); }
	public byte getSoapFaultMustUnderstandCount() { return SOAP_FAULT_TYPE.getCount(); }
	public byte getSoapFaultReceiverCount() { return SOAP_FAULT_TYPE.getCount(); }
	public byte getSoapFaultSenderCount() { return SOAP_FAULT_TYPE.getCount(); }
	public byte getSoapFaultVersionMismatchCount() { return SOAP_FAULT_TYPE.getCount(); }
	public byte getExceptionCount() { return EXCEPTION_TYPE.getCount(); }
	public byte getOnDemandCount() { return ON_DEMAND_TYPE.getCount(); }
}
