/*
 * Describes a search request: the search text, the customer taken from the query path and a
 * required application id, built either from a request parameter map or from the IWritable stream.
 * It writes these three strings after the base Query fields in the order the stream constructor
 * reads them, and adds the search text and application id to the query string it builds. The
 * session seen during the privilege check is kept but not written.
 */
package com.melsaro.diagnostics.common.data.graph.query.search;

import com.melsaro.diagnostics.common.data.graph.IQueryPathElement;
import com.melsaro.diagnostics.common.data.graph.ISymbolManager;
import com.melsaro.diagnostics.common.data.graph.query.InvalidQueryException;
import com.melsaro.diagnostics.common.data.graph.query.Query;
import com.melsaro.diagnostics.common.data.graph.query.QueryFactory;
import com.melsaro.diagnostics.common.io.IWritable;
import com.melsaro.diagnostics.common.modules.security.SessionData;
import com.melsaro.diagnostics.common.util.StringHelper;

import java.io.IOException;
import java.util.Map;

public class SearchQuery extends Query {

    /**
     * Request parameter names; SEARCH_STR and APP_UID also label the written fields and the query
     * string entries.
     */
    public static final String SEARCH_STR = "searchstr";
    public static final String PATH = "path";
    public static final String APP_UID = "appuid";
    private String searchStr = "";
    private String customer = "";
    private String appUID = "";
    /**
     * Set only by getRequiredPrivilegeMask; transient and left out of write, so it is null after
     * reading from a stream until that method runs.
     */
    private transient SessionData sessionData;

    public SearchQuery(IWritable.DataIn input) throws IOException {
        super(input);
        searchStr = input.readAnyString();
        customer = input.readAnyString();
        appUID = input.readAnyString();
    }

    @Override
    public void write(IWritable.DataOut output) throws IOException {
        super.write(output);
        output.writeAnyString(searchStr, SEARCH_STR);
        output.writeAnyString(customer, "customer");
        output.writeAnyString(appUID, APP_UID);
    }

    public SearchQuery(Map<String, String> request, QueryFactory.Param actionParameter) throws InvalidQueryException {
        super(request, actionParameter);
        searchStr = "";
        // An absent searchstr leaves the search text empty rather than null.
        if(request.get(SEARCH_STR) != null) {
            searchStr = request.get(SEARCH_STR);
        }
        // Runs before the appuid check, so a missing or unusable path is reported first.
        customer = getCustomerFromPath();
        appUID = request.get(APP_UID);
        if (appUID == null) {
            throw new InvalidQueryException("SearchQuery requires specification of appuid");
        }
    }

    /** {@inheritDoc} */
    @Override
    protected String getQueryAction() {
        return "search";
    }

    /** {@inheritDoc} */
    @Override
    protected void addQueryParameters(StringBuffer query) {
        super.addQueryParameters(query);
        // Both values are UTF-8 encoded; the customer is not added here.
        query.append("&").append(SEARCH_STR).append("=").append(StringHelper.encodeUtf8(searchStr));
        query.append("&").append(APP_UID).append("=").append(StringHelper.encodeUtf8(appUID));
    }

    /** {@inheritDoc} */
    @Override
    public int getRequiredPrivilegeMask(ISymbolManager symbolManager, SessionData sessionData) {
        this.sessionData = sessionData;
        return super.getRequiredPrivilegeMask(symbolManager, sessionData);
    }


    private String getCustomerFromPath() throws InvalidQueryException {
        if(getPath() == null) {
            throw new InvalidQueryException("SearchQuery requires specification of path");
        }
        // Reads the second path element; it must be a groupby element not matched by data type,
        // and its name field becomes the customer, otherwise InvalidQueryException is thrown.
        IQueryPathElement pathElement = getPath().get(1);
        if(pathElement.getQueryKey().equals("groupby") &&
                pathElement.getNodeDataMatchType() != IQueryPathElement.Type.DATA_TYPE) {
            String queryCustomerName = pathElement.getFieldMatchValue("name");
            return queryCustomerName;
        }
        throw new InvalidQueryException("Unable to extract customer name from path");
    }

    public String getSearchStr() {
        return searchStr;
    }

    public String getCustomer() {
        return customer;
    }

    public SessionData getSessionData() {
        return sessionData;
    }

    public String getAppUID() {
        return appUID;
    }
}
