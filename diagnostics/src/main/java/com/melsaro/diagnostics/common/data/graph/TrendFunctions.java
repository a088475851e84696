/*
 * Helper routines for trends: series of data points held in a byte, short, int, long or double
 * array, whose element type is widened when a value no longer fits. Any method that stores into a
 * trend may return a new, wider array, so callers must keep the returned object in place of the
 * one they passed in. Reading routines turn any supported array into doubles, and the create*
 * routines build derived series (rates, averages, load, standard deviation) by walking source
 * arrays from a start index and wrapping to index 0. updateMetricTrends refreshes in a shared map
 * the raw trends that a metric needs, and calculateTrend then reads them from that same map, so
 * the update must run first. readTrend and writeTrend use one stream layout: a type ordinal byte,
 * then the points.
 */
package com.melsaro.diagnostics.common.data.graph;

import com.melsaro.diagnostics.common.io.IWritable;

import java.io.DataInput;
import java.io.IOException;
import java.util.Map;

public class TrendFunctions {

    /**
     * Element types a trend array can have, plus NULL_TYPE for an absent trend. writeTrend writes
     * the ordinal and readTrend indexes values() with it, so reordering or inserting constants
     * changes the stream format.
     */
    public static enum PrimitiveType {
        SHORT_TYPE,
        INT_TYPE,
        LONG_TYPE,
        DOUBLE_TYPE,
        BYTE_TYPE,
        NULL_TYPE
    }

    /**
     * Threshold used by requiresReal: a non-integral value whose rounded whole part is at least
     * this many times its fractional part is treated as integral and rounded.
     */
    private static double PERCISION_RATIO = 10000000;

    /**
     * NaN points are skipped, so they add nothing; an empty or all-NaN array sums to 0.
     */
    static public double getSumOfTrendDoubleValues(double[] trend){
        double sumValue = 0;
        for(double value : trend){
            if(!Double.isNaN(value)){
                sumValue+=value;
            }
        }
        return sumValue;
    }

    /**
     * Divides the NaN-free sum by the number of non-NaN points, e.g. {2, NaN, 4} gives 6 / (3 - 1)
     * = 3. An empty or all-NaN array gives 0 / 0, which is NaN.
     */
    static public double getAverageOfTrendDoubleValues(double values[]) {
        return getSumOfTrendDoubleValues(values)/(values.length - getNaNCount(values));
    }

    /**
     * Counts NaN entries so the average's divisor leaves them out.
     */
    private static int getNaNCount(double[] values) {
        int nanCount = 0;
        for (double value : values) {
            if (Double.isNaN(value)) {
                nanCount++;
            }
        }
        return nanCount;
    }

    /**
     * Trend value. Hint, hint, hint, when you call this in a loop re-factor the check out of the loop!
     */
    static public double getTrendValueAtIndex(Object trend, int index){
        // A null trend reads as 0 at every index, with no bounds check, so a missing count trend
        // looks like zero counts everywhere. For a non-null trend, an index outside the array
        // throws ArrayIndexOutOfBoundsException.
        if(trend == null){
            return 0;
        }
        if(trend instanceof byte[]){
            return ((byte[])trend)[index];
        } else if (trend instanceof short[]){
            return ((short[])trend)[index];
        } else if (trend instanceof int[]){
            return ((int[])trend)[index];
        } else if (trend instanceof long[]){
            return ((long[])trend)[index];
        } else if (trend instanceof double[]){
            return ((double[])trend)[index];
        } else {
            // Any object other than the five supported primitive array types is rejected.
            throw new RuntimeException(trend.getClass() + " is not a supported trend array type");
        }
    }

    /**
     * Returns the minimum value in the trend.
     */
    static public double getMinOfTrendValues(Object trend){
        // Starts at positive infinity, so a null or empty trend returns positive infinity. For
        // double arrays a NaN never passes the < test, so NaN points are skipped.
        double min = Double.POSITIVE_INFINITY;
        if(trend != null){
            if(trend instanceof byte[]){
                for(byte value : (byte[])trend){
                    if(value < min){
                        min = value;
                    }
                }
            } else if (trend instanceof short[]){
                for(short value : (short[])trend){
                    if(value < min){
                        min = value;
                    }
                }
            } else if (trend instanceof int[]){
                for(int value : (int[])trend){
                    if(value < min){
                        min = value;
                    }
                }
            } else if (trend instanceof long[]){
                for(long value : (long[])trend){
                    if(value < min){
                        min = value;
                    }
                }
            } else if (trend instanceof double[]){
                for(double value : (double[])trend){
                    if(value < min){
                        min = value;
                    }
                }
            } else {
                throw new RuntimeException(trend.getClass() + " is not a supported trend array type");
            }
        }
        return min;
    }

    /**
     * Returns the maximum value in the trend.
     */
    static public double getMaxOfTrendValues(Object trend){
        // Starts at negative infinity, so a null or empty trend returns negative infinity. NaN
        // points never pass the > test and are skipped.
        double max = Double.NEGATIVE_INFINITY;
        if(trend != null){
            if(trend instanceof byte[]){
                for(byte value : (byte[])trend){
                    if(value > max){
                        max = value;
                    }
                }
            } else if (trend instanceof short[]){
                for(short value : (short[])trend){
                    if(value > max){
                        max = value;
                    }
                }
            } else if (trend instanceof int[]){
                for(int value : (int[])trend){
                    if(value > max){
                        max = value;
                    }
                }
            } else if (trend instanceof long[]){
                for(long value : (long[])trend){
                    if(value > max){
                        max = value;
                    }
                }
            } else if (trend instanceof double[]){
                for(double value : (double[])trend){
                    if(value > max){
                        max = value;
                    }
                }
            } else {
                throw new RuntimeException(trend.getClass() + " is not a supported trend array type");
            }
        }
        return max;
    }

    /**
     * Consolidates the trend data points into maxTrendPoints.
     * @param maxTrendPoints Maximum number of points
     * @param field the field type to aggregate
     * @param values Values
     * @return Consolidated values
     */
    static public double[] consolidateTrend(int maxTrendPoints, int field, double[] values){
        // The ratio is the ceiling of values.length / maxTrendPoints. For example, 10 values into
        // 4 points gives (10 + 3) / 4 = 3, so buckets hold indexes 0-2, 3-5, 6-8 and 9. The result
        // always has maxTrendPoints entries, so with 3 values and 4 points the ratio is 1 and the
        // last entry stays 0. A maxTrendPoints of 0 throws ArithmeticException.
        int ratio = (values.length + maxTrendPoints - 1) / maxTrendPoints;
        double[] newValues = new double[maxTrendPoints];

        for(int idx = 0; idx < values.length; idx++){
            // The first source point of each bucket replaces the array's initial 0, so that zero
            // never enters the aggregate. The remaining points of the bucket are then folded in by
            // aggregateField.
            if(idx % ratio == 0){
                newValues[idx / ratio] = values[idx];
            } else {
                // Just accumulate the other values so the aggregate will be correct.
                newValues[idx / ratio] = PersistedRecord.PersistedFunctions.aggregateField(field, newValues[idx / ratio], values[idx]);
            }
        }
        // The returned array is newly allocated; values is only read.
        return newValues;
    }

    /**
     * Consolidates trend data points, starting at index 0.
     * @param ratio Number of source points to aggregate to one destination point
     * @param field the field type to aggregate
     * @param values Values
     * @return Consolidated values
     */
    static public double[] consolidateTrendUsingRatio(int ratio, int field, double[] values) {
        // Consolidates every point of values.
        return consolidateTrendUsingRatio(ratio, field, values, values.length);
    }

    static public double[] consolidateTrendUsingRatio(int ratio, int field, double[] values, int lengthLimit) {
        // The ratio must divide the full array length, e.g. 12 points accept ratio 3 but reject
        // ratio 5. A ratio of 0 fails here with ArithmeticException from the modulo.
        if(values.length %  ratio != 0) {
            throw new IllegalArgumentException("Consolidation ratio " + ratio + " is not a divisor of trend length " + values.length);
        }

        // lengthLimit selects how many leading points take part and must lie in 1..values.length,
        // so an empty values array is always rejected.
        if(lengthLimit > values.length || lengthLimit < 1) {
            throw new IllegalArgumentException("Number of points to consolidate [" + lengthLimit +"] must be between 1 and " + values.length);
        }

        // Output length is the ceiling of lengthLimit / ratio. For example, 12 points with ratio 3
        // and limit 7 give (7 - 1) / 3 + 1 = 3 buckets, indexes 0-2, 3-5 and 6, so the last bucket
        // holds only one point.
        double[] consolidated = new double[(lengthLimit - 1)/ratio + 1];

        for(int idx = 0; idx < lengthLimit; idx++){
            if(idx % ratio == 0){
                // As in consolidateTrend, the bucket's first point seeds it and later points are
                // folded in by aggregateField.
                consolidated[ idx / ratio ] = values[idx];
            } else {
                // Just accumulate the other values so the aggregate will be correct.
                consolidated[ idx / ratio ] = PersistedRecord.PersistedFunctions.aggregateField(field, consolidated[ idx / ratio ], values[idx]);
            }
        }
        return consolidated;
    }

    /**
     * Clears the trend value at the index. The values are set to the designated clear value.
     * Warning this function is not as safe as it could be. If the clear value and value to
     * set do not match there is a potential for loss of data.
     * @return The value at the index.
     */
    static public double clearTrendValueAtIndex(Object trend, int dataPointIndex, double clearValue){
        // Returns the old point as a double and writes clearValue into the array in place, never
        // widening it. A null trend reaches the final branch, where trend.getClass() throws
        // NullPointerException.
        double value;
        if(trend instanceof byte[]){
            byte[] trendArray = (byte[])trend;
            // store off then clear
            value = trendArray[dataPointIndex];
            // The cast narrows clearValue to the array type. For example, 300.0 becomes the int
            // 300 and then the byte 44, so a clear value outside the element range is not stored
            // as given.
            trendArray[dataPointIndex] = (byte)clearValue;
        } else if (trend instanceof short[]){
            short[] trendArray = (short[])trend;
            // store off then clear
            value = trendArray[dataPointIndex];
            trendArray[dataPointIndex] = (short)clearValue;
        } else if (trend instanceof int[]){
            int[] trendArray = (int[])trend;
            // store off then clear
            value = trendArray[dataPointIndex];
            trendArray[dataPointIndex] = (int)clearValue;
        } else if (trend instanceof long[]){
            long[] trendArray = (long[])trend;
            // store off then clear
            value = trendArray[dataPointIndex];
            trendArray[dataPointIndex] = (long)clearValue;
        } else if (trend instanceof double[]){
            double[] trendArray = (double[])trend;
            // store off then clear
            value = trendArray[dataPointIndex];
            // Only the double branch stores clearValue unchanged.
            trendArray[dataPointIndex] = clearValue;
        } else {
            throw new RuntimeException(trend.getClass() + " is not a supported trend array type");
        }
        return value;
    }

    /**
     * Sets the data point in the trend at dataPointIndex to the given value.
     * WARNING: This function may return a different representation of the trend even if this method is
     * not called for all points! However this is not how this method is intended to be used. Don't do it
     * unless you know what will happen to you upstream as a result.
     * @return The new trend or the original. New representations will be returned if a promotion is required
     * to add the given value.
     */
     static public Object setTrendValueAtIndex(Object trend, int dataPointIndex, long value){
        // The narrowest array type whose MAX_VALUE is at least value is chosen, moving only upward
        // from the current type. For example, writing 200 into a byte trend exceeds 127 but fits
        // in a short, so a short copy of the whole trend is made, slot dataPointIndex is set to
        // 200 and the copy is returned. The byte array passed in is left unchanged.
        Object updatedTrend = trend;
        if(trend instanceof byte[]){
            if(value <= Byte.MAX_VALUE){
                // Great! No promotion needed.
                ((byte[])trend)[dataPointIndex] = (byte)value;
            } else if(value <= Short.MAX_VALUE){
                // Promote the byte array to short array.
                short[] newTrend = (short[])promoteTrend(trend, PrimitiveType.SHORT_TYPE);
                // promoteTrend copies every existing point first, so only the target slot of the
                // new array receives the new value.
                newTrend[dataPointIndex] = (short)value;
                updatedTrend = newTrend;
            } else if(value <= Integer.MAX_VALUE){
                // Promote further to int.
                int[] newTrend = (int[])promoteTrend(trend, PrimitiveType.INT_TYPE);
                newTrend[dataPointIndex] = (int)value;
                updatedTrend = newTrend;
            } else {
                // Promote all the way to long.
                long[] newTrend = (long[])promoteTrend(trend, PrimitiveType.LONG_TYPE);
                newTrend[dataPointIndex] = value;
                updatedTrend = newTrend;
            }
        } else if (trend instanceof short[]){
            if(value <= Short.MAX_VALUE){
                // Great! No promotion needed.
                ((short[])trend)[dataPointIndex] = (short)value;
            } else if(value <= Integer.MAX_VALUE){
                // Promote further to int.
                int[] newTrend = (int[])promoteTrend(trend, PrimitiveType.INT_TYPE);
                newTrend[dataPointIndex] = (int)value;
                updatedTrend = newTrend;
            } else {
                // Promote all the way to long.
                long[] newTrend = (long[])promoteTrend(trend, PrimitiveType.LONG_TYPE);
                newTrend[dataPointIndex] = value;
                updatedTrend = newTrend;
            }
        } else if (trend instanceof int[]){
            if(value <= Integer.MAX_VALUE){
                // Great! No promotion needed.
                ((int[])trend)[dataPointIndex] = (int)value;
            } else {
                // Promote all the way to long.
                long[] newTrend = (long[])promoteTrend(trend, PrimitiveType.LONG_TYPE);
                newTrend[dataPointIndex] = value;
                updatedTrend = newTrend;
            }
        } else if (trend instanceof long[]){
            // Whew! Longs are big enough.
            ((long[])trend)[dataPointIndex] = value;
        } else if (trend instanceof double[]){
            ((double[])trend)[dataPointIndex] = value;
        } else {
            // A null trend also ends here, and trend.getClass() throws NullPointerException.
            throw new RuntimeException(trend.getClass() + " is not a supported trend array type");
        }
        // Returns the same array unless a promotion happened, so callers must store the result
        // back.
        return updatedTrend;
    }

    static public Object setTrendValueAtIndex(Object trend, int dataPointIndex, double value){
        // Looked up once and used for both routing decisions below.
        final PrimitiveType trendType = getTrendDataPointsType( trend );
        // On an integer trend, a value that requiresReal judges integral is rounded and goes
        // through the long overload, e.g. 3.0 is stored as 3 without converting the trend to
        // doubles.
        if(trendType != PrimitiveType.DOUBLE_TYPE && !requiresReal( value )){
            return setTrendValueAtIndex(trend, dataPointIndex, Math.round(value));
        }
        // A real value on an integer trend converts the whole trend to a double array first. For
        // example, 2.5 on an int trend produces a double copy holding the old points, then 2.5 is
        // stored in it.
        if(trendType != PrimitiveType.DOUBLE_TYPE){
            trend = promoteTrend(trend, PrimitiveType.DOUBLE_TYPE);
        }
        ((double[])trend)[dataPointIndex] = value;
        // This is either the caller's double array or the newly promoted one.
        return trend;
    }

    /**
     * This exception will be thrown from incrementTrendDataPoint if it is incremented to large
     */
    public static class TrendOverflowException extends Exception {
        /**
         * The constructor is private, so only this class can raise the exception; it carries no
         * message.
         */
        private TrendOverflowException() { }
    }
    
    /**
     * This method increments the data point at the trend index by the given count. If the trend
     * data point type isn't big enough to hold the new value, then a new trend with the data
     * promoted to the next bigger primitive type is returned. All incoming trend data types as
     * promoted to long max before an exception is thrown.
     * @param trend to update
     * @param dataPointIndex Index of the data point to update.
     * @param count How much to increment the current value in this data point
     * @return The trend that was updated, or a new trend with the data point updated and the whole array
     *          promoted.
     * @throws TrendOverflowException Trend is already as big as it can get (long trend)
     */
    static public Object incrementTrendDataPoint(Object trend, int dataPointIndex, long count) throws TrendOverflowException {
        // If we are incrementing by zero then just return
        if(count == 0){
            // A zero increment returns before any type check, so even a null or unsupported object
            // comes back unchanged.
            return trend;
        }
        Object updatedTrend = trend;
        // A null trend yields NULL_TYPE, which matches no case, so the switch does nothing and
        // null is returned. Any other unsupported type throws from getTrendDataPointsType.
        PrimitiveType trendType = getTrendDataPointsType(trend);
        switch(trendType){
            case BYTE_TYPE: {
                // Upgradable from byte to long
                long oldValue = ((byte[])trend)[dataPointIndex];
                // The sum is formed in a long so a byte, short or int slot cannot wrap before the
                // range checks. For example, byte 120 plus 10 gives 130, which exceeds 127, so the
                // trend is promoted to short.
                long newValue = oldValue + count;
                // As in setTrendValueAtIndex, only upper limits select the promotion, and the
                // promoted copy is returned while the original array stays unchanged.
                if(newValue <= Byte.MAX_VALUE){
                    ((byte[])trend)[dataPointIndex] = (byte)newValue;
                } else if(newValue <= Short.MAX_VALUE){
                    short[] newTrend = (short[])promoteTrend(trend, PrimitiveType.SHORT_TYPE);
                    newTrend[dataPointIndex] = (short)newValue;
                    updatedTrend = newTrend;
                } else if(newValue <= Integer.MAX_VALUE){
                    int[] newTrend = (int[])promoteTrend(trend, PrimitiveType.INT_TYPE);
                    newTrend[dataPointIndex] = (int)newValue;
                    updatedTrend = newTrend;
                } else {
                    long[] newTrend = (long[])promoteTrend(trend, PrimitiveType.LONG_TYPE);
                    newTrend[dataPointIndex] = newValue;
                    updatedTrend = newTrend;
                }
            }
            break;
            case SHORT_TYPE:{
                long oldValue = ((short[])trend)[dataPointIndex];
                long newValue = oldValue + count;
                if(newValue <= Short.MAX_VALUE){
                    ((short[])trend)[dataPointIndex] = (short)newValue;
                } else if(newValue <= Integer.MAX_VALUE){
                    int[] newTrend = (int[])promoteTrend(trend, PrimitiveType.INT_TYPE);
                    newTrend[dataPointIndex] = (int)newValue;
                    updatedTrend = newTrend;
                } else {
                    long[] newTrend = (long[])promoteTrend(trend, PrimitiveType.LONG_TYPE);
                    newTrend[dataPointIndex] = newValue;
                    updatedTrend = newTrend;
                }
            }
            break;
            case INT_TYPE:{
                long oldValue = ((int[])trend)[dataPointIndex];
                long newValue = oldValue + count;
                if(newValue <= Integer.MAX_VALUE){
                    ((int[])trend)[dataPointIndex] = (int)newValue;
                } else {
                    long[] newTrend = (long[])promoteTrend(trend, PrimitiveType.LONG_TYPE);
                    newTrend[dataPointIndex] = newValue;
                    updatedTrend = newTrend;
                }
            }
            break;
            case LONG_TYPE:{
                // Checks the headroom before adding so the long slot cannot wrap. For example, a
                // slot at Long.MAX_VALUE - 5 with count 6 leaves 5 < 6 and throws, leaving the
                // slot unchanged.
                if((Long.MAX_VALUE - ((long[])trend)[dataPointIndex]) < count){
                    throw new TrendOverflowException();
                }
                ((long[])trend)[dataPointIndex] += count;
            }
            break;
            // Double trends accept any increment converted to double, with no overflow check.
            case DOUBLE_TYPE:{
                ((double[])trend)[dataPointIndex] += count;
            }
            break;
        }
        return updatedTrend;
    }

    static public Object incrementTrendDataPoint( Object trend, int dataPointIndex, double value ) throws TrendOverflowException {
        // Routes the value the same way as the double setTrendValueAtIndex.
        final PrimitiveType trendType = getTrendDataPointsType( trend );
        if(trendType != PrimitiveType.DOUBLE_TYPE && !requiresReal( value )){
            // An integral-looking value is rounded and added through the long overload. If it
            // rounds to 0, that overload returns the trend untouched.
            return incrementTrendDataPoint(trend, dataPointIndex, Math.round(value));
        }
        // A real increment on an integer trend first copies the trend into a double array, then
        // adds to that copy.
        if(trendType != PrimitiveType.DOUBLE_TYPE){
            trend = promoteTrend(trend, PrimitiveType.DOUBLE_TYPE);
        }
        ((double[])trend)[dataPointIndex] = ((double[])trend)[dataPointIndex] + value;
        // This is either the caller's double array or the newly promoted one.
        return trend;
    }

    /**
     * Decides whether a value must be kept as a double rather than rounded to a long. Zero is
     * integral by definition.
     */
    static boolean requiresReal( double value ) {
        if( value == 0.0 ){
            return false;
        }
        // Positive values round half up through (long)(value + 0.5). Negative values use
        // Math.round, which also rounds halves toward positive infinity, e.g. -2.5 becomes -2.
        final long whole = value < 0.0 ? Math.round(value) : (long)(value + 0.5);
        // The distance from the rounded whole number, e.g. 2.5 gives whole 3 and fraction 0.5.
        final double fraction = Math.abs(value - whole);
        final boolean isIntegral = fraction == 0.0;
        // Real is required when the value is not integral and either rounds to 0 or has whole /
        // fraction below PERCISION_RATIO. For example, 2.5 gives 3 / 0.5 = 6, which is below the
        // threshold, so it is real. 100000000.000001 gives a ratio near 1e14 and is rounded. 0.3
        // rounds to 0 and is real. A negative non-integral value gives a negative ratio, so it
        // always counts as real.
        return !isIntegral && (whole == 0 || (whole / fraction) < PERCISION_RATIO);
    }

    /**
     * Promotes the trend to the specified type
     * @param trend to promote
     * @param newType to promote to
     * @return a new trend of the given type
     */
    private static Object promoteTrend(Object trend, PrimitiveType newType) {
        // Returns a newly allocated array of newType holding the widened values; the input array
        // is not modified.
        int trendLength;
        Object newTrend = null;
        // Targets without a case, BYTE_TYPE and NULL_TYPE, leave newTrend null and return null.
        switch(newType){
            case SHORT_TYPE: {
                // Only a byte array can become a short array.
                if(trend instanceof byte[]){
                    trendLength = ((byte[])trend).length;
                    short[] tempTrend = new short[trendLength];
                    for(int idx = 0; idx < trendLength; idx++){
                        tempTrend[idx] = (short)((byte[])trend)[idx];
                    }
                    newTrend = tempTrend;
                } else {
                    // Any other source type, including one already of the target type, throws
                    // UnsupportedOperationException.
                    throw new UnsupportedOperationException(trend.getClass() +" cannot be promoted to int array");
                }
            }
            break;
            case INT_TYPE:{
                if(trend instanceof byte[]){
                    trendLength = ((byte[])trend).length;
                    int[] tempTrend = new int[trendLength];
                    for(int idx = 0; idx < trendLength; idx++){
                        tempTrend[idx] = ((byte[])trend)[idx];
                    }
                    newTrend = tempTrend;
                } else if(trend instanceof short[]){
                    trendLength = ((short[])trend).length;
                    int[] tempTrend = new int[trendLength];
                    for(int idx = 0; idx < trendLength; idx++){
                        tempTrend[idx] = ((short[])trend)[idx];
                    }
                    newTrend = tempTrend;
                } else {
                    throw new UnsupportedOperationException(trend.getClass() +" cannot be promoted to int array");
                }
            }
            break;
            case LONG_TYPE:{
                if(trend instanceof byte[]){
                    trendLength = ((byte[])trend).length;
                    long[] tempTrend = new long[trendLength];
                    for(int idx = 0; idx < trendLength; idx++){
                        tempTrend[idx] = ((byte[])trend)[idx];
                    }
                    newTrend = tempTrend;
                } else if(trend instanceof short[]){
                    trendLength = ((short[])trend).length;
                    long[] tempTrend = new long[trendLength];
                    for(int idx = 0; idx < trendLength; idx++){
                        tempTrend[idx] = ((short[])trend)[idx];
                    }
                    newTrend = tempTrend;
                } else if(trend instanceof int[]){
                    trendLength = ((int[])trend).length;
                    long[] tempTrend = new long[trendLength];
                    for(int idx = 0; idx < trendLength; idx++){
                        tempTrend[idx] = ((int[])trend)[idx];
                    }
                    newTrend = tempTrend;
                } else {
                    throw new UnsupportedOperationException(trend.getClass() +" cannot be promoted to long array");
                }
            }
            break;
            // A double array as the source is rejected. long values above 2^53 may lose precision
            // when converted to double.
            case DOUBLE_TYPE: {
                if( trend instanceof byte[] ) {
                    trendLength = ((byte[])trend).length;
                    double[] tempTrend = new double[trendLength];
                    for( int i = 0; i < trendLength; i++ ) {
                        tempTrend[i] = ((byte[])trend)[i];
                    }
                    newTrend = tempTrend;
                } else if( trend instanceof short[] ) {
                    trendLength = ((short[])trend).length;
                    double[] tempTrend = new double[trendLength];
                    for( int i = 0; i < trendLength; i++ ) {
                        tempTrend[i] = ((short[])trend)[i];
                    }
                    newTrend = tempTrend;
                } else if( trend instanceof int[] ) {
                    trendLength = ((int[])trend).length;
                    double[] tempTrend = new double[trendLength];
                    for( int i = 0; i < trendLength; i++ ) {
                        tempTrend[i] = ((int[])trend)[i];
                    }
                    newTrend = tempTrend;
                } else if( trend instanceof long[] ) {
                    trendLength = ((long[])trend).length;
                    double[] tempTrend = new double[trendLength];
                    for( int i = 0; i < trendLength; i++ ) {
                        tempTrend[i] = ((long[])trend)[i];
                    }
                    newTrend = tempTrend;
                } else {
                    throw new UnsupportedOperationException(trend.getClass() +" cannot be promoted to long array");
                }
            }
            break;
        }
        // Callers cast the result to the target array type.
        return newTrend;
    }

    /**
     * Copies data points from src to dest
     * @param startIndex index to start copying at from
     */
    public static void copyArray(int startIndex, Object countTrend, Object src, double[] dest){
        // A null source leaves dest untouched.
        if (src == null) {
            return;
        }

        // The type is detected once, outside the per-point loop.
        PrimitiveType trendType = getTrendDataPointsType(src);
        int srcIdx = startIndex;

        // Fills all of dest by reading src as a ring buffer from startIndex. For example, with src
        // length 4, startIndex 2 and dest length 4, the reads are indexes 2, 3, 0 and 1.
        // countTrend is read at the same index as src.
        for (int dstIdx = 0; dstIdx < dest.length; dstIdx++) {
            double srcCountValue = TrendFunctions.getTrendValueAtIndex(countTrend, srcIdx);
            int srcLen;
            double srcValue;
            switch (trendType) {
                case BYTE_TYPE:
                    srcLen = ((byte[])src).length;
                    srcValue = ((byte[])src)[srcIdx];
                    break;
                case SHORT_TYPE:
                    srcLen = ((short[])src).length;
                    srcValue = ((short[])src)[srcIdx];
                    break;
                case INT_TYPE:
                    srcLen = ((int[])src).length;
                    srcValue = ((int[])src)[srcIdx];
                    break;
                case LONG_TYPE:
                    srcLen = ((long[])src).length;
                    srcValue = ((long[])src)[srcIdx];
                    break;
                case DOUBLE_TYPE:
                    srcLen = ((double[])src).length;
                    srcValue = ((double[])src)[srcIdx];
                    break;
                default:
                    // Only NULL_TYPE could land here, and a null src has already returned.
                    throw new IllegalArgumentException();
            }

            // A point whose count is 0 becomes NaN rather than the stored value. A null countTrend
            // reads as 0 everywhere, so every point becomes NaN.
            if (0.0 == srcCountValue) {
                dest[dstIdx] = Double.NaN;
            } else {
                dest[dstIdx] = srcValue;
            }

            // After the last source index the walk jumps to -1 so the increment below lands on 0.
            srcIdx = (srcIdx == srcLen - 1) ? -1 : srcIdx;
            srcIdx++;
        }
    }

    /**
     * Converts the counts in src into per-second rates in dest
     * @param startIndex index to start reading src at
     */
    public static void createCountPerSecond(int startIndex, Object src, double[] dest, long trendResolution){
        // Long.MIN_VALUE marks a variable-resolution trend and is rejected before any point is
        // written.
        if(Long.MIN_VALUE == trendResolution){
            throw new UnsupportedOperationException("variable resolution trends aren't supported by this method");
        }
        // A null src yields NULL_TYPE, which takes the default branch with srcValue 0, so every
        // dest point becomes NaN.
        PrimitiveType trendType = getTrendDataPointsType(src);
        int srcIdx = startIndex;

        for (int dstIdx = 0; dstIdx < dest.length; dstIdx++) {
            int srcLen = 0;
            double srcValue = 0;
            switch (trendType) {
                case BYTE_TYPE:
                    srcLen = ((byte[])src).length;
                    srcValue = ((byte[])src)[srcIdx];
                    break;
                case SHORT_TYPE:
                    srcLen = ((short[])src).length;
                    srcValue = ((short[])src)[srcIdx];
                    break;
                case INT_TYPE:
                    srcLen = ((int[])src).length;
                    srcValue = ((int[])src)[srcIdx];
                    break;
                case LONG_TYPE:
                    srcLen = ((long[])src).length;
                    srcValue = ((long[])src)[srcIdx];
                    break;
                case DOUBLE_TYPE:
                    srcLen = ((double[])src).length;
                    srcValue = ((double[])src)[srcIdx];
                    break;
                default:
                    break;
            }

            // Zero counts become NaN. Other counts are divided by the resolution and multiplied by
            // 1000, e.g. a count of 30 with resolution 60000 gives 30 / 60000 * 1000 = 0.5.
            if (0.0 == srcValue) {
                dest[dstIdx] = Double.NaN;
            } else {
                dest[dstIdx] = srcValue / trendResolution * 1000.0;
            }
            // Wraps to index 0 after the last source point, as in copyArray.
            srcIdx = (srcIdx == srcLen - 1) ? -1 : srcIdx;
            srcIdx++;
        }
    }

    /**
     * Each dest point is the total-time value divided by the count at the same index, walking both
     * from startIndex and wrapping by the time trend's length. For example, a total of 500 with
     * count 4 gives 125. Zero counts, including a null countTrend, give NaN.
     */
    public static void createAverages(int startIndex, Object countTrend, Object totalTimeTrend,
            double[] dest) {
        // A null time trend takes the default branch with time 0, so nonzero counts produce 0.
        PrimitiveType timeTrendType = getTrendDataPointsType(totalTimeTrend);
        int srcIdx = startIndex;
        for (int dstIdx = 0; dstIdx < dest.length; dstIdx++) {
            int srcLen = 0;
            double srcCountValue = TrendFunctions.getTrendValueAtIndex(countTrend, srcIdx);

            double srcTimeValue = 0;
            switch (timeTrendType) {
                case BYTE_TYPE:
                    srcLen = ((byte[])totalTimeTrend).length;
                    srcTimeValue = ((byte[])totalTimeTrend)[srcIdx];
                    break;
                case SHORT_TYPE:
                    srcLen = ((short[])totalTimeTrend).length;
                    srcTimeValue = ((short[])totalTimeTrend)[srcIdx];
                    break;
                case INT_TYPE:
                    srcLen = ((int[])totalTimeTrend).length;
                    srcTimeValue = ((int[])totalTimeTrend)[srcIdx];
                    break;
                case LONG_TYPE:
                    srcLen = ((long[])totalTimeTrend).length;
                    srcTimeValue = ((long[])totalTimeTrend)[srcIdx];
                    break;
                case DOUBLE_TYPE:
                    srcLen = ((double[])totalTimeTrend).length;
                    srcTimeValue = ((double[])totalTimeTrend)[srcIdx];
                    break;
                default:
                    break;
            }

            // Division happens only for a nonzero count, so a zero count gives NaN instead of
            // infinity or 0 / 0.
            if (srcCountValue != 0.0) {
                dest[dstIdx] = srcTimeValue / srcCountValue;
            } else {
                dest[dstIdx] = Double.NaN;
            }

            srcIdx = (srcIdx == srcLen - 1) ? -1 : srcIdx;
            srcIdx++;
        }
    }

    /**
     * Latency contribution is calculated the same way as an average.
     */
    public static void createLatencyContribution(int startIndex, Object breakdownCountTrend, Object totalTimeTrend, double[] dest) {
        // The breakdown counts act as the divisor and the total times as the dividend, exactly as
        // in createAverages.
        createAverages(startIndex,breakdownCountTrend,totalTimeTrend,dest);
    }

    /**
     * Reads total, count and sum-of-squares at the same index and passes them to
     * AggregateFunctions.calcStdDev for each dest point. Null inputs read as 0 through
     * getTrendValueAtIndex.
     */
    public static void createStdDev(int startIndex, Object countTrend, Object totalTimeTrend, Object sumTimesSquaredTrend, double[] dest) {
        // We should never be considerable more data points than are in the trend.
        int srcIdx = startIndex;
        for (int dstIdx = 0; dstIdx < dest.length; dstIdx++) {
            double srcValue =  getTrendValueAtIndex(totalTimeTrend, srcIdx);
            double srcCountValue = getTrendValueAtIndex(countTrend, srcIdx);
            double srcSumTimesSquaredValue = getTrendValueAtIndex(sumTimesSquaredTrend, srcIdx);
            dest[dstIdx] = AggregateFunctions.calcStdDev(srcValue, srcCountValue, srcSumTimesSquaredValue);
            // The wrap point is dest.length - 1 rather than a source length. Starting at index 0,
            // as calculateTrend does, the walk covers 0..dest.length - 1 and never wraps.
            srcIdx = (srcIdx == dest.length - 1) ? -1 : srcIdx;
            srcIdx++;
        }
    }

    /**
     * Returns the datatype of the trend. WARNING! Use this method outside of loops or call
     * getTrendValueAtIndex directy.
     */
    public static PrimitiveType getTrendDataPointsType(Object trend){
        // Maps a trend to its enum constant. Null gives NULL_TYPE, and any non-supported object
        // throws.
        if(trend == null){
            return PrimitiveType.NULL_TYPE;
        }
        if(trend instanceof byte[]){
            return PrimitiveType.BYTE_TYPE;
        } else if (trend instanceof short[]){
            return PrimitiveType.SHORT_TYPE;
        } else if (trend instanceof int[]){
            return PrimitiveType.INT_TYPE;
        } else if (trend instanceof long[]){
            return PrimitiveType.LONG_TYPE;
        } else if(trend instanceof double[]){
            return PrimitiveType.DOUBLE_TYPE;
        } else {
            throw new RuntimeException(trend.getClass() + " is not a supported trend array type");
        }
    }

    /**
     * Each dest point is the total value divided by trendResolution * 1000, and 0 (not NaN) where
     * the count is 0. For example, total 30000 with resolution 60 gives 30000 / 60000 = 0.5. The
     * Long.MIN_VALUE resolution is not rejected here; calculateTrend checks it before calling.
     */
    public static void createLoad(int startIndex, Object countTrend, Object totalTimeTrend, double[] dest, long trendResolution) {
        PrimitiveType trendType = TrendFunctions.getTrendDataPointsType(totalTimeTrend);
        int srcIdx = startIndex;
        for (int dstIdx = 0; dstIdx < dest.length; dstIdx++) {
            int srcLen = 0;
            double srcValue = 0;
            double srcCountValue = TrendFunctions.getTrendValueAtIndex(countTrend, srcIdx);
            switch (trendType) {
                case BYTE_TYPE:
                    srcLen = ((byte[])totalTimeTrend).length;
                    srcValue = ((byte[])totalTimeTrend)[srcIdx];
                    break;
                case SHORT_TYPE:
                    srcLen = ((short[])totalTimeTrend).length;
                    srcValue = ((short[])totalTimeTrend)[srcIdx];
                    break;
                case INT_TYPE:
                    srcLen = ((int[])totalTimeTrend).length;
                    srcValue = ((int[])totalTimeTrend)[srcIdx];
                    break;
                case LONG_TYPE:
                    srcLen = ((long[])totalTimeTrend).length;
                    srcValue = ((long[])totalTimeTrend)[srcIdx];
                    break;
                case DOUBLE_TYPE:
                    srcLen = ((double[])totalTimeTrend).length;
                    srcValue = ((double[])totalTimeTrend)[srcIdx];
                    break;
                default:
                    break;
            }

            // A null countTrend reads as 0, so every point becomes 0.0.
            if (0.0 == srcCountValue) {
                dest[dstIdx] = 0.0;
            } else {
                dest[dstIdx] = srcValue / (trendResolution * 1000L);
            }

            // Wraps to index 0 after the last point of the total trend.
            srcIdx = (srcIdx == srcLen - 1) ? -1 : srcIdx;
            srcIdx++;
        }
    }

    /**
     * Returns a new array of exactly dataPoints doubles. A null trend gives all zeros. A
     * dataPoints larger than the trend's length throws an index exception, and a negative one
     * throws NegativeArraySizeException.
     */
    static public double[] copyToDoubleArray(Object trend, int dataPoints) {
        double[] values = new double[dataPoints];
        if (trend != null) {

            if (trend instanceof byte[]) {
                byte[] array = (byte[]) trend;
                for (int i = 0; i < values.length; i++) {
                    values[i] = array[i];
                }
            } else if (trend instanceof short[]) {
                short[] array = (short[]) trend;
                for (int i = 0; i < values.length; i++) {
                    values[i] = array[i];
                }
            } else if (trend instanceof int[]) {
                int[] array = (int[]) trend;
                for (int i = 0; i < values.length; i++) {
                    values[i] = array[i];
                }
            } else if (trend instanceof long[]) {
                long[] array = (long[]) trend;
                for (int i = 0; i < values.length; i++) {
                    values[i] = array[i];
                }
            } else if (trend instanceof double[]) {
                double[] array = (double[]) trend;
                // Copies the first dataPoints doubles unchanged, including NaN.
                System.arraycopy( array, 0, values, 0, values.length );
            } else {
                throw new RuntimeException(trend.getClass() + " is not a supported trend array type");
            }
        }
        return values;
    }

    public static Object readTrend(DataInput input, int dataPoints) throws IOException {
        // The first byte is the ordinal that writeTrend wrote. A byte outside 0..5 fails at
        // values() with ArrayIndexOutOfBoundsException, so the default branch below is never
        // reached for any constant.
        PrimitiveType dataPointType = PrimitiveType.values()[input.readByte()];
        Object dataTypeArray;
        switch(dataPointType){
            case BYTE_TYPE:{
                dataTypeArray = new byte[dataPoints];
            }
            break;
            case SHORT_TYPE:{
                dataTypeArray = new short[dataPoints];
            }
            break;
            case INT_TYPE:{
                dataTypeArray = new int[dataPoints];
            }
            break;
            case LONG_TYPE:{
                dataTypeArray = new long[dataPoints];
            }
            break;
            case DOUBLE_TYPE:{
                dataTypeArray = new double[dataPoints];
            }
            break;
            case NULL_TYPE:{
                // NULL_TYPE consumes only the type byte and returns null.
                dataTypeArray = null;
            }
            break;
            default:{
                throw new IOException("Unknown trend primitive type " + dataPointType);
            }
        }
        // Reads exactly dataPoints values of the announced type using DataInput's big-endian
        // encodings, so dataPoints must match the count given to writeTrend.
        if(dataTypeArray != null){
            for(int idx = 0; idx < dataPoints; idx++){
                switch(dataPointType){
                    case BYTE_TYPE:
                        ((byte[])dataTypeArray)[idx] = input.readByte();
                        break;
                    case SHORT_TYPE:
                        ((short[])dataTypeArray)[idx] = input.readShort();
                        break;
                    case INT_TYPE:
                        ((int[])dataTypeArray)[idx] = input.readInt();
                        break;
                    case LONG_TYPE:
                        ((long[])dataTypeArray)[idx] = input.readLong();
                        break;
                    case DOUBLE_TYPE:
                        ((double[])dataTypeArray)[idx] = input.readDouble();
                        break;
                }
            }
        }
        return dataTypeArray;
    }

    /**
     * Writes the type ordinal and then, for a non-null trend, the first numPoints points between
     * element start and end markers. numPoints must not exceed the array length, and readers must
     * pass the same count to readTrend.
     */
    public static void writeTrend(IWritable.DataOut output, Object trend, int numPoints) throws IOException {
        PrimitiveType dataPointsType = getTrendDataPointsType(trend);
        // The ordinal is written even for NULL_TYPE, so a null trend still takes one byte-sized
        // field.
        output.writeByte(dataPointsType.ordinal(), "dataPointsTypeOrdinal");
        if(dataPointsType != PrimitiveType.NULL_TYPE){
            output.writeElementStart("dataPointsType");
            for(int idx = 0; idx < numPoints; idx++){
                switch(dataPointsType){
                    case BYTE_TYPE:
                        output.writeByte(((byte[])trend)[idx], "dataPoint");
                        break;
                    case SHORT_TYPE:
                        output.writeShort(((short[])trend)[idx], "dataPoint");
                        break;
                    case INT_TYPE:
                        output.writeInt(((int[])trend)[idx], "dataPoint");
                        break;
                    case LONG_TYPE:
                        output.writeLong(((long[])trend)[idx], "dataPoint");
                        break;
                    case DOUBLE_TYPE:
                        output.writeDouble(((double[])trend)[idx], "dataPoint");
                        break;
                }
            }
            output.writeElementEnd("dataPointsType");
        }
    }

    /**
     * Refreshes in rawTrends every raw trend that calculateTrend will read for targetMetric. COUNT
     * is refreshed first, and the switch then adds the remaining dependencies from trendRecord.
     */
    public static void updateMetricTrends(Metric.Type targetMetric, Map<Metric.Type, Trend> rawTrends,
                                          TrendRecord trendRecord, SummaryTrendRecord breakDownRecord,
                                          ITrendManager trendManager)
    {
        // For latency contribution with a breakdown record, COUNT comes from the breakdown record,
        // while TOTAL still comes from trendRecord in the switch below.
        if(targetMetric == Metric.Type.LATENCY_CONTRIBUTION && breakDownRecord != null) { //breakdown records might not exist
            updateMetricTrend(Metric.Type.COUNT, rawTrends, breakDownRecord, trendManager);
        } else if(targetMetric == Metric.Type.PERCENT_CONTRIBUTION && breakDownRecord != null){
            // For percent contribution, the breakdown record's TOTAL is stored under its own key
            // so it does not overwrite the record's own TOTAL. Without a breakdown record this key
            // is not refreshed, and calculateTrend requires it.
            updateMetricTrend(Metric.Type.TOTAL, rawTrends, breakDownRecord, trendManager,
                    Metric.Type.PERCENT_CONTRIBUTION_BREAKDOWN_TOTAL);
            updateMetricTrend(Metric.Type.COUNT, rawTrends, trendRecord, trendManager);
        } else {
            updateMetricTrend(Metric.Type.COUNT, rawTrends, trendRecord, trendManager);
        }

        switch (targetMetric)  {
            // COUNT is already refreshed above.
            case COUNT: case THROUGHPUT:
                /**
                 * No other trends are required to calculate these values
                 */
                break;
            case TOTAL:
            case AVERAGE:
            case LATENCY_CONTRIBUTION:
            case LOAD:
            case PERCENT_CONTRIBUTION:
                /**
                 * Total is required to calculate this value
                 */
                updateMetricTrend(Metric.Type.TOTAL, rawTrends, trendRecord, trendManager);
                break;
            case AVERAGE_CPU:
            case TOTAL_CPU:
                /**
                 * CPU count and total CPU is required to calculate these values
                 */
                updateMetricTrend(Metric.Type.CPU_COUNT, rawTrends, trendRecord, trendManager);
                updateMetricTrend(Metric.Type.TOTAL_CPU, rawTrends, trendRecord, trendManager);
                break;
            case EXCEPTION_COUNT:
            case TIMEOUT_COUNT:
            case MIN:
            case MAX:
            case CPU_COUNT:
                updateMetricTrend(targetMetric, rawTrends, trendRecord, trendManager);
                break;
            case STD_DEV:
                /**
                 * Sum of squares is required to calculate this value.
                 */
                updateMetricTrend(Metric.Type.SUM_OF_SQUARES,  rawTrends, trendRecord, trendManager);
                updateMetricTrend(Metric.Type.TOTAL,  rawTrends, trendRecord, trendManager);
                break;
            case RELATIVE_STD_DEV:
                updateMetricTrend(Metric.Type.SUM_OF_SQUARES,  rawTrends, trendRecord, trendManager);
                updateMetricTrend(Metric.Type.TOTAL,  rawTrends, trendRecord, trendManager);
                break;
            default:
                // Any type without a case here, SUM_OF_SQUARES among them, throws.
                throw new IllegalStateException("Add handling for metric type");
        }
    }

    private static void updateMetricTrend(Metric.Type type, Map<Metric.Type, Trend> rawTrends,
                                          TrendRecord trendRecord, ITrendManager trendManager) {
       // Stores the trend under the same key as the metric type it reads.
       updateMetricTrend(type, rawTrends, trendRecord, trendManager, type);
    }

    private static void updateMetricTrend(Metric.Type type, Map<Metric.Type, Trend> rawTrends,
                                          TrendRecord trendRecord, ITrendManager trendManager,
                                          Metric.Type mapType) {
        // The current entry, possibly null, is handed to createOrUpdateTrend, and its result
        // replaces it under mapType.
        Trend metricTrend = rawTrends.get(mapType);
        rawTrends.put(mapType, trendRecord.createOrUpdateTrend(metricTrend, trendManager, type));
    }

    /**
     * Computes the metric's values from the raw trends in rawTrends and appends them to trend.
     * COUNT must be present; its times and resolution drive every case, and each derived array has
     * times.length entries, filled from index 0.
     */
    public static void calculateTrend(Trend trend, Map<Metric.Type, Trend> rawTrends){
        Trend countTrend = getCheckedRawTrend(rawTrends, Metric.Type.COUNT);
        long resolution = countTrend.getTrendResolution();
        // Variable-resolution trends are rejected before any value is computed.
        if(Long.MIN_VALUE == resolution){
            throw new UnsupportedOperationException("variable resolution trends aren't supported by this method");
        }
        long[] times = countTrend.getTimes();
        double[] values; // This will be assigned by the following switch statement.
        Trend valueTrend;
        switch(trend.getMetric().type){
            case COUNT:
                values = countTrend.getValues();
                break;
            case THROUGHPUT: {
                values = new double[times.length];
                // Counts become per-point rates via createCountPerSecond.
                createCountPerSecond(0, countTrend.getValues(), values, resolution);
            }
                break;
            case TOTAL: {
                values = getCheckedRawTrend(rawTrends, Metric.Type.TOTAL).getValues();
            }
                break;
            case AVERAGE: {
                valueTrend = getCheckedRawTrend(rawTrends, Metric.Type.TOTAL);
                values = new double[times.length];
                createAverages(0, countTrend.getValues(), valueTrend.getValues(), values);
            }
                break;
            case LATENCY_CONTRIBUTION: {
                valueTrend = getCheckedRawTrend(rawTrends, Metric.Type.TOTAL);
                values = new double[times.length];
                createLatencyContribution(0, countTrend.getValues(), valueTrend.getValues(), values);
            }
                break;
            case LOAD: {
                valueTrend = getCheckedRawTrend(rawTrends, Metric.Type.TOTAL);
                values = new double[times.length];
                // The same resolution taken from the COUNT trend scales the load.
                createLoad(0, countTrend.getValues(), valueTrend.getValues(), values, resolution);
            }
                break;
            case PERCENT_CONTRIBUTION: {
                valueTrend = getCheckedRawTrend(rawTrends, Metric.Type.TOTAL);
                Trend breakdownTrend = getCheckedRawTrend(rawTrends, Metric.Type.PERCENT_CONTRIBUTION_BREAKDOWN_TOTAL);
                values = new double[times.length];
                // The breakdown total is passed as the divisor and the record's total as the
                // dividend, so each point is total / breakdown total. For example, 200 against 800
                // gives 0.25; no scaling by 100 happens here.
                createLatencyContribution(0, breakdownTrend.getValues(), valueTrend.getValues(), values);
            }
                break;
            case AVERAGE_CPU: {
                double[] cpuCountValues = getCheckedRawTrend(rawTrends, Metric.Type.CPU_COUNT).getValues();
                valueTrend = getCheckedRawTrend(rawTrends, Metric.Type.TOTAL_CPU);
                values = new double[times.length];
                // Total CPU divided by CPU count per point, NaN where the CPU count is 0.
                createAverages(0, cpuCountValues, valueTrend.getValues(), values);
            }
                break;
            case TOTAL_CPU:
                values = getCheckedRawTrend(rawTrends, Metric.Type.TOTAL_CPU).getValues();
                break;
            case EXCEPTION_COUNT:
                values = getCheckedRawTrend(rawTrends, Metric.Type.EXCEPTION_COUNT).getValues();
                break;
            case TIMEOUT_COUNT:
                values = getCheckedRawTrend(rawTrends, Metric.Type.TIMEOUT_COUNT).getValues();
                break;
            case MIN:
                values = getCheckedRawTrend(rawTrends, Metric.Type.MIN).getValues();
                break;
            case MAX:
                values = getCheckedRawTrend(rawTrends, Metric.Type.MAX).getValues();
                break;
            case CPU_COUNT:
                values = getCheckedRawTrend(rawTrends, Metric.Type.CPU_COUNT).getValues();
                break;
            case STD_DEV:{
                valueTrend = getCheckedRawTrend(rawTrends, Metric.Type.TOTAL);
                Trend sumOfSquares = getCheckedRawTrend(rawTrends, Metric.Type.SUM_OF_SQUARES);
                values = new double[times.length];
                createStdDev(0, countTrend.getValues(), valueTrend.getValues(), sumOfSquares.getValues(), values);
            }
                break;
            case RELATIVE_STD_DEV:{
                valueTrend = getCheckedRawTrend(rawTrends, Metric.Type.TOTAL);
                Trend sumOfSquares = getCheckedRawTrend(rawTrends, Metric.Type.SUM_OF_SQUARES);
                double[] avgValues = new double[times.length];
                createAverages(0, countTrend.getValues(), valueTrend.getValues(), avgValues);
                double[] stdDevValues = new double[times.length];
                createStdDev(0, countTrend.getValues(), valueTrend.getValues(), sumOfSquares.getValues(), stdDevValues);
                values = new double[times.length];
                // The averages act as the divisor and the standard deviations as the dividend, so
                // each point is stdDev / average. For example, 10 / 50 gives 0.2. Points whose
                // average is 0 give NaN, and a NaN average propagates as NaN.
                createAverages(0, avgValues, stdDevValues, values);
            }
                break;
            case SUM_OF_SQUARES:
                values = getCheckedRawTrend(rawTrends, Metric.Type.SUM_OF_SQUARES).getValues();
                break;
            default:
                throw new UnsupportedOperationException("metric of type"+ trend.getMetric().type  + " is not supported");
        }
        // Only update the trend value if there is new data to add
        if(times.length > 0){
            // The times array of the COUNT trend is reused as the time axis for every metric.
            trend.add(times, values);
        }
    }

    /**
     * Both a missing key and a key mapped to null throw IllegalStateException naming the metric.
     */
    private static Trend getCheckedRawTrend(Map<Metric.Type, Trend> rawTrends, Metric.Type metric) {
        Trend rawTrend = rawTrends.get(metric);
        if(rawTrend == null){
            // This should never happen
            throw new IllegalStateException("Raw trend required for metric " + metric);
        }
        return rawTrend;
    }
}
