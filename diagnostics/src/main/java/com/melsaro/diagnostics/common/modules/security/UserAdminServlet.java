package com.melsaro.diagnostics.common.modules.security;

import com.melsaro.diagnostics.common.util.resource.IResourceManager;

import java.io.IOException;
import java.security.Principal;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

/**
 * Servlet that gathers user and privilege information from the password file and associates it with an 
 * HTTP session.
 */
public class UserAdminServlet extends AbstractUserAdminServlet
{

	/* (non-Javadoc)
	 * @see com.melsaro.diagnostics.common.modules.security.AbstractUserAdminServlet#handle(javax.servlet.http.HttpServletRequest, javax.servlet.http.HttpServletResponse, com.melsaro.diagnostics.common.util.resource.IResourceManager)
	 */
	void handle(HttpServletRequest req, HttpServletResponse resp, IResourceManager resourceManager) 
	  throws ServletException, IOException
	{
		String currentUserName = null;
		Principal principal = req.getUserPrincipal();
		if(principal != null)
		{
			currentUserName = principal.getName();
		}
		
		// A request with no authenticated principal has no user to build a model for.
		if(currentUserName == null)
		{
			// no user name - something bad happened. Redirect to main menu.
			forwardToMainMenuJSP(req, resp, resourceManager.getString("session.no.data"));
		}
		else
		{
			// look for a "model" attribute in the session that knows about this user
			HttpSession httpSession = req.getSession();			
			synchronized(httpSession)
			{
				UserAdminModel model = (UserAdminModel)httpSession.getAttribute("model");
				// A preserved model is kept across the redirect after create or delete, so unsaved
				// users survive. Otherwise it is reloaded from the password file, which drops
				// edits that were never saved.
				if(model == null || model.preserve == false)
				{
					model = new UserAdminModel(passFileMan, currentUserName, req.isUserInRole("change"), resourceManager);
					httpSession.setAttribute("model", model);
				}
			}
			forwardToUserAdminJSP(req, resp);
		}
	}
}
