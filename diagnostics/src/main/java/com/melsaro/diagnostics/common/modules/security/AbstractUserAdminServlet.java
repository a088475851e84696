package com.melsaro.diagnostics.common.modules.security;

import com.melsaro.diagnostics.common.logging.Loggers;
import com.melsaro.diagnostics.common.modules.webserver.BaseHttpServlet;
import com.melsaro.diagnostics.common.util.resource.IResourceManager;
import com.melsaro.diagnostics.common.util.resource.ResourceManager;
import com.melsaro.diagnostics.common.util.resource.ResourceManagerKey;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Base of the password file user administration servlets: finds the password file manager in the
 * container the web server publishes to servlets, and forwards to the user admin and main menu
 * pages with messages in the request attribute "messages".
 */
public abstract class AbstractUserAdminServlet extends BaseHttpServlet
{
	private static final long serialVersionUID = 1L;

	static final String USER_ADMIN_JSP = "UserAdmin.jsp";
	static final String MAIN_MENU_JSP = "ReturnToMainMenu.jsp";
	static final String MESSAGES_ATTRIBUTE = "messages";

	protected PasswordFileManager passFileMan;

	public void init() throws ServletException
	{
		passFileMan = (PasswordFileManager)getModule(PasswordFileManager.class);
		if(passFileMan == null)
		{
			throw new ServletException("No password file manager in the servlet context");
		}
	}

	/** Handles a GET or POST request. */
	abstract void handle(HttpServletRequest req, HttpServletResponse resp, IResourceManager resourceManager)
	  throws ServletException, IOException;

	protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException
	{
		String language = req.getHeader("Accept-Language");
		if(language != null && language.indexOf(',') != -1)
		{
			language = language.substring(0, language.indexOf(','));
		}
		handle(req, resp, ResourceManager.getResourceManager(ResourceManagerKey.class, language));
	}

	protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException
	{
		doGet(req, resp);
	}

	protected void forwardToUserAdminJSP(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException
	{
		req.getRequestDispatcher(USER_ADMIN_JSP).forward(req, resp);
	}

	protected void forwardToUserAdminJSP(HttpServletRequest req, HttpServletResponse resp, String message) throws ServletException, IOException
	{
		req.setAttribute(MESSAGES_ATTRIBUTE, new String[] {message});
		forwardToUserAdminJSP(req, resp);
	}

	protected void forwardToMainMenuJSP(HttpServletRequest req, HttpServletResponse resp, String message) throws ServletException, IOException
	{
		forwardToMainMenuJSP(req, resp, new String[] {message});
	}

	protected void forwardToMainMenuJSP(HttpServletRequest req, HttpServletResponse resp, String[] messages) throws ServletException, IOException
	{
		req.setAttribute(MESSAGES_ATTRIBUTE, messages);
		req.getRequestDispatcher(MAIN_MENU_JSP).forward(req, resp);
	}

	/** Answers a request that does not fit the user admin pages. */
	protected void handleInvalidRequest(HttpServletRequest req, HttpServletResponse resp, IResourceManager resourceManager)
	  throws ServletException, IOException
	{
		Loggers.SECURITY.warning("Invalid user administration request from " + req.getRemoteAddr());
		forwardToMainMenuJSP(req, resp, resourceManager.getString("useradmin.invalid.request"));
	}
}
