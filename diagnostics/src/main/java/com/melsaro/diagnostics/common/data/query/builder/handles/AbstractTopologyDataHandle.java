package com.melsaro.diagnostics.common.data.query.builder.handles;

import com.melsaro.diagnostics.common.data.graph.IGranularityData;
import com.melsaro.diagnostics.common.data.query.builder.DataHandle;
import com.melsaro.diagnostics.common.data.query.builder.DataSource;
import com.melsaro.diagnostics.common.data.query.builder.TimeInterval;
import com.melsaro.diagnostics.common.logging.Loggers;

import java.net.URI;
import java.net.URISyntaxException;

/**
 * A base class defining the common constructs for application or biz txn. topology data handles. This class is
 * responsible parsing the uri and query string and creating them in the necessary format for the EmSide.
 */
public abstract class AbstractTopologyDataHandle extends DataHandle<byte[]> {

    /** the raw path of the uri */
    private String query = null;

    /** the 'request parameters' portion of the uri */
    private String args = null;

    /** the default query string, requesting xml */
    private static final String URI_QUERY = "alt=application/xml";

    /**
     * Construct the <code>AbstractTopologyDataHandle</code>.
     * 
     * @param dataSource
     * @param uri
     * @param queryString
     */
    public AbstractTopologyDataHandle(DataSource dataSource, String uri, String queryString) {
        super(dataSource);

        // With a null uri, query and args stay null, and then equals and hashCode throw
        // NullPointerException.
        if (uri != null) {
            try {
                // Both parts go through the multi-argument URI constructor, which quotes illegal
                // characters, so getRawQuery and getRawPath give back the encoded forms.
                URI queryUri = new URI(null, null, uri, queryString, null);
                // A null queryString gives "?null" here, since getRawQuery then returns null.
                args = '?' + queryUri.getRawQuery();
                query = queryUri.getRawPath();
            } catch (URISyntaxException e) {
                Loggers.USER_INTERFACE.severe("Exception parsing topology uri: " + e.toString() + '\n'); //$NON-NLS-1$
                // On a parse failure the raw uri is kept as the path and only the default xml
                // query is sent, so any granularity or time interval is lost.
                query = uri;
                args = '?' + URI_QUERY;
            }
        }
    }

    /**
     * Returns the uri query string which includes the specified <code>IGranularityData</code>
     * and, if given, the time interval.
     * 
     * @param granularity
     * @param timeInterval
     * @return String
     */
    protected static String buildQuery(IGranularityData granularity, TimeInterval timeInterval) {
        // Always begins with the xml format parameter. For example, granularity "hour" with a time
        // interval yields alt=application/xml&granularity=[name='hour',start='S',end='E'].
        StringBuffer params = new StringBuffer(URI_QUERY);

        if (null != granularity) {
            params.append('&').append("granularity").append('=').append('[');

            params.append("name").append('=').append('\''); // $NON-NLS-1$
            params.append(granularity.getName()).append('\''); // $NON-NLS-1$

            // The time interval is added only inside the granularity brackets, so it is dropped
            // when granularity is null.
            if (timeInterval != null) {
                params.append(',').append("start").append('=').append('\'')
                        .append(timeInterval.getStartTime()).append('\''); // $NON-NLS-1$
                params.append(',').append("end").append('=').append('\'')
                        .append(timeInterval.getEndTime()).append('\''); // $NON-NLS-1$

            }
            params.append(']'); //$NON-NLS-1$
        }

        return params.toString();
    }

    /**
     * @see DataHandle#getQuery()
     */
    @Override
    public String getQuery() {
        return query;
    }

    /**
     * @see DataHandle#getPathArgs()
     */
    @Override
    public String getPathArgs() {
        return args;
    }

    /**
     * @see DataHandle#getUpdateFrequency()
     */
    @Override
    public int getUpdateFrequency() {
        // Refreshes every 60, in the units of getUpdateFrequency.
        return 60;
    }

    /**
     * @see DataHandle#getCacheValidityLength()
     */
    @Override
    public int getCacheValidityLength() {
        // Zero validity, so a cached result is never reused.
        return 0;
    }

    /**
     * Compare the <code>query</code> and <code>args</code>.
     * 
     * @see DataHandle#equals(Object)
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof AbstractTopologyDataHandle)) {
            return false;
        }

        AbstractTopologyDataHandle other = (AbstractTopologyDataHandle) obj;
        // Both parts must match. hashCode uses only the query, which agrees with this, because
        // equal handles have equal queries.
        return query.equals(other.query) && args.equals(other.args);
    }

    /**
     * @see DataHandle#hashCode()
     */
    @Override
    public int hashCode() {
        return getQuery().hashCode();
    }

    /**
     * @see DataHandle#toString()
     */
    @Override
    public String toString() {
        return query + args;
    }
}
