/*
 * Maps metric types to a threshold type and a set of threshold values. The data sits in three
 * parallel arrays: metric ordinals and threshold ordinals, both as bytes, plus the value objects.
 * Entries stay sorted by metric ordinal, with at most one entry per metric, because put either
 * replaces a matching entry or inserts before the first larger ordinal, growing the arrays through
 * spreadAt; remove shrinks them through collapseAt. Lookups scan linearly and fall back to
 * defaults when a metric is absent. The same ordered arrays drive the text renderings, both binary
 * writers, equality and hashing.
 */
package com.melsaro.diagnostics.common.data.graph.thresholds;

import com.melsaro.diagnostics.common.data.graph.JsonSerialization;
import com.melsaro.diagnostics.common.data.graph.Metric;
import com.melsaro.diagnostics.common.io.INodeData;
import com.melsaro.diagnostics.common.io.IWritable;

import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.io.Writer;

/**
 *
 * <p>Title: MetricThresholdValues</p>
 * <p>Description: Value class for threshold configurations.</p>
 */
class MetricThresholdValues
        implements Serializable, JsonSerialization {
    private static final long serialVersionUID = -7430553358793859769L;


    /**
     * Cached once because values() builds a new array on each call. The byte ordinals stored in
     * mtos and ttos index straight into these arrays.
     */
    private static final Metric.Type[] METRIC_TYPES = Metric.Type.values();
    private static final Threshold.Type[] THRESH_TYPES = Threshold.Type.values();

    /**
     * Index i of mtos, ttos and vals together describes one entry. All three arrays keep the same
     * length, and mtos stays in ascending order.
     */
    private byte[] mtos;
    private byte[] ttos;
    private ThresholdValues[] vals;

    MetricThresholdValues() {
        this.mtos = new byte[0];
        this.ttos = new byte[0];
        this.vals = new ThresholdValues[0];
    }

    protected MetricThresholdValues(
            Metric.Type mt,
            Threshold.Type tt,
            ThresholdValues tv)
    {
        this.mtos = new byte[] { (byte) mt.ordinal() };
        this.ttos = new byte[] { (byte) tt.ordinal() };
        this.vals = new ThresholdValues[] { tv };
    }

    /**
     * Cloning the arrays keeps later inserts and removals on either object from affecting the
     * other. The clone is shallow, though, so both objects share the same ThresholdValues objects.
     */
    protected MetricThresholdValues(MetricThresholdValues other) {
        this.mtos = other.mtos.clone();
        this.ttos = other.ttos.clone();
        this.vals = other.vals.clone();
    }


    final int size() {
        return this.vals.length;
    }

    final boolean isEmpty() {
        return size() == 0;
    }

    protected final boolean anyValueIsSet() {
        for (ThresholdValues v : this.vals) {
            if (v.anyValueIsSet()) return true;
        }
        return false;
    }

    /**
     * Returns true for an empty map, and false as soon as any entry has every value unset.
     */
    protected final boolean doesNotContainAnyFullyUnsetValues() {
        for (ThresholdValues v : this.vals) {
            if (v.allValuesAreUnset()) return false;
        }
        return true;
    }

    /**
     * An absent metric reports NONE_DEFAULT instead of failing.
     */
    final Threshold.Type getThresholdType(Metric.Type mt) {
        final byte mtOrdinal = (byte) mt.ordinal();
        final int index = getIndexOfOrdinal(mtOrdinal);
        return ((index == -1)
            ? Threshold.Type.NONE_DEFAULT
            : getThresholdTypeAt(index));
    }

    final ThresholdValues getThresholdValues(Metric.Type mt) {
        final byte mtOrdinal = (byte) mt.ordinal();
        final int index = getIndexOfOrdinal(mtOrdinal);
        return ((index == -1)
            ? ThresholdValues.ALL_UNSET
            : getThresholdValuesAt(index));
    }

    protected final int getIndexOfOrdinal(byte mtOrdinal) {
        for (int i = 0; i < this.mtos.length; ++i) {
            if (this.mtos[i] == mtOrdinal) return i;
        }
        return -1;
    }

    /**
     * Ordinals are held as bytes, so this lookup relies on every stored ordinal being in the range
     * 0 to 127.
     */
    protected final Metric.Type getMetricTypeAt(int i) {
        return METRIC_TYPES[this.mtos[i]];
    }

    protected final Threshold.Type getThresholdTypeAt(int i) {
        return THRESH_TYPES[this.ttos[i]];
    }

    protected final byte getMetricTypeOrdinalAt(int i) {
        return this.mtos[i];
    }

    protected final byte getThresholdTypeOrdinalAt(int i) {
        return this.ttos[i];
    }

    protected final ThresholdValues getThresholdValuesAt(int i) {
        return this.vals[i];
    }

    void put(Metric.Type mt, Threshold.Type tt, ThresholdValues tv) {
        this.put((byte) mt.ordinal(), (byte) tt.ordinal(), tv);
    }

    /**
     * Rejects a null value with IllegalArgumentException before changing anything. An existing
     * entry for the metric is overwritten in place. Otherwise the loop stops at the first stored
     * ordinal not below the new one, which keeps the order. Example: with mtos {1, 4, 7} and
     * ordinal 5 the loop stops at i = 2, spreadAt(2) opens a slot, and mtos becomes {1, 4, 5, 7}.
     * When no stored ordinal is larger, i ends at the length and the entry is appended.
     */
    protected void put(byte mtOrdinal, byte ttOrdinal, ThresholdValues tv) {
        if (tv == null) throw new IllegalArgumentException();
        int i;
        if (-1 != (i = getIndexOfOrdinal(mtOrdinal))) {
            this.mtos[i] = mtOrdinal;
            this.ttos[i] = ttOrdinal;
            this.vals[i] = tv;
            return;
        }
        for (i = 0; i < this.mtos.length; ++i) {
            if (mtOrdinal > this.mtos[i]) continue;
            break;
        }
        spreadAt(i);
        this.mtos[i] = mtOrdinal;
        this.ttos[i] = ttOrdinal;
        this.vals[i] = tv;
    }

    /**
     * Merges another map entry by entry. An entry whose threshold type is not NONE_CUSTOM and has
     * no value set acts as a deletion of that metric here. Every other entry, including an
     * all-unset NONE_CUSTOM one, is put and replaces any existing entry. Metrics present only here
     * are kept.
     */
    protected void putAll(MetricThresholdValues from) {
        final byte NC_ORD = (byte) Threshold.Type.NONE_CUSTOM.ordinal();
        for (int i = 0; i < from.size(); ++i) {
            if (from.ttos[i] != NC_ORD
                    && !from.vals[i].anyValueIsSet()) {
                remove(from.mtos[i]);
            }
            else {
                put(from.mtos[i], from.ttos[i], from.vals[i]);
            }
        }
    }



    protected void remove(byte mtOrdinal) {
        int pos = getIndexOfOrdinal(mtOrdinal);
        if (pos != -1) {
            collapseAt(pos);
        }
    }

    /**
     * Allocates arrays one slot longer. Entries before i keep their index, and entries from i
     * onward move one index higher. Slot i is left as zero and null for the caller to fill.
     */
    private final void spreadAt(int i) {
        final int siz = this.vals.length + 1;
        final byte[] new_mtos = new byte[siz];
        final byte[] new_ttos = new byte[siz];
        final ThresholdValues[] new_vals = new ThresholdValues[siz];
        if (0 < i) {
            System.arraycopy(this.mtos, 0, new_mtos, 0, i);
            System.arraycopy(this.ttos, 0, new_ttos, 0, i);
            System.arraycopy(this.vals, 0, new_vals, 0, i);
        }
        int len = this.vals.length - i;
        if (0 < len) {
            System.arraycopy(this.mtos, i, new_mtos, i + 1, len);
            System.arraycopy(this.ttos, i, new_ttos, i + 1, len);
            System.arraycopy(this.vals, i, new_vals, i + 1, len);
        }
        this.mtos = new_mtos;
        this.ttos = new_ttos;
        this.vals = new_vals;
    }

    /**
     * Needs a valid index into a non-empty map. Entries before i stay put, and those after i shift
     * down one. Example: {1, 4, 7} with i = 1 becomes {1, 7}.
     */
    private final void collapseAt(int i) {
        final byte[] new_mtos = new byte[this.vals.length - 1];
        final byte[] new_ttos = new byte[new_mtos.length];
        final ThresholdValues[] new_vals = new ThresholdValues[new_mtos.length];
        if (0 < i) {
            System.arraycopy(this.mtos, 0, new_mtos, 0, i);
            System.arraycopy(this.ttos, 0, new_ttos, 0, i);
            System.arraycopy(this.vals, 0, new_vals, 0, i);
        }
        int len = new_vals.length - i;
        if (0 < len) {
            System.arraycopy(this.mtos, i + 1, new_mtos, i, len);
            System.arraycopy(this.ttos, i + 1, new_ttos, i, len);
            System.arraycopy(this.vals, i + 1, new_vals, i, len);
        }
        this.mtos = new_mtos;
        this.ttos = new_ttos;
        this.vals = new_vals;
    }



    /**
     * Prefixes every entry with ';', including the first, and writes the raw metric ordinal.
     * appendFormattedValues instead uses metric names and puts separators only between entries.
     */
    protected final void addThresholdNIInfo(StringBuilder buf) {
        for (int i = 0; i < this.vals.length; ++i) {
            buf.append(';');
            buf.append(getMetricTypeOrdinalAt(i));
            buf.append(':');
            buf.append(getThresholdTypeAt(i).abbreviation());
            buf.append(':');
            vals[i].addThresholdNIInfo(buf);
        }
    }



    /**
     * Produces NAME:abbreviation:values joined by ';'. The metric type is passed on so each value
     * set can format itself for that metric and the node data.
     */
    protected final void appendFormattedValues(
                StringBuilder buf,
                INodeData nodeData)
    {
        for (int i = 0; i < this.vals.length; ++i) {
            if (i != 0) buf.append(';');
            final Metric.Type mt = getMetricTypeAt(i);
            buf.append(mt.name());
            buf.append(':');
            buf.append(getThresholdTypeAt(i).abbreviation());
            buf.append(':');
            this.vals[i].appendFormattedValues(buf, nodeData, mt);
        }
    }



    /**
     * Writes the entries back to back in stored order, each as a metric byte, a threshold byte and
     * then its values, with no count or terminator. writeToObjectStream uses the same layout.
     */
    protected final void writeToDataOut(IWritable.DataOut out) throws IOException {
        for (int i = 0; i < this.vals.length; ++i) {
            out.writeByte(this.mtos[i], "metric_type");
            out.writeByte(this.ttos[i], "threshold_type");
            this.vals[i].writeToDataOut(out);
        }
    }

    protected final void writeToObjectStream(ObjectOutputStream out) throws IOException {
        for (int i = 0; i < this.vals.length; ++i) {
            out.writeByte(this.mtos[i]);
            out.writeByte(this.ttos[i]);
            this.vals[i].writeToObjectStream(out);
        }
    }

    public void writeJson(Writer output, Context context) throws IOException {
    }

    /**
     * Compares the two maps entry by entry at equal indexes. This works because both keep their
     * entries sorted by metric ordinal, so equal contents line up. A null argument or a different
     * size gives false.
     */
    public final boolean valuesAreEqual(MetricThresholdValues thresholds) {
        if (thresholds != null
                && this.size() == thresholds.size())
        {
            for (int i = 0; i < this.size(); ++i) {
                final byte m1 = this.mtos[i];
                final byte t1 = this.ttos[i];
                final ThresholdValues v1 = this.vals[i];
                final byte m2 = thresholds.mtos[i];
                final byte t2 = thresholds.ttos[i];
                final ThresholdValues v2 = thresholds.vals[i];
                if ((m1 != m2)
                    || (t1 != t2)
                    || ((v1 != v2)
                         && (v1 != null && !v1.valuesAreEqual(v2))))
                {
                    return false;
                }
            }
            return true;
        }
        return false;
    }

    public boolean canEqual(Object that) {
        return (that != null)
               && (that instanceof MetricThresholdValues);
    }

    /**
     * The two objects are equal only if each side's canEqual accepts the other. So a subclass that
     * narrows canEqual never equals a plain instance, in either direction.
     */
    @Override
    public boolean equals(Object that) {
        if (this.canEqual(that)  ) {
            final MetricThresholdValues v = (MetricThresholdValues) that;
            if (v.canEqual(this) ) {
                return this.valuesAreEqual(v);
            }
        }
        return false;
    }

    /**
     * Folds each entry's two ordinals and its value hash into the result, in stored order.
     * Example: one entry with ordinals 2 and 1 and value hash h gives ((17*37+2)*37+1)*37+h =
     * 863876 + h.
     */
    @Override
    public int hashCode() {
        int result = 17;  // WAG at a prime
        for (int i = 0; i < this.size(); ++i) {
            result = 37 * result + this.mtos[i];
            result = 37 * result + this.ttos[i];
            result = 37 * result + this.vals[i].hashCode();
        }
        return result;
    }

    @Override
    public String toString() {
        final StringBuilder buf = new StringBuilder(64);
        boolean appendSemicolon = false;
        buf.append('{');
        for (int i = 0; i < this.size(); ++i) {
            final Metric.Type mt = getMetricTypeAt(i);
            final Threshold.Type tt = getThresholdTypeAt(i);
            final ThresholdValues tv = this.vals[i];
            if (tv != null) {
                if (appendSemicolon) buf.append("; ");
                buf.append(mt.name());
                buf.append(':');
                buf.append(tt.abbreviation());
                buf.append(':');
                tv.appendToStringBuilder(buf);
                appendSemicolon = true;
            }
        }
        buf.append('}');
        return buf.toString();
    }
}
