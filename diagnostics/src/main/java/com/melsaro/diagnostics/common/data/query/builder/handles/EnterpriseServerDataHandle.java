/*
 * Builds and caches a query string for an enterprise server and derives polling and caching
 * intervals from the handle's granularity. A handle is filled either through setters, by copying a
 * parent handle, or by parsing an existing query string. The first call to getQuery, hashCode or
 * equals runs assembleQuery, which stores the result in query. From then on every setter that
 * calls verifyNotBuilt throws IllegalStateException, so all changes must come before the first
 * build. Subclasses supply the path through buildPath and can run work first through
 * preAssembleQuery. The JUnit-based validators re-parse the built text to check its granularity
 * and probe group.
 */
package com.melsaro.diagnostics.common.data.query.builder.handles;

import com.melsaro.diagnostics.common.annotation.testing.TestingMethod;
import com.melsaro.diagnostics.common.data.graph.IGranularityData;
import com.melsaro.diagnostics.common.data.graph.node.GroupBy;
import com.melsaro.diagnostics.common.data.graph.node.ProbeGroupData;
import com.melsaro.diagnostics.common.data.graph.query.QueryFactory;
import com.melsaro.diagnostics.common.data.graph.query.StringMatcher;
import com.melsaro.diagnostics.common.data.query.builder.DataHandle;
import com.melsaro.diagnostics.common.data.query.builder.DataHandleDerivationStrategy;
import com.melsaro.diagnostics.common.data.query.builder.DataSource;
import com.melsaro.diagnostics.common.data.query.builder.GranularityBasedTimeInterval;
import com.melsaro.diagnostics.common.data.query.builder.InfoChangeListener;
import com.melsaro.diagnostics.common.data.query.builder.SimpleGranularityDataFactory;
import com.melsaro.diagnostics.common.data.query.builder.TimeInterval;
import com.melsaro.diagnostics.common.data.query.builder.filter.FilterSet;
import com.melsaro.diagnostics.common.logging.Loggers;
import com.melsaro.diagnostics.common.util.StringHelper;
import com.melsaro.diagnostics.common.util.TimeDurationConverter;
import com.melsaro.diagnostics.common.util.Version;

import java.text.ParseException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.StringTokenizer;

import junit.framework.Assert;

public abstract class EnterpriseServerDataHandle<DATA_TYPE> extends DataHandle<DATA_TYPE> implements Cloneable
{
    /*
     * The set of characters that are escaped in parameter values of the query.
     */
    protected static final String ESCAPE_CHARS = "[='\"]";

    /**
     * Path segment name for the group-by. It is written by buildGroupBy and searched for when a
     * path is parsed.
     */
    private static final String GROUP_BY_PARAM = "groupby";

    protected static final String PROBE_GROUP_PARAM = "probegroup";

    /**
     * The bracket form that buildGroupBy and buildProbeGroup always write. The parsing constructor
     * and validateForSpecificProbeGroup also accept the equals form below.
     */
    private static final String BRACE_NAME_EQUAL = "[name='";

    private static final String BRACE_EQUALS_NAME = "[equals(name,'";

    private static final String CLOSE_BRACE = "']";

    /**
     * Null until assembleQuery runs. Once it is non-null, the handle counts as built and
     * verifyNotBuilt rejects further changes.
     */
    private String query;

    private String action;

    /**
     * Sent as the encoded server parameter only when it is non-null and non-empty.
     */
    private String localServerId;

    private IGranularityData granularity;

    /**
     * Granularity name text, written escaped as name='...' in the granularity parameter.
     * setGranularity keeps it in step with granularity.
     */
    private String granularityDuration;

    /**
     * Probe group name. It is used during assembly only to replace a probegroup segment that the
     * path already contains.
     */
    private String probeGroup;

    /**
     * Keyed by property name. buildActionParams renders each entry as matchType(key,'value').
     */
    private final Map<String, StringMatcher> actionParams = new HashMap<String, StringMatcher>();

    /**
     * Start and end are kept as trimmed strings. getTimeInterval reads them back with
     * Long.valueOf, so they must hold numeric text.
     */
    private String startTime;

    private String endTime;

    /**
     * Holds the path remainder after parsing. assembleQuery overwrites it with buildPath's result.
     */
    private String path = "";

    private int updateFrequency = -1; // Defines internal cache expiration

    /**
     * A value of -1 means not yet computed. Any other value is returned as is, even after the time
     * range changes.
     */
    private int cacheValidityLength = -1; // Defines external cache expiration

    private GroupBy groupBy;

    /**
     * Set only in development versions, both at construction and at assembly. verifyNotBuilt
     * prints its stack to show where the locked query was built.
     */
    private Throwable builtFrom; // This is for development only

    /**
     * Read by getFilterSet and appendPathParameters. When null, appendPathParameters adds no
     * qualifiers.
     */
    protected FilterSet filterSet;

    /**
     * Appended to the query verbatim, without UTF-8 encoding, between the action and the server
     * parameter.
     */
    private String extraParameters = null;

    protected DataHandleDerivationStrategy derivationStrategy;

    /**
     * The setters run while query is still null, so their verifyNotBuilt checks pass.
     */
    EnterpriseServerDataHandle(GroupBy groupBy, IGranularityData granularity, String action,
            DataSource dataSource)
    {
        super(dataSource);
        setAction(action);
        setGranularity(granularity);
        setGroupBy(groupBy);

        localServerId = null;
        // Called only for its side effect: it computes and caches updateFrequency from the
        // granularity set above.
        getUpdateFrequency();
    }

    /**
     * Copies the parent's granularity and its start and end times unchanged.
     */
    EnterpriseServerDataHandle(EnterpriseServerDataHandle parentHandle)
    {
        this(parentHandle, parentHandle.getGranularity(), parentHandle.getTimeInterval());
    }

    /**
     * Builds an unbuilt handle that inherits the parent's group-by, server, action, action
     * parameters, strategy, probe group and path, but takes the given granularity and interval.
     * Extra parameters, the filter set and the cached frequency and validity values are not
     * copied.
     */
    EnterpriseServerDataHandle(EnterpriseServerDataHandle parentHandle,
                               IGranularityData granularity,
                               TimeInterval timeInterval)
    {
        super(parentHandle.dataSource);
        setGroupBy(parentHandle.getGroupBy());
        localServerId = parentHandle.localServerId;
        setAction(parentHandle.getAction());

        actionParams.putAll(parentHandle.actionParams);
        // setDerivationStrategy rejects null, so the parent must already have a strategy.
        setDerivationStrategy(parentHandle.derivationStrategy);

        setGranularity(granularity);
        // This fills in the start and end times of the granularity
        setTimeInterval(timeInterval);

        // Assigned directly rather than through setProbeGroup, so localServerId keeps the parent's
        // value instead of the probe group's distributed source.
        probeGroup = parentHandle.probeGroup;
        path = parentHandle.getPath();
    }

    /**
     * getDecodedParameter returns an empty string rather than null when a parameter is absent.
     */
    EnterpriseServerDataHandle(String query, DataSource dataSource)
    {
        this(query,
            dataSource,
            getDecodedParameter(query, "action"),
            getDecodedParameter(query, "granularity"));
    }

    /**
     * Every step runs inside one try block. Any exception, including the IllegalArgumentExceptions
     * thrown here, is logged and swallowed, so the handle keeps whatever fields were set before
     * the failure. whatAreWeParsing, startIndex and endIndex exist only to make that log message
     * useful.
     */
    EnterpriseServerDataHandle(String query, DataSource dataSource, String fullActionString,
            String fullGranularityString)
    {
        super(dataSource);
        String whatAreWeParsing = null;
        int startIndex = -1;
        int endIndex = -1;
        try
        {
            // Only a null action string is rejected here. The thrown exception is caught below and
            // logged.
            if (null == fullActionString)
            {
                throw new IllegalArgumentException("No action for: " + query);
            }
            // parse the action so that we get the action name and it's action parameters
            QueryFactory.Param actionArgument = QueryFactory.parseParameter(fullActionString);
            action = actionArgument.name;
            actionParams.putAll(actionArgument.properties);

            if (null != fullGranularityString)
            {
                // parse the granularity string for name, start and end values.
                QueryFactory.Param granularityArgument = QueryFactory.parseParameter(fullGranularityString);
                // Each recognised property is removed from the parsed map. Start and end stay null
                // when absent and, unlike setTimeInterval, are not trimmed.
                StringMatcher matcher = granularityArgument.properties.remove("name");
                if (matcher != null)
                {
                    granularityDuration = matcher.value;
                    granularity =
                        SimpleGranularityDataFactory.createGranularityData(granularityDuration);
                }
                matcher = granularityArgument.properties.remove("start");
                startTime = matcher == null ? null : matcher.value;
                matcher = granularityArgument.properties.remove("end");
                endTime = matcher == null ? null : matcher.value;
            }

            localServerId = getDecodedParameter(query, "server");

            // Now parse the path!
            whatAreWeParsing = "path";
            // Example: for path "/groupby[name='Host']/probegroup[name='X']/cpu", the name form is
            // found at 1, so startIndex is 1+7+7=15. The closing quote is at 19, giving groupBy
            // "Host". The next slash is at 21, so path becomes "probegroup[name='X']/cpu".
            path = getDecodedParameter(query, "path");
            // Now parse some things from the path, for now we only care about the groupby.
            if (path != null && path.length() > 0)
            {
                // The bracket form is chosen only when it occurs after position 0. Otherwise the
                // offsets of the equals form are used.
                whatAreWeParsing = "groupby";
                // the groupby name is given either as [name='...'] or as [equals(name,'...')].
                startIndex =
                    path.indexOf(GROUP_BY_PARAM + BRACE_NAME_EQUAL) > 0 ? path.indexOf(GROUP_BY_PARAM
                        + BRACE_NAME_EQUAL)
                        + GROUP_BY_PARAM.length()
                        + BRACE_NAME_EQUAL.length() : path.indexOf(GROUP_BY_PARAM + BRACE_EQUALS_NAME)
                        + GROUP_BY_PARAM.length() + BRACE_EQUALS_NAME.length();

                if (startIndex < 0)
                {
                    throw new IllegalArgumentException("Unable to parse groupby from " + path);
                }
                endIndex = path.indexOf("'", startIndex);
                groupBy = GroupBy.createGroupBy(path.substring(startIndex, endIndex));

                // now cut the groupby out of the path.
                whatAreWeParsing = "path";
                // When no slash follows the group-by, indexOf gives -1, startIndex becomes 0 and
                // the path is left unchanged.
                startIndex = path.indexOf("/", endIndex) + 1;
                if (startIndex > 0)
                {
                    // if the path we got contained more than just groupby, then chop up to the next
                    // /.
                    path = path.substring(startIndex);
                }
            }

        }
        catch (Exception e)
        {

            Loggers.USER_INTERFACE.severe("Unable to parse data handle: '"
                + StringHelper.decodeUtf8(query) + "' while parsing " + whatAreWeParsing
                + "; start = " + startIndex + "; end = " + endIndex, e);
        }

        // In development versions, records the construction stack. assembleQuery replaces it with
        // the build stack.
        if (Version.isDevelopmentVersion())
        {
            builtFrom = new Throwable();
        }
    }

    /**
     * Returns a read-only view. addActionParams is the only way to add entries after construction.
     */
    public Map<String, StringMatcher> getActionParams()
    {
        return Collections.unmodifiableMap(actionParams);
    }
    
    public void setDerivationStrategy(DataHandleDerivationStrategy strategy)
    {
        if (null == strategy)
        {
            throw new IllegalArgumentException();
        }
        this.derivationStrategy = strategy;
    }

    public DataHandleDerivationStrategy getDerivationStrategy()
    {
        return derivationStrategy;
    }

    /**
     * Wraps CloneNotSupportedException in an IllegalStateException, so callers never handle a
     * checked exception.
     */
    @Override
    public Object clone()
    {
        try
        {
            return super.clone();
        }
        catch (CloneNotSupportedException e)
        {
            // If we couldn't support simple cloning, then
            // clearly our data handle needs to change.
            throw new IllegalStateException(e.toString());
        }
    }

    /**
     * Fetch the decoded parmeter value from query. If parameter is not found, return
     * an empty string.
     * 
     * @param query
     *            The string to parse for parmeter value
     * @param parameter
     *            The parameter name whose value you want to fetch.
     */
    private static String getDecodedParameter(String query, String parameter)
    {
        // Matches the first occurrence of the text parameter+"=" anywhere in the query. Example:
        // in "granularity=G&action=foo&path=p", asking for "action" finds "action=", stops at the
        // next '&' and returns the decoded "foo". A parameter with no later '&' runs to the end of
        // the string.
        String fullParameter = parameter + "=";
        int startIndex = query.indexOf(fullParameter);

        // If you found the parameter...
        if (-1 != startIndex)
        {
            // Set start at the end of the parameter
            startIndex += fullParameter.length();
            // Set end at the beginning of the next parameter, or the end of the string
            int endIndex = query.indexOf("&", startIndex);

            // If we're not at the end of the string...
            if (-1 != endIndex)
            {
                // Clip it!
                return StringHelper.decodeUtf8(query.substring(startIndex, endIndex));
            }
            else
            {
                // Return to end of parameter to the end of the string.
                return StringHelper.decodeUtf8(query.substring(startIndex));
            }
        }
        else
        {
            // Return an empty string if we can't find it.
            return "";
        }
    }

    public FilterSet getFilterSet()
    {
        return filterSet;
    }

    /**
     * The first call builds and caches the query, which locks the handle against the guarded
     * setters.
     */
    public String getQuery()
    {
        if (null == query)
        {
            assembleQuery();
        }

        return query;
    }

    /**
     * Wraps the query in a CDATA section so that it can be embedded in XML unescaped.
     */
    public String getXMLSafeQuery()
    {
        String xmlQuery = "<![CDATA[" + getQuery() + "]]>";
        return xmlQuery;
    }

    /**
     * Forces assembly, so placing a handle in a hash-based collection also locks it.
     */
    public int hashCode()
    {
        getQuery(); // Get ourselves built up.
        return query.hashCode();
    }

    /**
     * Equality depends only on the assembled query text, and comparing builds both handles.
     */
    public boolean equals(Object obj)
    {
        if (this == obj)
        {
            return true;
        }
        if (!(obj instanceof EnterpriseServerDataHandle))
        {
            return false;
        }

        EnterpriseServerDataHandle dataHandle = (EnterpriseServerDataHandle) obj;

        if (!getQuery().equals(dataHandle.getQuery()))
        {
            return false;
        }

        return true;
    }

    /**
     * Before assembly it prints the fields without building, so calling toString does not lock the
     * handle. After assembly it prints the quoted query, decoded only in development versions.
     */
    public String toString()
    {
        String desc = null;

        if (null == query)
        {
            desc =
                "EnterpriseServerDataHandle{groupBy=" + groupBy + ", action='" + getAction()
                    + '\'' + ", actionParams='" + actionParams + '\'' + ", granularity="
                    + granularity + ", granularityDuration='" + granularityDuration + '\''
                    + ", startTime='" + startTime + '\'' + ", endTime='" + endTime + '\''
                    + ", filterSet=" + filterSet + ", localServerId='" + localServerId + '\''
                    + ", path='" + path + '\'' + ", probeGroup='" + probeGroup + '\''
                    + ", cacheValidityLength=" + cacheValidityLength + ", updateFrequency="
                    + updateFrequency + '}';
        }
        else
        {
            desc = "'";

            if (Version.isDevelopmentVersion())
            {
                desc += StringHelper.decodeUtf8(getQuery());
            }
            else
            {
                desc += query;
            }
            desc += "'";
        }
        return desc;
    }

    /**
     * Returns seconds. A positive cached value wins. Otherwise the granularity mapping is tried,
     * for example "1M" gives 21600. If that fails, a non-blank duration of at most one hour sets
     * 5000 ms, and a blank or null duration also sets 5000 ms. Those values are then divided to 5
     * s. A duration over an hour leaves updateFrequency at -1, which integer division turns into
     * 0, so the next call computes it again.
     */
    public int getUpdateFrequency()
    {
        if (updateFrequency > 0) // You've set it, or you've already asked.
        {
            return updateFrequency;
        }

        if (null != granularity)
        {
            updateFrequency = getUpdateFrequencyFromGranularity(granularity);

            if (updateFrequency > 0)
            {
                return updateFrequency;
            }
        }
        if (null != granularityDuration
            && 0 != granularityDuration.trim().length())
        {
            // Try to parse out the duration
            long duration = getGranularityDuration(granularityDuration);

            if (duration > 0 && duration <= 3600000) // Between zero and an
                                                     // hour.
            {
                updateFrequency = 5000; // 5 seconds, in millis
            }
        }
        else
        {
            // No duration given: default to 5 seconds.
            updateFrequency = 5000;
        }

        updateFrequency /= 1000; // Convert it to seconds.

        return updateFrequency;
    }

    /**
     * Cached after the first computation. When both start and end are non-empty, the range is
     * treated as historical and cached indefinitely. Otherwise the value is four times the update
     * frequency scaled by getUpdateFrequencyMultiplyer. For example, 5 s with a multiplier of 1.0
     * gives 20.
     */
    public int getCacheValidityLength()
    {
        if (-1 != cacheValidityLength)
        {
            return cacheValidityLength;
        }

        if (startTime != null && startTime.length() > 0 && endTime != null
            && endTime.length() > 0)
        {
            // no polling on historical data timeframes so cache until forever.
            cacheValidityLength = Integer.MAX_VALUE;
        }
        else
        {
            // the cache frequency should be 4X our polling frequency for "live" data
            int updates = (int) (getUpdateFrequency() * getUpdateFrequencyMultiplyer());
            cacheValidityLength = 4 * updates;
        }
        return cacheValidityLength;
    }

    /**
     * Not guarded by verifyNotBuilt. Entries added after the build do not change the cached query.
     */
    public void addActionParams(Map<String, StringMatcher> otherActionParams)
    {
        actionParams.putAll(otherActionParams);
    }

    /**
     * Produces name='D',start='S',end='E', leaving out start and end when they are empty. Only the
     * name is escaped. When granularity is null it returns an empty string, and the query then
     * carries an empty bracket pair.
     */
    protected String buildGranularityParameter()
    {
        StringBuffer params = new StringBuffer();
        if (null != granularity)
        {
            params.append("name").append("='");
            params.append(StringHelper.escape(granularityDuration, ESCAPE_CHARS)).append('\'');

            if (startTime != null && startTime.length() > 0)
            {
                params.append(',').append("start").append(
                    "='").append(startTime).append('\'');
            }

            if (endTime != null && endTime.length() > 0)
            {
                params.append(',').append("end").append(
                    "='").append(endTime).append('\'');
            }
        }
        return params.toString();
    }

    /**
     * Returns seconds, or -1 when nothing applies. A name containing "M" is checked before "Y".
     * Its numeric prefix decides 6 hours for at most one month and 24 hours for more, so "3M"
     * gives 86400. A non-numeric prefix throws IllegalArgumentException. Any other name is
     * converted to milliseconds and bucketed. For example, 600000 ms falls under 1200000 and
     * yields 15000 ms, which is 15 s.
     */
    protected int getUpdateFrequencyFromGranularity(IGranularityData queryGranularity)
    {
        if (null == queryGranularity)
        {
            return -1; // No granularity given.
        }

        // Month(s) and year(s) are mapped specially rather than by their time duration.
        // We use 6 hours for up to one month and 24 hours for more months or for year(s).
        String granularityName = queryGranularity.getName();
        if (granularityName != null)
        {
            int monthIndex = granularityName.indexOf("M");
            int yearIndex = granularityName.indexOf("Y");

            if (monthIndex >= 0)
            {
                // it's month(s) based the granularity so grab how many months
                String numMonths = granularityName.substring(0, monthIndex);
                double months;
                try
                {
                    months = Double.parseDouble(numMonths);
                }
                catch (NumberFormatException nfe)
                {
                    throw new IllegalArgumentException("Malformed graunularity value ["
                            + granularityName + "]");
                }

                if (months <= 1)
                {
                    return (60 * 60 * 6); // six hours as default update frequency
                }
                else
                {
                    return (60 * 60 * 24); // twenty-four hours as default update frequency
                }
            }
            else if (yearIndex >= 0)
            {
                return (60 * 60 * 24); // twenty-four hours as default update frequency
            }
        }
        long duration = getGranularityDuration(granularityName);
        int recommendedUpdateFrequency;
        if (-1 == duration)
        {
            return -1;
        }
        else if (duration <= 300000)
        {
            // If you're asking for less than five minutes, poll frequently
            recommendedUpdateFrequency = 5000; // Every 5 seconds
        }
        else if (duration <= 1200000)
        {
            // You're asking for less than 20 minutes, so poll more frequently. Every 15
            // seconds.
            recommendedUpdateFrequency = 15000;
        }
        else if (duration <= 3600000)
        {
            // Less than an hour, we'll check for new data every minute.
            recommendedUpdateFrequency = 60000;
        }
        else if (duration <= 21600000)
        {
            // Less than six hours: update every 8 minutes.
            recommendedUpdateFrequency = 480000;
        }
        else if (duration <= 86400000) // One day
        {
            // You're asking for less than one day, so slow down.
            recommendedUpdateFrequency = 660000;
        }
        else if (duration == Long.MAX_VALUE)
        {
            // Long.MAX_VALUE is checked only after the one-day bucket, which it always exceeds, so
            // this branch is reachable.
            recommendedUpdateFrequency = 5000; // This is -- from X to present.
        }
        else
        {
            // You're asking for a longer interval: slow down polling and cache
            recommendedUpdateFrequency = 1740000;
        }

        recommendedUpdateFrequency /= 1000; // convert to seconds.
        return recommendedUpdateFrequency;
    }

    /**
     * Get time duration in milliseconds. Return -1 if duration not parsable
     * 
     * @param value
     */
    private long getGranularityDuration(String value)
    {
        try
        {
            return TimeDurationConverter.getTimeInLongMillis(value);
        }
        catch (ParseException ex)
        {
            Loggers.USER_INTERFACE.warning("Invalid granularity duration: " + value, ex);
            return -1;
        }
    }

    /**
     * Example: a key "host" whose matcher type is T and value is v renders as T(host,'v'). Entries
     * are comma-joined in HashMap iteration order, and values are not escaped. It returns null
     * rather than an empty string when there are no parameters, so assembleQuery can leave out the
     * brackets.
     */
    protected String buildActionParams()
    {
        StringBuffer buf = null;
        for (Map.Entry<String, StringMatcher> propEntry : actionParams.entrySet())
        {
            if (null == buf)
            {
                buf = new StringBuffer();
            }
            else
            {
                buf.append(",");
            }
            StringMatcher matcher = propEntry.getValue();
            buf.append(matcher.getMatchType().name());
            buf.append("("); //$NON-NLS-1$
            buf.append(propEntry.getKey());
            buf.append(",'"); //$NON-NLS-1$
            buf.append(matcher.value);
            buf.append("')"); //$NON-NLS-1$
        }
        return null == buf ? null : buf.toString();
    }

    /**
     * The result replaces path during assembly. A null result leaves out the path parameter
     * entirely.
     */
    protected abstract String buildPath();

    /**
     * Always writes the bracket form and requires a non-null groupBy. Its result is never null, so
     * the null check in assembleQuery matters only for overrides.
     */
    protected String buildGroupBy()
    {
        String groupByParam =
            GROUP_BY_PARAM + BRACE_NAME_EQUAL
                + StringHelper.escape(getGroupBy().getDisplayName(), ESCAPE_CHARS) + CLOSE_BRACE;
        return groupByParam;
    }

    /**
     * Requires a non-null probeGroup. An empty name yields the bare "probegroup" segment, although
     * assembleQuery calls this only for non-empty names.
     */
    protected String buildProbeGroup()
    {
        StringBuffer probeGroupParam = new StringBuffer(PROBE_GROUP_PARAM);

        if (probeGroup.length() > 0)
        {
            probeGroupParam.append(BRACE_NAME_EQUAL);
            probeGroupParam.append(StringHelper.escape(probeGroup, ESCAPE_CHARS));
            probeGroupParam.append(CLOSE_BRACE);
        }

        return probeGroupParam.toString();
    }

    /**
     * @return Returns the action.
     */
    protected String getAction()
    {
        return action;
    }

    /**
     * Sets the action on the data handle.
     * 
     */
    public void setAction(String action)
    {

        verifyNotBuilt("action"); //$NON-NLS-1$
        this.action = action;
    }

    public IGranularityData getGranularity()
    {
        return granularity;
    }

    /**
     * Does not reset the cached update frequency or cache validity. Those keep values derived from
     * the previous granularity.
     */
    public void setGranularity(IGranularityData granularity)
    {
        verifyNotBuilt("granularity");
        this.granularity = granularity;

        if (null != granularity)
        {
            granularityDuration = granularity.getName();
        }
        else
        {
            granularityDuration = null;
        }

    }

    /**
     * A null argument clears both the granularity and the start and end times.
     */
    public void setTimeRange(GranularityBasedTimeInterval granularityBasedTimeInterval)
    {
        final IGranularityData granularity;
        final TimeInterval timeInterval;
        if (null == granularityBasedTimeInterval)
        {
            granularity = null;
            timeInterval = null;
        }
        else
        {
            granularity = granularityBasedTimeInterval.getGranularity();
            timeInterval = granularityBasedTimeInterval.getInterval();
        }
        setGranularity(granularity);
        setTimeInterval(timeInterval);
    }

    /**
     * Guarded, and also takes the server id from the probe group's distributed source. Null clears
     * both fields.
     */
    public void setProbeGroup(ProbeGroupData probeGroup)
    {
        verifyNotBuilt(PROBE_GROUP_PARAM);
        if (null != probeGroup)
        {
            this.probeGroup = probeGroup.getName();
            localServerId = probeGroup.getDistributedSource();
        }
        else
        {
            this.probeGroup = null;
            localServerId = null;
        }
    }

    /**
     * Not guarded by verifyNotBuilt. After the build it changes the fields but not the cached
     * query.
     */
    public void setProbeGroup(String probeGroupName, String serverName)
    {
        this.probeGroup = probeGroupName;
        this.localServerId = serverName;
    }

    /**
     * @return the time interval from the start and end times, or null if there is no start time.
     */
    public TimeInterval getTimeInterval()
    {
        // Long.valueOf throws NumberFormatException for non-numeric text. An end time without a
        // start time is ignored and yields null.
        if (startTime != null)
        {
            long startTimeLong = Long.valueOf(startTime);

            if (endTime != null)
            {
                long endTimeLong = Long.valueOf(endTime);

                return new TimeInterval(startTimeLong, endTimeLong);
            }
            else
            {
                throw new IllegalStateException("Start time provided with no end time.");
            }

        }
        return null;
    }

    /**
     * A time of -1 in the interval means unset and is stored as null.
     */
    public void setTimeInterval(TimeInterval timeInterval)
    {
        final String startTimeString;
        final String endTimeString;

        if (null != timeInterval)
        {
            startTimeString =
                timeInterval.getStartTime() != -1L ? String
                    .valueOf(timeInterval.getStartTime())
                    : null;
            endTimeString =
                timeInterval.getEndTime() != -1L ? String
                    .valueOf(timeInterval.getEndTime()) : null;
        }
        else
        {
            startTimeString = null;
            endTimeString = null;
        }
        setStartTime(startTimeString);
        setEndTime(endTimeString);
    }

    private void setEndTime(String endTime)
    {
        this.endTime = endTime;

        if (null != this.endTime)
        {
            this.endTime = this.endTime.trim();
        }
    }

    private void setStartTime(String startTime)
    {
        this.startTime = startTime;

        if (null != this.startTime)
        {
            this.startTime = this.startTime.trim();
        }

    }

    /**
     * Only the start time decides, even though getCacheValidityLength requires both start and end.
     */
    public boolean hasTimeRange()
    {
        return startTime != null;
    }

    /**
     * @return Returns the groupBy.
     */
    public GroupBy getGroupBy()
    {
        return groupBy;
    }

    /**
     * @param groupBy
     *            The groupBy to set.
     */
    protected void setGroupBy(GroupBy groupBy)
    {
        verifyNotBuilt("groupBy "); //$NON-NLS-1$
        this.groupBy = groupBy;
    }

    public void setLocalServerId(String localServerId)
    {
        verifyNotBuilt("localServerId "); //$NON-NLS-1$
        this.localServerId = localServerId;
    }

    /**
     * @return Returns the local name of the server.
     */
    public String getLocalServerId()
    {
        return localServerId;
    }

    /**
     * @return Returns the path.
     */
    protected String getPath()
    {
        return path;
    }

    /**
     * The result has the form
     * /query/?granularity=[...]&action=A[...][&extra][&server=id][&path=...]. The bracketed parts,
     * server and path are UTF-8 encoded, while the action name and the extra parameters are not.
     * query is assigned last, so guarded setters still work inside preAssembleQuery and buildPath.
     */
    private void assembleQuery()
    {
        preAssembleQuery();

        if (Version.isDevelopmentVersion())
        {
            builtFrom = new Throwable();
        }

        StringBuffer actionParam = new StringBuffer("action");
        actionParam.append("=");
        actionParam.append(getAction());

        final String actionParams = buildActionParams();
        if (null != actionParams)
        {
            String encoded = StringHelper.encodeUtf8("[" + actionParams + "]");
            actionParam.append(encoded);
        }

        StringBuffer prequery = new StringBuffer("/query/?");

        String granularityParam = buildGranularityParameter();

        prequery.append("granularity").append(
            '=');
        prequery.append(StringHelper.encodeUtf8("[" + granularityParam + "]"));
        prequery.append('&').append(actionParam);

        String extraParams = getExtraParams();
        if (null != extraParams)
        {
            prequery.append('&').append(extraParams);
        }

        if (localServerId != null && localServerId.length() > 0)
        {
            prequery.append("&");
            prequery.append("server");
            prequery.append("="); //$NON-NLS-1$
            prequery.append(StringHelper.encodeUtf8(localServerId));
        }

        // This allows subclasses to override the path -- which is dangerous.
        path = buildPath();
        StringBuffer query = new StringBuffer();

        // The path value is "/", then the group-by segment and "/", then the path, all encoded
        // together as one value.
        if (path != null)
        {
            prequery.append("&");
            prequery.append("path");
            prequery.append("="); //$NON-NLS-1$
            query.append("/");
            String groupByParam = buildGroupBy();

            if (null != groupByParam)
            {
                query.append(groupByParam);
                query.append("/");
            }

            if (probeGroup != null && probeGroup.length() > 0)
            {
                String probeGroupParam = buildProbeGroup();
                // Only a probegroup segment already present in the path is replaced. If there is
                // none, the probe group name is not added. Example: path
                // "probegroup[name='A']/cpu" with probeGroup "B" finds the segment at 0, ends it
                // at the slash at index 20, and becomes "probegroup[name='B']/cpu".
                if (path.indexOf(PROBE_GROUP_PARAM) >= 0)
                {
                    // Extract out the other probe group info.
                    // Use probe group from passed in probe group.

                    // Let's try to remove whatever's there.
                    int startIndex = path.indexOf(PROBE_GROUP_PARAM);
                    String probeGroupSubString = path.substring(startIndex);
                    int slashIndex = probeGroupSubString.indexOf("/");
                    int endIndex = -1 == slashIndex ? -1 : startIndex + slashIndex;

                    StringBuffer probeGroupQueryString;
                    if (-1 != endIndex)
                    {
                        probeGroupQueryString =
                            new StringBuffer(path.substring(startIndex, endIndex));
                    }
                    else
                    {
                        probeGroupQueryString = new StringBuffer(path.substring(startIndex));
                    }
                    // Searching again for the extracted segment finds its first occurrence, which
                    // is the same position found above.
                    startIndex = path.indexOf(probeGroupQueryString.toString());
                    endIndex = startIndex + probeGroupQueryString.toString().length();

                    String tmp = path.substring(0, startIndex);
                    path = tmp + probeGroupParam + path.substring(endIndex);
                }
            }

            query.append(path);
        }

        // The local query buffer is replaced by the complete prequery buffer, which now ends with
        // the encoded path.
        query = prequery.append(StringHelper.encodeUtf8(query.toString()));

        this.query = query.toString();
    }

    protected String getExtraParams()
    {
        return extraParameters;
    }

    public void setExtraParams(String params)
    {
        this.extraParameters = params;
    }

    /**
     * Runs before builtFrom is recorded and before anything is assembled, while setters are still
     * allowed.
     */
    protected void preAssembleQuery()
    {
        // Override should you wish to
    }

    /**
     * Every guarded setter calls this. In development versions it also prints the stack recorded
     * at build time before throwing.
     */
    private void verifyNotBuilt(String tryingToChange)
    {
        if (null != query)
        {
            String message =
                "Cannot change the " + tryingToChange + " on a query that is already built!";

            if (Version.isDevelopmentVersion())
            {
                System.err.println(message);
                System.err.println("Originally built from: ");
                builtFrom.printStackTrace();
            }

            throw new IllegalStateException(message);
        }
    }

    /**
     * Appends the filter set's qualifiers to the caller's buffer and does nothing when there is no
     * filter set.
     */
    protected void appendPathParameters(StringBuffer path)
    {
        if (filterSet != null)
        {
            filterSet.getQualifers(path);
        }
    }

    /**
     * Builds the query first, then checks the text toString returns. A null expectation skips its
     * check, and the display name "All" is delegated to the abstract subclass check.
     */
    @TestingMethod
    public void validateDataHandleQuery(IGranularityData expectedGranularity,
                                        long expectedStart,
                                        long expectedEnd,
                                        ProbeGroupData expectedProbeGroup)
    {
        getQuery();

        String queryString = toString();

        if (null != expectedGranularity)
        {
            // Look for start, end, and duration.
            validateTimeRange(queryString, expectedGranularity, expectedStart, expectedEnd);
        }

        if (null != expectedProbeGroup)
        {
            if ("All".equals(expectedProbeGroup.getDisplayName()))
            {
                validateForAllProbeGroups(queryString);
            }
            else
            {
                validateForSpecificProbeGroup(queryString, expectedProbeGroup.getDisplayName());
            }
        }
    }

    /**
     * Reads the text between "granularity=[" and the next "]". It splits that text on commas into
     * key='value' tokens, so a value containing a comma would split. Example:
     * "name='D',start='100'" yields {name=D, start=100}. Granularities are compared by duration
     * rather than by name. A start or end expectation of -1 skips that comparison.
     */
    @TestingMethod
    private void validateTimeRange(String queryString,
                                   IGranularityData expectedGranularity,
                                   long expectedStart,
                                   long expectedEnd)
    {
        /*
         * 1) look for granularity=[
         * 2) loop over the parameters looking for name, start and end
         */

        int granularityStringIndex = queryString.indexOf("granularity=[");

        Assert.assertTrue("Should have had an granularity! Query is: " + queryString,
            -1 != granularityStringIndex);
        granularityStringIndex += "granularity=[".length();
        int endIndex = queryString.indexOf("]", granularityStringIndex);
        Assert.assertTrue("Granularity parameter is not terminated! Query is: " + queryString,
            -1 != endIndex);

        String actualGranularityString = queryString.substring(granularityStringIndex, endIndex);
        // ok, just assume that all we get in here is a pair of k,v tuples, where v is between '
        // with a possible , after it.

        Map<String, String> paramMap = new HashMap<String, String>();

        StringTokenizer st = new StringTokenizer(actualGranularityString, ",");

        while (st.hasMoreTokens())
        {
            String token = st.nextToken();

            // Get the kv-pair
            int equalsIdx = token.indexOf('=');
            Assert.assertTrue("Missing equals sign in token " + token, equalsIdx != -1);

            // Requires at least a quote and one more character after '=', so that charAt and the
            // substring below stay in range.
            Assert.assertTrue("Invalid token: " + token, token.length() >= (3 + equalsIdx));
            Assert.assertEquals("Invalid token: " + token, token.charAt(1 + equalsIdx), '\'');
            int lastQuoteIdx = token.lastIndexOf('\'');
            Assert.assertTrue("Invalid token: " + token, lastQuoteIdx >= (2 + equalsIdx));

            String paramName = token.substring(0, equalsIdx);
            String paramValue = token.substring(2 + equalsIdx, lastQuoteIdx);

            paramMap.put(paramName, paramValue);
        }

        String actualDurationString = paramMap.get("name");

        Assert.assertNotNull("Missing 'name' parameter in granularity string: "
            + actualGranularityString, actualDurationString);

        Assert.assertTrue("'name' parameter in granularity string is empty!",
            0 != actualGranularityString.trim().length());

        IGranularityData actualGranularity =
            SimpleGranularityDataFactory.createGranularityData(actualDurationString);

        Assert.assertEquals("Actual string: " + actualGranularityString + "; Expected: "
            + expectedGranularity.toString(),
            expectedGranularity.getDuration(),
            actualGranularity.getDuration());

        if (-1L != expectedStart)
        {
            String actualStartString = paramMap.get("start");
            Assert.assertNotNull("Missing 'start' parameter in granularity string: "
                + actualGranularityString, actualStartString);

            long actualStart = Long.parseLong(actualStartString);

            Assert.assertEquals("Unexpected 'start' value in granularity string: "
                + actualGranularityString, expectedStart, actualStart);
        }

        if (-1L != expectedEnd)
        {
            String actualEndString = paramMap.get("end");
            Assert.assertNotNull("Missing 'end' parameter in granularity string: "
                + actualGranularityString, actualEndString);

            long actualEnd = Long.parseLong(actualEndString);

            Assert.assertEquals("Unexpected 'end' value in granularity string: "
                + actualGranularityString, expectedEnd, actualEnd);
        }
    }

    /**
     * Subclasses must implement the validation of this statement if it only makes
     * sense for them.
     * @param queryString
     */
    @TestingMethod
    protected abstract void validateForAllProbeGroups(String queryString);

    /**
     * Accepts either bracket form. The name must be preceded by "/probegroup" and followed
     * immediately by a quote.
     */
    @TestingMethod
    protected void validateForSpecificProbeGroup(String queryString, String expectedProbeGroupName)
    {
        int index =
            queryString.indexOf("/" + PROBE_GROUP_PARAM + BRACE_EQUALS_NAME
                + expectedProbeGroupName + "'");

        if (-1 == index)
        {
            index =
                queryString.indexOf("/" + PROBE_GROUP_PARAM + BRACE_NAME_EQUAL + expectedProbeGroupName
                    + "'");
        }

        Assert.assertTrue("Expected to have a probegroup name of " + expectedProbeGroupName
            + " in the data handle. Query is: " + queryString, -1 != index);
    }

    /**
     * Listeners are registered on the shared data source, not on this handle.
     */
    public void addListener(InfoChangeListener listener)
    {
        dataSource.addListener(listener);
    }

    public void removeListener(InfoChangeListener listener)
    {
        dataSource.removeListener(listener);
    }
}
