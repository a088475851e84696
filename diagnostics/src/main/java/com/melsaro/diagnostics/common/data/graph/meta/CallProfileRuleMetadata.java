/*
 * Wraps a call profile rule as node meta data whose reported flags depend on the current time. An
 * active rule reports the call profile rule bit. An expired rule reports nothing unless it is
 * marked to be kept, in which case it also reports the expired bit.
 */
package com.melsaro.diagnostics.common.data.graph.meta;

import com.melsaro.diagnostics.common.data.graph.query.CallProfileRule;

public class CallProfileRuleMetadata implements INodeMetaDataItem {

   private static final long serialVersionUID = -6810639180000191629L;

   private static final long DEFAULT_LAST_MODIFIED = -1L;

   private final CallProfileRule cprule;

   private final long lastModified;

    /**
     * Public and mutable; it only affects how getFlags treats a rule whose end time has passed.
     */
    public boolean keepAfterExpired = false;

    /**
     * Without a rule the item reports no meta data and a placeholder display name.
     */
    public CallProfileRuleMetadata() {
        cprule = null;
        lastModified = -1;
    }

    public CallProfileRuleMetadata(CallProfileRule cprule) {
        this(cprule, DEFAULT_LAST_MODIFIED);
    }

    public CallProfileRuleMetadata(CallProfileRule cprule, long lastModified) {
        this(cprule, lastModified, false);
    }

    public CallProfileRuleMetadata(CallProfileRule cprule, long lastModified, boolean keepAfterExpired) {
        this.cprule = cprule;
        this.lastModified = lastModified;
        this.keepAfterExpired = keepAfterExpired;
    }


    @Override
    public long getFlags() {
        if (cprule != null) {
            // A rule ending exactly now still counts as active because the test is strictly less
            // than; a kept expired rule reports 0x8 | 0x10 = 0x18.
            if ((cprule.getUntil() < System.currentTimeMillis())) {
                if (keepAfterExpired) {
                    return INodeMetaDataItem.ID_CPRULE | INodeMetaDataItem.ID_CPRULE_EXPIRED;
                }
                return INodeMetaDataItem.NO_META_DATA;
            }
            else {
                return INodeMetaDataItem.ID_CPRULE;
            }
        }
        return INodeMetaDataItem.NO_META_DATA;
    }

    @Override
    public INodeMetaDataItem.Type getType() {
        return INodeMetaDataItem.Type.CPRULE;
    }

    @Override
    public String getDisplayName() {
        if (cprule != null) {
            return cprule.getName();
        }
        else {
            return "Call Profile Rule: empty";
        }
    }

    public CallProfileRule getCallProfileRule() {
        return cprule;
    }

}
