package com.melsaro.diagnostics.common.data.query.builder.handles.screen;

import com.melsaro.diagnostics.common.data.query.builder.DataSource;
import com.melsaro.diagnostics.common.net.query.CustomScreensHelper;

import java.util.Set;

/**
 * Handle used for getting a list of all screens for application.
 */
public class ListScreensDataHandle extends CustomScreensDataHandle<Set<String>>
{
    /** Application GUID. */
    private String applicationId;

    /**
     * Constructor.
     *
     * @param ds data source
     * @param user current logon user. Identified by login name.
     * @param applicationId application GUID.
     * @param customer used customer
     */
    public ListScreensDataHandle(DataSource ds, String user, String applicationId, String customer) {
        super(ds, user, customer, "list");
        this.applicationId = applicationId;
    }

    @Override
    public String getQuery() {
        // Encodes the fields in place and caches the result; the fields are not encoded again on
        // later calls.
        if (query == null) {
            user = encodeParameter(user);
            customer = encodeParameter(customer);
            if (applicationId != null && !applicationId.isEmpty()) {
                applicationId = encodeParameter(applicationId);
            }
            query = CustomScreensHelper.getListQuery(user, applicationId, customer);
        }
        return query;
    }
}
