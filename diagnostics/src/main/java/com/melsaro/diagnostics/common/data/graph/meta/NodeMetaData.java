/*
 * Collects the meta data items attached to one node and derives combined flags and a short
 * description from them. Items are stored under their Type's name, so there is at most one item
 * per type. Setting a type again replaces the earlier item, and lookups and removals go through
 * the same name.
 */
package com.melsaro.diagnostics.common.data.graph.meta;

import com.melsaro.diagnostics.common.io.INodeData;
import com.melsaro.diagnostics.common.util.StringHelper;

import java.io.Serializable;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

public class NodeMetaData implements Serializable {
  static final long serialVersionUID = -7259753502890041900L;

  private Map<String, INodeMetaDataItem> metaDataItems = new HashMap<String, INodeMetaDataItem>();

  /**
   * Whether meta data (thresholds, alerts) can be set on the given node data.
   */
  public static boolean isMetaCapable(INodeData nodeData) {
    return null != nodeData && nodeData.isMetaCapable();
  }

  public INodeMetaDataItem getMetaDataItem(INodeMetaDataItem.Type type) {
    return metaDataItems.get(type.name());
  }

  public boolean hasMetaDataOfType(INodeMetaDataItem.Type type) {
    return getMetaDataItem(type) != null;
  }

  /**
   * Returns the map's values view, not a copy, so later changes to this object show through it.
   */
  public Collection<INodeMetaDataItem> getAllMetaDataItems() {
    return metaDataItems.values();
  }

  public void setMetaDataItemforType(INodeMetaDataItem.Type type, INodeMetaDataItem data) {
    if (data == null) {
      metaDataItems.remove(type.name());
    } else {
      // The item must report the same Type as its key; a mismatch throws IllegalArgumentException
      // and leaves the map unchanged.
      if (data.getType().name().equals(type.name())) {
        metaDataItems.put(type.name(), data);
      } else {
        throw new IllegalArgumentException("Data type " + data.getType().name()
                + " does not match required type " + type.name());
      }
    }
  }

  public void deleteMetaDataItemforType(INodeMetaDataItem.Type nmdiType) {
    metaDataItems.remove(nmdiType.name());
  }

  /**
   * ORs every item's bits together. With no items the result is 0; for example, non-empty comments
   * (0x4) plus an active rule (0x8) give 0xC.
   */
  public long getFlags() {
    long flags = 0;
    for (INodeMetaDataItem item : metaDataItems.values()) {
      flags |= item.getFlags();
    }
    return flags;
  }

  public String getDescription() {
    String desc = getDescription(INodeMetaDataItem.Type.ALERT);

    if (hasMetaDataOfType(INodeMetaDataItem.Type.CPRULE)) {
      // An alert named "High CPU" with a rule named "R1" yields "High CPU / R1"; without an alert
      // the result is just "R1".
      if (!StringHelper.isEmpty(desc)) {
        desc = desc + " / ";
      }
      desc = desc + getDescription(INodeMetaDataItem.Type.CPRULE);
    }

    return desc;
  }

  public String getDescription(INodeMetaDataItem.Type type) {
    INodeMetaDataItem item = getMetaDataItem(type);
    if (item == null) {
      return "";
    }

    // A missing item gives an empty string; otherwise the item is cast to the class that goes with
    // the requested type.
    switch (type) {
      case ALERT:
        return ((Alert) item).getName();

      case COMMENTS:
        return ((Comments) item).getComments();

      case CPRULE:
        return ((CallProfileRuleMetadata) item).getDisplayName();

      default:
        return "";
    }
  }

  @Override
  public boolean equals(Object o) {
    if (this == o)
      return true;
    if (!(o instanceof NodeMetaData))
      return false;

    NodeMetaData nodeMetaData = (NodeMetaData) o;

    // Equality and hash code follow map equality, so they rest on each item's own equals; Comments
    // items, for example, compare by text only.
    if (metaDataItems != null ? !metaDataItems.equals(nodeMetaData.metaDataItems)
            : nodeMetaData.metaDataItems != null)
      return false;

    return true;
  }

  @Override
  public int hashCode() {
    return metaDataItems != null ? metaDataItems.hashCode() : 0;
  }

  @Override
  public String toString() {
    if (metaDataItems == null) {
      return "NodeMetaData[NULL]";
    }
    if (metaDataItems.isEmpty()) {
      return "NodeMetaData[EMPTY]";
    }

    StringBuilder buf = new StringBuilder("NodeMetaData[");
    for (Map.Entry<String, INodeMetaDataItem> entry : metaDataItems.entrySet()) {
      buf.append('(').append(entry.getKey());
      buf.append(':').append(entry.getValue().toString());
      buf.append(')');
    }
    buf.append(']');
    return buf.toString();
  }
}
