/*
 * Extends an instance tree node with the data of a call into another process: a correlation token,
 * the callee's probe data and an optional aggregate rollup of the callee. The stream constructor
 * and write use the same layout after the superclass fields. That layout is a probe flag, then
 * either a symbol token resolved through the node data factory or the inlined probe data, then a
 * length-prefixed token with -1 for null, then the rollup for version 7 and later. Setting a token
 * keeps the cross-VM flag in step, and getChildStartTimeAdjustment shifts the callee's children to
 * line up under this call.
 */
package com.melsaro.diagnostics.common.data.graph.impl_oo;

import com.melsaro.diagnostics.common.data.captureevents.MethodArgs;
import com.melsaro.diagnostics.common.data.graph.IAggregateTreeNode;
import com.melsaro.diagnostics.common.data.graph.JsonSerialization;
import com.melsaro.diagnostics.common.data.graph.node.FragmentData;
import com.melsaro.diagnostics.common.data.graph.node.MethodData;
import com.melsaro.diagnostics.common.data.graph.node.ProbeData;
import com.melsaro.diagnostics.common.io.INodeData;
import com.melsaro.diagnostics.common.io.IWritable;
import com.melsaro.diagnostics.common.io.NodeDataFactory;
import com.melsaro.diagnostics.common.util.json.JsonUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.Writer;
import java.util.Iterator;

/**
 * Essentially, this is an Instance Tree <i>root</i> that can be written onto the wire and read
 * from the wire.
 */
public class RemoteInstanceTreeNode extends InstanceTreeNode {

  private static final long serialVersionUID = -4871526062145538819L;

  /**
   * A token of two or more bytes sets the cross-VM flag; see _updateCrossVMMask.
   */
  private byte[] correlationToken;
  private ProbeData calleeProbeData;
  /**
   * Read only from streams of version 7 or later, and written only for target release 7 or later.
   */
  private IAggregateTreeNode calleeRollup;

  public RemoteInstanceTreeNode() {
  }

  public RemoteInstanceTreeNode(INodeData nodeData) {
    super(nodeData);
  }

  public RemoteInstanceTreeNode(INodeData nodeData, byte[] token) {
    super(nodeData);
    correlationToken = token;
    _updateCrossVMMask();
  }

  public RemoteInstanceTreeNode(IWritable.DataIn input) throws IOException {
    super(input);
    byte version = input.readAndCheckVersion(this);
    NodeDataFactory factory = input.getNodeDataFactory();
    if (input.readBoolean()) { // "have calleeProbeData"
      if (input.readBoolean()) { // "have symbolToken"
        long localKey = input.readLong();
        // The local key is looked up in the input's node data factory, which must map it to
        // ProbeData for the cast to work.
        calleeProbeData = (ProbeData) factory.getValue(localKey);
      } else {
        calleeProbeData = (ProbeData) WritableReader.read(input, this);
      }
    } else {
      calleeProbeData = null;
    }

    // -1 stands for a null token; readBytes rejects any other negative length.
    int length = input.readInt();
    if (length != -1) {
      correlationToken = readBytes(input, length);
    } else {
      correlationToken = null;
    }

    if (version >= 7) {
      calleeRollup = (IAggregateTreeNode) WritableReader.read(input, null);
    }
  }

  private static byte[] readBytes(IWritable.DataIn input, int length) throws IOException {
    if (length < 0) {
      throw new IOException("Invalid correlation token length: " + length);
    }
    // Reads in chunks of at most 8192 bytes, so a large declared length grows the buffer only as
    // bytes arrive. Example: 20000 reads 8192, 8192, then a last chunk of 3616.
    int chunkSize = Math.min(length, 8192);
    ByteArrayOutputStream bytes = new ByteArrayOutputStream(chunkSize);
    byte[] chunk = new byte[chunkSize];
    int remaining = length;
    while (remaining > 0) {
      // The final, shorter chunk gets an array of exactly the remaining size, so readFully stops
      // at the end of the token.
      if (remaining < chunk.length) {
        chunk = new byte[remaining];
      }
      input.readFully(chunk);
      bytes.write(chunk, 0, chunk.length);
      remaining -= chunk.length;
    }
    return bytes.toByteArray();
  }

  /**
   * Copies the token and probe data references; calleeRollup is not copied and stays null.
   */
  public RemoteInstanceTreeNode(RemoteInstanceTreeNode toCopy, boolean copyDescendantTime) {
    super(toCopy, copyDescendantTime);
    correlationToken = toCopy.correlationToken;
    calleeProbeData = toCopy.calleeProbeData;
  }

  public void write(IWritable.DataOut output) throws IOException {
    super.write(output);
    output.writeCycloneVersion(2);
    if (null != calleeProbeData) {
      output.writeBoolean(true, "hasCalleeProbeData");
      // With a node data factory, the probe goes out as a symbol token; without one it is inlined,
      // through the tokenizer when the output chooses to tokenize it.
      if (null != output.getNodeDataFactory()) {
        long symbolToken = calleeProbeData.getNodeIdentifier().getSymbolToken();
        if (0 == symbolToken) {
          // Hasn't been made globally cannonical yet. So let's do it locally.
          symbolToken = output.getNodeDataFactory().getLocalKey(calleeProbeData, true);
        }
        output.writeBoolean(true, "hasSymbolToken");
        output.writeLong(symbolToken, "symbolToken");
      } else {
        output.writeBoolean(false, "hasSymbolToken");
        if (output.tokenizeData(calleeProbeData)) {
          output.getTokenizer().write(output, calleeProbeData, "calleeProbeData");
        } else {
          WritableReader.write(output, calleeProbeData, "calleeProbeData");
        }
      }
    } else {
      output.writeBoolean(false, "hasCalleeProbeData");
    }

    // Length -1 means null, matching the reader.
    if (null != correlationToken) {
      output.writeInt(correlationToken.length, "correlationTokenLength");
      output.write(correlationToken, "correlationToken");
    } else {
      output.writeInt(-1, "correlationTokenLength");
    }

    if (output.getTargetRelease() >= 7) {
      // When the rollup should not be written, a null is written in its place, so the field is
      // always present for these targets.
      if (output.shouldWriteAggregateRollup()) {
        output.getTokenizer().writeStructure(output, calleeRollup, "calleeRollup");
      } else {
        output.getTokenizer().writeStructure(output, null, "calleeRollup");
      }
    }
  }

  // IS_CROSS_VM_TAGGED_MASK marks a cross-VM call.
  private void _updateCrossVMMask() {
    // An empty or one-byte token clears the flag, just as a null token does.
    if (null != correlationToken && correlationToken.length > 1) {
      addFlagBits(IS_CROSS_VM_TAGGED_MASK);
    } else {
      removeFlagBits(IS_CROSS_VM_TAGGED_MASK);
    }
  }

  /**
   * Returns the shift to apply to the callee's children, given the shift already in effect; with
   * no children, the current shift is kept.
   */
  public long getChildStartTimeAdjustment(long rootFragmentStartTime, long currentAdjustment) {
    Iterator<InstanceTreeNode> childIterator = getChildIterator();
    if (!childIterator.hasNext()) {
      return currentAdjustment;
    }

    // Span of the children, from the earliest start to the latest end.
    long calleeStart = Long.MAX_VALUE;
    long calleeEnd = Long.MIN_VALUE;
    while (childIterator.hasNext()) {
      InstanceTreeNode calleeNode = childIterator.next();
      calleeStart = Math.min(calleeStart, calleeNode.getStartTime());
      calleeEnd = Math.max(calleeEnd, calleeNode.getEndTime());
    }

    // For a callee probe with type id 3, the children are centered instead. Example: a call
    // starting at 100 with total 50 has midpoint 125; children spanning 10..30 should start at
    // 115, so with a root start at or before 115 the result is 105.
    if (null != calleeProbeData && 3 == calleeProbeData.getTypeId()) {
      // Center the callee's children on the middle of this call.
      long callerMidpoint = getStartTime() + getTotalTime() / 2;
      long desiredCalleeStart = callerMidpoint - (calleeEnd - calleeStart) / 2;
      return Math.max(desiredCalleeStart, rootFragmentStartTime) - calleeStart;
    }

    // Shift the callee's children so they fall within this call where possible.
    long deltaStart = calleeStart - getStartTime() + currentAdjustment;
    // Both deltas include currentAdjustment, so they measure the children as already shifted:
    // deltaStart < 0 means they start before this call, and deltaEnd > 0 means they end after it.
    long deltaEnd = calleeEnd - getEndTime() + currentAdjustment;
    if (deltaStart >= 0 && deltaEnd <= 0) {
      return currentAdjustment;
    }
    // Starting early: shift right just enough that they start with the call.
    if (deltaStart < 0) {
      return currentAdjustment - deltaStart;
    }
    // Ending late: shift left by the smaller of the room at the start and the overrun at the end,
    // so the start never moves before the call. Example: call 100..150, children 140..200, shift
    // 0: the deltas are 40 and 50, the result is -40, and the children become 100..160.
    return currentAdjustment - Math.min(deltaStart, deltaEnd);
  }

  public byte[] getCorrelationToken() {
    return correlationToken;
  }

  public void setCorrelationToken(byte[] bytes) {
    // Recomputes the cross-VM flag from the new token.
    correlationToken = bytes;
    _updateCrossVMMask();
  }

  public void setCalleeProbeData(ProbeData calleeProbeData) {
    this.calleeProbeData = calleeProbeData;
  }

  public ProbeData getCalleeProbeData() {
    return calleeProbeData;
  }

  public void setCalleeRollup(IAggregateTreeNode calleeRollup) {
    this.calleeRollup = calleeRollup;
  }

  public IAggregateTreeNode getCalleeRollup() {
    return calleeRollup;
  }

  /**
   * Return string for displaying, e.g.) EntityManager.persist
   */
  public String getRemoteTargetName() {
    // Stays null when the node data is neither MethodData nor FragmentData.
    String args = null;
    if (getData() instanceof MethodData) {
      args = ((MethodData) getData()).getClassAndMethodName();
    } else if (getData() instanceof FragmentData) {
      args = ((FragmentData) getData()).getDefaultDisplayName();
    }
    return args;
  }

  /**
   * Return the exclusive time, or 0 if it is less than 0.
   */
  public long getExclusiveTime() {
    long exclusiveTime = super.getExclusiveTime();
    if (exclusiveTime < 0) {
      return 0;
    }
    return exclusiveTime;
  }

  /**
   * Return a RemoteInstanceTreeNode that is just like this, without copying
   * descendant time.
   */
  protected RemoteInstanceTreeNode shallowCopy() {
    return new RemoteInstanceTreeNode(this, false);
  }

  public InstanceTreeNode getInstanceTreeNode() {
    // A plain InstanceTreeNode copy without descendant time, with the cross-VM flag cleared.
    InstanceTreeNode ret = new InstanceTreeNode(this, false);
    ret.removeFlagBits(IS_CROSS_VM_TAGGED_MASK);
    return ret;
  }

  public void writeJson(Writer output, JsonSerialization.Context context) throws IOException {
    super.writeJson(output, context);

    // Each block starts with a comma, so it follows the fields the superclass has already written;
    // nothing is added without callee probe data.
    if (calleeProbeData != null) {
      output.write(",");
      output.write(JsonUtil.getJsonName("remote_probe"));
      output.write("{");
      calleeProbeData.writeJson(output, context);
      output.write("}");
      output.write(",");
      output.write(JsonUtil.getJsonName("remote_host"));
      output.write("{");
      calleeProbeData.getHostData().writeJson(output, context);
      output.write("}");

      if (getData() instanceof MethodData) {
        MethodData data = (MethodData)getData();
        String diagArg = data.getDiagArgument();
        // remote_target is written only for method data that has a diag argument.
        if (diagArg != null) {
          MethodArgs.RemoteMethodTargetInfo rmti = MethodArgs.getTargetInfo(diagArg);
          output.write(",");
          output.write(JsonUtil.getJsonName("remote_target"));
          output.write("{");
          rmti.writeJson(output);
          output.write("}");
        }
      }
    }
  }
}
