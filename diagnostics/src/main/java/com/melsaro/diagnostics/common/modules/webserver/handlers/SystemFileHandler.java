package com.melsaro.diagnostics.common.modules.webserver.handlers;

import com.melsaro.diagnostics.common.modules.security.SessionData;

import java.io.IOException;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.handler.ResourceHandler;

/**
 * <code>SystemFileHandler</code> class handles some requests
 *  for files in
 * the installation directory.<p>
 *
 */
public class SystemFileHandler extends InstallationDirHandler {

    public static final String COMPONENT = "systemfiles";

    protected final Set allowedFilePaths = Collections.synchronizedSet(new HashSet());

    public void addAllowedFilePath(String filePath) {
        allowedFilePaths.add(filePath);
    }

    protected int requiredPrivileges() {
        return SessionData.SYSTEM_PRIV;
    }

    public String getComponentName() {
        return COMPONENT;
    }

    // overridden to allow GET, POST, HEAD, DELETE and OPTIONS
    protected ResourceHandler createResourceHandler() {
        RelativeResourceHandler rh = new SpecificRelativeResourceHandler(this, getSpecialFileMap());
        rh.setAcceptRanges(true);
        rh.setMinGzipLength(8192);
        rh.setAllowedMethods(new String[] { "GET", "POST", "HEAD", "DELETE",
                "OPTIONS" });
        return rh;
    }

    private static class SpecificRelativeResourceHandler extends RelativeResourceHandler {

        private final SystemFileHandler fileHandler;

        /**
         * Serves the requested file only if its path has been added to the
         * allowed file paths; otherwise an HTTP 403 error is sent back to the user.
         *
         * @param pathInContext The portion of the path after the destination. /controlpanel/foo.html
         * would produce "foo.html".
         * @param baseRequest The jetty request.
         * @param request The http request.
         * @param response The http response.
         * @exception ServletException - Something bad happened during request processing.
         * @exception IOException - The was an error reading/writing to the socket.
         */
        public void handle(String pathInContext, Request baseRequest, HttpServletRequest request, HttpServletResponse response)
                throws ServletException, IOException {
            if (fileHandler.allowedFilePaths.contains(pathInContext)) {
                super.handle(pathInContext, baseRequest, request, response);
            } else {
                response.sendError(HttpServletResponse.SC_FORBIDDEN);
                baseRequest.setHandled(true);
            }
        }

        public SpecificRelativeResourceHandler(SystemFileHandler handler, Map specialMap) {
            super(specialMap);
            fileHandler = handler;
        }
    }

}
