/*
 * Cache key for query results, built from a query path, a time range, the query class, a combined
 * flag, a metric type and topN, all held in final fields. equals and hashCode use every field
 * except bucketLastModified, so keys that differ only in that timestamp are equal. The timestamp
 * is carried for callers through its getter and shown by toString. toString formats times with one
 * shared SimpleDateFormat, used under its lock.
 */
package com.melsaro.diagnostics.common.data.graph.query;

import com.melsaro.diagnostics.common.data.graph.IQueryPathElement;
import com.melsaro.diagnostics.common.data.graph.Metric;
import com.melsaro.diagnostics.common.util.BitTwiddling;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class CachedQueryKey {

    private final List<IQueryPathElement> path;
    private final long startTime;
    private final long endTime;
    private final Class queryClass;
    private final boolean combinedQuery;
    private final long bucketLastModified;
    private final Metric.Type metricType;
    private final TopN topN;

    public CachedQueryKey(List<IQueryPathElement> path, long startTime, long endTime,
                          long bucketLastModified, Class queryClass, boolean combinedQuery, Metric.Type metricType, TopN topN) {
        this.path = path;
        this.startTime = startTime;
        this.endTime = endTime;
        this.bucketLastModified = bucketLastModified;
        this.queryClass = queryClass;
        this.combinedQuery = combinedQuery;
        this.metricType = metricType;
        this.topN = topN;
    }

    public boolean equals(Object obj) {
        if (!(obj instanceof CachedQueryKey)) return false;
        CachedQueryKey other = (CachedQueryKey) obj;
        // Cheap scalar comparisons come before the list comparison. topN is dereferenced here, so
        // it must be non-null, and metricType is compared by identity.
        if (combinedQuery != other.combinedQuery) return false;
        if (startTime != other.startTime || endTime != other.endTime) return false;
        if (queryClass != other.queryClass) return false;
        if (!topN.equals(other.topN)) return false;
        if (metricType != other.metricType) return false;
        // The size check is only a shortcut, since List.equals also rejects lists of different
        // length.
        if (path.size() != other.path.size()) return false;
        return path.equals(other.path);
    }

    public int hashCode() {
        int hashCode = 0;
        // Each timestamp is reduced to an int through BitTwiddling.getLowIntFromLong and mixed in
        // with the usual multiply-by-31 step. queryClass, path and topN must be non-null, while a
        // null metricType is simply skipped.
        hashCode = hashCode * 31 + BitTwiddling.getLowIntFromLong(startTime);
        hashCode = hashCode * 31 + BitTwiddling.getLowIntFromLong(endTime);
        hashCode = hashCode * 31 + queryClass.hashCode();
        hashCode = hashCode * 31 + path.hashCode();
        hashCode = hashCode * 31 + topN.hashCode();
        if (null != metricType) {
            hashCode = hashCode * 31 + metricType.hashCode();
        }
        // Inverting the bits for combined queries keeps a combined key and a plain key with
        // otherwise equal fields from hashing alike.
        hashCode = combinedQuery ? ~hashCode : hashCode;
        return hashCode;
    }

    /**
     * Strips the package prefix, so a.b.CachedQueryKey becomes CachedQueryKey; a name with no dot
     * is returned unchanged.
     */
    private String className(Class clazz) {
        String name = clazz.getName();
        int idx = name.lastIndexOf('.');
        if (-1 != idx) {
            name = name.substring(idx + 1);
        }
        return name;
    }

    public String toString() {
        StringBuffer buff = new StringBuffer();
        // SimpleDateFormat is not thread-safe, so the shared DATE_FORMAT is used only while
        // holding its lock.
        synchronized (DATE_FORMAT) {
            buff.append(className(queryClass)).append(' ');
            if (null != metricType) {
                buff.append("type: " + metricType + ' ');
            }
            buff.append(DATE_FORMAT.format(new Date(startTime))).append(" to ").append(DATE_FORMAT.format(new Date(endTime)));
            buff.append(" last modified at ").append(DATE_FORMAT.format(new Date(bucketLastModified)));
            buff.append(" with topN=" + topN);
        }
        return buff.toString();
    }

    public long getBucketLastModified() {
        return bucketLastModified;
    }

    public long getStartTime() {
        return startTime;
    }

    public long getEndTime() {
        return endTime;
    }

    /**
     * Time-of-day pattern only, so the date part of the start, end and last-modified times never
     * appears in toString.
     */
    private static final DateFormat DATE_FORMAT = new SimpleDateFormat("HH:mm:ss");
}
