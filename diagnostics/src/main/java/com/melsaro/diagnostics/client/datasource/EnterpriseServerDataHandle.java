package com.melsaro.diagnostics.client.datasource;

import com.melsaro.diagnostics.client.datasource.builder.Filter;
import com.melsaro.diagnostics.client.datasource.builder.FilterSet;
import com.melsaro.diagnostics.client.testing.TestingMethod;
import com.melsaro.diagnostics.client.util.ClientStringUtil;
import com.melsaro.diagnostics.common.data.graph.IGranularityData;
import com.melsaro.diagnostics.common.data.graph.node.GranularityData;
import com.melsaro.diagnostics.common.data.graph.node.GroupBy;
import com.melsaro.diagnostics.common.data.graph.node.ProbeGroupData;
import com.melsaro.diagnostics.common.data.graph.query.QueryFactory;
import com.melsaro.diagnostics.common.data.graph.query.StringMatcher;
import com.melsaro.diagnostics.common.logging.Loggers;
import com.melsaro.diagnostics.common.util.StringHelper;
import com.melsaro.diagnostics.common.util.TimeDurationConverter;
import com.melsaro.diagnostics.common.util.Version;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import junit.framework.Assert;

/**
 * Presents an interface that enables clients to configure data queries
 * prior to sending them to the enterprise server.
 *
 * @param <DATA_TYPE>
 */
public abstract class EnterpriseServerDataHandle<DATA_TYPE> extends DataHandle<DATA_TYPE>
{
    /**
     * Regex character class of the characters escaped inside quoted values: '=', single and double
     * quote.
     */
    protected static final String ESCAPE_CHARS = "[='\"]";                        //$NON-NLS-1$
    protected static final String UTF8_ENCODING_FORMAT = "UTF-8";                 //$NON-NLS-1$

    ///////////////////////////////////////////////////////////////////////////
    // Fields
    ///////////////////////////////////////////////////////////////////////////

    // query related
    private String query;
    private String action;
    private String localServerId;
    private IGranularityData granularity;
    private String probeGroup;

    private String granularityDuration;
    /**
     * Comma-joined list such as a='1',b='2'; see addOtherActionParams.
     */
    private String otherActionParams;   //anything other than the time range; not automatically set, but appended onto the result of buildActionParams
    private String startTime;
    private String endTime;
    private String path;    // doesn't include probegroup

    //not included in query or used to build query
    private int updateFrequency=-1;
    /**
     * -1 means not yet computed; getCacheValidityLength fills it lazily.
     */
    private int cacheValidityLength=-1;
    private GroupBy groupBy;

    // diagnostics
    protected DataSource dataSource;
    private Throwable builtFrom;
    protected FilterSet filterSet;

    // query string parsing constants
    private static final String GROUP_BY_PARAM = "groupby[name=";   //$NON-NLS-1$
    protected static final String PROBE_GROUP_PARAM = "probegroup"; //$NON-NLS-1$
    private static final String PROBE_GROUP_OPEN_BRACE = "[name='"; //$NON-NLS-1$
    private static final String PROBE_GROUP_CLOSE_BRACE = "']";     //$NON-NLS-1$

    ///////////////////////////////////////////////////////////////////////////
    // Initialization
    ///////////////////////////////////////////////////////////////////////////

    /*
     * this query builder can only support one group by at a time
     */
    EnterpriseServerDataHandle(GroupBy groupBy, IGranularityData granularity, String action)
    {
        setAction(action);
        setGranularity(granularity);
        setGroupBy(groupBy);
        path = ""; //$NON-NLS-1$
        localServerId = null;
        getUpdateFrequency();
    }

    EnterpriseServerDataHandle(EnterpriseServerDataHandle parentHandle)
    {
        setAction(parentHandle.getAction());
        setGranularity(parentHandle.getGranularity());
        setGroupBy(parentHandle.getGroupBy());
        localServerId = parentHandle.localServerId;
        path = parentHandle.getPath();
        otherActionParams = parentHandle.getOtherActionParams();
    }

    /**
     * Rebuilds a handle from a query made by assembleQuery. Any parse failure is logged, not
     * thrown, leaving the fields read so far set and the rest null.
     */
    EnterpriseServerDataHandle(String query)
    {
        // parse the handle's settings back out of an already built query string
        String whatAreWeParsing = null;
        int startIndex = -1;
        int endIndex = -1;
        try
        {
            // action
            String fullActionString = getDecodedParameter(query, "action");       //$NON-NLS-1$
            if (null != fullActionString)
            {
                QueryFactory.Param actionArgument = QueryFactory.parseParameter(fullActionString);
                // For "name[prop='v',...]" the part before the bracket becomes the action.
                action = actionArgument.name;

                // all other action parameters
                for (Map.Entry entry : (Set<Map.Entry>)(Set)actionArgument.properties.entrySet())
                {
                    String property = (String)entry.getKey();
                    String value = ((StringMatcher)entry.getValue()).value;
                    addOtherActionParams(new StringBuffer().append(property)
                                                           .append('=')
                                                           .append('\'')
                                                           .append(value)
                                                           .append('\'')
                                                           .toString());
                }
            }

            // granularity, start and end come from the granularity parameter
            String fullGranularityString = getDecodedParameter(query, "granularity"); //$NON-NLS-1$
            if (null != fullGranularityString)
            {
                QueryFactory.Param granularityArgument =
                        QueryFactory.parseParameter("granularity" + fullGranularityString); //$NON-NLS-1$

                // granularity
                StringMatcher matcher = granularityArgument.properties.remove("name");//$NON-NLS-1$
                granularityDuration = (matcher == null) ? null : matcher.value;

                // start time
                matcher = granularityArgument.properties.remove("start");//$NON-NLS-1$
                startTime = (matcher == null) ? null : matcher.value;

                // end time
                matcher = granularityArgument.properties.remove("end");//$NON-NLS-1$
                endTime = (matcher == null) ? null : matcher.value;
            }

            // server
            localServerId = getDecodedParameter(query, "server");          //$NON-NLS-1$

            // path
            whatAreWeParsing = "path";
            path = getDecodedParameter(query, "path");
            // group by
            whatAreWeParsing = GROUP_BY_PARAM;
            // Adding length()+1 skips "groupby[name=" and its opening quote. If no groupby is
            // present indexOf gives -1 and the index becomes wrong without an error.
            startIndex = path.indexOf(GROUP_BY_PARAM) + GROUP_BY_PARAM.length() + 1;//  ++ accounts for '
            endIndex = path.indexOf("'", startIndex);                                   //$NON-NLS-1$
            groupBy = GroupBy.createGroupBy(path.substring(startIndex, endIndex));

            // probe group
            whatAreWeParsing = "path";
            // This value is not used afterwards.
            startIndex = path.indexOf("/", endIndex);                                             //$NON-NLS-1$
            // don't load the probegroup afterwards

            // finish up by setting the path
            path = path.substring(endIndex + 3);                                  // ended at the ' at name=', so 3: '/'
        }
        catch (Exception e)
        {
            // parsing failures are logged rather than thrown
            Loggers.USER_INTERFACE.severe("Unable to parse data handle: '" + decode(query) //$NON-NLS-1$
                                                  + "' while parsing " + whatAreWeParsing   //$NON-NLS-1$
                                                  + "; start == " + startIndex               //$NON-NLS-1$
                                                  + "; end == " + endIndex, e);             //$NON-NLS-1$
        }

        // set the build waypoint
        if (Version.isDevelopmentVersion())
        {
            // Records where the handle was created so verifyNotBuilt can print it in development
            // builds.
            builtFrom = new Throwable();
        }
    }

    //////////////////////////////////////////////////////////////////////////
    // Properties
    ///////////////////////////////////////////////////////////////////////////

    private String decode(String query)
    {
        try
        {
            return URLDecoder.decode(query, UTF8_ENCODING_FORMAT);
        }
        catch (UnsupportedEncodingException e)
        {
            // use what we have
        }
        return query;
    }

    /**
     * Finds "param=" by plain substring search, so "path=" would also match inside "xpath=".
     * Returns null when absent; the value runs to the next '&' or the end.
     */
    private String getDecodedParameter(String query, String parameter)
    {
        String fullParameter = new StringBuffer().append(parameter).append("=").toString(); //$NON-NLS-1$
        int startIndex = query.indexOf(fullParameter);
        if (-1 != startIndex)
        {
            startIndex += fullParameter.length();
            int endIndex = query.indexOf("&", startIndex);                //$NON-NLS-1$
            if (-1 != endIndex)
            {
                return decode(query.substring(startIndex, endIndex));
            }
            else
            {
                return decode(query.substring(startIndex));
            }
        }

        return null;
    }

    public String getQuery()
    {
        if (null == query)
        {
            assembleQuery();
        }
        return query;
    }

    public String getXMLSafeQuery()
    {
        StringBuffer query = new StringBuffer()
                .append("<![CDATA[")                                              //$NON-NLS-1$
                .append(getQuery())
                .append("]]>");                                                   //$NON-NLS-1$

        return query.toString();
    }

    /**
     * Hash and equality both rest on the built query, so computing either builds the query and
     * freezes the handle's settings.
     */
    public int hashCode()
    {
        getQuery();
        return query.hashCode();
    }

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

        EnterpriseServerDataHandle dataHandle = (EnterpriseServerDataHandle)obj;
        if (!getQuery().equals(dataHandle.getQuery()))
        {
            return false;
        }

        return true;
    }

    public String toString()
    {
        String decodedQuery;

        // Production builds return the raw field, which stays null until getQuery has been called.
        if(Version.isDevelopmentVersion())
        {
            try
            {
                decodedQuery = URLDecoder.decode(getQuery(), UTF8_ENCODING_FORMAT);
            }
            catch (UnsupportedEncodingException e)
            {
                // only used for debug purposes, so take whatever we get
                decodedQuery = query;
            }
        }
        else
        {
            decodedQuery = query;
        }

        return decodedQuery;
    }
    /**
     * Returns how often the agent recommends for the data to update.
     * This is calculated from the granularity property.
     * @return the number of seconds in which this data
     * should be queried for an update.
     */
    public int getUpdateFrequency()
    {
        // decide based on update frequency
        if(updateFrequency > 0) return updateFrequency;

        if(null != granularity)
        {
            updateFrequency = getUpdateFrequencyFromGranularity(granularity);
            if(updateFrequency > 0)
            {
                return updateFrequency;
            }
        }

        if(null == granularityDuration || 0 == granularityDuration.trim().length())
        {
            // no duration given
            updateFrequency = 5000;
        }
        else
        {
            // try to parse the time range out of the duration string
            long duration = TimeDurationConverter.getTimeInMillis(granularityDuration, -1);

            // if we got a valid duration, then use it unless it's too long
            if(duration > 0 && duration <= 60 * 60 * 1000) // 1 hour
            {
                // For a duration over an hour or an unparsable one nothing is set here, so the -1
                // default divided by 1000 gives 0.
                updateFrequency = 5000;
            }
        }

        // Integer division: 5000 ms gives 5 s, while -1 gives 0.
        updateFrequency /= 1000;  // convert from millis to seconds
        return updateFrequency;
    }

    /**
     * A fixed start and end never change, so they are cached "forever"; otherwise the cache lasts
     * four update periods, e.g. 15 s updates give 60.
     */
    public int getCacheValidityLength()
    {
        // determine whether not set
        if (-1 != cacheValidityLength)
        {
            return cacheValidityLength;
        }

        // determine according to start and end times
        if (startTime != null && startTime.length() > 0 && endTime != null &&
            endTime.length() > 0)
        {
            // this data at these start and end points will not change, so cache until heap collection
            cacheValidityLength = Integer.MAX_VALUE;
        }
        else
        {
            // determine valid time according to update frequency
            int updates = getUpdateFrequency();
            cacheValidityLength = updates * 4;
        }

        return cacheValidityLength;
    }

    /**
     * dataSource must be set through setDataSource first, or these calls throw
     * NullPointerException.
     */
    public void addListener(DataHandleListener<DATA_TYPE> listener)
    {
        dataSource.addListener(this, listener);
    }

    public void removeListener(DataHandleListener<DATA_TYPE> listener)
    {
        dataSource.removeListener(listener);
    }

    public void execute(DataHandleListener<DATA_TYPE> listener)
    {
        dataSource.execute(this, listener);
    }

    /**
     * Null or blank input is ignored. Values are trimmed and comma-joined, e.g. "a='1'" then
     * "b='2'" gives "a='1',b='2'".
     */
    public void addOtherActionParams(String otherParams)
    {
        if(null == otherParams) return;
        if(0 == otherParams.trim().length()) return;

        if(null == otherActionParams)
        {
            otherActionParams = otherParams.trim();
        }
        else
        {
            otherActionParams = new StringBuffer().append(otherActionParams)
                                                  .append(",")
                                                  .append(otherParams.trim())
                                                  .toString();
        }
    }

    public String getOtherActionParams()
    {
        return otherActionParams;
    }

    /**
     * Empty when there is no granularity. Otherwise name='<escaped duration>' followed by the
     * optional start and end, which are not escaped.
     */
    protected String buildGranularityParameter()
    {
        StringBuffer params = new StringBuffer();

        if(null != granularity)
        {
            params.append("name");//$NON-NLS-1$
            params.append('=');
            params.append('\'');
            params.append(StringHelper.escape(granularityDuration, ESCAPE_CHARS));
            params.append('\'');

            if(null != startTime && startTime.length() > 0)
            {
                params.append(',');
                params.append("start");//$NON-NLS-1$
                params.append('=');
                params.append('\'');
                params.append(startTime);
                params.append('\'');
            }

            if(null != endTime && endTime.length() > 0)
            {
                params.append(',');
                params.append("end");//$NON-NLS-1$
                params.append('=');
                params.append('\'');
                params.append(endTime);
                params.append('\'');
            }
        }

        return params.toString();
    }

    /**
     * @param queryGranularity Granularity must not have negative numUnits
     * @return the recommended update frequency in seconds, or -1 if it cannot be determined
     */

    protected int getUpdateFrequencyFromGranularity(IGranularityData queryGranularity)
    {
        if(null == queryGranularity) return -1;

        String granularityName = queryGranularity.getName();

        if(granularityName != null)
        {
            int monthIndex = granularityName.indexOf("M");                                   //$NON-NLS-1$

            int yearIndex = granularityName.indexOf("Y");                                     //$NON-NLS-1$

            if(monthIndex >= 0)
            {
                String numMonths = granularityName.substring(0, monthIndex);
                try
                {
                    double months = Double.parseDouble(numMonths);

                    if(months <= 1)
                    {
                        return 6 * 60 * 60; // 6 hours
                    }
                    else
                    {
                        return 24 * 60 * 60; // 24 hours
                    }
                }
                catch (NumberFormatException nfe)
                {
                    //should never occur as the granularity object should be valid
                    throw new IllegalArgumentException("Malformed graunularity value [" + //$NON-NLS-1$
                                                               granularityName + "]");    //$NON-NLS-1$
                }
            }
            else if(yearIndex >= 0)
            {
                return 24 * 60 * 60; // 24 hours
            }
        }

        // The granularity is not month/year based, calculate based on total duration
        long duration = TimeDurationConverter.getTimeInMillis(granularityName, -1);

        // Shorter ranges refresh faster: e.g. a 10-minute duration gives 15 s, and 3 h gives 480
        // s.
        if(-1 == duration) return -1;

        int recommendedUpdateFrequency;

        if(duration <= 5 * 60 * 1000) // 5 mins
        {
            recommendedUpdateFrequency = 5 * 1000;
        }
        else if(duration <= 20 * 60 * 1000) // 20 mins
        {
            recommendedUpdateFrequency = 15 * 1000;
        }
        else if(duration <= 60 * 60 * 1000) // 1 hr
        {
            recommendedUpdateFrequency = 60 * 1000;
        }
        else if(duration <= 6 * 60 * 60 * 1000) // 6 hr
        {
            recommendedUpdateFrequency = 8 * 60 * 1000;
        }
        else if(duration <= 24 * 60 * 60 * 1000) // 24 hr
        {
            recommendedUpdateFrequency = 11 * 60 * 1000;
        }
        else if(duration == Long.MAX_VALUE) // | (max long value)
        {
            recommendedUpdateFrequency = 5 * 1000;
        }
        else
        {
            recommendedUpdateFrequency = 29 * 60 * 1000;
        }

        recommendedUpdateFrequency /= 1000;
        return recommendedUpdateFrequency;
    }

    protected String buildActionParams()
    {
        return otherActionParams;
    }

    protected String buildGroupBy()
    {
        // build the whole parameter
        String groupByParam =
                new StringBuffer()
                        .append("groupby[name=")                                                 //$NON-NLS-1$
                        .append('\'')                                                            //$NON-NLS-1$
                        .append(StringHelper.escape(getGroupBy().getDisplayName(), ESCAPE_CHARS))//$NON-NLS-1$
                        .append('\'')                                                            //$NON-NLS-1$
                        .append(']')                                                             //$NON-NLS-1$
                        .toString();

        return groupByParam;
    }

    protected String buildProbeGroup()
    {
        StringBuffer probeGroupParam = new StringBuffer(PROBE_GROUP_PARAM);

        // A null probeGroup throws here; assembleQuery calls this only when it is non-null.
        if (probeGroup.length() > 0)
        {
            // add probegroup brace
            probeGroupParam.append('[')
                    .append("name=")                                                 //$NON-NLS-1$
                    .append('\'')                                                            //$NON-NLS-1$
                    .append(StringHelper.escape(probeGroup, ESCAPE_CHARS))//$NON-NLS-1$
                    .append('\'')                                                            //$NON-NLS-1$
                    .append(']');                                                            //$NON-NLS-1$
        }//else: pg is blank, so only add 'probegroup'

        return probeGroupParam.toString();
    }

    protected String getAction()
    {
        return action;
    }

    /**
     * Like the other guarded setters, this throws IllegalStateException once the query is built.
     */
    protected void setAction(String action)
    {
        verifyNotBuilt("action");                                           //$NON-NLS-1$
        this.action = action;
    }

    public IGranularityData getGranularity()
    {
        return granularity;
    }

    public String getGranularityDuration()
    {
        return granularityDuration;
    }

    public void setGranularity(IGranularityData granularity)
    {
        verifyNotBuilt("granularity");                                      //$NON-NLS-1$
        this.granularity = granularity;
        if(null != granularity)
        {
            granularityDuration = granularity.getName();
        }
        else
        {
            granularityDuration = null;
        }
    }

    public void setProbeGroup(ProbeGroupData probeGroup)
    {
        verifyNotBuilt(PROBE_GROUP_PARAM);

        if (null != probeGroup)
        {
            // set the probe group name and its server
            this.probeGroup = probeGroup.getName();
            localServerId = probeGroup.getDistributedSource();
        }
        else
        {
            this.probeGroup = null;
            this.localServerId = null;
        }
    }

    /**
     * @param probeGroupName name included in the datahandle.
     * @param serverName The local server id; this is used to determine which server to query.
     */
    public void setProbeGroup(String probeGroupName, String serverName)
    {
        this.probeGroup = probeGroupName;
        this.localServerId = serverName;
    }

    public String getEndTime()
    {
        return endTime;
    }

    public void setEndTime(String endTime)
    {
        this.endTime = endTime;
        if (null != this.endTime)
        {
            this.endTime = this.endTime.trim();
        }
    }

    public String getStartTime()
    {
        return startTime;
    }

    public void setStartTime(String startTime)
    {
        this.startTime = startTime;
        if (null != this.startTime)
        {
            this.startTime = this.startTime.trim();
        }
    }

    /**
     * Only the start time is checked; an end time alone does not count as a range.
     */
    public boolean hasTimeRange()
    {
        return startTime != null;
    }

    public GroupBy getGroupBy()
    {
        return groupBy;
    }

    protected void setGroupBy(GroupBy groupBy)
    {
        verifyNotBuilt("groupBy ");                                           //$NON-NLS-1$
        this.groupBy = groupBy;
    }

    public void setLocalServerId(String localServerId)
    {
        verifyNotBuilt("localServerId ");                                     //$NON-NLS-1$
        this.localServerId = localServerId;
    }

    public String getLocalServerId()
    {
        return localServerId;
    }

    protected String getPath()
    {
        return path;
    }

    void setDataSource(DataSource dataSource)
    {
        this.dataSource = dataSource;
    }

    ///////////////////////////////////////////////////////////////////////////
    // Operations
    ///////////////////////////////////////////////////////////////////////////

    /**
     * Builds the equivalent URL query string for this
     * DataHandle configuration and stores it.
     */
    private void assembleQuery()
    {
        try
        {
            if(Version.isDevelopmentVersion())
            {
                builtFrom = new Throwable();
            }

            // Handle the actions
            StringBuffer actionParam = new StringBuffer("action");            //$NON-NLS-1$
            actionParam.append("=");                                          //$NON-NLS-1$
            actionParam.append(getAction());

            String actionParams = buildActionParams();
            if(null != actionParams)
            {
                // The bracketed action parameters follow the action name directly with no
                // separator, e.g. action=get_meta[...].
                String encoded = URLEncoder.encode('[' + actionParams + ']' , UTF8_ENCODING_FORMAT);
                actionParam.append(encoded);
            }


            // Begin building the return query string
            StringBuffer prequery = new StringBuffer("/query/?");

            // Append granularity data
            String granularityParam = buildGranularityParameter();
            prequery.append("granularity").append('=');               //$NON-NLS-1$
            prequery.append(URLEncoder.encode('[' + granularityParam + ']', UTF8_ENCODING_FORMAT));

            // Append the action parameter
            prequery.append('&').append(actionParam);

            // Append the server
            //this param is optional
            if (localServerId != null && localServerId.length() > 0)
            {
                prequery.append("&");                      //$NON-NLS-1$
                prequery.append("server");                 //$NON-NLS-1$
                prequery.append("=");                      //$NON-NLS-1$
                prequery.append(URLEncoder.encode(localServerId, UTF8_ENCODING_FORMAT));
            }

            // build the path
            path = buildPath();

            // Begin building the path string
            StringBuffer query = new StringBuffer();
            if(null != path)
            {
                // finish the prequery
                prequery.append("&");                      //$NON-NLS-1$
                prequery.append("path");                   //$NON-NLS-1$
                prequery.append("=");                      //$NON-NLS-1$

                // start the query
                query.append("/");

                // Append group by level
                String groupByParam = buildGroupBy();
                if(null != groupByParam)
                {
                    query.append(groupByParam);
                    query.append("/");
                }

                // Add probegroup
                // this parameter is optional
                if (probeGroup != null)
                {
                    String probeGroupParam = buildProbeGroup();
                    // Replaces an existing probegroup segment, up to the next '/' or the end, so
                    // the path never holds two.
                    if (path.indexOf(PROBE_GROUP_PARAM) >= 0)
                    {
                        // we've got a pre-existing probegroup param; remove it
                        // before appending the new one
                        int startIndex, endIndex;
                        startIndex = path.indexOf(PROBE_GROUP_PARAM);

                        // cut path down to starting with probegroup
                        String probeGroupSubString = path.substring(startIndex);

                        // only pull out the probegroup param
                        endIndex = startIndex + probeGroupSubString.indexOf("/");//$NON-NLS-1$
                        StringBuffer probeGroupQueryString;
                        if (-1 != endIndex)
                        {
                            probeGroupQueryString = new StringBuffer(path.substring(startIndex, endIndex));
                        }
                        else
                        {
                            probeGroupQueryString = new StringBuffer(path.substring(startIndex));
                        }

                        // set startIndex and endIndex relative to path
                        startIndex = path.indexOf(probeGroupQueryString.toString());
                        endIndex = startIndex + probeGroupQueryString.toString().length();

                        // we found the position of probe group in the path;
                        // rebuild the path, throwing out the old probegroup
                        String pathBeforeProbeGroup = path.substring(0, startIndex);
                        path = new StringBuffer()
                            .append(pathBeforeProbeGroup)
                            .append(probeGroupParam)
                            .append(path.substring(endIndex))
                            .toString();
                    }
                }

                // Add top level:root/pathWithinRoot
                query.append(path);
            }

            // encode the path
            query = prequery.append(URLEncoder.encode(query.toString(), UTF8_ENCODING_FORMAT));

            // Assign the query
            this.query = query.toString();
        }
        catch (UnsupportedEncodingException e)
        {
            // Show some major error
            Loggers.USER_INTERFACE.severe("UTF-8 is an unsupported character set", e);//$NON-NLS-1$
            // Every conforming JVM supports UTF-8, so this is not expected in practice.
            throw new RuntimeException("UTF-8 unsupported, unable to build query string");//$NON-NLS-1$
        }
    }

    private void verifyNotBuilt(String tryingToChange)
    {
        if(null != query)
        {
            String message = new StringBuffer().append("Cannot change the ")      //$NON-NLS-1$
                    .append(tryingToChange)
                    .append(" on a query that is already built!").toString(); //$NON-NLS-1$

            if(Version.isDevelopmentVersion())
            {
                System.err.println(message);
                System.err.println("Originally built from: ");                //$NON-NLS-1$
                // In development builds builtFrom is always set once the query exists.
                builtFrom.printStackTrace();
            }

            throw new IllegalStateException(message);
        }
    }

    protected abstract String buildPath();

    /**
     * If you use filters within an enterprise server handle, this method will take care
     * of applying them.
     * @param path the build up query string
     */
    protected void appendPathParameters(StringBuffer path)
    {
        if (filterSet != null)
        {
            Iterator<Filter> filtersIterator  = filterSet.values().iterator();
            if (filtersIterator.hasNext())
            {
                path.append("[");                                              //$NON-NLS-1$

                while (filtersIterator.hasNext())
                {
                    Filter filter = filtersIterator.next();
                    path.append(filter.apply());

                    if (filtersIterator.hasNext())
                    {
                        path.append(",");                            //$NON-NLS-1$
                    }
                }

                path.append("]");                                              //$NON-NLS-1$
            }
        }
    }
    ///////////////////////////////////////////////////////////////////////////
    // Diagnostics
    ///////////////////////////////////////////////////////////////////////////

    /**
     * Validates that the data handle's parameters are correct, given the select
     * time range and probe group.
     *
     * The time range is not an indicator of whether there was or was not any data given the
     * time range or probe group.
     *
     * @param expectedGranularity The selected time range
     * @param expectedProbeGroup The selected probe group
     */
    @TestingMethod
    public void validateDataHandleQuery(IGranularityData expectedGranularity,
                                        ProbeGroupData expectedProbeGroup)
    {
        String queryString = toString();

        if (null != expectedGranularity)
        {
            validateTimeRange(queryString, expectedGranularity);
        }

        if (null != expectedProbeGroup)
        {
            if ("All Probe Groups".equals(expectedProbeGroup.getDisplayName()))
            {
                validateForAllProbeGroups(queryString);
            }
            else
            {
                validateForSpecificProbeGroup(queryString, expectedProbeGroup.getDisplayName());
            }
        }
    }

    @TestingMethod
    private void validateTimeRange(String queryString, IGranularityData expectedTimeRange)
    {
        // get the granularity parameter
        int granularityStringIndex =  queryString.indexOf("granularity=[name='");//$NON-NLS-1$
        Assert.assertTrue("Should have had an granularity! Query is: " + queryString, //$NON-NLS-1$
                          -1 != granularityStringIndex);
        granularityStringIndex += "granularity=[name='".length();              //$NON-NLS-1$
        int endIndex = queryString.indexOf("']", granularityStringIndex);      //$NON-NLS-1$
        Assert.assertTrue("Granularity parameter is not terminated! Query is: " //$NON-NLS-1$
                                  + queryString, -1 != endIndex);
        String actualGranularityString = queryString.substring(granularityStringIndex, endIndex);

        // get the time log
        int actualDuration = Integer.parseInt(actualGranularityString.substring(0, actualGranularityString.length() - 1));
        Assert.assertEquals("Data handle should have been for " + ClientStringUtil.toGranularityString(expectedTimeRange) //$NON-NLS-1$
                                    + "; instead it is: " + actualDuration //$NON-NLS-1$
                                    + "; queryString is: " + queryString,  //$NON-NLS-1$
                            expectedTimeRange.getNumUnits(), actualDuration);

        // get the find units
        String units = actualGranularityString.substring(actualGranularityString.length() - 1);
        Assert.assertEquals(expectedTimeRange.getUnit(), GranularityData.getCalendarUnits(units));
    }

    @TestingMethod
    protected abstract void validateForAllProbeGroups(String queryString);

    @TestingMethod
    protected void validateForSpecificProbeGroup(String queryString, String expectedProbeGroupName)
    {
        // Either the equals(name,'...') form or the name='...' form counts as a match.
        int index = queryString.indexOf("/probegroup[equals(name,'" + expectedProbeGroupName + "'");   //$NON-NLS-1$//$NON-NLS-2$
        if(-1 == index)
        {
            index = queryString.indexOf("/probegroup[name='" + expectedProbeGroupName + "'");   //$NON-NLS-1$//$NON-NLS-2$
        }

        Assert.assertTrue("Expected to have a " + PROBE_GROUP_PARAM + " name of " + expectedProbeGroupName //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
                                  + " in the data handle. Query is: " + queryString, //$NON-NLS-1$
                          -1 != index);

    }

}
