package com.melsaro.diagnostics.client.datasource;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

/**
 * Base abstract class for DataHandles.
 * <br><hr><br>
 *
 * The DataSource interface provides an asynchronous gateway to the probe. The
 * DataHandle is the item in the interface that handles the URL
 * parameterization of a query.
 */
public abstract class DataHandle<DATA_TYPE> {

    /**
     * Default cap on the number of data points.
     */
    protected static final int DEFAULT_MAX_DATA_POINTS = 80;

    /**
     * This identifies the query portion of the URL that will be contacted.
     */
    public abstract String getQuery();

    /**
     * DataHandles are used as keys in hash maps. If the DataHandle does
     * not properly implement this method, chances are good that nothing will
     * work.
     */
    public abstract int hashCode();

    /**
     * Required to avoid collisions in hash maps.
     */
    public abstract boolean equals(Object obj);

    /**
     * Returns the update frequency for the current query object. Each
     * DataHandle defines its own frequency.
     */
    public abstract int getUpdateFrequency();

    /**
     * Returns how long a cached result for this handle stays valid.
     */
    public abstract int getCacheValidityLength();

    /**
     *  @see Object#toString
     *
     * Human Readable representation of a URL path or query.
     *
     */

    public String toString()
    {
        String decodedQuery;
        try {
            // Decoding makes the string readable, for example "a+b%26c" becomes "a b&c".
            decodedQuery = URLDecoder.decode( getQuery(), "UTF-8" );
        } catch( java.io.UnsupportedEncodingException e ) {
            // If decoding is not possible, the raw query is shown.
            decodedQuery = getQuery();
        }
        return decodedQuery;
    }
}
