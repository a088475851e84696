/*
 * Carries per-application alert summaries as a query result and merges results from several
 * sources into one. The holder maps an application id string to an AlertEventsSummary. For
 * transport, the whole holder is Java-serialized and encoded by SerializedDataTransporter into one
 * UTF string, written after the base fields and a version marker. collateResult folds another
 * result's holder into this one in place, so the holder returned by getOldSerializedObject is both
 * the payload and the merge target.
 */
package com.melsaro.diagnostics.common.data.graph.query;

import com.melsaro.diagnostics.common.data.graph.EntityKey;
import com.melsaro.diagnostics.common.data.graph.JsonSerialization;
import com.melsaro.diagnostics.common.data.graph.node.MetricData;
import com.melsaro.diagnostics.common.io.IWritable;
import com.melsaro.diagnostics.common.net.SerializedDataTransporter;
import com.melsaro.diagnostics.common.util.json.JsonUtil;

import java.io.IOException;
import java.io.Serializable;
import java.io.Writer;
import java.util.AbstractMap;
import java.util.Set;

public class GetAlertEventsSummaryQueryResult extends QueryResult
{
    private static final long serialVersionUID = -9065086931839633352L;

    private final AlertEventsSummaryHolder alertEventsSummaryHolder;

    public GetAlertEventsSummaryQueryResult(AlertEventsSummaryHolder alertEventsSummaryHolder)
    {
        this.alertEventsSummaryHolder = alertEventsSummaryHolder;
    }

    public GetAlertEventsSummaryQueryResult(IWritable.DataIn input) throws IOException
    {
        super(input);
        // Reads must mirror write: base fields from super, then the version written as 1, then the
        // single encoded string; changing the order on either side breaks the other.
        input.readAndCheckVersion(this);
        String encodedAlertEventsSummaryHolder = input.readUTF();
        try
        {
            alertEventsSummaryHolder = (AlertEventsSummaryHolder)SerializedDataTransporter.decodeAndDeserialize(encodedAlertEventsSummaryHolder);
        } catch (ClassNotFoundException e)
        {
            // A missing class during deserialization surfaces as an IOException that keeps the
            // original exception as its cause, so callers only handle IOException.
            throw (IOException) new IOException().initCause(e);
        }
    }

    public void write(IWritable.DataOut output) throws IOException
    {
        super.write(output);
        output.writeCycloneVersion(1);
        String encodedAlertEventsSummaryHolder = SerializedDataTransporter.serializeAndEncode(alertEventsSummaryHolder);
        output.writeUTF(encodedAlertEventsSummaryHolder, "encodedAlertEventsSummaryHolder");
    }

    public Serializable getOldSerializedObject()
    {
        return alertEventsSummaryHolder;
    }

    public boolean isCollatable()
    {
        return true;
    }

    public void collateResult(IQueryResult otherResult)
    {
        // Only another result of this type can be merged; any other type raises
        // IllegalArgumentException, and a null argument fails the instanceof test and then throws
        // NullPointerException while building the message.
        if (!(otherResult instanceof GetAlertEventsSummaryQueryResult))
        {
            throw new IllegalArgumentException("Can not collate ' " + otherResult.getClass() + "' into '" + getClass() + "'");
        }
        GetAlertEventsSummaryQueryResult otherAlertEventsSummaryQueryResult = (GetAlertEventsSummaryQueryResult) otherResult;

        AlertEventsSummaryHolder otherHolder = (AlertEventsSummaryHolder) otherAlertEventsSummaryQueryResult.getOldSerializedObject();
        AlertEventsSummaryHolder thisHolder = (AlertEventsSummaryHolder) this.getOldSerializedObject();
        Set<String> alertEventsSummariesKeys = otherHolder.alertEventsSummaries.keySet();
        // Keys are walked from the other holder, so applications found only in this holder stay
        // untouched and applications found only in the other are added.
        for (String appId : alertEventsSummariesKeys)
        {
            AlertEventsSummary thisAlertEventsSummary = thisHolder.alertEventsSummaries.get(appId);
            if (thisAlertEventsSummary == null)
            {
                // not known here yet: take the other summary as is
                thisHolder.alertEventsSummaries.put(appId, otherHolder.alertEventsSummaries.get(appId));
                // The other result's summary object itself is now held by both holders, so later
                // merges into this holder also change it.
                continue;
            }
            AlertEventsSummary otherAlertEventsSummary = otherHolder.alertEventsSummaries.get(appId);
            // Counts add up, e.g. 3 alerts here and 2 in the other give 5.
            thisAlertEventsSummary.alertCount += otherAlertEventsSummary.alertCount;
            // The larger byte value wins, e.g. 2 here and 3 in the other give 3.
            thisAlertEventsSummary.updateWorstAlertStatus(otherAlertEventsSummary.worstAlertStatus);
            // Only a strictly newer timestamp replaces the last-alert data, and the timestamp and
            // its availability flag move together; on a tie this summary keeps its own flag.
            if (thisAlertEventsSummary.lastAlertTimestamp < otherAlertEventsSummary.lastAlertTimestamp)
            {
                thisAlertEventsSummary.lastAlertTimestamp = otherAlertEventsSummary.lastAlertTimestamp;
                thisAlertEventsSummary.lastAlertAvailabilityBased = otherAlertEventsSummary.lastAlertAvailabilityBased;
            }
        }
    }

    public static class AlertEventsSummaryHolder implements Serializable, JsonSerialization
    {
        private static final long serialVersionUID = 4134106182393622935L;

        /**
         * Keyed by application id; collateResult adds to and updates this map directly, so it must
         * be mutable.
         */
        AbstractMap<String, AlertEventsSummary> alertEventsSummaries;

        public AlertEventsSummaryHolder(AbstractMap<String, AlertEventsSummary> alertEventsSummaries)
        {
            this.alertEventsSummaries = alertEventsSummaries;
        }

        /**
         * Writes only the name and the array, without enclosing braces, so the caller must already
         * be inside a JSON object. Elements follow the map's iteration order, an empty map yields
         * [], and a comma precedes every element but the first.
         */
        public void writeJson(Writer output, Context context) throws IOException
        {
            output.write("\"alert_events_summaries\"");
            output.write(":");
            output.write("[");
            boolean first = true;
            for (AlertEventsSummary alertEventSummary : alertEventsSummaries.values())
            {
                if (!first)
                    output.write(",");
                // The braces are added here because AlertEventsSummary.writeJson writes only bare
                // members.
                output.write("{");
                alertEventSummary.writeJson(output, context);
                output.write("}");
                first = false;
            }
            output.write("]");
        }
    }


    public static class AlertEventsSummary implements Serializable, JsonSerialization
    {
        private static final long serialVersionUID = 6301761108976330329L;

        //------------------------------------------------------------------------------------------------------------------------------
        // Members
        //------------------------------------------------------------------------------------------------------------------------------
        EntityKey appEntityKey;
        private int alertCount = 0;
        /**
         * Starts at 0 and only rises through updateWorstAlertStatus, so a status of 0 or below
         * never shows as the worst.
         */
        private byte worstAlertStatus = 0;
        /**
         * -1 means no alert seen yet; any timestamp of 0 or more replaces it, in
         * updateLastAlertInfo or during collation.
         */
        private long lastAlertTimestamp = -1;
        private boolean lastAlertAvailabilityBased = false;


        public AlertEventsSummary(EntityKey appEntityKey)
        {
            this.appEntityKey = appEntityKey;
        }

        /**
         * Writes the entity key's own output, then count, worst_status, last_timestamp and
         * last_is_availability, separated by commas; the enclosing braces come from the holder.
         */
        public void writeJson(Writer output, Context context) throws IOException
        {
            appEntityKey.writeJson(output, context);

            output.write(",");

            output.write(JsonUtil.getJsonNameValuePair("count", alertCount));

            output.write(",");

            output.write(JsonUtil.getJsonNameValuePair("worst_status", worstAlertStatus));

            output.write(",");

            output.write(JsonUtil.getJsonNameValuePair("last_timestamp", lastAlertTimestamp));

            output.write(",");

            output.write(JsonUtil.getJsonNameValuePair("last_is_availability", lastAlertAvailabilityBased));
        }

        public void incrementAlertCount()
        {
            alertCount++;
        }

        public void updateWorstAlertStatus(byte status)
        {
            // The comparison is on signed bytes, so a status counts as worse only when it is
            // numerically larger.
            if (worstAlertStatus < status)
                worstAlertStatus = status;
        }

        public void updateLastAlertInfo(long timestamp, MetricData metricData)
        {
            // An older or equal timestamp changes nothing, so calls may arrive in any order and
            // the latest alert wins; e.g. timestamps 100 then 90 leave the state of 100 in place.
            if (lastAlertTimestamp < timestamp)
            {
                lastAlertTimestamp = timestamp;
                // The flag is true only when the metric equals one of these three metric constants
                // and false for any other metric; metricData must be non-null, but it is examined
                // only when the timestamp is newer.
                if (metricData.equals(MetricData.AVAILABILITY_METRIC) ||
                        metricData.equals(MetricData.HTTP_STATUS_CODE_3XX_4XX_METRIC) ||
                        metricData.equals(MetricData.HTTP_STATUS_CODE_5XX_6XX_METRIC))
                    lastAlertAvailabilityBased = true;
                else
                    lastAlertAvailabilityBased = false;

            }
        }

        /**
         * Sets the flag without touching the timestamp, so the caller must keep the two
         * consistent.
         */
        public void setLastAlertAvailabilityBased(boolean availability)
        {
            lastAlertAvailabilityBased= availability;
        }

        /**
         * The long is boxed on return, so the value is never null and is -1 before any alert.
         */
        public Long getLastAlertTimestamp()
        {
            return lastAlertTimestamp;
        }

    }


}
