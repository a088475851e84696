/*
 * Builds the query for deleting a stored screen: the constructor checks the required arguments and
 * stores them raw, and the first getQuery call URL-encodes them in place, passes them to
 * CustomScreensHelper.getDeleteQuery and caches the result, so later calls return the cached
 * string without encoding again.
 */
package com.melsaro.diagnostics.common.data.query.builder.handles.screen;

import com.melsaro.diagnostics.common.data.query.builder.DataSource;
import com.melsaro.diagnostics.common.net.query.CustomScreensHelper;

public class DeleteScreenDataHandle extends CustomScreensDataHandle<String>
{
    private String fileName;
    private String lastModified;
    private String applicationId;

    public DeleteScreenDataHandle(DataSource ds, String user, String applicationId, String customer, String fileName, Long lastModified)
    {
        super(ds, user, customer, "delete");

        if(fileName == null || lastModified == null)
            throw new NullPointerException();

        this.fileName = fileName;
        // lastModified is kept as its decimal string so it can be URL-encoded like the other
        // parameters.
        this.lastModified = lastModified.toString();
        this.applicationId = applicationId;
    }

    @Override
    public String getQuery() {
        if (query == null) {
            user = encodeParameter(user);
            customer = encodeParameter(customer);

            fileName = encodeParameter(fileName);
            lastModified = encodeParameter(lastModified);

            // A null or empty applicationId is passed to the helper unchanged.
            if (applicationId != null && !applicationId.isEmpty()) {
                applicationId = encodeParameter(applicationId);
            }
            query = CustomScreensHelper.getDeleteQuery(user, applicationId, customer, fileName, lastModified);
        }
        return query;
    }
}
