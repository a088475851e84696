package com.melsaro.diagnostics.common.data.query.builder.handles.screen;

import com.melsaro.diagnostics.common.data.ScreenData;
import com.melsaro.diagnostics.common.data.query.builder.DataSource;
import com.melsaro.diagnostics.common.net.query.CustomScreensHelper;

public class UploadScreenDataHandle extends CustomScreensDataHandle<ScreenData>
{
    private String fileName;
    private ScreenData screenData;
    private String applicationId;
    /**
     * Constructor
     *
     * @param ds	Data source
     * @param user	currently logged on user identified by his loginName
     * @param fileName the name of the file to upload
     * @param screenData the ScreenData that holds the XML data
     * @param customer	the customer that 'the user' belongs to
     */

    public UploadScreenDataHandle(DataSource ds, String user, String applicationId, String customer, String fileName, ScreenData screenData)
    {
        super(ds, user, customer, "upload");

        // screenData is read only when the query is first built, not here.
        if(fileName == null || screenData == null)
            throw new NullPointerException();

        this.fileName = fileName;
        this.screenData = screenData;
        this.applicationId = applicationId;
    }


    public String getQuery()
    {
        // Fields are encoded in place, once; the cached query freezes the screenData contents as
        // they were at this first call.
        if (query == null)
        {
            user = encodeParameter(user);
            if (applicationId != null && !applicationId.isEmpty()) {
                applicationId = encodeParameter(applicationId);
            }
            customer = encodeParameter(customer);
            fileName = encodeParameter(fileName);
            // The whole XML is percent-encoded into the query.
            String contents = encodeParameter(screenData.getXML());
            String lastModified = encodeParameter(Long.toString(screenData.getLastModified()));

            query = CustomScreensHelper.getUploadQuery(user, applicationId, customer, fileName, contents, lastModified);
        }

        return query;
    }

}
