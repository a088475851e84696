package com.melsaro.diagnostics.common.modules.webserver.handlers;

import com.melsaro.diagnostics.common.io.ByteBufferManager;
import com.melsaro.diagnostics.common.loader.ModuleLoader;
import com.melsaro.diagnostics.common.logging.Loggers;
import com.melsaro.diagnostics.common.modules.webserver.AbstractWebServerModule;
import com.melsaro.diagnostics.common.util.HtmlHelper;
import com.melsaro.diagnostics.common.util.PropertiesUtil;
import com.melsaro.diagnostics.common.util.resource.IResourceManager;
import com.melsaro.diagnostics.common.util.resource.ResourceManager;
import com.melsaro.diagnostics.common.util.resource.ResourceManagerKey;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.util.IO;
import org.eclipse.jetty.util.MultiPartInputStream;

/**
 * Expansion of the ResourceHandler that enable saving incoming uploaded files
 * to a specified system path.
 *
 * Request parameters of interest are:
 *    "filename"    - Name of file being uploaded  (form name)
 *    "saveAs"      - Name of file to save as  (optional, derived from filename if not specified)
 *    "makeBackup"  - Create a backup (.bak) of existing file (value:  "true" creates a backup)
 *                    No backup copy is created if no makeBackup parameter value specified
 *    "mustExclude" - Filename pattern (Regular expression) to check and prevent file upload of forbidden file types
 *  Optional request properties are:
 *    "redirect"  - URL (string)  to redirect to after upload.  If not specified, the request is
 *                  handed to the parent handler.
 *
 */
public class UploadableResourceHandler extends RelativeResourceHandler {

    public static final String FILENAME = "filename";
    public static final String REDIRECT = "redirect";
	/**
	 * Request parameter to specify files that must be excluded from upload
	 * Default value is .js, .html, .bak, .htm
	 */
    public static final String MUST_EXCLUDE = "mustExclude";
	/**
	 * Request parameter to allow files to be saved with a different name as specified in the upload form
	 */
    public static final String SAVE_AS = "saveAs";
	/**
	 * Request parameter to backup any existing file on the system bearing the same as that being uploaded
	 * The name of the existing file will be the <uploaded filename>.bak
	 */
    public static final String MAKE_BACKUP = "makeBackup";

    private static final String ERROR_TEMPLATE = "authorization.error.message";
    private static final String ERROR_UPLOAD_NOT_ALLOWED = "upload.path_not_allowed";
    private static final String ERROR_FILE_NOT_ALLOWED = "upload.file_not_allowed";
    private static final String ERROR_NO_FILE = "upload.no_file_data";
    private static final String ENABLE_FILE_UPLOAD_FROM_UI = "enable.file.uploadFromUI";
    private final String resourcePath;

    public UploadableResourceHandler(final Map specialMap, final String resourcePath) {
        super(specialMap);
        this.resourcePath = resourcePath;
    }

    public void handle(final String pathInContext,
               final Request baseRequest,
               final HttpServletRequest request,
               final HttpServletResponse response)
        throws IOException, ServletException  {

        if ("POST".equals(request.getMethod())) {
            handlePost(pathInContext, baseRequest, request, response);
        } else {
            // handle all other requests other than POST by the parent handler
            super.handle(pathInContext, baseRequest, request, response);
        }
    }

    private void handlePost(final String pathInContext,
                final Request baseRequest,
                final HttpServletRequest request,
                final HttpServletResponse response)
        throws IOException, ServletException {
        PropertiesUtil commonProperties = ModuleLoader.getCommonProperties();
        boolean enableFilesUploadFromUI = commonProperties.getProperty(ENABLE_FILE_UPLOAD_FROM_UI, false);
        if(!enableFilesUploadFromUI){
            if("/files/".equals(request.getRequestURI())){
                response.sendError(HttpServletResponse.SC_UNAUTHORIZED);
                return;
            }
        }
        final String language = AbstractWebServerModule.getDefaultLanguageFromRequest(baseRequest);
        final IResourceManager resourceManager = ResourceManager.getResourceManager(ResourceManagerKey.class, language);
        // Check if we have permissions to upload any file to the given path
        // NOTE: legal value of pathInContext starts with a slash!
        if (allowUploadToPath(pathInContext)){
            String contentType = request.getContentType();
            if (contentType != null && contentType.startsWith("multipart/form-data"))//upload post only
            {
                String errorMessage = resourceManager.getString(ERROR_NO_FILE);
                MultiPartInputStream mpis = new MultiPartInputStream(request.getInputStream(), contentType, null, null);
                MultiPartInputStream.MultiPart part =  (MultiPartInputStream.MultiPart)mpis.getPart(FILENAME);
                if(part == null) {
                    sendError(errorMessage, baseRequest, response);
                    return;
                }
                String uploadedFileName = part.getContentDispositionFilename();
                if(uploadedFileName == null){
                    sendError(errorMessage, baseRequest, response);
                    return;
                }
                String mustExclude = getFormField(mpis, MUST_EXCLUDE);
                String saveAs = part.getHeader(SAVE_AS);
                if (null != mustExclude) {
                    if (uploadedFileName.matches(mustExclude)) {
                        errorMessage = resourceManager.getFormattedString(ERROR_FILE_NOT_ALLOWED, new String[]{uploadedFileName});
                        sendError(errorMessage, baseRequest, response);
                        return;
                    }
                }
                File file = new File(resourcePath + pathInContext);
                String filePath = file.getAbsolutePath();
                if (!filePath.endsWith(File.separator)) {
                    filePath += File.separator;
                }
                // If SAVE_AS property is null, obtain the name of the filename for parsing below
                if (null == saveAs) {
                    // Determine the filename separator symbol used in the filename parameter
                    String userSeparator = "/";

                    // Explorer-based upload from a Window file system will generate a user-provided filename and path.
                    // No other filename parsing is required afterwards to derive the filename.
                    // But, Authenticated tool (i.e., Load Runner) upload may generate in the filename parameter
                    // ../filename while operating from a Unix box to Windows file system or
                    // ..\filename while operating from a Windows server to a Windows file system.
                    // Determine what directory separator was used since we need to convert the filename parameter
                    // could be be using the wrong separator when deriving the filename to save as on the local file system

                    if (uploadedFileName.lastIndexOf("\\") > uploadedFileName.lastIndexOf("/")){
                        userSeparator = "\\";
                    }
                    // Parse the user-specified path for deriving the requested filename to save as
                    saveAs = uploadedFileName.substring(uploadedFileName.lastIndexOf(userSeparator) + 1, uploadedFileName.length());
                    if (uploadedFileName.startsWith("\"")) {
                        saveAs = saveAs.substring(1);
                    }
                }

                // Enforce assured file separator and determine path for filename to save as locally (without the filename)
                saveAs = filePath + saveAs;
                if (!isInsideFolder(new File(filePath), new File(saveAs)) || saveAs.matches(excludeFileTypePattern)) {
                    errorMessage = resourceManager.getFormattedString(ERROR_FILE_NOT_ALLOWED, new String[]{uploadedFileName});
                    sendError(errorMessage, baseRequest, response);
                    return;
                }

                String makeBackup = getFormField(mpis, MAKE_BACKUP);
                File existFile = new File(saveAs);
                if (Boolean.valueOf(makeBackup) && existFile.canRead()) {
                    InputStream is;
                    try {
                        is = new FileInputStream(existFile);
                        copyStreamToFile(is, saveAs + ".bak");
                    } catch (IOException e) {
                        Loggers.LICENSE.warning("Error creating a backup copy of " + saveAs + " " + e);
                    }
                }
                InputStream is = part.getInputStream();
                copyStreamToFile(is, saveAs);

                // Determine wither a REDIRECT form parameter was specified to redirect to
                String redirect = part.getHeader(REDIRECT);
                if (!baseRequest.isHandled() && null != redirect && redirect.trim().length() > 0) {
                    response.sendRedirect(redirect);
                    return;
                }
            }
            // Let the parent handler serve the resource
            super.handle(pathInContext, baseRequest, request, response);
        }
        else{
            String errorMessage = resourceManager.getFormattedString(ERROR_UPLOAD_NOT_ALLOWED, new String[]{pathInContext});
            sendError(errorMessage, baseRequest, response);
        }
    }

    private static String getFormField(MultiPartInputStream mpis, String name) throws IOException, ServletException {
        MultiPartInputStream.MultiPart field = (MultiPartInputStream.MultiPart)mpis.getPart(name);
        return null == field ? null : IO.toString(field.getInputStream());
    }

    private boolean isInsideFolder(File folder, File file) throws IOException {
        String base = folder.getCanonicalPath();
        if (!base.endsWith(File.separator)) {
            base += File.separator;
        }
        return file.getCanonicalPath().startsWith(base);
    }

    private void copyStreamToFile(InputStream input, String fileName) throws IOException {
        File outFile = new File(fileName);
        outFile.createNewFile();
        OutputStream output = new FileOutputStream(outFile);
        try {
            ByteBufferManager.copyStream(input, output);
        }
        finally {
            output.close();
        }
    }

    private void sendError(final String message,
                   final Request baseRequest,
                   final HttpServletResponse response)
        throws IOException {
            AbstractWebServerModule.sendHTMLResponse(message, baseRequest, response );
        }


    /**
     * Determine whether uploads are permitted under the given path.
     * @param pathInContext     relative path: legal value starts with a slash
     * @return                  true if uploading to the given path is allowed, false otherwise
     */


    private boolean allowUploadToPath(String pathInContext){
        if(pathInContext.startsWith("/etc/code/"))
        {   //Do not allow upload of codes
            return false;
        }
        else{
            return true;
        }

    }
    public String getTopHtml(IResourceManager resourceManager) {
        String strUploadJavaScript = "<script LANGUAGE='JavaScript'>\n"
                + "<!-- \n"
                + "function checkUpload(formObj) {\n"
                + "  if (formObj.filename.value == \"\") {\n"
                + "    alert(\"" + resourceManager.getString("upload.no_file_data") + "\");\n"
                + "\t   return false;\n"
                + "  }\n"
                + "  else {\n"
                + "\t   return true;\n"
                + "  }\n"
                + "}\n"
                + "// -->\n"
                + "</script>\n";
        StringBuffer buffer = new StringBuffer();
        buffer.append(strUploadJavaScript);
        buffer.append("<form name='uploadForm' action='.' method='post' ");
        buffer.append("enctype='multipart/form-data' onSubmit=\"return checkUpload(uploadForm)\">\n");
        return buffer.toString();
    }

    static String excludeFileTypePattern = ".*\\.js|.*\\.html|.*\\.bak|.*\\.htm";

    public String getFooterHtml(IResourceManager resourceManager) {
        String strUploadHeader = resourceManager.getString("file.upload.header");
        String strUploadSubmit = resourceManager.getString("file.upload.submit");
        String strFile = resourceManager.getString("file.upload.filename");
        String strNote = resourceManager.getString("file.upload.note");
        String strNoteText = resourceManager.getString("file.upload.note.text");
        StringBuffer buffer = new StringBuffer();
        buffer.append("<input type='hidden' name='" + MAKE_BACKUP  + "' value='true'>");
        buffer.append("<input type='hidden' name='" + MUST_EXCLUDE + "' value='" + excludeFileTypePattern + "'>");
        String disabled;
        PropertiesUtil commonProperties = ModuleLoader.getCommonProperties();
        boolean enableFilesUploadFromUI = commonProperties.getProperty(ENABLE_FILE_UPLOAD_FROM_UI, false);
        if(enableFilesUploadFromUI)disabled="";
        else disabled="disabled";
        buffer.append(HtmlHelper.startTablePane(strUploadHeader));
        addTableHeader(buffer, strNote, strNoteText);
        addTableRow(buffer, strFile, "<input type='file' name='" + FILENAME + "' size='40' accept='application/octet-stream' "+disabled+">");
        addTableRow(buffer, "&nbsp;", "<input type='submit' value='" + strUploadSubmit + "' "+ disabled+">");
        if (!enableFilesUploadFromUI)
            addTableRow(buffer, "&nbsp;", "To enable file upload change server settings");
        buffer.append(HtmlHelper.endTable());
        buffer.append(HtmlHelper.endTablePane());
        buffer.append("</form>\n");
        return buffer.toString();
    }
    
    private void addTableRow(StringBuffer buffer, String attrib, String value) {
        String[] row = {attrib, value};
        buffer.append(HtmlHelper.addRow(row, new String[] {"175", ""}, new String[] {"left", "left"}, new boolean[] {false, false}));
    }

    private void addTableHeader(StringBuffer buffer, String col1, String col2) {
        String[] header = {col1, col2};
        buffer.append(HtmlHelper.startTable(header));
    }

}
