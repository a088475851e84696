/*
 * Holds the set of entity keys found by a node-data query, plus an optional list of path keys
 * reported as missing. On the stream it writes the base fields, a version marker of 1 and the key
 * set, and adds the missing keys only at release 13 or later. Reading mirrors this and leaves the
 * missing list null for older streams. collateResult merges another result of the same type into
 * this one.
 */
package com.melsaro.diagnostics.common.data.graph.query;

import com.melsaro.diagnostics.common.data.graph.EntityKey;
import com.melsaro.diagnostics.common.data.graph.impl_oo.WritableReader;
import com.melsaro.diagnostics.common.io.IWritable;

import java.io.IOException;
import java.io.Serializable;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class NodeDataQueryResult extends QueryResult
{
  private final Set<EntityKey> nodeDatas;
  private List<Long> missingPathKeys;

  public NodeDataQueryResult(Set<EntityKey> pNodeDatas, List<Long> pMissingPathKeys)
  {
    nodeDatas = pNodeDatas;
    missingPathKeys = pMissingPathKeys;
  }
  
  public NodeDataQueryResult(Set<EntityKey> pNodeDatas)
  {
    this(pNodeDatas, null);
  }

  /**
   * Read constructor.
   */
  public NodeDataQueryResult(IWritable.DataIn input) throws IOException
  {
    super(input);

    // The set must exist before readCollection, which fills it in place.
    this.nodeDatas = new HashSet<EntityKey>();

    byte release = input.readAndCheckVersion(this);
    WritableReader.readCollection(input, nodeDatas, null);

    if (release >= 13) {
      this.missingPathKeys = WritableReader.readLongList(input);
    }
    else {
      this.missingPathKeys = null;
    }
      
  }

  /**
   * Write method.
   */
  public void write(IWritable.DataOut output) throws IOException
  {
    super.write(output);
    output.writeCycloneVersion(1);
    /*
     * all members now; in write order
     */
    WritableReader.writeCollection(output, nodeDatas);
    if (output.getTargetRelease() >= 13) {
      WritableReader.writeLongList(output, this.missingPathKeys);
    }
  }

  public Set<EntityKey> getNodeDatas()
  {
    return nodeDatas;
  }
  
  public List<Long> getMissingPathKeys() {
    return this.missingPathKeys;
  }

  @Override 
  public Serializable getOldSerializedObject()
  {
    return (Serializable)nodeDatas;
  }

  @Override 
  public boolean isCollatable() {
    return true;
  }

  @Override 
  public void collateResult(IQueryResult otherResult) {
    if (!(otherResult instanceof NodeDataQueryResult)) {
      throw new IllegalArgumentException("Can not collate ' " + otherResult.getClass() + "' into '" + this.getClass() + "'");
    }
    NodeDataQueryResult otherNDQR = (NodeDataQueryResult)otherResult;
    Set<EntityKey> otherResults = otherNDQR.getNodeDatas();
    List<Long> otherMissingPathKeys = otherNDQR.getMissingPathKeys();
    // Adds into this instance's own set, so the set given to the constructor must accept
    // additions; duplicate keys collapse because it is a Set.
    this.nodeDatas.addAll(otherResults);
    
    // When this list is null it takes the other result's list by reference, so later merges append
    // into that shared list. When both lists are present, the other's keys are appended and
    // duplicates are kept.
    if (this.missingPathKeys == null) {
      this.missingPathKeys = otherMissingPathKeys;
    }
    else if (otherMissingPathKeys != null) {
      this.missingPathKeys.addAll(otherMissingPathKeys);
    }
    
  }

}
