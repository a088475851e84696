package com.melsaro.diagnostics.client.datasource;

import com.melsaro.diagnostics.common.net.query.CustomScreensHelper;

/**
 * Deletes saved custom screens from the EnterpriseServer
 */
public class DeleteScreenDataHandle extends CustomScreensDataHandle<String>
{
    ///////////////////////////////////////////////////////////////////////////
    // Fields
    ///////////////////////////////////////////////////////////////////////////
    private String fileName;
    private String lastModified;

    ///////////////////////////////////////////////////////////////////////////
    // Initialization
    ///////////////////////////////////////////////////////////////////////////
    /**
     * @param user the user name who's custom screens should be deleted.
     * @param customer the customer whose custom screens should be deleted
     * @param fileName the name of the custom lens (the EnterpriseServer treats this as an id)
     * @param lastModified the last time the custom screens were at the time this file
     */
    public DeleteScreenDataHandle(String user, String customer, String fileName, Long lastModified)
    {
        // The super call must come first, so the null checks below run after the base setup.
        super(user, customer, "delete");                                          //$NON-NLS-1$
        // Both are required; failing fast here keeps a null out of the encoded query.
        if (fileName == null || lastModified == null)
        {
            throw new NullPointerException();
        }

        this.fileName = fileName;
        // Stored as text so it can be URL-encoded with the other parameters.
        this.lastModified = lastModified.toString();
    }

    ///////////////////////////////////////////////////////////////////////////
    // Operations
    ///////////////////////////////////////////////////////////////////////////
    @Override
    public String getQuery()
    {
        // The fields are overwritten with their encoded form, so this block must run at most once;
        // the cached query guards that, and clearing query would encode them twice.
        if(query == null)
        {
            user = encodeParameter(user);
            customer = encodeParameter(customer);
            fileName = encodeParameter(fileName);
            lastModified = encodeParameter(lastModified);

            query = CustomScreensHelper.getDeleteQuery(user, null, customer, fileName, lastModified);
        }

        return query;
    }

}
