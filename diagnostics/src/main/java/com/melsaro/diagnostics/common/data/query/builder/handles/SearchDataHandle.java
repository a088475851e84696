/*
 * Runs a search for one customer and application. getQuery rebuilds the string on every call as
 * "/query/?action=search" followed by encoded path, searchstr and appuid parameters, where path is
 * a groupby selector naming the customer. Equality compares the three inputs and hashCode hashes
 * the query built from them, so the two agree. Requests use GET, refresh every 600 and have a
 * cache validity of 0.
 */
package com.melsaro.diagnostics.common.data.query.builder.handles;

import com.melsaro.diagnostics.common.data.graph.query.search.result.DiagnosticsSearchResults;
import com.melsaro.diagnostics.common.data.query.builder.DataHandle;
import com.melsaro.diagnostics.common.data.query.builder.DataSource;
import com.melsaro.diagnostics.common.util.StringHelper;

/**
 * Data handle for search query
 */
public class SearchDataHandle extends DataHandle<DiagnosticsSearchResults> {

    /**
     * All three fields must be non-null, since equals dereferences them without checks.
     */
    private final String searchStr;
    private final String customer;
    private final String appUID;


    public SearchDataHandle(String searchStr, String customer, String appUID, DataSource dataSource) {
        super(dataSource);
        this.searchStr = searchStr;
        this.customer = customer;
        this.appUID = appUID;
    }

    public String getQuery() {
        StringBuffer query = new StringBuffer("/query/?action=");
        query.append("search");

        // The customer is quoted into the selector first, e.g. "acme" gives /groupby[name='acme'],
        // and the whole selector is then passed to StringHelper.encodeUtf8.
        String groupby = "/groupby[name='" + customer + "']";
        query.append("&").append("path").append("=").append(StringHelper.encodeUtf8(groupby));

        query.append("&").append("searchstr").append("=").append(StringHelper.encodeUtf8(searchStr));
        // Parameter order is fixed (path, searchstr, appuid), so equal inputs always yield
        // identical query text.
        query.append("&").append("appuid").append("=").append(StringHelper.encodeUtf8(appUID));

        return query.toString();
    }

    public int getUpdateFrequency() {
        return 10 * 60;
    }

    public int getCacheValidityLength() {
        return 0;
    }

    public boolean equals(Object obj) {
        if (this == obj) return true;

        if (!(obj instanceof SearchDataHandle)) {
            return false;
        }

        SearchDataHandle other = (SearchDataHandle) obj;

        // Every input that reaches the query is compared here, which keeps equals consistent with
        // the query-based hashCode.
        return this.searchStr.equals(other.searchStr) && this.customer.equals(other.customer) && this.appUID.equals(other.appUID);

    }

    public int hashCode() {
        return getQuery().hashCode();
    }

    // 1 = GET
    @Override
    public int getMethod() {
        return 1;
    }
}
