package com.melsaro.diagnostics.common.modules.auth;

import com.melsaro.diagnostics.common.logging.Loggers;
import com.melsaro.diagnostics.common.modules.auth.permissions.PermissionsFilter;
import com.melsaro.diagnostics.common.modules.security.PasswordManager;
import com.melsaro.diagnostics.common.modules.security.PermissionsManager;
import com.melsaro.diagnostics.common.util.HtmlHelper;
import com.melsaro.diagnostics.common.util.resource.IResourceManager;
import com.melsaro.diagnostics.common.util.resource.ResourceManager;
import com.melsaro.diagnostics.common.util.resource.ResourceManagerKey;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import mercury.picocontainer.PicoContainer;

/**
 * Base of the user administration servlets: finds the password and permissions managers in the
 * container the web server publishes as the servlet context attribute "pico", and forwards to
 * the administration pages with messages in the request attribute "messages".
 */
public abstract class AbstractUserAdminServlet extends HttpServlet {

    private static final long serialVersionUID = 1L;

    static final String USER_ADMIN_JSP = "UserAdmin.jsp";
    static final String MAIN_MENU_JSP = "ReturnToMainMenu.jsp";
    static final String MESSAGES_ATTRIBUTE = "messages";

    protected PasswordManager passFileMan;
    protected PermissionsManager permissionsMan;
    protected PermissionsFilter filter;

    @Override
    public void init() throws ServletException {
        PicoContainer pico = (PicoContainer) getServletContext().getAttribute("pico");
        if (pico == null) {
            throw new ServletException("No container in the servlet context");
        }
        passFileMan = (PasswordManager) pico.getComponentInstanceOfType(PasswordManager.class);
        permissionsMan = (PermissionsManager) pico.getComponentInstanceOfType(PermissionsManager.class);
        filter = (PermissionsFilter) pico.getComponentInstanceOfType(PermissionsFilter.class);
    }

    /** Handles a GET or POST request. */
    abstract void handle(HttpServletRequest req, HttpServletResponse resp, IResourceManager resourceManager) throws ServletException, IOException;

    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        String language = req.getHeader("Accept-Language");
        if (language != null && language.indexOf(',') != -1) {
            language = language.substring(0, language.indexOf(','));
        }
        handle(req, resp, ResourceManager.getResourceManager(ResourceManagerKey.class, language));
    }

    @Override
    protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        doGet(req, resp);
    }

    protected void forwardToUserAdminJSP(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        forwardToURL(req, resp, USER_ADMIN_JSP);
    }

    protected void forwardToUserAdminJSP(HttpServletRequest req, HttpServletResponse resp, String message) throws ServletException, IOException {
        req.setAttribute(MESSAGES_ATTRIBUTE, new String[] {message});
        forwardToURL(req, resp, USER_ADMIN_JSP);
    }

    protected void forwardToMainMenuJSP(HttpServletRequest req, HttpServletResponse resp, String message) throws ServletException, IOException {
        forwardToMainMenuJSP(req, resp, new String[] {message});
    }

    protected void forwardToMainMenuJSP(HttpServletRequest req, HttpServletResponse resp, String[] messages) throws ServletException, IOException {
        req.setAttribute(MESSAGES_ATTRIBUTE, messages);
        forwardToURL(req, resp, MAIN_MENU_JSP);
    }

    /** Forwards to a page given relative to this servlet's path. */
    protected void forwardToURL(HttpServletRequest req, HttpServletResponse resp, String url) throws ServletException, IOException {
        req.getRequestDispatcher(url).forward(req, resp);
    }

    protected void sendForbidden(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        resp.sendError(HttpServletResponse.SC_FORBIDDEN);
    }

    protected void sendHtmlResponse(int statusCode, String body, HttpServletResponse resp) throws IOException {
        resp.setStatus(statusCode);
        resp.setContentType("text/html; charset=UTF-8");
        resp.getWriter().print(HtmlHelper.startHtml() + body + HtmlHelper.endHtml());
        resp.getWriter().flush();
    }

    /** Answers a request that does not fit the administration pages. */
    protected void handleInvalidRequest(HttpServletRequest req, HttpServletResponse resp, IResourceManager resourceManager) throws ServletException, IOException {
        Loggers.SECURITY.warning("Invalid user administration request from " + req.getRemoteAddr());
        forwardToMainMenuJSP(req, resp, resourceManager.getString("useradmin.invalid.request"));
    }
}
