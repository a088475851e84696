/*
 * Defines node meta data items, each reporting its presence as bits in a long so that several
 * items can be combined with bitwise OR. Type ties each kind of item to its bit.
 */
package com.melsaro.diagnostics.common.data.graph.meta;

import com.melsaro.diagnostics.common.data.graph.node.FragmentData;
import com.melsaro.diagnostics.common.io.INodeData;

import java.io.Serializable;

public interface INodeMetaDataItem extends Serializable {
  public final static long FLAGS_NOT_AVAILABLE = -1;
  public final static long NO_META_DATA = 0x0000000000000000L;
  public final static long ID_ALERT = 0x0000000000000001L;
  public final static long ID_ALERT_ENABLEMENT = 0x0000000000000002L;
  public final static long ID_COMMENTS = 0x0000000000000004L;
  public final static long ID_CPRULE = 0x0000000000000008L;
  public final static long ID_CPRULE_EXPIRED = 0x0000000000000010L;
  public final static long ID_MAX_BIT = 9L;

  public long getFlags();

  public Type getType();

  public String getDisplayName();

  /**
   * Only three kinds have a Type; the alert enablement and expired-rule bits appear only as flags.
   */
  public enum Type {
    ALERT(INodeMetaDataItem.ID_ALERT),
    COMMENTS(INodeMetaDataItem.ID_COMMENTS),
    CPRULE(INodeMetaDataItem.ID_CPRULE);

    private final long id;

    Type(long id) {
      this.id = id;
    }

    public long getId() {
      return id;
    }

    /**
     * Every type applies to any node except CPRULE, which needs a FragmentData; a null node
     * therefore gives false for CPRULE but true for the others.
     */
    public boolean appliesTo(INodeData nodeData) {
      // call profile rules only apply to fragments
      if( id == INodeMetaDataItem.ID_CPRULE ) {
        if (!(nodeData instanceof FragmentData)) {
          return false;
        }
      }

      return true;
    }
  }
}
