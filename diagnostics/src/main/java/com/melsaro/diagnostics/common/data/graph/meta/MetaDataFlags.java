package com.melsaro.diagnostics.common.data.graph.meta;

import com.melsaro.diagnostics.common.data.graph.JsonSerialization;
import com.melsaro.diagnostics.common.data.graph.Metric;
import com.melsaro.diagnostics.common.data.graph.node.MetricData;
import com.melsaro.diagnostics.common.io.IWritable;
import com.melsaro.diagnostics.common.util.json.JsonUtil;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.io.Writer;

/**
 * Meta data flags per metric type.
 */
public final class MetaDataFlags implements Serializable, JsonSerialization {
  private static final long serialVersionUID = -6532373661612952547L;

  public static final MetaDataFlags NO_META_DATA = new MetaDataFlags();

  public static final MetaDataFlags FLAGS_NOT_AVAILABLE = new MetaDataFlags();
  static {
    // Shares the same array-of-one layout as a regular entry; toString identifies both constants
    // by reference, not by content.
    FLAGS_NOT_AVAILABLE.flags = new short[] {-1};
  }

  /**
   * Layout of each short: low 6 bits hold the metric type ordinal (0..63), bits 6..15 hold the
   * meta flags. Example: ordinal 2 with ID_COMMENTS (4) gives (4 << 6) | 2 = 0x102.
   */
  static final int META_SHIFT = 6;
  private static final int META_MASK = 0xFFC0;
  private static final int ORDINAL_MASK = 0x3F;

  private static final int NOT_FOUND = -1;

  /**
   * Holds metric type ordinal and shifted metric data flags together in a short and accordingly.
   * <p>
   * Field is volatile to make it clear that it can be replaced entirely.
   * <p>
   * 64 metric types, max. Masks: 0xFFC0 and 0x003F isolate the values properly. It sets the low order bits with the
   * ordinals and logically ORs the flags to it shifted by META_SHIFT.
   */
  private volatile short[] flags;




  public MetaDataFlags() {
    clearAll();
  }

  /**
   * For backward compatibility; uses the AVERAGE metric type.
   * 
   * @param flagBits
   */
  public MetaDataFlags(long flagBits) {
    this(Metric.Type.AVERAGE.ordinal(), flagBits);
  }

  /**
   * Sets a metric type with the given flag bits.
   * 
   * @param metricType
   * @param flagBits
   */
  public MetaDataFlags(Metric.Type metricType, long flagBits) {
    this(metricType.ordinal(), flagBits);
  }

  public MetaDataFlags(int metricTypeOrdinal, long flagBits) {
    flags = new short[1];

    // Flags are shifted first so the ordinal can be ORed into the cleared low bits; flag bits
    // above bit 9 are lost by the cast to short.
    flags[0] = (short) (flagBits << META_SHIFT);
    flags[0] |= metricTypeOrdinal;
  }

  /**
   * Make a copy of other. Clones the underlying array.
   * 
   * @param other
   */
  public MetaDataFlags(MetaDataFlags other) {
    // Copies the array so later in-place changes to this object do not show through in other.
    flags = new short[other.flags.length];
    System.arraycopy(other.flags, 0, flags, 0, other.flags.length);
  }

  /**
   * Eliminate all metric types and meta data flags. State is same as initial construction - empty object.
   */
  public void clearAll() {
    flags = new short[0];
  }

  /**
   * Clear flags associated to the metric type, keeping the metric type.
   * 
   * @param metricType
   */
  public void clearAll(Metric.Type metricType) {
    // Retries while another thread has swapped in a new array, so the change lands on the current
    // one.
    int ordinal = metricType.ordinal();
    short[] workFlags;
    do {
      workFlags = flags;
      int i = find(workFlags, ordinal);
      if (i != NOT_FOUND) {
        clearAllFlagsAt(workFlags, i);
      }
    } while (workFlags != flags);
  }

  /**
   * Retrieve meta data flags associated to a metric type.
   * 
   * @param metricType
   * @return the flags value or {@link #NOT_FOUND}
   */
  public int getFlags(Metric.Type metricType) {
    int ordinal = metricType.ordinal();
    short[] workFlags = flags; // once read, cannot change, since operation on array
                               // is done on a temp and swapped "wholesale"
    int i = find(workFlags, ordinal);
    if (i == NOT_FOUND) {
      return NOT_FOUND;
    }
    short flagBits = workFlags[i];
    // Arithmetic shift: if flag bit 9 is set the short is negative and the result is negative too.
    return flagBits >> META_SHIFT;
  }

  /**
   * Checks all metric types to see if any of them has 'this' combination of followingFlags set.
   * 
   * @param followingFlags
   * @return true if some metric type has all the given flags set
   */
  public boolean hasAnyMetricTypeWithFollowingFlagsSet(long followingFlags) {
    short[] workFlags = flags;
    // All given bits must be present in one entry; with followingFlags 0 any entry, even an
    // ordinal-only one, matches, and an empty array gives false.
    followingFlags <<= META_SHIFT;
    for (short f : workFlags) {
      if ((f & followingFlags) == followingFlags) {
        return true;
      }
    }
    return false;
  }

  /**
   * Convenience method.
   * 
   * @return true if no flags are set.
   */
  public boolean isEmpty() {
    short[] workFlags = flags;
    short accum = 0;
    for (short workFlag : workFlags) {
      // Only the flag bits are gathered, so entries holding just an ordinal still count as empty.
      accum |= (META_MASK & workFlag);
    }
    return accum == 0;
  }

  /**
   * Tests if the given flag bitsis set.
   * 
   * @param metricType
   * @param flagBits
   * @return
   */
  public boolean isSet(Metric.Type metricType, long flagBits) {
    int ordinal = metricType.ordinal();
    short[] workFlags = flags; // once read, cannot change, since operation on array is done
                               // on a temp and swapped "wholesale"
    int i = find(workFlags, ordinal);
    if (i == NOT_FOUND) {
      return false;
    }
    return isMetaFlagBitsSet(workFlags[i], flagBits);
  }

  private boolean isMetaFlagBitsSet(short workFlag, long metaDataFlags) {
    return 0 != ((workFlag) & (metaDataFlags << META_SHIFT));
  }

  /**
   * Tests if no flags are set.
   * 
   * @param metricType
   */
  public boolean isUnset(Metric.Type metricType) {
    int ordinal = metricType.ordinal();
    short[] workFlags = flags; // once read, cannot change, since operation on array is done
                               // on a temp and swapped "wholesale"
    int i = find(workFlags, ordinal);
    if (i == NOT_FOUND) {
      return true;
    }
    return 0 == (workFlags[i] & META_MASK);
  }

  /**
   * Merge flags from another MetaDataFlags to this one.
   */
  public synchronized void mergeFlagsFrom(MetaDataFlags fromMetaDataFlags) {
    // Synchronized against addNewMetricType; existing entries are ORed in place, entries for
    // unknown ordinals are appended in one array swap.
    short[] fromFlags = fromMetaDataFlags.flags;
    // Indices fit in a byte because there are at most 64 entries, one per ordinal.
    byte[] indexToAdd = new byte[fromFlags.length];
    int indexToAddLen = 0;
    for (int i = 0; i < fromFlags.length; i++) {
      // Masking recovers the ordinal; ORing the whole short is harmless because both sides share
      // the same ordinal bits.
      int fromOrdinal = (ORDINAL_MASK) & fromFlags[i];
      int j = find(flags, fromOrdinal);
      if (j == NOT_FOUND) {
        indexToAdd[indexToAddLen++] = (byte) i;
      } else {
        flags[j] |= fromFlags[i];
      }
    }
    if (indexToAddLen != 0) {
      int curLen = flags.length;
      int newLen = curLen + indexToAddLen;
      short[] newFlags = new short[newLen];
      System.arraycopy(flags, 0, newFlags, 0, curLen);
      for (int k = 0; k < indexToAddLen; k++) {
        newFlags[curLen + k] = fromFlags[indexToAdd[k]];
      }
      flags = newFlags;
    }
  }

  /**
   * Set 'all' the flags for the metric type. Note: This may be the actual initial creation of the relationship between
   * this object and the metric type.
   * 
   * @param metricDataFlags
   */
  public void setAll(Metric.Type metricType, long metricDataFlags) {
    int ordinal = metricType.ordinal();
    short[] workFlags;
    // loop to assure that it all hasn't changed while this takes place.
    // The array being manipulated has to be stable and modified 'wholesale'.
    // At the least this avoids having to 'synchronize'
    do {
      workFlags = flags;
      int i = find(workFlags, ordinal);
      // A new entry carries no flags yet; the loop runs again because the array changed, then sets
      // the flags on the new entry.
      if (i == NOT_FOUND) {
        addNewMetricType(ordinal);
      } else {
        setAllFlagsAt(workFlags, i, metricDataFlags);
      }
    } while (workFlags != flags);
  }

  /**
   * Sets the given flag bits for the metric type, adding the metric type first if it is not present yet.
   * 
   * @param metricType
   * @param flagBits
   */
  public void setFlags(Metric.Type metricType, long flagBits) {
    int ordinal = metricType.ordinal();
    short[] workFlags;
    // loop to assure that it all hasn't changed while this takes place.
    // The array being manipulated has to be stable and modified 'wholesale'.
    // here it is determining what is there and creating something new.
    do {
      workFlags = flags;
      int i = find(workFlags, ordinal);
      // Same two-pass pattern as setAll: add the ordinal, loop, then set bits on the fresh array.
      if (i == NOT_FOUND) {
        addNewMetricType(ordinal);
      } else {
        setFlagBitsAt(workFlags, i, flagBits);
      }
    } while (workFlags != flags);
  }

  /**
   * Un-sets the given flagBits
   * 
   * @param metricType
   * @param flagBits
   */
  public void unsetFlags(Metric.Type metricType, long flagBits) {
    int ordinal = metricType.ordinal();
    short[] workFlags;
    // loop to assure that it all hasn't changed while this takes place.
    // The array being manipulated has to be stable and modified 'wholesale'.
    do {
      workFlags = flags;
      int i = find(workFlags, ordinal);
      if (i == NOT_FOUND) {
        // Flags are NOT already set so just exit - there is nothing to un-set.
      } else {
        unsetFlagBitsAt(workFlags, i, flagBits);
      }
    } while (workFlags != flags);
  }

  // //
  // /// /// Static methods.
  // //

  public static final String asString(long flags) {
    if (flags == INodeMetaDataItem.NO_META_DATA) {
      return "NO_META_DATA";
    }
    else {
      if (flags == INodeMetaDataItem.FLAGS_NOT_AVAILABLE) {
        return "FLAGS_NOT_AVAILABLE";
      }
    }
    StringBuilder buf = new StringBuilder();
    append(buf, flags);
    return buf.toString();
  }

  // //
  // /// /// private methods
  // //

  private final synchronized void addNewMetricType(int metricTypeOrdinal) {
    if (find(flags, metricTypeOrdinal) == NOT_FOUND) {
      short[] newFlags = new short[flags.length + 1];
      System.arraycopy(flags, 0, newFlags, 0, flags.length);
      // the new element holds only the ordinal, no flags yet.
      newFlags[flags.length] = (short) (ORDINAL_MASK & metricTypeOrdinal);
      flags = newFlags;
    }
  }

  private static final void clearAllFlagsAt(short[] workFlags, int index) {
    // Repeats until the flag bits read back clear, in case another thread wrote the same slot
    // meanwhile.
    do {
      workFlags[index] &= ORDINAL_MASK;
      // the original ordinal stays in place but all
      // meta data flags will be clear.
    } while (0 != (workFlags[index] & META_MASK));
  }

  private static final int find(short[] workFlags, int metricTypeOrdinal) {
    for (int i = 0; i < workFlags.length; i++) {
      if ((metricTypeOrdinal) == (ORDINAL_MASK & workFlags[i])) {
        return i;
      }
    }
    return NOT_FOUND;
  }

  private static final void setAllFlagsAt(short[] workFlags, int index, long metaDataFlags) {
    // The shifted flags are kept to the 10 flag bits, so they can match the masked short and end
    // the loop.
    int shiftedFlags = (((int) metaDataFlags) << META_SHIFT) & META_MASK;
    do {
      // keep only the ordinal, then put the new flags in
      workFlags[index] &= ORDINAL_MASK;
      workFlags[index] |= shiftedFlags;
    } while ((workFlags[index] & META_MASK) != shiftedFlags);
  }

  private static final void setFlagBitsAt(short[] workFlags, int index, long flagBits) {
    int bitsToSet = ((int) flagBits) << META_SHIFT;
    do {
      workFlags[index] |= bitsToSet;
    } while ((workFlags[index] | META_MASK) == bitsToSet);
  }

  private static final void unsetFlagBitsAt(short[] workFlags, int index, long flagBits) {
    int bitsToUnset = ((int) flagBits) << META_SHIFT;
    int unsetMask = ~bitsToUnset;
    do {
      workFlags[index] &= unsetMask;
    } while ((workFlags[index] | bitsToUnset) == 0);
  }

  /**
   * Append a flag to the string builder if part of the flags mask.
   * 
   * @param buf the StringBuilder
   * @param first whether this is the first flag
   * @param flags the mask with the flags
   * @param bit the flag we're checking to see if it's present
   * @param bitName the 'other' representation of the flag, for readability
   * @return false if the flag was added, otherwise the given first value
   */
  private static final boolean addFlag(StringBuilder buf, boolean first, long flags, long bit,
          String bitName) {
    if ((flags & bit) != 0) {
      if (!first) {
        buf.append('|');
      }
      buf.append(bitName);
      return false; // since we added one, this cannot be the first anymore
    }
    return first;
  }

  /**
   * Append the strings for the given flags to the given StringBuilder.
   */
  private static final void append(StringBuilder buf, long flags) {
    if (flags == INodeMetaDataItem.NO_META_DATA) {
      buf.append("NO_META_DATA");
    } else {
      if (flags == INodeMetaDataItem.FLAGS_NOT_AVAILABLE) {
        buf.append("FLAGS_NOT_AVAILABLE");
      } else {
        boolean first = true;

        // ALERTs

        first = addFlag(buf, first, flags, INodeMetaDataItem.ID_ALERT, "ALERT");
        first = addFlag(buf, first, flags, INodeMetaDataItem.ID_ALERT_ENABLEMENT, "ALERT_ENABLEMENT");

        // META DATA
        first = addFlag(buf, first, flags, INodeMetaDataItem.ID_COMMENTS, "COMMENTS");
        first = addFlag(buf, first, flags, INodeMetaDataItem.ID_CPRULE, "CPRULE");
        first = addFlag(buf, first, flags, INodeMetaDataItem.ID_CPRULE_EXPIRED, "CPRULE_EXPIRED");
      }
    }
  }

  // //
  // /// /// IO operations.
  // //

  /** Marks a leading long that carries the number of shorts which follow it. */
  static final long LENGTH_INDICATOR = 0x5555555500000000L;

  /** Upper bound on the number of entries: one per metric type ordinal. */
  private static final int MAX_ENTRIES = ORDINAL_MASK + 1;

  private static int readLength(long possibleFlags) throws IOException {
    // Clearing the indicator bits leaves the count; anything above 64 entries is rejected before
    // allocating.
    int length = (int) (~(LENGTH_INDICATOR) & possibleFlags);
    if (length < 0 || length > MAX_ENTRIES) {
      throw new IOException("Invalid meta data flags length: " + length);
    }
    return length;
  }

  public MetaDataFlags(IWritable.DataIn ds) throws IOException {

    // read a single long
    long possibleFlags = ds.readLong();
    // Without the indicator the long is read as legacy flags for the AVERAGE metric type, matching
    // the long constructor.
    if ((LENGTH_INDICATOR & possibleFlags) == LENGTH_INDICATOR) {
      // additional reads of short
      int length = readLength(possibleFlags);
      flags = new short[length];
      for (int i = 0; i < length; i++) {
        flags[i] = ds.readShort();
      }
    } else {
      flags = new short[1];
      flags[0] = (short) (possibleFlags << META_SHIFT);
      flags[0] |= Metric.Type.AVERAGE.ordinal();
    }
  }

  public MetaDataFlags(ObjectInputStream in) throws IOException {
    // read a single long
    long possibleFlags = in.readLong();
    if ((LENGTH_INDICATOR & possibleFlags) == LENGTH_INDICATOR) {
      // additional reads of short
      int length = readLength(possibleFlags);
      flags = new short[length];
      for (int i = 0; i < length; i++) {
        flags[i] = in.readShort();
      }
    }
    else {
      flags = new short[1];
      flags[0] = (short) (possibleFlags << META_SHIFT);
      flags[0] |= Metric.Type.AVERAGE.ordinal();
    }
  }

  public void write(IWritable.DataOut ds) throws IOException {
    // write the length indicator and the array length as the first long
    short[] workFlags = flags; // once read, cannot change, since operation on
                               // array is done on a temp and swapped
                               // "wholesale"
    ds.writeLong(LENGTH_INDICATOR | workFlags.length, "length");
    for (int i = 0; i < workFlags.length ; i++) {
      ds.writeShort(workFlags[i], "element");
    }
  }

  public void write(ObjectOutputStream out) throws IOException {
    // write the length indicator and the array length as the first long
    short[] workFlags = flags; // once read, cannot change, since operation on
    // array is done on a temp and swapped "wholesale"
    out.writeLong(LENGTH_INDICATOR | workFlags.length);
    for (int i = 0; i < workFlags.length; i++) {
      out.writeShort(workFlags[i]);
    }
  }

  @Override
  public void writeJson(Writer writer, JsonSerialization.Context context) throws IOException {
    writer.write("\"meta\"");
    writer.write(":");
    writer.write("[");
    Metric.Type[] metricTypes = Metric.Type.values();
    short[] workFlags = flags; // once read, cannot change, since operation on array is done
                               // on a temp and swapped "wholesale"
    boolean firstMetricType = true;
    for (int i = 0; i < workFlags.length; i++) {
      short workFlag = workFlags[i];
      int ordinal = ORDINAL_MASK & workFlag;
      // Only flag bits remain after the shift; entries with no flags are skipped entirely.
      long flags = (long) (workFlag >> META_SHIFT);

      if (flags != 0) {
        Metric.Type metricType = metricTypes[ordinal];

        // Only annotations of thresholdable metric types are written.
        if (MetricData.isThresholdable(metricType)) {

          // start this metric type's annotations
          if (!firstMetricType) {
            writer.write(",");
          }
          writer.write("{");
          writer.write(JsonUtil.getJsonName(metricType.getAbbreviation()));
          writer.write("[");

          // indicate all the annotations which exist for this metric type
          boolean firstMeta = true;
          
          if (isMetaFlagBitsSet(workFlag, INodeMetaDataItem.ID_ALERT_ENABLEMENT)) {
            writer.write("\"alert\"");
            firstMeta = false;
          }
          if (isMetaFlagBitsSet(workFlag, INodeMetaDataItem.ID_CPRULE)) {
            if (!firstMeta) {
              writer.write(",");
            }
            writer.write("\"cp\"");
            firstMeta = false;
          }
          if (isMetaFlagBitsSet(workFlag, INodeMetaDataItem.ID_COMMENTS)) {
            if (!firstMeta) {
              writer.write(",");
            }
            writer.write("\"comment\"");
          }

          // end this metric type's annotations
          writer.write("]");
          writer.write("}");
          firstMetricType = false;
        }
      }
    }
    writer.write("]");
  }

  @Override
  public boolean equals(Object obj) {
    if (obj instanceof MetaDataFlags) {
      MetaDataFlags that = (MetaDataFlags) obj;
      if (this == that) {
        return true;
      }
      short[] theseFlags = flags;
      short[] thoseFlags = that.flags;
      // Order-independent comparison: each entry is looked up by ordinal in the other array, and
      // equal lengths with no duplicate ordinals make this a full match.
      if (theseFlags.length == thoseFlags.length) {
        for (int i = 0; i < theseFlags.length; i++) {
          int ordinal = (ORDINAL_MASK) & theseFlags[i];
          int j = find(thoseFlags, ordinal);
          if ((j == NOT_FOUND) || (theseFlags[i] != thoseFlags[j])) {
            return false;
          }
        }
        return true;
      }
    }
    return false;
  }

  @Override
  public int hashCode() {
    short[] workFlags = flags; // once read, cannot change, since operation
                               // on array is done on a temp and swapped
                               // "wholesale"

    int result = 1515870810;
    for (int i = 0; i < workFlags.length; i++) {

      int base = workFlags[i];
      int b0 = base & 31;
      int b1 = 31 & (base >>> 5);
      int b2 = base >>> 9;
      result ^= 23 * (base | (base << 16));
      result ^= 31 * ((b0 << 27) | (b1 << 13) | b2);
      result ^= 37 * ((b1 << 26) | (b2 << 13) | (b0 << 1));
    }
    return result;
  }

  // //
  // /// /// Make it look human interpretable
  // //

  public String toString() {
    // The two shared constants are printed by name, checked by identity.
    if (this == NO_META_DATA) {
      return "NO_META_DATA";
    }
    if (this == FLAGS_NOT_AVAILABLE) {
      return "FLAGS_NOT_AVAILABLE";
    }
    Metric.Type[] metricTypes = Metric.Type.values();
    StringBuilder buf = new StringBuilder();
    short[] workFlags = flags;
    buf.append('[');
    for (int i = 0; i < workFlags.length; i++) {
      int ordinal = ORDINAL_MASK & workFlags[i];
      long flags = (long) (workFlags[i] >> META_SHIFT);
      if (0 != i) {
        buf.append(", ");
      }
      buf.append(metricTypes[ordinal].toString());
      buf.append(':');
      append(buf, flags);
    }
    buf.append(']');
    return buf.toString();
  }

}
