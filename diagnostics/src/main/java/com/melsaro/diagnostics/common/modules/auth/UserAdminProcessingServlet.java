/*
 * Processes form submissions from the user admin page against the UserAdminModel kept in the HTTP
 * session under "model". handle first merges the submitted privileges, passwords and roles into
 * the model through updateModel, then dispatches on which button parameter is present: createUser,
 * save, or a delete button. Save, and deletion of a stored user, require the current user's
 * password, checked by validatePassword through passFileMan. Users with the "change" role act on
 * every user in the model, while others act only on themselves. Every path ends by forwarding,
 * redirecting or sending an invalid-request response.
 */
package com.melsaro.diagnostics.common.modules.auth;

import com.melsaro.diagnostics.common.logging.Loggers;
import com.melsaro.diagnostics.common.modules.security.PasswordManager;
import com.melsaro.diagnostics.common.util.StringHelper;
import com.melsaro.diagnostics.common.util.resource.IResourceManager;

import java.io.IOException;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

/**
 * Makes privilege and password changes from the user admin servlet, after validating admin password
 */
public class UserAdminProcessingServlet extends AbstractUserAdminServlet {

  /**
   * An image submit button named delete_<user> arrives as delete_<user>.x and delete_<user>.y;
   * only the .x name is matched, so each click is recognised once.
   */
  private static final String DELETE_USER_SUFFIX = ".x";

  /**
   * {@inheritDoc}
   */
  @Override
  void handle(HttpServletRequest req, HttpServletResponse resp, IResourceManager resourceManager) throws ServletException, IOException {
    HttpSession httpSession = req.getSession();
    UserAdminModel model;
    // The lookup holds the session's monitor, the same lock under which UserAdminServlet creates
    // and stores the model.
    synchronized (httpSession) {
      model = (UserAdminModel) httpSession.getAttribute("model");
    }
    
    // A missing model means the admin page was not opened in this session, so there is no state to
    // apply the form to.
    if (model == null) {
      handleInvalidRequest(req, resp, resourceManager);
      return;
    }
    
    if (req.getParameter("cancel") != null) {
      // Clearing preserve makes UserAdminServlet build a fresh model on the next visit, dropping
      // unsaved edits.
      model.preserve = false;
      resp.sendRedirect("/");
      return;
    }
    
    // Form values are merged before any action so create, save and delete all see edits made on
    // the same submit; false means a response was already sent.
    if (!updateModel(req, resp, model, resourceManager))
      return;

    if (req.getParameter("createUser") != null) {
      handleCreateUser(req, resp, model, resourceManager);
      return;
    }
    
    if (req.getParameter("save") != null) {
      handleSave(req, resp, model, resourceManager);
      return;
    }

    String userName = null;

    // a delete button is submitted as "delete_<user>.x"
    Enumeration e = req.getParameterNames();
    // Example: "delete_alice.x" loses "delete_" to give "alice.x", then loses ".x" to give
    // "alice"; only the first matching parameter is acted on.
    while (e.hasMoreElements()) {
      String paramName = (String) e.nextElement();
      if (paramName != null && paramName.startsWith("delete_") && paramName.endsWith(DELETE_USER_SUFFIX)) {
        userName = paramName.substring("delete_".length());
        userName = userName.substring(0, userName.length() - DELETE_USER_SUFFIX.length());
        handleDeleteUser(req, resp, model, resourceManager, userName);
        return;
      }
    }


    // Reached only when none of cancel, createUser, save or a delete_*.x parameter was submitted.
    Loggers.SECURITY.severe("Internal error: unknown submit action");
    forwardToMainMenuJSP(req, resp, model.getErrorMessage());

  }

  /**
   * Returns true only when the "password" parameter matches the logged-in user's stored password;
   * on false a response has already been sent, so callers just return.
   */
  private boolean validatePassword(HttpServletRequest req, HttpServletResponse resp, UserAdminModel model, IResourceManager resourceManager) throws ServletException, IOException {
    boolean valid = false;
    String password = req.getParameter("password");
    if (password == null) {
      handleInvalidRequest(req, resp, resourceManager);
    }
    else {
      if (passFileMan.validatePassword(model.getCurrentUserName(), password) != null) {
        valid = true;
      }
      else {
        forwardToUserAdminJSP(req, resp, model.getIncorrectPasswordMessage());
      }
    }
    return valid;
  }
  
  private void handleSave(HttpServletRequest req, HttpServletResponse resp, UserAdminModel model, IResourceManager resourceManager) throws ServletException, IOException {
    if (!validatePassword(req, resp, model, resourceManager)) {
      return;
    }

    // After a save the model is rebuilt from stored data on the next visit.
    model.preserve = false;
    
    String currentUserName = model.getCurrentUserName();

    List<String> usersToModify = getUsersToModify(req, model);
    
    List<String> messages = new LinkedList<String>();
    boolean mercuryUserPasswordChanged = false;
    // Users are processed independently: a failure adds a message and continues, so writes already
    // made for earlier users stay.
    for (String userName : usersToModify) {
      String privileges;
      String roles;
      // set privileges and roles
      if (req.isUserInRole("change")) {
        List<String> userPrivs = model.getUserPrivileges(userName);
        
        // Joins with commas, e.g. [view, change] gives "view,change"; an empty list gives "".
        StringBuilder privBuf = new StringBuilder();
        Iterator<String> privIter = userPrivs.iterator();
        while (privIter.hasNext()) {
          privBuf.append(privIter.next());
          if (privIter.hasNext()) {
            privBuf.append(",");
          }
        }
        
        privileges = privBuf.toString();
        
        roles = model.getRoleString(userName);

      }
      else {
        privileges = null;
        roles = null;
      }
      
      String password = null;
      // change/set password (note new user created with no password)
      UserAdminModel.PasswordChange passwordChange = model.getPasswordChange(userName);
      // Null here means no password was typed, since updateModel drops the change when both fields
      // are empty, so password stays null.
      if (passwordChange != null) {


        if (!model.isValidPassword(passwordChange.newPassword)) {
          String message = resourceManager.getFormattedString("standalone.password.validation_error", new String[] {userName} );
          Loggers.SECURITY.warning("User admin change failed for " + userName + ": invalid password");
          messages.add(message);
          continue;
        }

        // The format check runs first; then new and confirmation must match and be non-empty.
        if (!passwordChange.newPassword.equals(passwordChange.confirmPassword) || passwordChange.newPassword.length() <= 0) {
          String message = resourceManager.getFormattedString("standalone.password.confirmation_error", new String[] {userName} );
          Loggers.SECURITY.warning("User admin change failed for " + userName + ": password and confirmation do not match");
          messages.add(message);
          continue;
        }
        
        password = passwordChange.newPassword;
      }

      try {
        if (model.isNew(userName)) {
          // create the new user
          if (password == null) {
            // The user stays marked new in the model, so a later save can retry with a password.
            String message = resourceManager.getFormattedString("standalone.create_user.missing_password", new String[] {userName} );
            messages.add(message);
          }
          else {
            passFileMan.createUser(userName, password, privileges, roles, currentUserName);
            // Managers without the simple permission model also need a local permission for
            // "Default Client"; null or empty privileges fall back to "view".
            if( !passFileMan.implementsSimplePermissionModel() ) {
                permissionsMan.setLocalPermission(userName, 
                        (privileges != null && privileges.length() != 0) ? privileges : "view", "Default Client");
            }
            // Marking the user as stored makes the next save modify instead of create.
            model.setNew(userName, false);
          }
        }
        else {
          boolean modified = passFileMan.modifyUser(userName, password, privileges, roles, currentUserName);
          // modifyUser returns true when any field was written, so this flag is set by a privilege
          // or role change for the user named "mercury" as well as a password change.
          if (modified && "mercury".equals(userName)) {
            mercuryUserPasswordChanged = modified;
          }
        }
      }
      catch (IOException ioe) {
        String message = resourceManager.getFormattedString("standalone.user_admin.save_changes.error.message", new String[] {userName} );
        messages.add(message);
      }
      catch (PasswordManager.UserManagementException ume) {
        String message;
        // createOrModifyUser throws this when a created name already exists, or when a modified
        // user is no longer in the file.
        if (model.isNew(userName)) {
          message = resourceManager.getFormattedString("standalone.create_user.name_taken", new String[] {userName} );
        }
        else {
          message = resourceManager.getFormattedString("standalone.modify_user.user_deleted", new String[] {userName} );
        }
        messages.add(message);
      }
      // Each non-empty comma-separated role must be wrapped in brackets, e.g. "[admin],ops"
      // reports "ops"; the check runs after the write, so it only reports.
      if (roles != null) {
        String invalidRoles = "";
        String[] component = StringHelper.tokenizeString(roles,",");
        for (int i = 0; i < component.length; i++) {
          if(component[i] != null && !component[i].equals("")) {
            if ( !( component[i].startsWith("[") && component[i].endsWith("]") ) ){
              if(!invalidRoles.equals("")){invalidRoles += ",";}
              invalidRoles += component[i];
            }
          }
        }
        if(!invalidRoles.equals("")) {
          messages.add( resourceManager.getFormattedString("standalone.user_admin.save_changes.invalid_roles", new String[]{userName, invalidRoles}) );
        }
      }
      
      
    }

    // Any message means at least one user failed; the failure header goes first, and the "mercury"
    // warning, inserted at 0 afterwards, ends up above it.
    if (messages.isEmpty()) {
      messages.add(model.getSaveChangesSuccessMessage());
      if (mercuryUserPasswordChanged) {
        messages.add(resourceManager.getString("standalone.password.mercury_changed.warning"));
      }
    }
    else {
      messages.add(0, model.getSaveChangesFailureMessage());
      if (mercuryUserPasswordChanged) {
        messages.add(0, resourceManager.getString("standalone.password.mercury_changed.warning"));
      }
    }
    forwardToMainMenuJSP(req, resp, messages.toArray(new String[0]));
        
  }
  
  /**
   * Only adds an unsaved entry with no privileges to the model; nothing is written until save.
   * preserve keeps the pending user across the next page load.
   */
  private void handleCreateUser(HttpServletRequest req, HttpServletResponse resp, UserAdminModel model, IResourceManager resourceManager) throws ServletException, IOException {
    String newUserName = req.getParameter("newUserName");
    if (newUserName == null) {
      handleInvalidRequest(req, resp, resourceManager);
    }
    else {
      model.preserve = true;
      model.addUser(newUserName, new String[0]);
      forwardToUserAdminJSP(req, resp);
    }
  }

  private void handleDeleteUser(HttpServletRequest req, HttpServletResponse resp, UserAdminModel model, IResourceManager resourceManager, String userToDelete) throws ServletException, IOException {
    if (!req.isUserInRole("change")) {
      forwardToMainMenuJSP(req, resp, model.getInsufficientPrivilegesMessage());
      return;
    }
    model.preserve = true;
    // A user that exists only in the model needs no password and short-circuits validatePassword;
    // otherwise a failed check has already sent the response.
    if (model.isNew(userToDelete) || validatePassword(req, resp, model, resourceManager)) {
      String currentUserName = model.getCurrentUserName();
      passFileMan.deleteUser(userToDelete, currentUserName, "Default Client");
      model.removeUser(userToDelete);

      forwardToUserAdminJSP(req, resp, model.getDeleteUserSuccessMessage());
    }
  }

  
  private boolean updateModel(HttpServletRequest req, HttpServletResponse resp, UserAdminModel model, IResourceManager resourceManager) throws ServletException, IOException {
    List<String> usersToModify = getUsersToModify(req, model);

    for (String userName : usersToModify) {
      // The privileges of the user named "mercury" are never taken from the form.
      if (req.isUserInRole("change") && !"mercury".equals(userName)) {
        for (String priv : model.getPrivileges()) {
          // Each privilege is a checkbox group named after the privilege whose values are user
          // names; e.g. "change"=[alice] grants it to alice and revokes it from everyone else
          // listed.
          String[] usersWithPriv = req.getParameterValues(priv);
          boolean grant = usersWithPriv != null && Arrays.asList(usersWithPriv).contains(userName);
          model.setUserPrivilege(userName, priv, grant);
        }
      }
      
      String newPassword = req.getParameter(model.getNewPasswordParam(userName));
      String confirmPassword = req.getParameter(model.getConfirmPasswordParam(userName));
      // Both password fields must be present for every user; if not, the request is rejected and
      // processing stops. Two empty fields cancel any pending password change.
      if (newPassword != null && confirmPassword != null) {
        if (newPassword.length() <= 0 && confirmPassword.length() <= 0) {
          model.removePasswordChange(userName);
        }
        else {
          model.setPasswordChange(userName, newPassword, confirmPassword);
        }
        String roles = req.getParameter(model.getRoleParam(userName));
        model.setRoleString(userName,roles);
      }
      else {
        handleInvalidRequest(req, resp, resourceManager);
        return false;
      }
    }
    
    return true;
  }

  /**
   * "change" holders get the model's full user list; others get a one-element list holding only
   * the current user.
   */
  private List<String> getUsersToModify(HttpServletRequest req, UserAdminModel model) {
    boolean changePrivileges = req.isUserInRole("change");
    
    List<String> usersToModify;
    if (changePrivileges) {
      usersToModify = model.getUserNames();
    }
    else {
      usersToModify = new LinkedList<String>();
      usersToModify.add(model.getCurrentUserName());
    }
    return usersToModify;
  }


}
