/*
 * Identifies a selected item either by an EntityKey or, when there is no key, by a plain full
 * name, and carries a mutable set of flag bits alongside. Equality and hashing use the key when
 * one is present and fall back to the name otherwise. The flags never take part, so changing them
 * leaves equality unchanged.
 */
package com.melsaro.diagnostics.client.feature.state;

import com.melsaro.diagnostics.common.data.graph.EntityKey;

public class DiagnosticsFeatureSelection {
    private final EntityKey entityKey;
    private final String fullName;
    private transient long metaDataFlags;

    public DiagnosticsFeatureSelection(EntityKey key, long flags) {
        // With a key, the full name is taken from the name of the key's last element; with a null
        // key, the given flags are discarded and every field is empty.
        if (null != key) {
            this.entityKey = key;
            this.fullName = this.entityKey.getLast().getName();
            this.metaDataFlags = flags;
        } else {
            this.entityKey = null;
            this.fullName = null;
            this.metaDataFlags = 0L;
        }
    }

    public DiagnosticsFeatureSelection(EntityKey key) {
        this(key, 0L);
    }

    public DiagnosticsFeatureSelection(String fullName) {
        this.entityKey = null;
        this.fullName = fullName;
        this.metaDataFlags = 0L;
    }

    public boolean equals(Object obj) {
        boolean areEqual = false;
        if (obj == this) {
            areEqual = true;
        } else if (obj instanceof DiagnosticsFeatureSelection) {
            DiagnosticsFeatureSelection other = (DiagnosticsFeatureSelection)obj;
            // A keyed selection compares keys only and ignores names. Without a key, the other
            // side must also lack a key, and then names decide, with two null names counting as
            // equal; for example, two selections built from the string "orders" are equal.
            if (null != this.entityKey) {
                areEqual = entityKey.equals(other.getUniqueKey());
            } else {
                if (null == other.getUniqueKey()) {
                    if (null != fullName) {
                        areEqual = fullName.equals(other.getFullName());
                    } else {
                        if (null == other.getFullName()) {
                            areEqual = true;
                        }
                    }
                }
            }
        }
        return areEqual;
    }

    public int hashCode() {
        int hash;
        // Follows the same order as equals: key hash first, then name hash, then the identity hash
        // from Object.
        if (null != entityKey) {
            hash = entityKey.hashCode();
        } else {
            if (null != fullName) {
                hash = fullName.hashCode();
            } else {
                hash = super.hashCode();
            }
        }
        return hash;
    }

    public EntityKey getUniqueKey() {
        return this.entityKey;
    }

    public String getFullName() {
        return this.fullName;
    }

    public String getDisplayName() {
        if (null == this.entityKey) {
            return this.fullName;
        }
        return this.entityKey.getLast().getDisplayName();
    }

    public long getMetaDataFlags() {
        return metaDataFlags;
    }

    public void setMetaDataFlags(long metaDataFlags) {
        this.metaDataFlags = metaDataFlags;
    }

    public String toString() {
        return new StringBuffer()
                .append("DiagnosticsFeatureSelection{")
                .append("entityKey=").append(entityKey)
                .append(", fullName='").append(fullName).append("'")
                .append(", metaDataFlags=").append(metaDataFlags)
                .append("}")
                .toString();
    }
}
