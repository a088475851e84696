package com.melsaro.diagnostics.ec.tree;

import com.melsaro.diagnostics.common.data.FragmentLocalStorage;
import com.melsaro.diagnostics.common.data.captureevents.IFragmentEndEvent;
import com.melsaro.diagnostics.common.data.captureevents.IMethodStartEvent;
import com.melsaro.diagnostics.common.data.captureevents.IRemoteFragmentEndEvent;
import com.melsaro.diagnostics.common.data.captureevents.Streamable;
import com.melsaro.diagnostics.common.data.captureevents.TechnologyTypes;
import com.melsaro.diagnostics.common.data.graph.impl_oo.InstanceTreeNode;
import com.melsaro.diagnostics.common.data.graph.impl_oo.RemoteInstanceTreeNode;
import com.melsaro.diagnostics.common.data.graph.node.FragmentData;
import com.melsaro.diagnostics.common.data.graph.node.MethodData;
import com.melsaro.diagnostics.common.data.graph.node.R3ServerRequestData;
import com.melsaro.diagnostics.common.data.graph.node.WebServiceData;
import com.melsaro.diagnostics.common.io.IWritable;
import com.melsaro.diagnostics.common.io.SOAPFaultData;
import com.melsaro.diagnostics.common.logging.Loggers;
import com.melsaro.diagnostics.common.modules.monitoring.LongCounterMetric;
import com.melsaro.diagnostics.common.net.probeinfo.ProbeInfo;
import com.melsaro.diagnostics.common.util.InfrequentLogger;
import com.melsaro.diagnostics.common.util.collections.EmptyIterator;
import com.melsaro.diagnostics.common.util.collections.LimitedSortedLinkedList;
import com.melsaro.diagnostics.common.util.collections.MethodInfoTable;
import com.melsaro.diagnostics.common.util.collections.SortedLinkedList;
import com.melsaro.diagnostics.common.util.collections.TxnInfoTable;
import com.melsaro.diagnostics.common.util.resource.IResourceManager;
import com.melsaro.diagnostics.common.util.resource.ResourceManager;
import com.melsaro.diagnostics.common.util.symboltable.IStringSymbolTable;
import com.melsaro.diagnostics.common.util.symboltable.StringSymbolTableGen;
import com.melsaro.diagnostics.ec.api.IFragmentNode;
import com.melsaro.diagnostics.ec.api.IMethodNode;
import com.melsaro.diagnostics.ec.api.INode;
import com.melsaro.diagnostics.ec.api.IRemoteCorrelationData;
import com.melsaro.diagnostics.ec.api.IRemoteNode;
import com.melsaro.diagnostics.ec.api.IURIAggregator;
import com.melsaro.diagnostics.ec.resources.ResourceManagerKey;

import java.io.IOException;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class FragmentInstanceNode extends ListNode implements FragmentLocalStorage, IFragmentNode, IWritable {
	static IResourceManager resourceManager = ResourceManager.getResourceManager(ResourceManagerKey.class);

	private static final String METRIC_DESCRIPTION_EVENT_COUNT = 
	    "metric.description.fragmentinstancenode.event.count";
	private static final String METRIC_DESCRIPTION_NODE_COUNT = 
	    "metric.description.fragmentinstancenode.node.count";
private static final String REMOTE_METHOD_NAME =
	resourceManager.getString("remote.method.name");

	// our tracking id, so that subsequent references can go back to the fragment directly
	protected int fragmentNameId;
	// type of fragment e.g. "HTTP, "SOAP_WS"
	private String type;
	// techology specific name that this fragment should be identified by in the UI (e.g. the URL for http)
	private int typeSpecificNameToken;
	// URI this fragment represents
	private int uriToken;
	private int locationIdToken = -1;
	private int txnIdToken = -1;
	private int txnExecUniqueId = -1;
	
	// true if this fragment has ended
	protected boolean ended;
	// indicates if this fragment was generated from pseudo-fragments
	public boolean isPseudoFragment;
	// the place in the tree where we should insert new nodes
	private MethodInstanceNode insertSearchNode;
	// the nested remote method node, replaced by convertNestedRemote
	public RemoteMethodInstanceNode remoteNode;
	
	// stack of method start points
	private StackElement stack;
	
	// count of event's
	public final LongCounterMetric eventCount;
	// count of nodes
	public final LongCounterMetric nodeCount;
	
	// when this node is created
	public long creationTime;
	// the time the fragment started, in microseconds
	public long fragmentStartTime;
	// the time the fragment ended, in microseconds
	public long fragmentEndTime;
	// flag to determine if the fragment timed out
	public boolean timedOut;
	// the time from 0 that the fragment started when executed by the CPU in microseconds
	public long cpuStartTime;
	// the time from 0 that the fragment ended when executed by the CPU in microseconds
	public long cpuEndTime;
	// The name of the probe that called this probe, if specified
	public String callerProbeTarget;
	// The topology identifiers
	public String topologyIdentifiers;
	// When a biz txn starts in one transaction in vm1and is propagated by servlets 
	// to multiple txns in vm2 set the biz txn into all txns
	public String bizTxnStartIdentifiers;
	// The correlation id of the entrypoint into the vm
	// this will be retained by remote calls from this vm for further tracing
	public String firstHopCorrelator;
	public long adjustedEndTime;
	// aplication specific application name
	public int applicationNameToken;
	// aplication specific application version
	public int applicationVersionToken;
	public SOAPFaultData soapFaultData;
	
    /** Frament local storage.  A free-form collection of key-value pairs attached to a fragment. */
    private Map<String,String> attributes;
    
    
    /** If there is a first exception observed on this fragment (for use in tracing access problems) */
    private String firstExceptionType;
    
    /** this is the data that is transferred to remote vm's to correlates this node to future nodes references in the 
     * remote vm's csab */
    private IRemoteCorrelationData remoteCorrelationData;
    
    /** this is the correlation token assigned to this fragment when it was first created.  it always reflects which chain
     * of events correlates back to it.  */
    private byte[] correlationToken;
    
    /** if we have ever made a remote call as part of this fragment with sampling turned on */
    private boolean makesSampledRemoteCalls;
    
    /** if we have ever made a remote call */
    private boolean makesRemoteCalls;

    /** when we correct up adjust the times.  Long.MIN_VALUE is used to indicate it hasn't been adjusted. */
    private long timeAdjustDelta = Long.MIN_VALUE;
    
    /** Display name appended to the URI of this fragment. */
    private String rename = null;
    
	public String inboundDiagArg;
	
    /** Transaction Type */
    public int transactionType;
    
    public boolean markedAsSent;

    private Long srId;

	/** Constructor reading a fragment node from a stream.  
	 */
	public FragmentInstanceNode(DataIn dis) throws IOException {
		// Delegating to the no-argument constructor first creates the two counters, so the
		// increments below add the stored totals to fresh zeros.
		this();
		
		// Fields are read in exactly the order write() emits them; adding, removing or reordering
		// a field here must be mirrored in write() or every later field is misread.
		fragmentStartTime = dis.readLong();
		fragmentEndTime = dis.readLong();
		eventCount.increment(dis.readLong());
		nodeCount.increment(dis.readLong());
		creationTime = dis.readLong();
		boolean hasType = dis.readBoolean();
		if (hasType) {
			type = dis.readUTF();
		}
		typeSpecificNameToken = dis.readInt();
		uriToken = dis.readInt();
		timeAdjustDelta = dis.readLong();
		
		// correlation data is optional
		boolean correlationData = dis.readBoolean();
		if (correlationData) {
			remoteCorrelationData = new RemoteCorrelationData(dis);
		}
		
		correlationToken = Streamable.Format.readArray(dis);
		
		makesSampledRemoteCalls = dis.readBoolean();
		makesRemoteCalls = dis.readBoolean();
		cpuStartTime = dis.readLong();
		cpuEndTime = dis.readLong();

		applicationNameToken = dis.readInt();
		applicationVersionToken = dis.readInt();
		
		boolean hasSOAPExceptionData = dis.readBoolean();
		if (hasSOAPExceptionData) {
			soapFaultData = new SOAPFaultData(dis);
		}
		
		// Each pair goes through setFragmentLocalValue, so a negative or zero size leaves
		// attributes null, and a repeated key keeps only its last value.
		int attributesSize = dis.readInt();
		for (int i=0;i<attributesSize;i++) {
			String key = dis.readAnyString();
			String value = dis.readAnyString();
			setFragmentLocalValue(key, value);
		}
		
		boolean hasException = dis.readBoolean();
		if (hasException) {
			firstExceptionType = dis.readAnyString();
		}
		
		boolean hasRename = dis.readBoolean();
		if (hasRename) {
			rename = dis.readAnyString();
		}
		
		markedAsSent = dis.readBoolean();
        // A fragment written without an srId reads back with none, so a later setSrId can still
        // give it one.
        boolean hasSrId = dis.readBoolean();
        if (hasSrId) {
            srId = dis.readLong();
        }
	}
	
	
	/** Constructor to build a live fragment node.  The node is comprised a tree
	 *  structure and a stack tracking method instance nodes to their parent nodes.
	 */
	public FragmentInstanceNode() {
		super();

		eventCount = new LongCounterMetric("", "events", resourceManager.getString(METRIC_DESCRIPTION_EVENT_COUNT));
		nodeCount = new LongCounterMetric("", "nodes", resourceManager.getString(METRIC_DESCRIPTION_NODE_COUNT));
		
		creationTime = System.currentTimeMillis();
		typeSpecificNameToken = -1;
		uriToken = -1;
		applicationNameToken = -1;
		applicationVersionToken = -1;
		transactionType = 0;
		markedAsSent = false;
	}
	
	public MethodInstanceNode getInsertSearchNode() {
		return insertSearchNode;
	}
	
	public StackElement getLastStackElement() {
		return stack;
	}
	
	/** Push a new to-be-processed node onto this structure.  
	 */
	public void pushInsertSearchNode(IMethodStartEvent methodStart, MethodInstanceNode node) {
		// Each push records the start event so the stack depth tracks the open methods.
		insertSearchNode = node;
		stack = new StackElement(stack, methodStart);
	}
	
	/** Pop the last processed node off the structure.
	 */
	public void popInsertSearchNode() {
		// When the popped node's parent is the fragment itself, no method is open any more and the
		// insert point becomes null.
		if (insertSearchNode.parent instanceof MethodInstanceNode) {
			insertSearchNode = (MethodInstanceNode)insertSearchNode.parent;
		}else {
			insertSearchNode = null;
		}
		
		// The stack and the insert node move together; popping with an empty stack throws.
		stack = stack.previous;
	}
	
	/** Get a canonical fragment name.  The fragment name is in the format:
	 * <p>
	 * <code>aggregationToken:URI:methodId</code>
	 */
	public String getFragmentName(IStringSymbolTable probeSymbolTable, IURIAggregator aggregator) {
		StringBuilder buf = new StringBuilder();
		if (null != remoteCorrelationData) {
			buf.append(remoteCorrelationData.getAggregationToken()).append(':');
		}
		if (-1 != uriToken) {
			String uri = getURI(probeSymbolTable, aggregator);
			if (null != uri) {
				buf.append(uri).append(':');
			}
		}
		// The first child is assumed to be a MethodInstanceNode.
		if (childCount() > 0) {
			MethodInstanceNode node = (MethodInstanceNode)children.getFirst();
			int methodId = node.methodId;
			buf.append(methodId);
		}
		
		return buf.toString();
	}

	/** Get a URI filtered according to a URI aggregator.
	 */
	public String getURI(IStringSymbolTable probeSymbolTable, IURIAggregator uriAggregator) {
		String actualURI = probeSymbolTable.getString(uriToken);
		if (uriAggregator != null) {
			return uriAggregator.getAggregationURI(actualURI);
		}
		else {
			return actualURI;
		}
	}
	
	
	/** if this fragment has a URI associated with it ( e.g. an http node) */
	public boolean isHttpFragment() {
		return -1 != uriToken;
	}
	
	@Override
	public IMethodNode getIdentifyingNode() {
		IMethodNode node = null;
		if (null != children && children.size() > 0) {
			node = (IMethodNode)children.getFirst();
		}
		return node;
	}
	
	public int getFragmentNameId() {
		return fragmentNameId;
	}

	 public void setFragmentNameId(int fragmentNameId) {
		this.fragmentNameId = fragmentNameId;
	}
    /**
     * Type of remote call transported by this fragment e.g. "SOAP_WEB_SERVICE"
     */
	public String getType() {
		return type;
	}
	
	/**
	 * Set the fragment type.  Changing an already set type is logged once.
	 */
	public void setType(String type) {
		if (this.type != null
		   && !this.type.equals(type)) {
			String message = "Changing fragment's type from [" + this.type + "] to [" + type + "]";
			
			InfrequentLogger logger = InfrequentLogger.getOnceAndOnlyOnceLogger(Loggers.CORRELATION, message);
			logger.warning(message);
		}
		
		this.type = type;
	}
	
	/** Set the display name once; later calls are ignored.
	 */
	public void setRename(String rename) {
		// Only the first non-null name is kept.
		if (this.rename == null) {
			this.rename = rename;
		}
	}
    /**
     * Set the technology specific name that identifies the endpoint for this remote call
     * (e.g. A URL for HTTP or WS)
     */
	public void setTypeSpecificNameToken(int typeSpecificNameToken) {
		if (this.typeSpecificNameToken != -1
		&& this.typeSpecificNameToken != typeSpecificNameToken) {
			String message = "Changing fragment's type-specific name token";
			
			InfrequentLogger logger = InfrequentLogger.getOnceAndOnlyOnceLogger(Loggers.CORRELATION, message);
			logger.warning(message);			
		}
		
		this.typeSpecificNameToken = typeSpecificNameToken;
	}
	
	public void setURIToken(int uriToken) {
		// -1 means no URI, so it never clears one already set.
		if (uriToken != -1) {
			this.uriToken = uriToken;
		}
	}
	
	public int getThreadId() {
		// The parent must be a ThreadNode, and the grandparent both a TxnInstanceNode and a
		// TxnNode for the two getters below, or a ClassCastException follows.
		return ((ThreadNode)parent).getThreadId();
	}
	
	public long getTxnInstanceId() {
		return ((TxnInstanceNode)parent.getParent()).txnInstanceId;
	}
	
	public int getTxnId() {
		return ((TxnNode)parent.getParent()).txnId;
	}
	
	
	public byte[] getCorrelationToken() {
		return correlationToken;
	}
	
	public void setCorrelationToken(byte[] token) {
		correlationToken = token;
	}

	/** If this fragment is related to a remote call from another vm that 
	 * correlated one side with the other
	 */
	public boolean isRemoteFragment() {
		return null != correlationToken;
	}

	/** If this fragment has both remote sides merged to it. */
	public boolean isRemoteComplete() {
		return null != remoteCorrelationData;
	}
	public void setRemoteCorrelationData(IRemoteCorrelationData data) {
		this.remoteCorrelationData = data;
	}
	
	public IRemoteCorrelationData getRemoteCorrelationData() {
		return remoteCorrelationData;
	}
	
	/** Get the token used to aggregate this node in views, taken from the remote correlation data.
	 * Returns null when there is no remote correlation data.
	 */
	public String getAggregationToken() {
		if (null != remoteCorrelationData) {
			return remoteCorrelationData.getAggregationToken();
		}
		
		return null;
	}
	
	/** the length of time the fragments took to complete. */
	public long getLatency() {
		// The result is capped at Integer.MAX_VALUE because callers such as getExclusiveLatency
		// cast it to int.
		return Math.min(fragmentEndTime - fragmentStartTime, Integer.MAX_VALUE);
	}

	public long getCpuTime() {
		// Any negative cpu time, as set by forceEnded, makes the result -1.
		if (cpuStartTime >= 0
			&& cpuEndTime >=0 ) {
			return cpuEndTime - cpuStartTime;
		}
		// -1 marks an unknown cpu time
		else {
			return -1;
		}
	}

    public void setFragmentLocalValue(String key, String value) {
    	// A null value removes the key, so null values are never stored or written.
    	if (null == value) {
    		if (null != attributes) {
    			attributes.remove(key);
    		}
    	}
    	else {
    		if (null == attributes) {
    			attributes = new HashMap<String,String>();
    		}
    		attributes.put(key, value);
    	}
    }

    public String getFragmentLocalValue(String key) {
    	return (attributes == null? null : attributes.get(key));
    }
    
    public Iterator<String> getFragmentAttributeKeyIterator() {
    	return (null == attributes? EmptyIterator.EMPTY : attributes.keySet().iterator());
    }

    public String getFirstExceptionType() {
    	return firstExceptionType;
    }
    public void setFirstExceptionType(String typeName) {
    	this.firstExceptionType = typeName;
    }
    
    public boolean isUserTagged() {
    	return getFragmentLocalValue("ON_DEMAND_COLLECTION") != null;
    }
    
    public SOAPFaultData getSoapFaultData(){
		return null;
	}
    
    public void markAsUserTagged() {
    	// An empty value still counts as tagged, since only null is treated as absent.
    	setFragmentLocalValue("ON_DEMAND_COLLECTION", "");
    }
    /** if this fragment has been closed yet. */
    public boolean hasEnded() {
    	return ended;
    }
    
    /** Force the fragment to end. */
    public void forceEnded(long fragmentEndTime) {
    	this.ended = true;
    	this.fragmentEndTime = fragmentEndTime;

    	// cpu times of -1 mark the cpu time of a force ended fragment as unknown
    	this.cpuStartTime = -1;
    	this.cpuEndTime = -1;
    }

    /** Record the end of a pseudo fragment. */
    public void pseudoFragmentEnded(long timeInMicroseconds, long cpuTimeInMicroseconds) {
    	this.fragmentEndTime = timeInMicroseconds;
    	this.cpuEndTime = cpuTimeInMicroseconds;
    }
    
    /** Try to update this fragment using a fragment end event.  Return true if 
     * this fragment is updated.  An exception is thrown if the fragment
     * had already ended.
     */
    public boolean update(IFragmentEndEvent fragmentEndEvent) {
    	if (ended) {
    		throw new IllegalStateException("fragment already ended");
    	}
    	
    	// Only an end event for this fragment's transaction instance closes it; otherwise the
    	// caller may try another fragment.
    	if (fragmentEndEvent.getTransactionInstanceId() == getTxnInstanceId()) {
    		this.ended = true;
    		this.fragmentEndTime = fragmentEndEvent.getTimeInMicroseconds();			
    		this.cpuEndTime = fragmentEndEvent.getCpuTimeInMicroseconds();
    		return true;
    	}
    	
    	return false;
    }

    /** Try to update this fragment using a remote fragment end event.  Return true if 
     * this fragment is updated.  An exception is thrown if the fragment
     * had already ended.
     */
    public boolean update(IRemoteFragmentEndEvent remoteEndEvent) {
    	if (ended) {
    		throw new IllegalStateException("fragment already ended");
    	}
    	
    	// A remote end event only closes a fragment whose transaction instance id is 0.
    	if (getTxnInstanceId() == 0) {
    		this.ended = true;
    		this.fragmentEndTime = remoteEndEvent.getTimeInMicroseconds();
            
    		this.cpuEndTime = remoteEndEvent.getCpuTimeInMicroseconds();
    		return true;
    	}
    	
    	return false;
    }
    	
    /** Timeout a fragment.  If the fragment can be trivally timed out (no outstanding TreeNodes)
     *  then do that.  Other force a specialized ending to the event with timeouts done on the proper nodes.
     * @throws TreeUpdateException 
     */
	public void timeoutFragment(long timeoutPeriod, long fragmentEndTime, ProbeNode probeNode) throws TreeUpdateException {
	    // The per-fragment metric is detached from the active counter and its current value folded
	    // in as a plain count, so later changes to nodeCount no longer feed the active counter.
	    probeNode.getProbeInfo().activeNodeCounter.removeMetric(nodeCount);
	    probeNode.getProbeInfo().activeNodeCounter.increment(nodeCount.longValue());
		// This runs after the counter transfer, so an already ended fragment still has its count
		// folded in.
		if (hasEnded()) {
			String message = "forcing an already ended fragment to end";
			InfrequentLogger logger = InfrequentLogger.getOnceAndOnlyOnceLogger(Loggers.CORRELATION, message);
			logger.warning("Forcing an already ended fragment (Remote: " + isRemoteFragment() + ") to end.");
			
			return;
		}
		
		timedOut = true;
		
		// we want the fragment's end time to be reflective of the real fragment end time.  Do we have the insert search node?
		// if its not good, just end and discard innner values.
		MethodInstanceNode timedOutMethod = getInsertSearchNode();
		// With no open method the fragment end is pushed out to cover the last root method, so a
		// late synchronous child is never cut off.
		if (null == timedOutMethod) {
			// make sure that if we have syncronous calls with children that we consider their timing when ending ourselves
			if (null != children
				&& children.size() > 0) {
				MethodInstanceNode lastRootMethod = (MethodInstanceNode)children.getLast();
				fragmentEndTime = Math.max(lastRootMethod.getStartTime() + lastRootMethod.getLatency(), fragmentEndTime);
			}
			
			forceEnded(fragmentEndTime);
		}
		else {
			// we should be correct if we account for our children
			long lastMethodTime = 0;
			if (timedOutMethod.childCount() > 0) {
				MethodInstanceNode lastChild = (MethodInstanceNode)timedOutMethod.getLastChild();
				lastMethodTime = lastChild.getStartTime() + lastChild.getLatency();
			}
			// An end time of 0 from lastMethodTime never wins, since the passed end time is used
			// when there are no children.
			long realFragmentEndTime = Math.max(lastMethodTime, fragmentEndTime);
			
			forceEnded(realFragmentEndTime);
			
			// time out the method stack
			while (null != timedOutMethod) {
				timedOutMethod.timeoutMethod(realFragmentEndTime);
				if (0L != timeoutPeriod) {
					// A negative latency is how a timeout is marked later; appendToBuffer prints
					// "timeout" and the instance tree flags it.
					timedOutMethod.latency = 0 - timedOutMethod.latency;
				}
				
				if (timedOutMethod.getParent() instanceof MethodInstanceNode) {
					timedOutMethod = (MethodInstanceNode)timedOutMethod.getParent();
				}
				else {
					timedOutMethod = null;
				}
			}
		}
	}
    
    public void appendCommandString(StringBuffer buf, int depth, IStringSymbolTable globalSymbolTable, IStringSymbolTable probeSymbolTable, TxnInfoTable txnInfoTable, MethodInfoTable methodInfoTable) {
    	for (int i=0;i<depth;i++) {
    		buf.append("  ");
    	}
    	
    	if (!isPseudoFragment) {
	    	buf.append("[");
	    	if (-1 != uriToken) {
	    		buf.append(" \"").append(probeSymbolTable.getString(uriToken)).append("\"");
	    	}
	    	buf.append("\n");
	    	
	    	for (int i=0;i<depth;i++) {
	    		buf.append("  ");
	    	}
    	}
    	
    	super.appendCommandString(buf, depth, globalSymbolTable, probeSymbolTable, txnInfoTable, methodInfoTable);
    	
    	if (!isPseudoFragment) {
	    	for (int i=0;i<depth;i++) {
	    		buf.append("  ");
	    	}
	    	buf.append("]\n");
    	}
    }
    
    public void appendToBuffer(StringBuilder buf, IStringSymbolTable globalSymbolTable, IStringSymbolTable probeSymbolTable, TxnInfoTable txnInfoTable, MethodInfoTable methodInfoTable) {
    	TreeIterator iterator = new TreeIterator(this);
    	iterator.nextNode();	// move past this fragment 
    	while (iterator.hasNext()) {
    		TreeIteratorElement element = iterator.nextNode();
    		MethodInstanceNode method = (MethodInstanceNode)element.node;
    		MethodInfoTable.MethodData methodData = (MethodInfoTable.MethodData)methodInfoTable.getData(method.getMethodId());
    		
    		for (int i=element.getDepth();i>0;i--) {
    			buf.append("  ");
    		}
    		
    		String className = probeSymbolTable.getString(methodData.classNameId);
    		if (className != "") {
    			buf.append(className).append(".");
    		}
    		buf.append(probeSymbolTable.getString(methodData.methodNameId));
    		buf.append("<").append(probeSymbolTable.getString(methodData.layerNameId));
    		buf.append("> latency: ").append(method.latency);
    		buf.append(" exclusive latency: ").append(method.exclusiveLatency);
    		if (null != method.exceptionType) {
    			buf.append(" exception " + method.exceptionType);
    		}
    		if (0L > method.latency) {
    			buf.append(" timeout");
    		}
    		buf.append("\n");
    	}
    }
    

	public static class StackElement {
		protected StackElement previous;
		public int eventInstance;
		public int depth;
		
		public StackElement(StackElement previous, IMethodStartEvent methodStart) {
			this.previous = previous;
			this.eventInstance = methodStart.getEventInstance();
			this.depth = methodStart.getDepth();
		}
		
		public int getEventInstance() {
			return eventInstance;
		}
		public int getDepth() {
			return depth;
		}
	}

	@Override
	public LongCounterMetric getEventCount() {
		return eventCount;
	}


	@Override
	public LongCounterMetric getNodeCount() {
		return nodeCount;
	}
	
	/** Do just the tally of stats & remote call info for a node.
	 */
	public void incrementNodeCount(INode node) {
		nodeCount.increment();
		
		if (node instanceof IRemoteNode) {
			makesRemoteCalls = true;
			
			if (null != ((IRemoteNode)node).getCorrelationToken()) {
				makesSampledRemoteCalls = true;
			}
		}
	}
	
	public void setFragmentStartTime(long timeInMicroseconds) {
		this.fragmentStartTime = timeInMicroseconds;
	}
	
	public long getFragmentStartTime() {
		return fragmentStartTime;
	}
	
	public long getFragmentEndTime() {
		return fragmentEndTime;
	}
	
	/** Return true if the instance tree for this fragment should be traced. */
	public boolean traceInstanceTree() {
		if (isRemoteFragment()) return true;
		
		return makesSampledRemoteCalls;
	}
	
	/** if this node makes remote calls */
	public boolean makesRemoteCalls() {
		return makesRemoteCalls;
	}
	
	public void adjustTimes(ProbeInfo probeInfo) {
		// The delta is applied once only; a second call would shift the start and end times again.
		if (Long.MIN_VALUE != timeAdjustDelta) return;
		
		// The probe time delta is scaled by 1000 to microseconds, e.g. a delta of 5 becomes 5000
		// added to both fragment times.
		timeAdjustDelta = probeInfo.timeInfo.getTimeDelta(0) * 1000L;
		// Long.MIN_VALUE is reserved for "not adjusted"
		if (timeAdjustDelta == Long.MIN_VALUE) {
			timeAdjustDelta = Long.MIN_VALUE + 1;
		}
		fragmentEndTime += timeAdjustDelta;
		fragmentStartTime += timeAdjustDelta;
	}
	
    /** Find the exclusive latency
     */
    public int getExclusiveLatency() {
    	int childLatency = 0;
    	
    	Iterator roots = childIterator();
    	while (roots.hasNext()) {
    		// Root latencies may be negative for timed-out methods, so the absolute value is
    		// summed, e.g. a 100 fragment with roots of 30 and -20 gives 50.
    		childLatency += Math.abs(((IMethodNode)roots.next()).getLatency());
    	}
    	
    	return (int)getLatency() - childLatency;
    }


	public Class getWritableClass() {
		return this.getClass();
	}


	/**
	 * Field order must match the stream constructor exactly, since nothing in the stream tags a
	 * field except the optional-value booleans.
	 */
	public void write(DataOut dos) throws IOException {
		dos.writeLong(fragmentStartTime, "fragmentStartTime");
		dos.writeLong(fragmentEndTime, "fragmentEndTime");
		dos.writeLong(eventCount.longValue(), "eventCount");
		dos.writeLong(nodeCount.longValue(), "nodeCount");
		dos.writeLong(creationTime, "creationTime");
		if (null == type) {
			dos.writeBoolean(false, "haveType");
		}
		else {
			dos.writeBoolean(true, "haveType");
			dos.writeUTF(type, "type");
		}
		dos.writeInt(typeSpecificNameToken, "typeSpecificationToken");
		dos.writeInt(uriToken, "uriToken");
		dos.writeLong(timeAdjustDelta, "timeAdjustDelta");
		if (null == remoteCorrelationData) {
			dos.writeBoolean(false, "hasRemoteCorrelationData");
		}
		else {
			dos.writeBoolean(true, "hasRemoteCorrelationData");
			remoteCorrelationData.write(dos);
		}
		dos.writeArray(correlationToken, "correlationToken");
		
		dos.writeBoolean(makesSampledRemoteCalls, "makesSampledRemoteCalls");
		dos.writeBoolean(makesRemoteCalls, "makesRemoteCalls");
		
		dos.writeLong(cpuStartTime, "cpuStartTime");
		dos.writeLong(cpuEndTime, "cpuEndTime");

		dos.writeInt(applicationNameToken, "applicationNameToken");
		dos.writeInt(applicationVersionToken, "applicationVersionToken");
		
		if (null == soapFaultData) {
			dos.writeBoolean(false, "exceptionData");
		}
		else {
			dos.writeBoolean(true, "exceptionData");
			soapFaultData.write(dos);
		}
		
		if (null == attributes) {
			dos.writeInt(0, "FLSsize");
		}
		else {
			dos.writeInt(attributes.size(), "FLSsize");
			
			for (Map.Entry<String, String> entry : attributes.entrySet()) {
				dos.writeAnyString(entry.getKey(), "attributeName");
				dos.writeAnyString(entry.getValue(), "attributeValue");
			}
		}
		
		if (null == firstExceptionType) {
			dos.writeBoolean(false, "hasException");
		}
		else {
			dos.writeBoolean(true, "hasException");
			dos.writeAnyString(this.firstExceptionType, "exceptionType");
		}
		
		if (null == rename) {
			dos.writeBoolean(false, "hasRename");
		}
		else {
			dos.writeBoolean(true, "hasRename");
			dos.writeAnyString(rename, "rename");
		}
		
		dos.writeBoolean(markedAsSent, "markedAsSend");
        if (null == srId) {
            dos.writeBoolean(false, "hasSrId");
        }
        else {
            dos.writeBoolean(true, "hasSrId");
            dos.writeLong(srId, "srId");
        }
	}

	
	/** Convert this fragment and its methods into an instance tree rooted at the fragment.
	 */
	public InstanceTreeNode convertToInstanceTree(final IURIAggregator uriAggregator, final ProbeInfo probeInfo) {
		// Method start times are shifted by timeAdjustDelta below, so converting before
		// adjustTimes would add Long.MIN_VALUE to every time.
		if (Long.MIN_VALUE == timeAdjustDelta) {
			throw new IllegalStateException("can't convert tree that hasn't been time adjusted");
		}
		
		final StringSymbolTableGen symbolTable = probeInfo.symbolTable;
		final MethodInfoTable methodInfoTable = probeInfo.methodInfoTable;

		FragmentData fragmentData = getFragmentData(probeInfo, uriAggregator);
		
		final InstanceTreeNode instanceTreeNode;
		// normal local vm fragment
		if (correlationToken == null) {
			instanceTreeNode = new InstanceTreeNode(fragmentData);
		}
		// remote fragment that show up as just the remote call on the opposite side
		else {
			instanceTreeNode = new RemoteInstanceTreeNode(fragmentData, this.correlationToken);
			// Flag bit 32 marks a fragment entered through a remote call.
			instanceTreeNode.addFlagBits(32);
		}
		
		TreeTraversal traversal = new TreeTraversal(this, new TreeTraversal.AbstractVisitor() {
			
			public void visit(INode node, TreeIteratorElement tie) {
				InstanceTreeElement element = (InstanceTreeElement) tie;
				//all methodInstance nodes are children of fragmentInstancenode
				//convert to instance node and set parent of InstanceTreaNode
				if (element.node instanceof MethodInstanceNode) {
					MethodInstanceNode methodNode = (MethodInstanceNode)element.node;
					
					MethodData methodData = methodNode.getMethodData(symbolTable, methodInfoTable);
					
					
					InstanceTreeElement parentElement = (InstanceTreeElement) tie.getParentElement();
					InstanceTreeNode parentNode = parentElement.getTargetNode();
					
					InstanceTreeNode targetNode = (InstanceTreeNode)parentNode.createChildNode(methodData, null);
					
					if (methodNode instanceof RemoteMethodInstanceNode) {
						
						if (targetNode instanceof RemoteInstanceTreeNode){
							((RemoteInstanceTreeNode)targetNode).setCorrelationToken(((RemoteMethodInstanceNode) methodNode).getCorrelationToken());
							targetNode.setInvAttribute("targetURL", ((RemoteMethodInstanceNode)methodNode).getCallerProbeTarget());
							targetNode.setInvAttribute("desc+",instanceTreeNode.getInvAttribute(getFragmentLocalValue("HTTP_status_code")));
						}
						
						if ("sql".equals(methodData.getLayerData().getLayerType())) {
							targetNode.addFlagBits(8);
							targetNode.setInvAttribute("targetURL", ((RemoteMethodInstanceNode) methodNode).targetInfo);
						}
					}
					
					// Timed-out methods hold a negated latency, so the end time uses its absolute
					// value and the sign becomes the timeout flag.
					targetNode.instance(methodNode.getStartTime() + timeAdjustDelta, methodNode.getStartTime() + timeAdjustDelta + Math.abs(methodNode.getLatency()),null, methodNode.getLatency() < 0 , methodNode.cpuTime);
					
					// inv attributes are attached to the random instance information and leaves
					Iterator<String> iterator = methodNode.getInvAttributeKeyIterator();
					while (iterator.hasNext()) {
						String key = iterator.next();
						String attribute = methodNode.getInvAttribute(key);
						
						if (key.startsWith("stst+")) {	// the special case that has to decompress stack traces
							try {
								final String layerName = methodData.getLayerData().getLayerName();
								StackTraceSampleTransformer stst =
									new StackTraceSampleTransformer(attribute, timeAdjustDelta, layerName);
								stst.decorate(targetNode);
							}
							catch (Exception e) {
								final String msg = "While parsing compacted tree nodes: " + 
														e.getClass().getName() + " with message: " + e.getMessage();
								Loggers.CORRELATION.debug(msg);
							}
						}
						else {
							targetNode.setInvAttribute(key, attribute);
						}
					}
					
					targetNode.setInvAttribute("arg+", methodData.getArgument());
					
					if (null != methodData.getFileName() && !methodData.getFileName().isEmpty()) {
						targetNode.setInvAttribute("file+", methodData.getFileName());
					}
					
					if (methodData.getMethodLineNumber() != -1) {
						targetNode.setInvAttribute("line+",  new Integer(methodData.getMethodLineNumber()).toString());
					}
					
					String exceptionType = methodNode.exceptionType;
					if (exceptionType != null) {
						targetNode.setInvAttribute("etp+",exceptionType);
						String stackTrace = methodNode.exceptionStackTrace;
						String exceptionMessage = methodNode.exceptionMessage;
						if (stackTrace != null) targetNode.setExceptionStackTrace(stackTrace);
						if (exceptionMessage != null) targetNode.setExceptionMessage(exceptionMessage);
					}
					
					element.setTargetNode(targetNode);
				} 
				else if (element.node instanceof FragmentInstanceNode) {	// end a fragment
					FragmentInstanceNode fragmentNode = (FragmentInstanceNode)element.node;
					instanceTreeNode.instance(fragmentNode.fragmentStartTime, fragmentNode.fragmentEndTime, null, timedOut, fragmentNode.getCpuTime());
					
					String consumerId = getFragmentLocalValue("WS_consumer_id");
					instanceTreeNode.setInvAttribute("cad+",consumerId); 
					String originalURI = getFragmentLocalValue("HTTP_URL0");
					if (originalURI != null ) instanceTreeNode.setInvAttribute("uri+",originalURI); 
					String originalQuery = getFragmentLocalValue("HTTP_query");
					if (originalQuery != null ) instanceTreeNode.setInvAttribute("qry+",originalQuery);

					String firstException = fragmentNode.getFirstExceptionType();
					if (firstException != null) instanceTreeNode.setInvAttribute("ffe+",firstException);
					
					// if this is a web service with a soap fault, add the fault details
					if (null != fragmentNode.soapFaultData &&
							TechnologyTypes.WEB_SERVICE.name.equals(fragmentNode.type)) {
						instanceTreeNode.setInvAttribute("sfc+",fragmentNode.soapFaultData.getFaultCode(symbolTable));
						instanceTreeNode.setInvAttribute("sfr+",fragmentNode.soapFaultData.getFaultReason());
						instanceTreeNode.setInvAttribute("sfd+",fragmentNode.soapFaultData.getFaultDetail());
						instanceTreeNode.setInvAttribute("spd+", fragmentNode.getFragmentLocalValue("WS_SOAP_payload"));
						
					}
					
					if (fragmentData.getFragmentType() != null) instanceTreeNode.setInvAttribute("tectyp+",fragmentData.getFragmentType());

					if (getFragmentLocalValue("CM_INST_ID") != null)
						instanceTreeNode.setInvAttribute("instid+", getFragmentLocalValue("CM_INST_ID"));
					
					if (getFragmentLocalValue("HTTP_status_code") != null)
						 instanceTreeNode.setInvAttribute("desc+",getFragmentLocalValue("HTTP_status_code"));
					
					 if (getFragmentLocalValue("HTTP_status_desc") != null)
						 instanceTreeNode.setInvAttribute("status+",getFragmentLocalValue("HTTP_status_desc"));
					
					if (getFragmentLocalValue("fexc+") != null)
						instanceTreeNode.setInvAttribute("fexc+",getFragmentLocalValue("fexc+"));

					element.setTargetNode(instanceTreeNode);
				}
			}
			
			public void finishVisit(INode node) {
			}
		}, ITERATOR_ELEMENT_CREATOR);
	
		// record the converted node
		traversal.traverse();
		
		if (markedAsSent) {
			// Flag bit 2 marks a fragment already sent.
			instanceTreeNode.addFlagBits(2);
		}
		
		// handle special conditions for instance tree nodes
		if (traceInstanceTree()){
			// Flag bit 4 marks a traced instance tree, which also gets the cross-vm origin.
			instanceTreeNode.addFlagBits(4);
			
			String crossVmOrigin=bizTxnStartIdentifiers;
			
			/*
			 * crossVmOrigin is set to the topologyIdentifiers if
			 * bizTxnStartIdentifiers is not set and crossVmOrigin is finally set to firstHopCorrelator
			 * if both of these fields are not set.
			 */
			if (null == crossVmOrigin){
				crossVmOrigin=topologyIdentifiers;
			}
			
			if (null == crossVmOrigin){
				crossVmOrigin=firstHopCorrelator;
			}
			instanceTreeNode.setInvAttribute("xvmo+",crossVmOrigin);
		}
		if (makesRemoteCalls() && null != firstHopCorrelator){
			// Flag bit 64 is set only when remote calls were made and a first hop correlator is
			// present.
			instanceTreeNode.addFlagBits(64);
		}
		// transactions of this type carry their txn and location identifiers
		if ((transactionType & 0x10) != 0){	//txn invocation type in TT
			// These lookups use the token fields, which stay -1 unless set through their setters.
			instanceTreeNode.setInvAttribute("ftii+",symbolTable.getString(getTxnExecUniqueId()));
			instanceTreeNode.setInvAttribute("fti+",symbolTable.getString(getTxnIdToken()));
			instanceTreeNode.setInvAttribute("fli+",symbolTable.getString(getLocationIdToken()));
		}
        instanceTreeNode.setSRId(srId);
		return instanceTreeNode;
	}
	
	public FragmentData getFragmentData(ProbeInfo probeInfo, final IURIAggregator uriAggregator) {
		StringBuilder fragmentName = new StringBuilder();
		String methodName = null;
		String args = null;
		MethodData methodData = null;

		StringSymbolTableGen symbolTable = probeInfo.symbolTable;
		MethodInfoTable methodInfoTable = probeInfo.methodInfoTable;
		
		// we use the identifying node to help distinguish this fragment instance from others in the list
		IMethodNode identifyingNode = getIdentifyingNode();
		if (identifyingNode != null){
			methodData = identifyingNode.getMethodData(symbolTable, methodInfoTable);
			if (identifyingNode instanceof IRemoteNode) {
				fragmentName.append(REMOTE_METHOD_NAME);
			}
			else {
				MethodInfoTable.MethodData methodInfoTableData = (MethodInfoTable.MethodData)methodInfoTable.getData(identifyingNode.getMethodId());
				if (null != methodInfoTableData) {
					methodName = symbolTable.getString(methodInfoTableData.methodNameId);
					
					String className = symbolTable.getString(methodInfoTableData.classNameId);
					// Reference comparison with "" only skips the class name when the symbol table
					// returns that same instance.
					if (className != "") {
						fragmentName.append(className).append(".");
					}
					fragmentName.append(methodName);
					args = symbolTable.getString(methodInfoTableData.argumentId);
				}
			}
		}

		String uri = getURI(symbolTable, uriAggregator);
		if (uri != null) {
			if (fragmentName.length() > 0) {
				fragmentName.append(" ");
			}
			// append the display name set by setRename
			if(rename != null)
				uri = uri + '#' + rename;
			fragmentName.append(uri);
		}
		
		String applicationName = null;
		if (applicationNameToken >= 0) {
			applicationName = symbolTable.getString(applicationNameToken);
		}
		
		if (type != null){
			if (TechnologyTypes.WEB_SERVICE.name.equals(type)) {
				// Without an inbound argument or a type-specific name the web service data falls
				// back to the URI for its identifiers.
				if (inboundDiagArg == null && typeSpecificNameToken == -1) {
					return new WebServiceData(fragmentName.toString(), uri, args, methodData, applicationName, uri, null, null, null);
				}
				else {
					// The symbol table name takes precedence over inboundDiagArg when both are
					// present.
					String wsIdentifiers = (typeSpecificNameToken == -1 ? inboundDiagArg : symbolTable.getString(typeSpecificNameToken));
					return new WebServiceData(fragmentName.toString(), uri, args, methodData, applicationName, wsIdentifiers);
					
				}
			}
			else if (TechnologyTypes.REMOTING.name.equals(type)) {
				return new FragmentData(fragmentName.toString(), uri ,args, TechnologyTypes.REMOTING, TechnologyTypes.REMOTING, applicationName, methodData);
			}
			else if (TechnologyTypes.MSMQ.name.equals(type)) {
				return new FragmentData(fragmentName.toString(), uri, args, TechnologyTypes.MSMQ, TechnologyTypes.MSMQ, applicationName, methodData);	
			}
			else if (R3ServerRequestData.availableTypes.contains(type)) {
				return new R3ServerRequestData(methodName, type);
			} 
			else if (TechnologyTypes.HTTP.name.equals(type) || TechnologyTypes.WEBSOCKET.name.equals(type) || TechnologyTypes.ADO.name.equals(type)){
			}
			else {
				String message = "Unexpected fragment type of: " + type;
				InfrequentLogger.getOnceAndOnlyOnceLogger(Loggers.CORRELATION, message).severe(message);
			}
		}
		else if (null != callerProbeTarget){
			return new FragmentData(fragmentName.toString(), uri ,args, TechnologyTypes.REMOTING, TechnologyTypes.REMOTING, applicationName, methodData);
		}
		return new FragmentData(fragmentName.toString(), uri ,args, null, applicationName, methodData);     
	}

	private static final TreeIteratorElement.IIteratorElementCreator ITERATOR_ELEMENT_CREATOR = new TreeIteratorElement.IIteratorElementCreator<INode>() {
		public TreeIteratorElement<INode> createIteratorElement(TreeIteratorElement<INode> parentElement, INode node) {
			return new InstanceTreeElement(parentElement, node);
		}
	};
	
	private static class InstanceTreeElement extends TreeIteratorElement<INode> {
		private InstanceTreeNode targetNode; 
		
		public InstanceTreeElement(TreeIteratorElement<INode> parent, INode node) {
			super(parent, node);
		}
		
		public InstanceTreeNode getTargetNode() {
			return targetNode;
		}
		
		public void setTargetNode(InstanceTreeNode targetNode) {
			this.targetNode = targetNode;
		}
	}

	/** Trim the instance tree size to a maximum number of nodes.
	 */
	public void trimInstanceTree(final int maxMethods, final ProbeInfo probeInfo, final IURIAggregator uriAggregator) {
		// Trimming only happens over the limit; the sorted list keeps at most maxMethods elements
		// ordered by latency, and the listener detaches any element that drops out.
		if (nodeCount.longValue() > maxMethods) {
			FragmentData fragmentData = getFragmentData(probeInfo, uriAggregator);
			String message = "size of instance tree for \"" + fragmentData.getDisplayName() + "\" limited to " + maxMethods + " methods";
			InfrequentLogger.getOnceAndOnlyOnceLogger(Loggers.CORRELATION, message).warning(message);
			
			final LimitedSortedLinkedList<TreeIteratorElement> list = new LimitedSortedLinkedList<TreeIteratorElement>(TRIM_COMPARATOR, SortedLinkedList.DESCENDING, maxMethods, TRIM_LIST_LISTENER);
			
			TreeTraversal traversal = new TreeTraversal(this, new TreeTraversal.AbstractVisitor() {
				public void visit(INode node, TreeIteratorElement treeElement) {
					if (treeElement.node instanceof MethodInstanceNode) {
						// skip nodes without a parent
						if (treeElement.node.getParent() != null) {
							if (!list.add(treeElement)) {
								TRIM_LIST_LISTENER.limitExceeded(treeElement);
							}
						}
					}
				}

				public void finishVisit(INode node) {
				}
      		});
			// Breadth first order visits parents before children, so a detached parent's
			// descendants are seen with a null parent and skipped.
			traversal.traverseBreadthFirst();
			
			// the node count now reflects the kept methods
			nodeCount.set(list.size());
		}
	}

	/** When an instance tree element no longer fits in the sorted list, remove it from its parent. */
	static final LimitedSortedLinkedList.IListener TRIM_LIST_LISTENER = new LimitedSortedLinkedList.IListener() {
		public void limitExceeded(Object ob) {
			TreeIteratorElement tie = (TreeIteratorElement)ob;
			
			// only elements whose parent is a Node can be detached
			if (tie.parentElement.node instanceof Node) {
				Node parent = (Node)tie.parentElement.node;
				Node child = (Node)tie.node;
				parent.removeChild(child);
				// The parent link is cleared so the trim traversal skips this node's subtree.
				child.parent = null;
			}
		}
	};
	
	/** This comparator is used to trim the extra nodes from the list. */
	static final Comparator<TreeIteratorElement> TRIM_COMPARATOR = new Comparator<TreeIteratorElement>() {
		public int compare(TreeIteratorElement a, TreeIteratorElement b) {
			long latency1 = 0;
			long latency2 = 0;
			// Non-method nodes rank as latency 0; timed-out methods rank by their negative
			// latency, below every finished method.
			if (a.node instanceof IMethodNode) latency1 = ((IMethodNode)a.node).getLatency();
			if (b.node instanceof IMethodNode) latency2 = ((IMethodNode)b.node).getLatency();
			
			if (latency1 < latency2) return -1;
			if (latency1 == latency2) return 0;
			return 1;
		}
	};


	public void convertNestedRemote() {
		// remoteNode must be set, and it is cleared afterwards, so a second call throws.
		MethodInstanceNode newNode = this.remoteNode.convertToMethodInstanceNode();
		remoteNode.parent.removeChild(remoteNode);
		remoteNode.parent.addChild(newNode);
		remoteNode = null;
	}

	public void setLocationIdToken(int locationIdToken) {
		this.locationIdToken = locationIdToken;
	}

	public void setTxnIdToken(int txnIdToken) {
		this.txnIdToken = txnIdToken;
	}

	public void setTxnExecUniqueId(int txnExecUniqueId) {
		this.txnExecUniqueId = txnExecUniqueId;
	}

	public int getLocationIdToken() {
		return locationIdToken;
	}
	
	public int getTxnIdToken() {
		return txnIdToken;
	}

	public int getTxnExecUniqueId() {
		return txnExecUniqueId;
	}

    public Long getSrId() {
        return srId;
    }

    public void setSrId(Long srId) {
        // Only the first value is kept; later calls are ignored.
        if (null == this.srId) {
            this.srId = srId;
        }
    }
}
