package com.melsaro.diagnostics.common.modules.auth;

import com.melsaro.diagnostics.common.modules.webserver.handlers.UserPrincipalImpl;
import com.melsaro.diagnostics.common.util.resource.IResourceManager;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

/**
 * This class actually allows a user to be able to view/change password and privileges
 */
public class UserAdminServlet extends AbstractUserAdminServlet {

  /**
   * {@inheritDoc}
   */
  @Override
  void handle(HttpServletRequest req, HttpServletResponse resp, IResourceManager resourceManager) throws ServletException, IOException {
    // Assumes the container's principal is a UserPrincipalImpl; any other type causes a
    // ClassCastException.
    UserPrincipalImpl principal = (UserPrincipalImpl) req.getUserPrincipal();


    if (principal == null || principal.getName() == null) {
        forwardToMainMenuJSP(req, resp, resourceManager.getString("session.no.data"));
        return;
    }

    
    HttpSession httpSession = req.getSession();
    UserAdminModel model;
    synchronized (httpSession) {
      model = (UserAdminModel) httpSession.getAttribute("model");
      // An existing model is reused only while preserve is set, so edits made by create or delete
      // survive the redirect back. Any other visit starts from the stored data.
      if (model == null || !model.preserve) {
        model = new UserAdminModel(passFileMan, permissionsMan, filter, principal, req.isUserInRole("change"), resourceManager);
        httpSession.setAttribute("model", model);
      }
    }
    
    String integratingApp = req.getParameter("integration");

    //Disallow this page if the password manager has a remote location
    String remoteLoc = model.getPasswordManager().getRemoteLocation();
    // User administration is only allowed when passwords are stored locally. With a remote
    // location, the page just reports where users are managed.
    if( remoteLoc == null ) {
      // Administrators get the permissions page instead when the full permission model is in use.
      if (req.isUserInRole("change") && !model.isSimplePermissionModel()) {
        //If integrating application is specified
        if( integratingApp != null ) {
            forwardToURL(req, resp, "Permissions.jsp?integration=" + integratingApp);
        } else {
          forwardToURL(req, resp, "Permissions.jsp");
        }
      } else {
        //If the application is bac then we don't want to allow this page to be viewed
        if("bac".equals(integratingApp)) {
            sendForbidden(req, resp);
        } else {
          forwardToUserAdminJSP(req, resp);
        }
      }
    } else {
      sendHtmlResponse(HttpServletResponse.SC_OK, resourceManager.getFormattedString("useradmin.on.trusted", new String[]{remoteLoc}), resp);
    }
    return;

  }

  
}
