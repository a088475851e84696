/*
 * Queries principal data for the customer named by a group-by. The query
 * "/principalQuery/?customer=" plus the URL-encoded name is built once in the constructor and
 * kept. Equality compares customer names and hashCode hashes the query, which depends only on that
 * name, so the two agree. Cache validity is Integer.MAX_VALUE and refresh is 10 * 60 = 600.
 */
package com.melsaro.diagnostics.common.data.query.builder.handles;

import com.melsaro.diagnostics.common.data.PrincipalData;
import com.melsaro.diagnostics.common.data.graph.node.GroupBy;
import com.melsaro.diagnostics.common.data.query.builder.DataHandle;
import com.melsaro.diagnostics.common.data.query.builder.DataSource;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class PrincipalDataHandle extends DataHandle<PrincipalData> {

    private final String query;
    private static final String COMPONENT = "principalQuery";
    private static final String CUSTOMER_PARAMETER = "customer";
    private final String customerName;

    public PrincipalDataHandle(DataSource dataSource, GroupBy groupBy) {
        super(dataSource);
        // The group-by must be non-null, and its name becomes the customer key used by equals.
        this.customerName = groupBy.getName();

        StringBuffer queryBuffer = new StringBuffer();
        queryBuffer.append("/").append(COMPONENT);
        try {
            // The name is URL-encoded as UTF-8, e.g. "a b" becomes "a+b".
            queryBuffer.append("/?").append(CUSTOMER_PARAMETER).append("=").append(URLEncoder.encode(customerName, "UTF-8"));
        }
        catch(UnsupportedEncodingException e) {
        }
        // Had encoding failed, the query would stop at "/principalQuery" with no parameter; the
        // JVM always supports UTF-8, so this does not occur.
        query = queryBuffer.toString();
    }

    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (!(obj instanceof PrincipalDataHandle)) return false;

        PrincipalDataHandle other = (PrincipalDataHandle) obj;

        return this.customerName.equals(other.customerName);
    }

    public int getCacheValidityLength() {
        return Integer.MAX_VALUE;
    }

    public String getQuery() {
        return query;
    }

    public int getUpdateFrequency() {
        return 10 * 60;
    }

    public int hashCode() {
        return getQuery().hashCode();
    }

}
