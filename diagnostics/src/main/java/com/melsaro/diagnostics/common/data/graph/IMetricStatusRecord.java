package com.melsaro.diagnostics.common.data.graph;

import com.melsaro.diagnostics.common.data.graph.thresholds.Threshold;

/**
 * This IStatusRecord provides a long (64bit) set of three bit values. The totality
 * of the values makes up the status for this record.
 */
public interface IMetricStatusRecord extends IStatusRecord {

    /**
     * Three-bit status for one metric type, packed by Util.
     */
    public byte getStatus( Metric.Type type );
    public Threshold getThreshold();
    public boolean setThreshold( Threshold threshold );
    /**
     * Gets whether this record has a custom threshold.
     *
     * @return true if this record has a custom threshold; false otherwise.
     */
    public boolean hasCustomThreshold();
    public boolean hasDynamicThreshold();
    public boolean hasThresholdSet();
    /**
     * Compares a value to its threshold.
     *
     * @return weight = value-threshold; must be greater than 0 to be a valid score.
     */
    public double compareToThreshold( double value );
    public boolean isThresholdViolated( double value );
    /**
     * Gets all bit-mapped statuses at once.
     */
    public long getAllStatuses();

    /**
     * Packs 21 three-bit statuses into one long; the top bit is never used.
     */
    public static class Util {

        private static final int BITS = 3;
        public static final int BIT_SETS_IN_A_LONG = 21; // 21 three-bit sets fit in 63 bits

        /**
         * BIT_MASK is 7 (binary 111).
         */
        private static final long BIT_MASK = (1L << BITS) -1;

        public static final byte getMetricTypeStatus ( long bitMappedStatuses, int index ) {

            // Indices run from 0 to 20; anything else throws.
            if ( !(0 <= index && index < BIT_SETS_IN_A_LONG ) ) {

                throw new IndexOutOfBoundsException( "index is " + index );
            }
            final long retVal = (bitMappedStatuses >>> (index*BITS)) & BIT_MASK;
            // An all-ones slot (7) reads back as -1, so 7 can never be stored as a real status.
            return (byte)( retVal==BIT_MASK ? -1L : retVal );
        }

        public static long setMetricTypeStatus ( long bitMappedStatuses, int index, byte status ) {

            if ( !(0 <= index && index < BIT_SETS_IN_A_LONG ) ) {

                throw new IndexOutOfBoundsException( "index is " + index );
            }
            // Only the low three bits of status are kept; for example, -1 becomes 7, which
            // round-trips to -1.
            long accum = BIT_MASK & (long)status;
            final int shift= index*BITS;
            // Clears the slot before the OR, otherwise the old bits would mix with the new ones.
            bitMappedStatuses &= ~(BIT_MASK<<(shift));
            bitMappedStatuses |= accum<<(shift);
            return bitMappedStatuses;
        }
    }
}
