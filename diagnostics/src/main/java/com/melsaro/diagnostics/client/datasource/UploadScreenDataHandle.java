/*
 * Builds the query that uploads one custom screen, given user, customer, file name and screen
 * data. The constructor rejects a null file name or null data. getQuery builds the query lazily
 * and caches it.
 */
package com.melsaro.diagnostics.client.datasource;

import com.melsaro.diagnostics.common.data.ScreenData;
import com.melsaro.diagnostics.common.net.query.CustomScreensHelper;

public class UploadScreenDataHandle extends CustomScreensDataHandle<ScreenData> {

    private String fileName;
    private ScreenData screenData;

    public UploadScreenDataHandle(String user, String customer, String fileName, ScreenData data) {
        super(user, customer, "upload");
        if (fileName == null || data == null) {
            throw new NullPointerException();
        } 
        this.fileName = fileName;
        this.screenData = data;
    }

    public String getQuery() {
        // Encoding overwrites the user, customer and file name fields, which happens only once
        // because the cached query skips this block afterwards.
        if (query == null) {
            user = encodeParameter(user);
            customer = encodeParameter(customer);
            fileName = encodeParameter(fileName);
            String contents = encodeParameter(screenData.getXML());
            String lastModified = encodeParameter(Long.toString(screenData
                    .getLastModified()));
            query = CustomScreensHelper.getUploadQuery(user, null, customer, fileName,
                    contents, lastModified);

        }
        return query;
    }
}
