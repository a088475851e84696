package com.melsaro.diagnostics.common.data.query.builder.handles;

import com.melsaro.diagnostics.common.data.query.builder.DataHandle;
import com.melsaro.diagnostics.common.data.query.builder.DataSource;

/**
 * Handle that reads a file or, when content is given, sends that content to the file.
 */
public class GetFileDataHandle extends DataHandle {
    private String query;
    private String fileName;
    private byte[] fileContent = null;
    
    /**
     * This Constructor is used for passing a pre-constructed byte array to
     * be executed out to a file.
     * @param dataSource The DataSource which the file will be sent to.
     * @param fileName The location and name of the file.
     * @param fileContent The byte array contents to be written to the file.
     */
    public GetFileDataHandle(DataSource dataSource,String fileName,byte[] fileContent) {
        super(dataSource);
        this.fileName = fileName;
        this.fileContent = fileContent;
    }
    
    public GetFileDataHandle (DataSource dataSource, String fileName) {
        super(dataSource);
        this.fileName=fileName;
    }

    public String getQuery() {
        if (query == null) {
            // Built once and cached; a null fileName yields "/files/null".
            query = "/" + "files" + "/" + fileName;
        }
        return query;
    }

    public int getUpdateFrequency() {
        return 600;
    }

    public int getCacheValidityLength() {
        return 0;
    }

    /**
     * Equality looks only at fileName, so a read handle and a write handle for the same file are
     * equal; the content is ignored.
     */
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof GetFileDataHandle)) {
            return false;
        }
        GetFileDataHandle other = (GetFileDataHandle) obj;
        return fileName.equals(other.fileName);
    }

    /**
     * Hashes the query, which differs only when fileName does, so it stays consistent with equals.
     */
    public int hashCode() {
        return getQuery().hashCode();
    }

    // 1 = GET, 2 = POST (when there is content to send)
    public int getMethod() {
        return fileContent == null ? 1 : 2;
    }
    
    /**
     * Returns the fileContent which will be written to the fileName stored in 
     * the datahandle.
     * @return byte[] the file content.
     */
    public byte[] getContent(){
        return fileContent;
    }
}
