package com.melsaro.diagnostics.common.modules.security;

import com.melsaro.diagnostics.common.logging.Loggers;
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
 * Servlet that receives the results from the user_admin JSP form.
 */
public class UserAdminProcessingServlet extends AbstractUserAdminServlet
{

	/**
	 * Delete buttons are image inputs named "delete_<user>", so a click posts "delete_<user>.x"
	 * and "delete_<user>.y"; only the ".x" name is matched, so one click deletes once.
	 */
	private static final String DELETE_USER_SUFFIX = ".x";

	/* (non-Javadoc)
	 * @see com.melsaro.diagnostics.common.modules.security.AbstractUserAdminServlet#handle(javax.servlet.http.HttpServletRequest, javax.servlet.http.HttpServletResponse, com.melsaro.diagnostics.common.util.resource.IResourceManager)
	 */
	void handle(HttpServletRequest req, HttpServletResponse resp, IResourceManager resourceManager) 
	  throws ServletException, IOException
	{
		HttpSession httpSession = req.getSession();
		UserAdminModel model;
		// The session may be shared by concurrent requests, so the attribute is read under the
		// session lock, matching the writer in UserAdminServlet.
		synchronized(httpSession)
		{
			model = (UserAdminModel)httpSession.getAttribute("model");
		}
		// No model means the user admin page was never loaded in this session, so there is nothing
		// to apply the posted form to.
		if(model == null)
		{
			// the request should have passed a model
			handleInvalidRequest(req, resp, resourceManager);
			return;
		}
		else if(req.getParameter("cancel") != null)
		{
			// user canceled, so don't need to do anything.
			model.preserve = false;
			// redirect to the root
			
			resp.sendRedirect("/");
			return;
		}
		else
		{			
			// The model is updated before any action is dispatched, so create and delete keep the
			// values typed into the form. On false, a response has already been sent.
			if(updateModel(req, resp, model, resourceManager) == false)
			{
				// something bad happened
				return;
			}
			
			// determine action, which has been posted with an input name in the form "actionkey"
			if(req.getParameter("createUser") != null)
			{
				// Action buttons are checked in a fixed order: create, then save, then delete.
				// Only the first one present in the request is handled.
				handleCreateUser(req, resp, model, resourceManager);
				return;
			}
			else if(req.getParameter("save") != null)
			{
				handleSave(req, resp, model, resourceManager);
				return;
			}
			// check delete_username.x param parameters for delete param
			String userName = null;
			Enumeration paramNames = req.getParameterNames();
			while(paramNames.hasMoreElements())
			{
				String paramName = (String)paramNames.nextElement();
				if(paramName != null &&
				paramName.startsWith("delete_") &&
				paramName.endsWith(DELETE_USER_SUFFIX))
				{
					// Strips the prefix and suffix, e.g. "delete_bob.x" becomes "bob". The name is
					// taken from the parameter name, so it is not checked against the model here.
					userName = paramName.substring("delete_".length());
					userName = userName.substring(0, userName.length() - DELETE_USER_SUFFIX.length());
					handleDeleteUser(req, resp, model, resourceManager, userName);
					return;
				}
			}
		}
		
		// This is reached only when no known action parameter was posted.
		Loggers.SECURITY.severe("Internal error: unknown submit action");
		forwardToMainMenuJSP(req, resp, model.getErrorMessage());
	}
	
	/**
	 * Get the current password from the request, and validate it.  If it doesn't 
	 * match, forward to the user admin page with an error message.
	 * @param req  The servlet request.
	 * @param resp  The servlet response.
	 * @param model  The model object from the session. 
	 * @param resourceManager
	 * @return true if the password was valid, false otherwise.
	 * @throws ServletException
	 * @throws IOException
	 */
	private boolean validatePassword(HttpServletRequest req, HttpServletResponse resp, UserAdminModel model, IResourceManager resourceManager) 
	  throws ServletException, IOException
	{
		// user must confirm current password in order to delete or save
		boolean valid = false;		
		String password = req.getParameter("password");
		if(password == null)
		{
			// A missing password field is treated as a malformed request, not as a wrong password.
			// Either way a response is sent and false is returned.
			handleInvalidRequest(req, resp, resourceManager);
		}
		else if(passFileMan.validatePassword(model.getCurrentUserName(), password))
		{
			valid = true;
		}
		else
		{			
			// On a mismatch the user stays on the admin page, and the model keeps the edits made
			// so far.
			forwardToUserAdminJSP(req, resp, model.getIncorrectPasswordMessage());
		}
		return valid;	
	}
	
	/**
	 * Attempt to save all changes made.  Assumes <code>model</code> has already been updated with all 
	 * updates except the password (set via <code>validatePassword()</code>).
	 * If any errors happen (eg, users privileges, etc), they should be reported back to the user.
	 * @param req
	 * @param resp
	 * @param model
	 * @param resourceManager
	 * @throws ServletException
	 * @throws IOException
	 */
	private void handleSave(HttpServletRequest req, HttpServletResponse resp, UserAdminModel model, IResourceManager resourceManager) 
	  throws ServletException, IOException
	{
		// user must confirm current password in order to delete or save
		if(validatePassword(req, resp, model, resourceManager) == false)
		{
			return;
		}
		// attempt to make the given changes
		model.preserve = false;
		// Failures for one user are collected and the loop moves on, so other users are still
		// saved. Nothing done earlier is rolled back.
		String currentUserName = model.getCurrentUserName();
		List<String> usersToModify = getUsersToModify(req, model);
		LinkedList<String> messages = new LinkedList<String>();
		boolean mercuryUserPasswordChanged = false;
		for(String userName : usersToModify)
		{				
			String privileges = null;					
			// Privileges stay null without the "change" role, so only the password is passed and
			// privileges are not rewritten.
			if(req.isUserInRole("change"))
			{
				List userPrivs = model.getUserPrivileges(userName);
				// The privileges are joined with commas, e.g. ["view","change"] becomes
				// "view,change"; an empty list gives "".
				StringBuffer privBuf = new StringBuffer();
				for(Iterator privIter = userPrivs.iterator(); privIter.hasNext(); )
				{
					String p =(String)privIter.next();
					privBuf.append(p);
					if(privIter.hasNext())
					{
						privBuf.append(",");
					}
				}
				privileges = privBuf.toString();
			}
			String password = null;
			UserAdminModel.PasswordChange passwordChange = model.getPasswordChange(userName);
			if(passwordChange != null)
			{
				// The model's password rule is checked before the confirmation match, so an
				// invalid password reports only the validation error.
				if(model.isValidPassword(passwordChange.newPassword) == false)
				{
					String message = resourceManager.getFormattedString("standalone.password.validation_error", new String[]{userName});
					Loggers.SECURITY.warning("User admin change failed for " + userName + ": invalid password");
					messages.add(message);
					continue;
				}
				else if(passwordChange.newPassword.equals(passwordChange.confirmPassword) == false || passwordChange.newPassword.length() <= 0)
				{
					String message = resourceManager.getFormattedString("standalone.password.confirmation_error", new String[]{userName});
					Loggers.SECURITY.warning("User admin change failed for " + userName + ": password and confirmation do not match");
					messages.add(message);
					continue;
				}
				else
				{
					password = passwordChange.newPassword;
				}
			}
			try
			{
				// A new user can only be created with a password. A blank password change means no
				// change, so it is rejected here.
				if(model.isNew(userName))
				{
					// if new then create, else modify
					if(password == null)
					{
						String message = resourceManager.getFormattedString("standalone.create_user.missing_password", new String[]{userName});
						messages.add(message);
						continue;
					}
					// Runs only after createUser succeeds, so a user that failed to be created
					// stays new and is tried again on the next save.
					passFileMan.createUser(userName, password, privileges, currentUserName);
					
					// not new anymore
					model.setNew(userName, false);
				}
				else
				{
					// A null password or null privileges are passed for the parts that are not
					// being changed.
					boolean modified = passFileMan.modifyUser(userName, password, privileges, currentUserName);
					// a changed password of the 'mercury' user gets an extra warning
					if("mercury".equals(userName))
					{
						// Assigned on every pass, but "mercury" comes up at most once per save, so
						// the flag reflects that user's result.
						mercuryUserPasswordChanged = modified;
					}
				}
			}
			catch(IOException ioe)
			{
				String message = resourceManager.getFormattedString("standalone.user_admin.save_changes.error.message", new String[]{userName});
				messages.add(message);
			}
			catch(PasswordFileManager.UserManagementException ume)
			{
				String message;
				// The error is read against isNew: a clash for a new user means the name is taken,
				// and for an existing user it means the user was removed elsewhere.
				if(model.isNew(userName))
				{
					message = resourceManager.getFormattedString("standalone.create_user.name_taken", new String[]{userName});
				}
				else
				{
					message = resourceManager.getFormattedString("standalone.modify_user.user_deleted", new String[]{userName});
				}
				messages.add(message);
			}
		}
		if(messages.isEmpty())
		{
			messages.add(model.getSaveChangesSuccessMessage());
			if(mercuryUserPasswordChanged)
			{
				messages.add(resourceManager.getString("standalone.password.mercury_changed.warning"));
			}
		}
		else
		{
			// Errors are listed after a failure header. The mercury warning goes in front of
			// everything when any save failed.
			messages.addFirst(model.getSaveChangesFailureMessage());
			if(mercuryUserPasswordChanged)
			{
				messages.addFirst(resourceManager.getString("standalone.password.mercury_changed.warning"));
			}
		}
		forwardToMainMenuJSP(req, resp, messages.toArray(new String[0]));
		return;
	}
	
	
	/**
	 * Add a new user. Expects a request parameter called "newUserName" containing the name of the new user.
	 * @param req  The servlet request.
	 * @param resp  The servlet response.
	 * @param model  The model object from the session.
	 * @throws ServletException
	 * @throws IOException
	 */
	private void handleCreateUser(HttpServletRequest req, HttpServletResponse resp, UserAdminModel model, IResourceManager resourceManager) 
	  throws ServletException, IOException
	{
		// add user to the model and return to the user admin page.
		String newUserName = req.getParameter("newUserName");
		if(newUserName == null)
		{
			// the new user name parameter is missing
			handleInvalidRequest(req, resp, resourceManager);
		}
		else
		{
			// add new user, mark for preservation, go to user_admin.jsp
			model.preserve = true;
			// The new user is held only in the model until it is saved. preserve keeps
			// UserAdminServlet from rebuilding the model and losing it.
			model.addUser(newUserName, new String[]{});			
			forwardToUserAdminJSP(req, resp);
		}		
	}
	
	/**
	 * Delete the specified user.
	 * @param req
	 * @param resp
	 * @param model
	 * @param resourceManager
	 * @param userToDelete
	 * @throws ServletException
	 * @throws IOException
	 */
	private void handleDeleteUser(HttpServletRequest req, HttpServletResponse resp, UserAdminModel model, IResourceManager resourceManager, String userToDelete) 
	  throws ServletException, IOException
	{
		// Checked before reading the password, so a user without the role gets the privilege
		// message even if the password is wrong.
		if(req.isUserInRole("change") == false)
		{
			forwardToMainMenuJSP(req, resp, model.getInsufficientPrivilegesMessage());
			return;
		}
		// user must confirm current password in order to delete or save
		model.preserve = true;
		// don't require password for removing new, not-saved users
		if(model.isNew(userToDelete))
		{
			// a new user has not been saved to the password file yet, so only the model holds it
			model.removeUser(userToDelete);
			// No password is needed here, because the user has not been written to the password
			// file yet.
			forwardToUserAdminJSP(req, resp, model.getDeleteUserSuccessMessage());
		}
		else if(validatePassword(req, resp, model, resourceManager))
		{
			String currentUserName = model.getCurrentUserName();
			// The user is removed from the file first and from the model after. If deleteUser
			// throws, the model still lists the user.
			passFileMan.deleteUser(userToDelete, currentUserName);
			model.removeUser(userToDelete);
			forwardToUserAdminJSP(req, resp, model.getDeleteUserSuccessMessage());
		}
	}
	
	/**
	 * Update the model object with the current values of the privileges and password fields from the servlet request.
	 * @param req
	 * @param model
	 * @param resourceManager
	 * @return  true if the update succeeds, false if the password fields are missing from the request (the request is then handled as invalid).
	 * @throws ServletException
	 * @throws IOException
	 */
	private boolean updateModel(HttpServletRequest req, HttpServletResponse resp, UserAdminModel model, IResourceManager resourceManager) 
	  throws ServletException, IOException
	{
		// collect check box values from request
		for(String userName : getUsersToModify(req, model))
		{
			// The privileges of "mercury" are never changed from the form, and only holders of the
			// "change" role can set privileges.
			if(req.isUserInRole("change") && 
			"mercury".equals(userName) == false)
			{			
				for(String priv : model.getPrivileges())
				{
					String[] usersWithPriv = req.getParameterValues(priv);
					// Each privilege's checkboxes post user names as values, so a user's box is
					// ticked only when that name is among them. No values means revoke.
					boolean grant = usersWithPriv != null && Arrays.asList(usersWithPriv).contains(userName);					
					model.setUserPrivilege(userName, priv, grant);
				}
			}
			String newPassword = req.getParameter(model.getNewPasswordParam(userName));
			String confirmPassword = req.getParameter(model.getConfirmPasswordParam(userName));					
			// Both fields are rendered for every user being modified, so a missing one means the
			// request did not come from that form.
			if(newPassword == null || confirmPassword == null)
			{
				handleInvalidRequest(req, resp, resourceManager);
				return false;
			}
			else if(newPassword.length() > 0 || confirmPassword.length() > 0)
			{
				model.setPasswordChange(userName, newPassword, confirmPassword);
			}
			else
			{
				// user has entered nothing in the password change field for this user. Do not change
				// a password that's already been set.
				model.removePasswordChange(userName);
			}
		}
		
		return true;
	}
	
	/**
	 * Determines the list of usernames to validate/save changes to.  If the current user is in the
	 * 'change' role, all users are returned.  Otherwise, only the current user is returned in the list.
	 * @param req
	 * @param model
	 * @return List<String>  List of user names. Should never return null.
	 */
	private List<String> getUsersToModify(HttpServletRequest req, UserAdminModel model)
	{
		List<String> usersToModify;
		
		boolean changePrivileges = req.isUserInRole("change");
		if(changePrivileges)
		{
			// This includes new users not saved yet, which is why handleSave may create users.
			usersToModify = model.getUserNames();
		}
		else
		{
			// only name / privilege to modify is current name
			usersToModify = new LinkedList<String>();
			// Without the "change" role, only the current user's own entry is touched, no matter
			// what else was posted.
			usersToModify.add(model.getCurrentUserName());   						
		}
		
		return usersToModify;
	}
}
