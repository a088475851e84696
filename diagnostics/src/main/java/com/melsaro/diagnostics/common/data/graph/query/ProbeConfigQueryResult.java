/*
 * Carries the probe configuration found for a query: a threshold per fragment node, optional
 * call-profile rules keyed by fragment id, and a server OID. After the base fields the stream
 * holds the threshold count and pairs, then the rule count and pairs at release 14 or later, then
 * the server OID at release 9 or later. The reader gates on sentVersion and the writer on the
 * target release, in the same order.
 */
package com.melsaro.diagnostics.common.data.graph.query;

import com.melsaro.diagnostics.common.data.graph.impl_oo.WritableReader;
import com.melsaro.diagnostics.common.io.INodeData;
import com.melsaro.diagnostics.common.io.IWritable;

import java.io.IOException;
import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public class ProbeConfigQueryResult extends QueryResult {

  public final Map<INodeData, Double> fragmentThresholds;
  public Map<String, CallProfileRule> fragmentCallProfileRules;
  public final String serverOID;

  public ProbeConfigQueryResult(Map<INodeData, Double> thresholds,
     Map<String, CallProfileRule> callProfileRules, String serverOID)
  {
    fragmentThresholds = thresholds;
    fragmentCallProfileRules = callProfileRules;
    this.serverOID = serverOID;
  }

  public ProbeConfigQueryResult(IWritable.DataIn input) throws IOException {
    super(input);
    fragmentThresholds = new HashMap<INodeData, Double>();
    fragmentCallProfileRules = null;
    int fragmentThresholdsSize = input.readInt();
    // A zero or negative count reads no entries and leaves the map empty.
    if (fragmentThresholdsSize > 0) {
      for (int i=0; i<fragmentThresholdsSize; i++) {
        INodeData fragment =(INodeData)WritableReader.read(input,null);
        Double threshold = input.readDouble();
        fragmentThresholds.put(fragment,threshold);
      }
    }

    if (sentVersion >= 14) {
      int callProfileRulesSize = input.readInt();
      // A rule count of 0 leaves fragmentCallProfileRules null, the same as for streams older than
      // release 14, so readers get null here rather than an empty map.
      if (callProfileRulesSize > 0) {
        fragmentCallProfileRules = new HashMap<String, CallProfileRule>();
        for (int i=0; i < callProfileRulesSize; i++) {
          String fragmentId = input.readAnyString();
          CallProfileRule rule = (CallProfileRule)WritableReader.read(input,null);
          fragmentCallProfileRules.put(fragmentId,rule);
        }
      } else {
        fragmentCallProfileRules = null;
      }

    }

    if (sentVersion >= 9) {
       serverOID = input.readAnyString();
     }
     else {
       serverOID = null;
     }
  }

  @Override
  public void write(IWritable.DataOut output) throws IOException {
    super.write(output);
    // A null map is written as a count of 0, so after a round trip it comes back as an empty map,
    // not null.
    output.writeInt(null == fragmentThresholds ? 0 : fragmentThresholds.size(), "fragmentThresholdsSize");
    if (null != fragmentThresholds) {
      for (Map.Entry<INodeData, Double> entry : fragmentThresholds.entrySet()) {
        WritableReader.write(output,entry.getKey(),"fragment");
        output.writeDouble(entry.getValue(),"threshold");
      }
    }
    if (output.getTargetRelease() >= 14) {
      // A null or empty rule map is written as 0, which the reader turns back into null.
      output.writeInt(null == fragmentCallProfileRules ? 0 : fragmentCallProfileRules.size(), "cpRulesSize");
            if (null != fragmentCallProfileRules) {
              for (Map.Entry<String, CallProfileRule> entry : fragmentCallProfileRules.entrySet()) {
                output.writeAnyString(entry.getKey(),"fragmentId");
                WritableReader.write(output,entry.getValue(),"cprule");
              }
            }
    }
    if (output.getTargetRelease() >= 9) {
      output.writeAnyString(serverOID, "serverOID");
    }
  }

  @Override
  public Serializable getOldSerializedObject()
  {
    // Only the thresholds map goes through the older Serializable route; the call-profile rules
    // and server OID are not part of it.
    return (Serializable) fragmentThresholds;
  }

  @Override
  public boolean isCollatable() {
    return false;
  }

}
