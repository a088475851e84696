/*
 * Represents one captured method invocation as a node in an instance tree. Each node holds its
 * start time, total and descendant time from TimedRecord, CPU time, flag bits, a node-data
 * descriptor, a small keyed attribute map and an ordered list of child nodes. Data arrives through
 * one of the instance(...) methods or the stream constructor. postProcessSelectedInstance then
 * turns any pending exception token into attributes and shifts start times. write and writeJson
 * serialize the node afterwards. For binary serialization, an attribute key ending in "B_" or "_L"
 * decides whether its value is written as a byte array or a long.
 */
package com.melsaro.diagnostics.common.data.graph.impl_oo;

import com.melsaro.diagnostics.common.data.captureevents.MethodArgs;
import com.melsaro.diagnostics.common.data.graph.IAggregationContext;
import com.melsaro.diagnostics.common.data.graph.ICpuTimeRecord;
import com.melsaro.diagnostics.common.data.graph.IExceptionToken;
import com.melsaro.diagnostics.common.data.graph.IInstanceNode;
import com.melsaro.diagnostics.common.data.graph.IInstanceSelection;
import com.melsaro.diagnostics.common.data.graph.INode;
import com.melsaro.diagnostics.common.data.graph.IRecord;
import com.melsaro.diagnostics.common.data.graph.ITreeNode;
import com.melsaro.diagnostics.common.data.graph.ITreeTraverser;
import com.melsaro.diagnostics.common.data.graph.InvocationLocalStorage;
import com.melsaro.diagnostics.common.data.graph.JsonSerialization;
import com.melsaro.diagnostics.common.data.graph.Metric;
import com.melsaro.diagnostics.common.data.graph.TreeTraversal;
import com.melsaro.diagnostics.common.data.graph.node.FragmentData;
import com.melsaro.diagnostics.common.data.graph.node.MethodData;
import com.melsaro.diagnostics.common.data.graph.node.RemoteMethodData;
import com.melsaro.diagnostics.common.data.query.ConverterQueryResultListener;
import com.melsaro.diagnostics.common.dbfoundation.IDBConnectionStringMask;
import com.melsaro.diagnostics.common.io.INodeData;
import com.melsaro.diagnostics.common.io.IWritable;
import com.melsaro.diagnostics.common.io.NodeDataFactory;
import com.melsaro.diagnostics.common.logging.Loggers;
import com.melsaro.diagnostics.common.util.StringHelper;
import com.melsaro.diagnostics.common.util.collections.EmptyIterator;
import com.melsaro.diagnostics.common.util.collections.tinymaps.EmptyTinyMap;
import com.melsaro.diagnostics.common.util.collections.tinymaps.SingleValueTinyMap;
import com.melsaro.diagnostics.common.util.collections.tinymaps.TinyMap;
import com.melsaro.diagnostics.common.util.json.JsonUtil;
import com.melsaro.diagnostics.common.util.json.org.JSONObject;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.PrintStream;
import java.io.Writer;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Iterating a node yields only its direct children, in insertion order; deeper levels are reached
 * through TreeTraversal or recursion as in postProcessSelectedInstance and writeJson.
 */
public class InstanceTreeNode extends TimedRecord implements IInstanceNode, ICpuTimeRecord, Iterable<InstanceTreeNode>, IInstanceSelection, JsonSerialization {
	private static final long serialVersionUID = 4893290785346957551L;

	private static final String LOG_INVOCATIONS_ATTRIBUTE = "log_invocations";

	/**
	 * Null until the first attribute is set. Values are Strings, Longs for keys ending "_L", byte
	 * arrays for keys ending "B_", or the invocation list under log_invocations. Adding a key
	 * replaces the map object via recreateMapAdding, so every writer must assign the result back
	 * to this field.
	 */
	protected TinyMap<String, Object> attributes;
	/**
	 * Transient, so it restarts at zero after deserialization; only read and written through
	 * timeSinceLastData and setTimeSinceLastData.
	 */
	private transient byte ticksSinceLastData;
	/**
	 * Pending exception captured by instance(...); extractExceptionData converts it to attributes
	 * and clears it, and write logs a warning if it is still set.
	 */
	private transient IExceptionToken thrownException;
	private INodeData nodeData;
	/**
	 * A null list and an empty list both mean no children; every accessor below maps null to zero
	 * or an empty iterator.
	 */
	private List<InstanceTreeNode> children; // lazily created
	protected long startTime;
	/**
	 * Negative means no CPU time was recorded; getCpuTimeCount and getMetricTypes both test for
	 * cpuTime >= 0.
	 */
	protected long cpuTime = -1L;
	/**
	 * Bit set combined with masks such as TIMED_OUT_BITMASK; instance(...) ORs in bit 1 for a
	 * timeout.
	 */
	private int flags;

	/**
	 * Cached sum of children's CPU time, computed lazily by getDescendantCpuTime; -1 marks it
	 * stale.
	 */
	private transient long descendantCpuTime = -1L;
	/**
	 * Ensures the drift adjustment in adjustTimeDueToDrift is applied at most once per node.
	 */
	private transient boolean timeAdjusted = false;

	public InstanceTreeNode() {
		this((INodeData) null, null);
	}

	public InstanceTreeNode(INodeData nodeData) {
		this(nodeData, null);
	}

	/**
	 * Shared by the public constructors; children stay null until the first child is added.
	 */
	private InstanceTreeNode(INodeData nodeData, TinyMap<String, Object> attributes) {
		this.nodeData = nodeData;
		this.children = null;
		this.attributes = attributes;
	}

	/**
	 * Makes a copy without children, used by shallowCopy and deepCopy. The attribute map is
	 * rebuilt so later key additions on one node do not change the other's map, but the values
	 * themselves, including any log_invocations list, are the same objects.
	 */
	public InstanceTreeNode(InstanceTreeNode toCopy, boolean copyDescendantTime) {
		super(toCopy, copyDescendantTime);
		this.nodeData = toCopy.nodeData;
		this.children = new ArrayList<>(toCopy.children == null ? 0 : toCopy.children.size()); // Do not copy members, just collection. This node will be adopted by a parent after a deep copy.
		this.value = toCopy.value;
		this.startTime = toCopy.startTime;
		this.attributes = copy(toCopy.attributes);
		this.flags = toCopy.flags;
		this.cpuTime = toCopy.cpuTime;

		// Reading the source's descendant CPU time may trigger its lazy computation over the
		// source's children; otherwise the copy recomputes on first request.
		if (copyDescendantTime) {
			this.descendantCpuTime = toCopy.getDescendantCpuTime();
		} else {
			this.descendantCpuTime = -1L;
		}
	}

	/**
	 * Constructor needed for deserialization
	 */
	public InstanceTreeNode(IWritable.DataIn input) throws IOException {
		// Fields are read in exactly the order write emits them, and the version read here selects
		// which optional sections follow.
		super(input, null);

		// version
		byte version = input.readAndCheckVersion(this);

		NodeDataFactory factory = input.getNodeDataFactory();
		// True means the node data was written as a symbol token to look up in the stream's
		// factory; false means the node data itself follows inline.
		if (input.readBoolean()) { // hasSymbolToken
			long localKey = input.readLong(); // symbolToken
			nodeData = factory.getValue(localKey);
		} else {
			nodeData = (INodeData)WritableReader.read(input, this); // nodeData
		}

		startTime = input.readMicrosecondTimestamp();

		// From version 7 on, attributes are a count followed by key/value pairs. The key suffix
		// chooses the value reader, the same rule write uses when writing them.
		if (version >= 7 ) {
			int attributesSize = input.readInt();
			if (attributesSize > 0) {
				for (int i=0; i<attributesSize; i++) {
					String key = input.readAnyString();
					Object value;
					// using the suffix to determine Object type breaks encapsulation, however ...
					if (key.endsWith("B_")){
						value = input.readArray(); // byte [] return
					} else if (key.endsWith("_L")) {
						value = input.readLong();
					} else {
						value = input.readAnyString();
					}
					// Goes through setAnyInvAttribute, so a null value read from the stream
					// removes the key rather than storing null.
					setAnyInvAttribute(key, value);
				}
			}
		} else { // old serialized version
			// Older streams carry only two strings, the exception detail and the arguments, stored
			// here under their attribute keys.
			setInvAttribute("exd+",input.readAnyString());// exceptionThrown
			setInvAttribute("arg+", input.readAnyString());
		}

		// Streams older than 11 have no exception-type attribute, so one is derived from the
		// detail. The detail is cut at the first ':', or failing that the first space, or failing
		// that the first newline. For "java.io.IOException: disk full" the type becomes
		// "java.io.IOException". A separator at index 0 or no separator keeps the whole string.
		if (version < 11) {
			// For fully compatible conversion to earlier versions, there may need to be more conversions
			// that set/reset specific values within the attributesMap
			String exceptionString = getInvAttribute("exd+");
			if (exceptionString != null)	{
				int limit = exceptionString.indexOf(":");
				if (limit < 0) {
					limit = exceptionString.indexOf(" ");
				}
				if (limit < 0) {
					limit = exceptionString.indexOf("\n");
				}
				if (limit > 0) {
					exceptionString = exceptionString.substring(0,limit);
				}
				setInvAttribute("etp+", exceptionString);
			}
		}

		// From version 6 children are not embedded in the node's record, so the list starts empty
		// here.
		if (version >= 6) {
			children = new ArrayList<>();
		} else {
			// Before version 6 each child follows inline as a full record, read recursively.
			int childCount = input.readInt(); // childCount
			this.children = new ArrayList<>(childCount);
			for (int i = 0; i < childCount; i++) {
				children.add((InstanceTreeNode)WritableReader.read(input, null)); // children
			}
		}

		// Flags and CPU time always close the record, in every version.
		flags = input.readInt();

		cpuTime = input.readLong();
	}

	/**
	 * Keeps related invocation nodes in a list under the log_invocations attribute; the list is
	 * created on first use and appended to afterwards. write skips this key, so the list is not
	 * part of the binary form.
	 */
	public void addLogInvocationMethod(InstanceTreeNode invocation) {
		if (attributes == null) {
			List<InstanceTreeNode> invocations = new ArrayList<>();
			invocations.add(invocation);
			attributes = new SingleValueTinyMap<>(LOG_INVOCATIONS_ATTRIBUTE, invocations);
		} else {
			List<InstanceTreeNode> invocations = (List<InstanceTreeNode>)attributes.get(LOG_INVOCATIONS_ATTRIBUTE);
			if (invocations == null) {
				invocations = new ArrayList<>();
				invocations.add(invocation);
				attributes = attributes.recreateMapAdding(LOG_INVOCATIONS_ATTRIBUTE, invocations);
			} else {
				invocations.add(invocation);
			}
		}
	}

	/**
	 * When no list exists yet, the caller's list object itself is stored, so later additions
	 * through addLogInvocationMethod append to that same list. A null argument is ignored.
	 */
	@SuppressWarnings("unchecked")
	public void addLogInvocationMethods(List<InstanceTreeNode> invocationsToAdd) {
		if (invocationsToAdd != null) {
			if (attributes == null) {
				attributes = new SingleValueTinyMap<>(LOG_INVOCATIONS_ATTRIBUTE, invocationsToAdd);
			} else {
				List<InstanceTreeNode> invocations = (List<InstanceTreeNode>)attributes.get(LOG_INVOCATIONS_ATTRIBUTE);
				if (invocations == null) {
					attributes = attributes.recreateMapAdding(LOG_INVOCATIONS_ATTRIBUTE, invocationsToAdd);
				} else {
					invocations.addAll(invocationsToAdd);
				}
			}
		}
	}

	@SuppressWarnings("unchecked")
	public List<InstanceTreeNode> getLogInvocationMethods() {
		// Returns the stored list itself, not a copy, or null when none was added.
		if (attributes != null && attributes.containsKey(LOG_INVOCATIONS_ATTRIBUTE)) {
			return (List<InstanceTreeNode>)attributes.get(LOG_INVOCATIONS_ATTRIBUTE);
		} else {
			return null;
		}
	}

	public void cleanLogInvocationMethods() {
		// Removes the key in place on the current map object, unlike additions, which reassign the
		// field.
		if (attributes != null && attributes.containsKey(LOG_INVOCATIONS_ATTRIBUTE)) {
			attributes.removeKey(LOG_INVOCATIONS_ATTRIBUTE);
		}
	}

	/**
	 * The field order written here is the order the stream constructor reads back. Node data is
	 * written as a symbol token when possible, otherwise inline.
	 */
	@Override
	public void write(IWritable.DataOut output) throws IOException {

		if (null != thrownException) {
			Loggers.COMMON.warning( "Unprocessed exception (" + thrownException.getType() + ") remains while serializing InstanceTreeNode" );
		}


		// stuff specific to the parent class
		super.write(output);

		// Version

		output.writeCycloneVersion(5);

		// -- nodeData symbolToken --

		if (null == output.getNodeDataFactory()) {
			output.writeBoolean(false, "hasNodeData");
			if (output.tokenizeData(nodeData)) {
				output.getTokenizer().write( output, nodeData, "nodeData" );
			}
			else {
				WritableReader.write( output, nodeData, "nodeData" );
			}
		} else {
			// A symbol token of 0 means none; the factory is asked to create one, and if it still
			// returns 0 the data is written inline instead.
			long symbolToken = nodeData.getNodeIdentifier().getSymbolToken();
			if (0 == symbolToken) {
				symbolToken = output.getNodeDataFactory().getLocalKey(nodeData, true); // true creates a symbolToken
			}
			if (0 == symbolToken) {
				output.writeBoolean(false, "hasSymbolToken");
				if (output.tokenizeData(nodeData)) {
					output.getTokenizer().write( output, nodeData, "nodeData" );
				}
				else {
					WritableReader.write( output, nodeData, "nodeData" );
				}
			}
			else {
				output.writeBoolean(true, "hasSymbolToken");
				output.writeLong(symbolToken, "symbolToken");
			}

		}

		// -- startTime --
		output.writeLong(startTime, "startTime");

		// -- attributes --
		if (output.getTargetRelease() >= 7) {
			if (output.getTargetRelease() < 11) {
				throw new IOException("Conversion of InstanceTreeNode to release " + output.getTargetRelease() + " is not supported");
			}

			if (null == attributes) {
				output.writeInt(0, "attributesSize");
			} else {
				// The log_invocations entry is excluded both from this count and from the loop
				// below, so the count matches the number of pairs actually written.
				int attributesSize = attributes.size();
				if (attributes.containsKey(LOG_INVOCATIONS_ATTRIBUTE)) {
					attributesSize--;
				}
				output.writeInt(attributesSize, "attributesSize");
				for (Iterator iter = attributes.keysIterator(); iter.hasNext(); ) {
					String key = (String)iter.next();
					if (LOG_INVOCATIONS_ATTRIBUTE.equals(key)) {
						continue;
					} else {
						output.writeAnyString(key, "attributesKey");
					}
					// The suffix decides the writer and each value is cast to that type, so a
					// value stored under a suffixed key must have the matching type.
					if (key.endsWith("B_")){
						output.writeArray((byte[])attributes.get(key), "attributesValue");
					} else if (key.endsWith("_L")) {
						output.writeLong((Long)attributes.get(key), "attributesValue");
					} else {
						output.writeAnyString((String)attributes.get(key), "attributesValue");
					}
				}
			}

		} else {

			// for compatability with older versions of the serializer...
			String exceptionInfo = getInvAttribute("est+");
			if (exceptionInfo == null) {
				exceptionInfo = getInvAttribute("exd+");
			}
			output.writeAnyString(exceptionInfo, "exceptionThrown");
			output.writeAnyString(getInvAttribute("arg+"), "arguments");
		}

		// Do the Children

		switch (output.getTargetRelease()) {
		case 5:
			if (this.children == null) {
				output.writeInt(0, "childrenSize");
			} else {
				output.writeInt(children.size(), "childrenSize");
				for (InstanceTreeNode child : children) {
					WritableReader.write(output, child, "child");
				}
			}
			break;
		default: // No write action
		}

		// Do the flags and CPU time
		output.writeInt(flags, "flags");
		output.writeLong(cpuTime, "cpuTime");
	}

	@Override
	public void writeJson( Writer output, JsonSerialization.Context context) throws IOException
	{
		// Writes comma-separated members without enclosing braces; the caller supplies them, as
		// this method does for each child below.
		output.write(JsonUtil.getJsonNameValuePair("did_timeout", didTimeOut() ));
		output.write(",");
		output.write(JsonUtil.getJsonNameValuePair("sql_execute", isSqlExecute()));
		output.write(",");
		output.write(JsonUtil.getJsonNameValuePair("average_exclusive_cpu_time", getAverageExclusiveCpuTime()));
		output.write(",");
		output.write(JsonUtil.getJsonNameValuePair("child_count", getChildCount()));
		output.write(",");
		output.write(JsonUtil.getJsonNameValuePair("child_types", getChildTypes()));
		output.write(",");

		output.write(JsonUtil.getJsonNameValuePair("cpu_time", getCpuTime()));
		output.write(",");
		output.write(JsonUtil.getJsonNameValuePair("cpu_time_count", getCpuTimeCount()));
		output.write(",");

		output.write(JsonUtil.getJsonNameValuePair("descendant_cpu_time", getDescendantCpuTime()));
		output.write(",");

		output.write(JsonUtil.getJsonNameValuePair("end_time", getEndTime()));
		output.write(",");

		output.write(JsonUtil.getJsonNameValuePair("exclusive_cpu_time", getExclusiveCpuTime()));
		output.write(",");

		output.write(JsonUtil.getJsonNameValuePair("fragment_first_exception_code", getFragmentFirstExceptionCode()));
		output.write(",");

		output.write(JsonUtil.getJsonName("attributes"));
		output.write("{");

		Iterator<String> invAttributeKeys = getInvAttributeKeyIterator();
		boolean first = true;
		while (invAttributeKeys.hasNext()) {
			String attrKey = invAttributeKeys.next();
			String attrValue;
			if (attrKey.equals("cst+B_")) {
				// the compressed stack trace is written expanded, under the plain stack trace key
				attrKey = "est+";
				attrValue = getExceptionStackTrace();
			} else {
				attrValue = getInvAttributeForDisplay(attrKey);
			}
			// Attributes whose display value is null are left out entirely, and the first flag
			// places commas only between emitted pairs.
			if (attrValue != null) {
				if (!first) {
					output.write(',');
				}
				output.write(JsonUtil.getJsonNameValuePair(attrKey, attrValue));
				first = false;
			}
		}
		output.write("}");
		output.write(",");
		output.write(JsonUtil.getJsonNameValuePair("nodedata_id" , getNodeDataId()));

		output.write(",");
		output.write(JsonUtil.getJsonNameValuePair("start_time", getStartTime()));
		output.write(",");

		output.write(JsonUtil.getJsonNameValuePair("total_cpu_time", getTotalCpuTime()));
		output.write(",");

		output.write(JsonUtil.getJsonName("metrics"));
		output.write("{");
		// Only metrics that have data are gathered; being a HashSet, their output order is not
		// fixed.
		Set<Metric.Type> metricTypes = new HashSet<Metric.Type>();
		getMetricTypes(metricTypes);
		first = true;
		for (Metric.Type metricType : metricTypes) {
			if (!first) {
				output.write(",");
			}
			Metric metric = Metric.getMetricForMetricType(metricType);
			output.write(JsonUtil.getJsonNameValuePair(metricType.getAbbreviation() , getValueForMetric(metric)));
			// The two count metrics get only their raw value, while every other metric also gets a
			// formatted pair whose default unit is microseconds.
			if (!metricType.equals(Metric.Type.EXCEPTION_COUNT) && !metricType.equals(Metric.Type.TIMEOUT_COUNT) ) {
				output.write(",");
				Metric.Units defaultUnits = metricType.getUnits(Metric.Units.MICROSECONDS);
				output.write(JsonUtil.getFormattedJsonNameValuePair(metricType, this, defaultUnits));
			}
			first = false;
		}

		output.write("}");

		output.write(",");
		output.write(JsonUtil.getJsonName("children"));
		output.write("[");

		// Each child is written recursively and wrapped in its own braces inside the array.
		Iterator<InstanceTreeNode> children = this.iterator();
		first = true;
		while (children.hasNext()) {
			if (!first) {
				output.write(",");
			}
			output.write("{");
			children.next().writeJson(output, context);
			output.write("}");
			first = false;
		}
		output.write("]");

		output.write(",");
		output.write(JsonUtil.getJsonNameValuePair("time_since_last_data" , timeSinceLastData()));
		output.write(",");

		output.write(JsonUtil.getJsonName("node_data"));
		output.write("{");
		// Node data is dereferenced without a null check, so a node written to JSON must have its
		// data set.
		nodeData.writeJson(output, context);
		output.write("}");
	}

	/**
	 * Rebuilds the map starting from an empty TinyMap; the no-duplicate-check add is usable
	 * because keys taken from one map are already distinct. A null original stays null.
	 */
	private static TinyMap<String, Object> copy(TinyMap<String, Object> original) {
		TinyMap<String, Object> result = null;
		if (original != null) {
			result = new EmptyTinyMap<>();
			for (Iterator<String> iter = original.keysIterator(); iter.hasNext(); ) {
				String key = iter.next();
				result = result.recreateMapAdding__definitelyNotAlreadyInMap(key, original.get(key));
			}
		}
		return result;
	}

	/**
		Returns the start time, end time, duration and a JSON representation of this object

		@return String with the times and a JSON representation, or null if conversion fails
	*/
	@Override
	public String toString() {
        // Any failure during conversion or formatting makes this method return null instead of
        // throwing.
        try {
            Map converted = ConverterQueryResultListener.convert( this );

            final String lineSeparator = System.getProperty("line.separator");
            StringBuffer stringBuffer = new StringBuffer(lineSeparator);
            stringBuffer.append("startTime: ").append(getStartTime()).append(",").append(lineSeparator);
            stringBuffer.append("endTime: ").append(getEndTime()).append(",").append(lineSeparator);
            stringBuffer.append("duration: ").append(getEndTime()- getStartTime()).append(",").append(lineSeparator);

            stringBuffer.append(new JSONObject(converted).toString(4));
            return stringBuffer.toString();
        }
        catch (Exception e) {
            return null;
        }
    }

	/**
		Wrapper for {@link TreeTraversal#debugDumpTree(ITreeNode)}

		@see TreeTraversal#debugDumpTree(ITreeNode)
	 */
	@Override
	public void debugDumpTree(){
		 TreeTraversal.debugDumpTree(this);
	}

	/**
		Wrapper for {@link TreeTraversal#debugDumpTree(ITreeNode,boolean)}

		@see TreeTraversal#debugDumpTree(ITreeNode,boolean)
	 */
	@Override
	public void debugDumpTree(boolean dumpRecords){
		 TreeTraversal.debugDumpTree(this,dumpRecords);
	}

	/**
		Wrapper for {@link TreeTraversal#debugDumpTree(ITreeNode , PrintStream)}

		@see TreeTraversal#debugDumpTree(ITreeNode , PrintStream)
	 */
	@Override
	public void debugDumpTree(PrintStream out){
		 TreeTraversal.debugDumpTree(this,out);
	}

	/**
		Wrapper for {@link TreeTraversal#debugDumpTree(ITreeNode , PrintStream,boolean)}

		@see TreeTraversal#debugDumpTree(ITreeNode , PrintStream,boolean)
	 */
	@Override
	public void debugDumpTree(PrintStream out, boolean dumpRecords){
		 TreeTraversal.debugDumpTree(this,out,dumpRecords);
	}

	@Override
	public void instanceSelected(InstanceTreeRecord record, boolean crossVM, IInstanceNode instanceTree) {
		// Selection of an instance simply points the record at this node; crossVM and instanceTree
		// are not used here.
		record.setInstance(this);
	}

	@Override
	public void postProcessSelectedInstance(long timeAdjustment, IDBConnectionStringMask dbConnectionStringMask) {
		extractExceptionData();
		adjustTimeDueToDrift(timeAdjustment);
		if (null != dbConnectionStringMask) {
			adjustConnectionString(dbConnectionStringMask);
		}
		if( children != null ){
			for( InstanceTreeNode child : children ){
				child.postProcessSelectedInstance(timeAdjustment, dbConnectionStringMask);
			}
		}
	}

	/**
	 * Only MethodData nodes whose layer type is "sql", compared case-insensitively, with a
	 * targetURL attribute are masked. The attribute is rewritten only when masking actually
	 * changed the string.
	 */
	private void adjustConnectionString(IDBConnectionStringMask dbConnectionStringMask) {
		if (!(nodeData instanceof MethodData)) {
			return;
		}

		MethodData md = (MethodData)nodeData;
		if (!md.getLayerData().getLayerType().equalsIgnoreCase("sql")) {
			return;
		}

		String connectionString = getInvAttribute("targetURL");
		if (connectionString == null) {
			return;
		}
		String maskedConnectionString = dbConnectionStringMask.validateAndMask(connectionString);
		if( !connectionString.equals( maskedConnectionString ) )
		{
			setInvAttribute( "targetURL", maskedConnectionString );
		}
	}

	/**
	 * For example, a start time of 1000 with an adjustment of -250 becomes 750, and later calls
	 * leave it at 750.
	 */
	private void adjustTimeDueToDrift(long adjustment) {
		if (!timeAdjusted) {
			startTime += adjustment;
			timeAdjusted = true;
		}
	}

	/**
	 * Records the exception type, then the stack trace when available or else the detail, then the
	 * message. Clearing the token afterwards stops write from warning about an unprocessed
	 * exception.
	 */
	private void extractExceptionData() {
		if (thrownException != null) {
			setInvAttribute("etp+",	thrownException.getType());
			String stackTrace = thrownException.getStackTrace();
			if (stackTrace != null) {
				setExceptionStackTrace(stackTrace);
			} else {
				setInvAttribute("exd+", thrownException.getDetail());
			}
			String message = thrownException.getMessage();
			if (message != null) {
				setExceptionMessage(message);
			} else {
				setInvAttribute("ems+", thrownException.getMessage());
			}
			thrownException = null;
		}
	}

	@Override
	public ITreeNode getNode() {
		return this;
	}

	@Override
	public byte timeSinceLastData() {
		return ticksSinceLastData;
	}

	@Override
	public void setTimeSinceLastData(byte ticks) {
		ticksSinceLastData = ticks;
	}

	@Override
	public boolean shouldDeleteAfterReset() {
		return true;
	}

	@Override
	public IRecord getRecord() {
		return this;
	}

	@Override
	public boolean hasAnyData(INode.RecordContext recordContext) {
		return true;
	}

	@Override
	public long getStartTime() {
		return startTime;
	}

	@Override
	public long getEndTime() {
		return super.getTotalTime() + startTime;
	}

	@Override
	public Iterator<String> getInvAttributeKeyIterator() {
		return null == attributes ? EmptyIterator.EMPTY : attributes.keysIterator();
	}

	/**
	 * If the key has no value, the lookup retries under the alias that
	 * InvocationLocalStorage.Alias gives for that key, if there is one.
	 */
	public Object getAnyInvAttribute(String key) {
		Object obj = null;
		if( attributes != null ){
			obj = attributes.get( key );
			if(obj == null) {
				// key not present as given, look for the key's alias
				String alias = InvocationLocalStorage.Alias.forKey(key);
				if (alias != null) {
					obj = attributes.get(alias);
				}
			}
		}
		return obj;
	}

	/**
	 * A null value removes the key, or does nothing when there are no attributes yet. A non-null
	 * value creates a single-entry map or reassigns the field to the enlarged map.
	 */
	public void setAnyInvAttribute(String key, Object value) {
		if( null == value )	{
			if( null != attributes ) {
				attributes.removeKey( key );
			}
		}
		else {
			if( null == attributes ) {
				attributes = new SingleValueTinyMap<>(key, value);
			}
			else {
				attributes = attributes.recreateMapAdding(key, value);
			}
		}
	}

	@Override
	public String getInvAttribute(String key) {
		Object value = getAnyInvAttribute( key );
		if( value instanceof String ){
			return (String)value;
		}
		return null;
	}

	@Override
	public String getInvAttributeForDisplay(String key) {
		String value = getInvAttribute(key);
		if( "arg+".equals(key) ){
			if( null == value ){
				//if the argument is still null...get it from the nodeData
				INodeData data = getData();
				if( data instanceof MethodData ){
					value = ((MethodData)data).getArgument();
				}
			}
			if( MethodArgs.hasInternalEncoding(value)){
				value = null;
			}
		}
		return value;
	}

	@Override
	public void setInvAttribute(String key, String value) {
		setAnyInvAttribute( key, value );
	}

	@Override
	public String getExceptionStackTrace() {
		String result = getInvAttribute("est+");
		if(result == null) {
			byte [] compressed = (byte[])getAnyInvAttribute("cst+B_");
			if(compressed != null) { /* Expand only if we get here */
				result = StringHelper.expand(compressed);
			}
		}
		return result;
	}

	@Override
	public String getExceptionType() {
		return getInvAttribute("etp+");
	}

	@Override
	public String getExceptionMessage() {
		return getInvAttribute("ems+");
	}

	/**
	 * Stores the trace compressed only when compressed bytes plus 100 are less than twice the
	 * character count. A 1000-character trace compressed to 400 bytes gives 500 < 2000, so the
	 * compressed form is kept; compressed to 1950 it gives 2050, so the plain string is kept.
	 */
	public void setExceptionStackTrace(String stackTrace){
		byte [] compressed = StringHelper.squeeze(stackTrace);
		if(compressed != null && compressed.length+ 100 < 2*stackTrace.length()) {
			// store the compressed bytes only if they are clearly smaller than the string's character data
			setAnyInvAttribute("cst+B_", compressed);
		} else {
			setInvAttribute("est+",stackTrace);
		}
	}

	public void setExceptionMessage(String message) {
		setInvAttribute("ems+", message);
	}

	@Override
	public boolean wasExceptionThrown() {
		return thrownException != null ||
		getInvAttribute("etp+") != null;
	}

	@Override
	public int getNumberOfExceptions(){
		// An absent count reads as 0, and a value that is not a decimal integer reads as -1.
		String numStr = getInvAttribute("fexc+");
		if( null == numStr ){
			return 0;
		}
		try {
			return Integer.parseInt(numStr);
		}
		catch(NumberFormatException e) {
			return -1;
		}
	}

	@Override
	public boolean didTimeOut(){
		return isFlagBitOn(TIMED_OUT_BITMASK);
	}

	@Override
	public boolean isSqlExecute(){
		return isFlagBitOn( IS_SQL_EXECUTE );
	}

	@Override
	public String getSqlStatement(){
		// Returns a statement only for nodes flagged as SQL executes, using the same fallback to
		// the MethodData argument as the display of "arg+".
		if (isSqlExecute()) {
			String value = getInvAttribute("arg+");
			if( null == value ){
				//if its still null, try the getArgument from node
				INodeData data = getData();
				if( data instanceof MethodData ){
					value = ((MethodData)data).getArgument();
				}
			}
			return value;
		}
		return null;
	}

	@Override
	public String getSqlParameters(){
		return getInvAttribute("sqlp+");
	}

	@Override
	public boolean isCrossVMTagged()
	{
		return isFlagBitOn( IS_CROSS_VM_TAGGED_MASK );
	}

	@Override
	public String getCrossVMTxnCorrelator()
	{
		return getInvAttribute("xvmo+");
	}

	@Override
	public boolean hasInboundColoring() {
		return isFlagBitOn(HAS_INBOUND_COLORING);
	}
	@Override
	public boolean hasOutboundColoring() {
		return isFlagBitOn(HAS_OUTBOUND_COLORING);
	}
	@Override
	public boolean isOnDemandTagged(){
		return isFlagBitOn( IS_ON_DEMAND_BITMASK );
	}
	@Override
	public boolean isForAggregationOnly(){
		return isFlagBitOn( AGGREGATION_ONLY_BITMASK );
	}

	@Override
	public void addFlagBits( int mask ) {
		flags |= mask;
	}

	@Override
	public void removeFlagBits( int mask ) {
		flags &= ~mask;
	}

	@Override
	public final boolean isFlagBitOn( int bit ) {
		// True when any bit of the given mask is set, not necessarily all of them.
		return 0 != (flags & bit);
	}

	@Override
	public long getCpuTime(){
		return cpuTime;
	}

	@Override
	public long getCpuTimeCount() {
		// A single instance counts as one CPU sample only when its CPU time was recorded.
		return cpuTime >= 0 ? 1 : 0;
	}

	@Override
	public String getTargetURL(){
		return getInvAttribute("targetURL");
	}

	@Override
	public String getTechnologyType(){
		return getInvAttribute("tectyp+");
	}

	@Override
	public String getOriginalQuery(){
		return getInvAttribute("qry+");
	}

	@Override
	public String getStatus(){
	 return getInvAttribute("status+");
	}

	@Override
	public String getStatusDetails(){
		 return getInvAttribute("desc+");
	}

	@Override
	public boolean hasSoapFault(){
		return null != getSoapFaultCode();
	}

	@Override
	public String getSoapFaultCode(){ return getInvAttribute("sfc+"); }

	@Override
	public String getSoapFaultReason(){ return getInvAttribute("sfr+"); }

	@Override
	public String getSoapFaultDetail(){ return getInvAttribute("sfd+"); }

	@Override
	public String getSoapPayload(){
		return getInvAttribute("spd+");
	}
	
	public String getFragmentFirstExceptionType() {
		return getInvAttribute("ffe+");
	}
	
	protected String getGcImpact() {
		return getInvAttribute("gci+");
	}

	protected String getLockTime() {
		return getInvAttribute("lck+");
	}

	protected String getIoTime() {
		return getInvAttribute("iot+");
	}

	protected String getWaitTime() {
		return getInvAttribute("wtt+");
	}
	
	@Override
	public boolean isSynthetic(){
		// Synthetic only when all three synthetic identifiers are present.
		return (null != getSyntheticTransactionInstanceId() && null != getSyntheticTransactionId() && null != getSyntheticLocationId());
	}

	public String getSyntheticTransactionInstanceId(){
		return getInvAttribute("ftii+");
	}

	public String getSyntheticTransactionId(){
		return getInvAttribute("fti+");
	}

	public String getSyntheticLocationId(){
		return getInvAttribute("fli+");
	}
	
    @Override
    public int getFragmentFirstExceptionCode() {
    	String exception = getFragmentFirstExceptionType();
    	// The encoder receives null when no first-exception type was recorded.
    	return IInstanceSelection.ExceptionEncoder.codeFor(exception);
    }

	@Override
	public long getTotalCpuTime()
	{
		return cpuTime;
	}

	/**
	 * For Serialization
	 */
	@SuppressWarnings({"UnusedDeclaration"})
	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
		descendantCpuTime = -1L;
		in.defaultReadObject();
	}

	@Override
	public void reset() {
		super.reset();
		descendantCpuTime = -1L;
	}

	@Override
	public long getDescendantCpuTime() {
		// A negative value means the cached sum is not computed yet. reset() and readObject() set
		// it back to -1 so it is recomputed. Children with ASYNC_CALL_BITMASK are excluded, and so are
		// children whose record carries no CPU time. Non-positive CPU values, such as the -1 that
		// marks unknown, add nothing.
		if ( descendantCpuTime < 0 ){
			// For example, children with total CPU times 300, -1 and 200, none flagged async, give
			// 300 + 200 = 500, cached until the next reset.
			descendantCpuTime = 0;
			if( null != getNode() ) {
				Iterator children = getNode().getChildIterator();
				while( children.hasNext() ){
					INode child = (INode)children.next();
					if( child instanceof IInstanceNode && ((IInstanceNode)child).isFlagBitOn( ASYNC_CALL_BITMASK )  )
					{
						continue;
					}
					if( !(child.getRecord() instanceof ICpuTimeRecord) ) {
						continue; //not all nodes have cpuTime
					}
					ICpuTimeRecord record = (ICpuTimeRecord)child.getRecord();
					long cpu = record.getTotalCpuTime();
					if( cpu > 0 )
					{
						descendantCpuTime += record.getTotalCpuTime();
					}
				}
			}
		}
		return descendantCpuTime;
	}

	@Override
	public long getExclusiveCpuTime() {
		// For example, a total of 900 with descendants of 500 gives 400 exclusive. An unrecorded
		// total of -1 produces a negative result.
		return getTotalCpuTime() - getDescendantCpuTime();
	}

	@Override
	public double getAverageExclusiveCpuTime() {
		// A single instance is its own average, so its CPU time is returned unchanged.
		return getCpuTime();
	}

	@Override
	public int getChildCount() {
		return children == null ? 0 : children.size();
	}

	@Override
	public long getChildTypes() {
		return children == null ? 0 : ITreeNode.Helper.getChildTypes( children );
	}

	@Override
	public Iterator<InstanceTreeNode> getChildIterator() {
		return children == null ? EmptyIterator.EMPTY : children.listIterator();
	}

	@Override
	public Iterator<InstanceTreeNode> getChildIterator(Class childType) {
		// Wraps the plain child iterator, so a node without children still yields an empty typed
		// iterator.
		return new TypedIterator<InstanceTreeNode>( getChildIterator(), childType );
	}

	@Override
	public long getPathKey() {
		// Instance nodes carry no path key: the getter always answers 0 and the setter always
		// throws.
		return 0;
	}

	@Override
	public void setPathKey(long pathKey) {
		throw new UnsupportedOperationException( "Path keys are not supported for instance tree nodes" );
	}

	@Override
	public INodeData getData() {
		return nodeData;
	}

	public void setData(INodeData data) {
		nodeData = data;
	}

	/**
	 * Whether this node's data is a pseudo fragment, a container whose children are the real
	 * fragments.
	 */
	public boolean isPseudoFragment() {
		return nodeData instanceof FragmentData && ((FragmentData) nodeData).isPseudoFragment();
	}

	@Override
	public ITreeNode createChildNode(INodeData data, IAggregationContext creator) {
		return createChildNode(data);
	}

	@Override
	public short getNodeDataId(){
		// The id is derived from the node data by WritableReader, not stored on the node.
		return  WritableReader.getId(nodeData);
	}

	@Override
	public ITreeNode createChildNode(INodeData data)
	{
		// RemoteMethodData gets the RemoteInstanceTreeNode subclass so remote calls keep their own
		// behavior; either way the new node is appended as the last child and returned.
		InstanceTreeNode ret;
		if( data instanceof RemoteMethodData ){
			ret = new RemoteInstanceTreeNode(data);
		}
		else {
			ret = new InstanceTreeNode(data);
		}
		createChildrenArray();
		children.add(ret);
		return ret;
	}

	private void createChildrenArray(){
		if (children == null) {
			children = new ArrayList<>();
		}
	}

	@Override
	public boolean addChildNode(INode node)
	{
		// Only InstanceTreeNode children are accepted. Duplicates are not checked, so adding the
		// same node twice lists it twice.
		if (node instanceof InstanceTreeNode) {
			createChildrenArray();
			children.add( (InstanceTreeNode)node );
			return true;
		} else {
			throw new IllegalArgumentException("Invalid node to add, must be InstanceTreeNode.");
		}
	}

	public boolean removeChildNode(INode node) {
		// Removal uses list equality and removes the first match; it answers false when there are
		// no children.
		return children != null && children.remove(node);
	}

	protected void removeAllChildren()
	{
		// Drops the list itself; the next add recreates it through createChildrenArray.
		children = null;
	}

	/**
		Sets the timing, exception, time out and CPU information of this instance
	 */
	@Override
	public void instance(long startTime, long endTime, IExceptionToken token, boolean timedOut, long cpuTime) {
		// The stored value is the duration, so instance(1000, 1600, ...) stores 600 and getEndTime
		// recomputes 1600.
		this.value = endTime - startTime;

		this.startTime = startTime;
		this.thrownException = token;

		if(timedOut){
			flags |= 1; //sets the time out bit to 1
		}
		this.cpuTime = cpuTime;
	}

	/**
		@param	startTime	Start time of the method instance, in microseconds
		@param	endTime		End time of the method instance, in microseconds
		@param	childrenTime	Number of microseconds spent calling other methods
		@param	token		Exception data
		@param cpuTime The CPU time for the method
	 */
	public void instance(long startTime, long endTime, long childrenTime, IExceptionToken token, long cpuTime) {
		// Sets the descendant time directly from childrenTime. Unlike the other variant it takes
		// no timeout flag and leaves the flags untouched.
		this.value = endTime - startTime;

		this.startTime = startTime;
		this.thrownException = token;
		this.descendantTime = childrenTime;
		
		this.cpuTime = cpuTime;
	}

	/**
	 * Takes over another instance's timing, flags, token and attributes under new node data. The
	 * attribute map object is shared with that instance, not copied. Both descendant caches are
	 * marked stale, and children are left untouched.
	 */
	public void instance(INodeData nodeData, InstanceTreeNode instance) {
		this.value = instance.value;
		this.descendantTime = -1;
		this.descendantCpuTime = -1;

		this.nodeData = nodeData;
		this.attributes = instance.attributes;
		this.thrownException = instance.thrownException;
		this.startTime = instance.startTime;
		this.cpuTime = instance.cpuTime;
		this.flags = instance.flags;

	}

	@Override
	public Iterator<InstanceTreeNode> iterator() {
		return children == null ? EmptyIterator.EMPTY : children.iterator();
	}

	public InstanceTreeNode deepCopy(){
		// The one-element array lets the anonymous traverser hand back the root copy. Each visited
		// node is shallow-copied and attached to its parent's copy recorded in the CopyLevel, so
		// the copy mirrors the original's structure.
		final InstanceTreeNode [] ret = new InstanceTreeNode[1];

		new TreeTraversal( this, new ITreeTraverser(){

			@Override
			public ITreeTraverser.Level enterNode( ITreeNode node, ITreeTraverser.Level parent ){
				InstanceTreeNode copy = ((InstanceTreeNode)node).shallowCopy();
				if( null != parent ){
					((CopyLevel)parent).copy.addChildNode( copy );
				}
				else {
					ret[0] = copy;
				}
				return new CopyLevel( node, copy, parent );
			}
			@Override
			public boolean exitNode( ITreeTraverser.Level element ){
				return false;
			}
		});
		return ret[0];
	}

	/**
	 * Overridable so subclasses can return copies of their own type; descendant CPU time is not
	 * carried over.
	 */
	protected InstanceTreeNode shallowCopy() {
		return new InstanceTreeNode(this, false);
	}

	/**
	 * Pairs a traversed original node with its copy, so the original's children know which copy to
	 * attach to.
	 */
	private static class CopyLevel extends ITreeTraverser.Level {
		InstanceTreeNode copy;

		public CopyLevel( ITreeNode node, InstanceTreeNode copy, ITreeTraverser.Level parent ) {
			super(node, parent);
			this.copy = copy;
		}
	}
	

	@Override
	public Number getValueForMetric(Metric metric) {
		// Metrics handled here return directly; any other type falls through to TimedRecord's
		// handling.
		Metric.Type type = metric.type;

		switch(type) {
		case EXCEPTION_COUNT:
			return (long)(wasExceptionThrown() ? 1 : 0);
		case TIMEOUT_COUNT:
			return (long)(didTimeOut() ? 1 : 0);
		case EXCLUSIVE_TOTAL_CPU:
			return    (double)getExclusiveCpuTime();
		case TOTAL_CPU:
			return    getTotalCpuTime();
		
		case TOTAL_GC: {
			String s = getGcImpact();
			// Long.decode accepts decimal, "0x" hexadecimal and leading-zero octal text, so "0x10"
			// yields 16. A malformed value throws NumberFormatException to the caller.
			return s == null ? new Long(0) : Long.decode(s);
		}
		case TOTAL_BLOCKED: {
			String s = getLockTime();
			return s == null ? new Long(0) : Long.decode(s);
		}
		case TOTAL_IO: {
			String s = getIoTime();
			return s == null ? new Long(0) : Long.decode(s);
		}
		case TOTAL_WAIT: {
			String s = getWaitTime();
			return s == null ? new Long(0) : Long.decode(s);
		}
		}    // end case
		
		return super.getValueForMetric(metric);
	}

	@Override
	protected void getMetricTypes(Set<Metric.Type> metrics) {
		// Extends the parent's set only with metrics this instance has data for, which is what
		// writeJson relies on to choose its metrics.
		super.getMetricTypes(metrics);

		if(wasExceptionThrown()) {
			metrics.add(Metric.Type.EXCEPTION_COUNT);
		}

		if(didTimeOut()) {
			metrics.add(Metric.Type.TIMEOUT_COUNT);
		}

		if(cpuTime >= 0) {
			metrics.add(Metric.Type.TOTAL_CPU);
			metrics.add(Metric.Type.EXCLUSIVE_TOTAL_CPU);
		}

		if(getGcImpact() != null) {
			metrics.add(Metric.Type.TOTAL_GC);
		}

		if(getLockTime() != null) {
			metrics.add(Metric.Type.TOTAL_BLOCKED);
		}

		if(getIoTime() != null) {
			metrics.add(Metric.Type.TOTAL_IO);
		}

		if(getWaitTime() != null) {
			metrics.add(Metric.Type.TOTAL_WAIT);
		}
		

	}

	/**
	 * The default passes the parent's adjustment to the children unchanged; subclasses can
	 * override it to compute their own.
	 */
	protected long getChildStartTimeAdjustment( long rootFragmentStartTime, long currentAdjustment ) {
		return currentAdjustment;
	}

	public void adjustRemoteCallees() {
		// The root itself is never shifted and passes 0 to its children. Each descendant is
		// shifted by its parent level's value and computes its children's value through
		// getChildStartTimeAdjustment, given the root's start time. With the default hook every
		// value stays 0, so shifts arise only from overriding subclasses.
		new TreeTraversal( this, new ITreeTraverser() {

			@Override
			public ITreeTraverser.Level enterNode( ITreeNode node, ITreeTraverser.Level parent ) {
				long childAdjustValue = 0;
				if( null != parent ) {
					long currentAdjustValue = ((TimeAdjustLevel)parent).adjustValue;
					InstanceTreeNode instanceTreeNode = (InstanceTreeNode)node;
					instanceTreeNode.startTime += currentAdjustValue;
					childAdjustValue = instanceTreeNode.getChildStartTimeAdjustment( InstanceTreeNode.this.getStartTime(), currentAdjustValue );
				}
				return new TimeAdjustLevel( node, parent, childAdjustValue );
			}

			@Override
			public boolean exitNode( ITreeTraverser.Level element ) {
				return false;
			}
		});
	}

	/**
	 * Carries the start-time shift that the children of the level's node must receive.
	 */
	private static class TimeAdjustLevel extends ITreeTraverser.Level
	{
		long adjustValue;
		public TimeAdjustLevel( ITreeNode node, ITreeTraverser.Level parent, long adjustValue )
		{
			super(node, parent);
			this.adjustValue = adjustValue;
		}
	}

	public int dbg_getFlags(){
		return flags;
	}

	@Override
	public String getInstanceId() {
		return getInvAttribute("instid+");
	}
	
	public String getMethodOrderId(){
		 return getInvAttribute("methid+");
	 }
	public void setMethodOrderId(String methodOrderId){
		setAnyInvAttribute("methid+", methodOrderId);
	}
	
	public long getProbeId(){
		// The value is stored as a Long under an "_L" key, so binary serialization writes it as a
		// long; it is unboxed without a null check.
		return (Long)getAnyInvAttribute("prbid+_L");
	}
	public void setProbeId(long probeID){
		setAnyInvAttribute("prbid+_L", probeID);
	}
	
	public String getHostName() {
		return getInvAttribute("hstnam+");
	}
	public void setHostName(String hostName) {
		setInvAttribute("hstnam+", hostName);
	}
	
	public long getSRId(){
		return (Long) getAnyInvAttribute("srid+_L");
	}
	public void setSRId(long srId){
		setAnyInvAttribute("srid+_L", srId);
	}
	
	public String getServiceName(){
		return getInvAttribute("srvname+");
	}
	public void setServiceName(String serviceName){
		setInvAttribute("srvname+", serviceName);
	}
	
	public Long getServiceId(){
		// Unlike the probe and SR ids, an absent service id is reported as null rather than
		// unboxed.
		Object obj = getAnyInvAttribute("srvid+_L");
		return obj == null ? null : (Long)obj;
	}
	public void setServiceId(long serviceId){
		setAnyInvAttribute("srvid+_L", serviceId);
	}

	
}
