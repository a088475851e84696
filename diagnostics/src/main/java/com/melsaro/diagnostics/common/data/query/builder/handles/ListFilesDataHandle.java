/*
 * Lists the files under a root path for one customer. The query is built on the first getQuery
 * call and cached: "/files" + rootPath + "/?action=list&customer=" + the URL-encoded customer.
 * Equality compares customer and rootPath, while hashCode hashes the cached query derived from
 * exactly those two values, so the two agree. Requests use GET, refresh every 600 and have a cache
 * validity of 0.
 */
package com.melsaro.diagnostics.common.data.query.builder.handles;

import com.melsaro.diagnostics.common.data.query.builder.DataHandle;
import com.melsaro.diagnostics.common.data.query.builder.DataSource;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Set;

public class ListFilesDataHandle extends DataHandle<Set<String>> {
    private String query;
    /**
     * Same value as DEFAULT_ROOT_PATH; the two-argument constructor leaves this default in place.
     */
    protected String rootPath = "/storage/images";
    protected String customer = null;
    private static final String DEFAULT_ROOT_PATH = "/storage/images";
    public static final String COMPONENT = "files";
    public static final String LIST_FILES = "list";
    public static final String ACTION_ARG = "action";
    public static final String CUSTOMER_NAME_ARG = "customer";
    
    public ListFilesDataHandle(DataSource dataSource, String rootPath, String customer) {
        super(dataSource);
        // Customer is required because equals and the encoded query both dereference it.
        if (customer == null) {
            throw new NullPointerException();
        }
        this.customer = customer;
        // Stored as given and concatenated directly, e.g. "/data" gives a query starting
        // "/files/data/?".
        this.rootPath = rootPath;
    }

    public ListFilesDataHandle(DataSource dataSource, String customer) {
        super(dataSource);
        if (customer == null) {
            throw new NullPointerException();
        }
        this.customer = customer;
    }

    public String getQuery() {
        if (query == null) {
            // With the default root the query begins "/files/storage/images/?".
            StringBuilder q = new StringBuilder("/" + COMPONENT + rootPath + "/?");
            q.append(ACTION_ARG + "=" + LIST_FILES);
            // Only the customer is encoded, e.g. "a b" becomes "a+b"; rootPath is used raw.
            q.append("&" + CUSTOMER_NAME_ARG + "=" + encodeParameter(customer));
            query = q.toString();
        }
        return query;
    }

    public int getUpdateFrequency() {
        return 600;
    }

    public int getCacheValidityLength() {
        return 0;
    }

    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof ListFilesDataHandle)) {
            return false;
        }
        ListFilesDataHandle other = (ListFilesDataHandle) obj;
        // Both fields feed the query text, so handles equal here also produce the same hashCode.
        return customer.equals(other.customer) && rootPath.equals(other.rootPath);
    }

    public int hashCode() {
        return getQuery().hashCode();
    }

    // 1 = GET
    @Override
    public int getMethod() {
        return 1;
    }

    private String encodeParameter(String parameter) {
        try {
            return URLEncoder.encode(parameter, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            // The JVM always supports UTF-8, so this fallback to the raw value is not expected to
            // run.
            return parameter;
        }
    }
}
