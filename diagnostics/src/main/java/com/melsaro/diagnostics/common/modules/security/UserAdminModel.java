/*
 * Builds the state behind the user administration page: an ordered list of privilege names derived
 * from SessionData bit masks, the user names to show, each user's granted privileges as a set,
 * pending password edits, and which users were added during this edit. The constructor reads users
 * and masks from the PasswordFileManager once. After that, the synchronized mutators (addUser,
 * removeUser, setUserPrivilege, setPasswordChange) change only this in-memory copy. The remaining
 * getters supply localized labels and messages from the resource manager, and form parameter names
 * built by prefixing the user name.
 */
package com.melsaro.diagnostics.common.modules.security;

import com.melsaro.diagnostics.common.util.resource.IResourceManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Provides the data for the user admin JSP
 */
public class UserAdminModel {

    public static final String MERCURY_USER = "mercury";

    /**
     * A pending password pair for one user as entered on the form; both values are required, so
     * the password getters can read them without null checks.
     */
    static class PasswordChange {
        final String newPassword;
        final String confirmPassword;

        private PasswordChange(String newPassword, String confirmPassword) {
            // Null in either value fails at once, so setPasswordChange never stores a half-filled
            // entry.
            if (newPassword == null || confirmPassword == null) {
                throw new NullPointerException();
            }

            this.newPassword = newPassword;
            this.confirmPassword = confirmPassword;
        }
    }

    // accepts printable ASCII characters only
    boolean isValidPassword(String pwd) {
        // A null password throws; an empty string skips the loop and is reported valid.
        if (pwd == null) throw new IllegalArgumentException("Null value passed for pwd");
        for (int i = 0; i < pwd.length(); i++) {
            char ch = pwd.charAt(i);
            // Any char outside this range, such as a tab, a newline or 'é', ends the scan with
            // false.
            if (ch < ' ' || ch > '~') // 32 is space, 126 is tilde
            {
                return false;
            }
        }
        return true;
    }

    /**
     * Privilege names indexed by bit position: entry i is the name for VIEW_PRIV shifted left i
     * times. It is built once in the constructor and cannot be modified.
     */
    private final List<String> privileges;
	/**
	 * Kept sorted by name after construction and after each addUser.
	 */
	private final List<String> userNames = new LinkedList<String>();
    /**
     * One mutable set per listed user; getUserPrivileges, userHasPrivilege and setUserPrivilege
     * all look up here.
     */
    private final Map<String, Set<String>> userNameToPrivilegesMap = new HashMap<String, Set<String>>();
    /**
     * Holds only users whose password fields were edited; a missing entry means no change, which
     * the password getters report as empty strings.
     */
    private final Map<String, PasswordChange> userNameToPasswordChangeMap = new HashMap<String, PasswordChange>();
    /**
     * Users added through addUser and not since removed or cleared with setNew.
     */
    private final Set<String> newUsers = new HashSet<String>();

    private final boolean changePrivileges;
    private final String currentUserName;
    private final String passwordLabel;

    private final IResourceManager resourceManager;

    volatile boolean preserve;

    UserAdminModel(PasswordFileManager passFileMan, String currentUserName, boolean changePrivileges, IResourceManager resourceManager) {
    	this.resourceManager = resourceManager;
    	
        this.changePrivileges = changePrivileges;
        this.currentUserName = currentUserName;

        // The capacity is MAX_PRIV + 1 because the loop visits indexes 0 through MAX_PRIV
        // inclusive.
        List<String> privilegeList = new ArrayList<String>(SessionData.MAX_PRIV + 1);
        // Each step moves the mask one bit left, starting at VIEW_PRIV, so list order follows bit
        // order upward from VIEW_PRIV.
        for (int i = 0, mask = SessionData.VIEW_PRIV; i <= SessionData.MAX_PRIV; ++i, mask <<= 1) {
        	String priv = SessionData.getPrivilegeStringFromMask(mask);
        	privilegeList.add(priv);
        }
        this.privileges = Collections.unmodifiableList(privilegeList);

        // With changePrivileges, every user in the password file is loaded and sorted by name;
        // otherwise only the current user is listed.
        if (changePrivileges) {
            this.userNames.addAll(passFileMan.getUserNames());
            Collections.sort(this.userNames);
        } else { // normal user: don't allow change privileges.
        	this.userNames.add(currentUserName);
        }

        for (String userName: this.userNames) {
            Set<String> privSet = new HashSet<String>();
            this.userNameToPrivilegesMap.put(userName, privSet);

            int userPrivMask = passFileMan.getPrivilegeMask(userName);
            // This is the same bit walk used to build privileges, so bit i of the stored mask maps
            // to privileges.get(i); for example, a mask holding VIEW_PRIV and the next bit up
            // yields the first two names.
            for (int i = 0, mask = SessionData.VIEW_PRIV; i <= SessionData.MAX_PRIV; ++i, mask <<= 1) {
                if ((userPrivMask & mask) > 0) privSet.add(privileges.get(i));
            }
        }

        // The admin's label names the current user through a formatted message; a normal user gets
        // a plain label.
        if (changePrivileges) {
            this.passwordLabel = resourceManager.getFormattedString(
            		"standalone.password_user.field.label", new String[] { currentUserName });
        }
        else {
            this.passwordLabel = resourceManager.getString(
            		"standalone.password.field.label");
        }
    }

    public List<String> getPrivileges() {
        return this.privileges;
    }
    
    public String getLocalizedPrivilege(String priv) {
    	// The key is the privilege name appended to "standalone.privileges.", so privilege X looks
    	// up standalone.privileges.X.
    	return resourceManager.getString(new StringBuffer().append("standalone.privileges.").append(priv).toString());
    }

    public List<String> getUserNames() {
        // Returns a read-only view of the live list, not a copy, so later addUser or removeUser
        // calls show through it.
        return Collections.unmodifiableList(this.userNames);
    }

    /**
     * Starts from the full ordered privilege list and keeps only granted names, so the result
     * follows the order of privileges, not the set's hash order. An unlisted user gets an empty
     * list.
     */
    synchronized List<String> getUserPrivileges(String userName) {
    	// We want all and only privileges in private list of privileges also in user list of privileges
    	List<String> userPrivileges = new LinkedList<String>(this.privileges);
    	
    	//user privileges
        Set<String> userPrivSet = this.userNameToPrivilegesMap.get(userName);
        if (userPrivSet == null) {
            userPrivSet = Collections.emptySet(); // user not in map?
        }
        // add only those that are also in the user list of privileges.
        userPrivileges.retainAll(userPrivSet);
        
        return userPrivileges;
    }

    public synchronized boolean userHasPrivilege(String userName, String privilege) {
        // The user must be listed; for an unknown or removed name the lookup returns null and the
        // call throws NullPointerException.
        return this.userNameToPrivilegesMap.get(userName).contains(privilege);
    }

    /**
     * Changes only this model's set: granting a privilege already held, or revoking one not held,
     * leaves it as it was. The user must be listed.
     */
    synchronized void setUserPrivilege(String userName, String privilege, boolean grant) {
        Set<String> userPrivileges = this.userNameToPrivilegesMap.get(userName);
        if (grant) userPrivileges.add(privilege);
        else userPrivileges.remove(privilege);
    }

    synchronized PasswordChange getPasswordChange(String userName) {
        // Returns null when no edit is pending for the user.
        return this.userNameToPasswordChangeMap.get(userName);
    }

    public synchronized String getNewPassword(String userName) {
        PasswordChange passwordChange = this.userNameToPasswordChangeMap.get(userName);
        // An empty string stands for no pending change, so the form can print the value directly.
        return (passwordChange == null) ? "" : passwordChange.newPassword;
    }

    public synchronized String getConfirmPassword(String userName) {
        PasswordChange passwordChange = this.userNameToPasswordChangeMap.get(userName);
        return (passwordChange == null) ? "" : passwordChange.confirmPassword;
    }

    /**
     * Replaces any earlier pair for the user; a null argument throws inside PasswordChange before
     * the map is touched.
     */
    synchronized void setPasswordChange(String userName, String newPassword, String confirmPassword) {
        this.userNameToPasswordChangeMap.put(userName,
        		new PasswordChange(newPassword, confirmPassword));
    }

    synchronized void removePasswordChange(String userName) {
        this.userNameToPasswordChangeMap.remove(userName);
    }

    /**
     * The new user's privileges come straight from userPrivs, with duplicates collapsing in the
     * set. The list is re-sorted so getUserNames keeps name order, and the user is flagged as new.
     * A name already listed gets its privileges replaced and a second list entry.
     */
    synchronized void addUser(String userName, String[] userPrivs) {
        Set<String> privSet = new HashSet<String>();
        for (String priv: userPrivs) { privSet.add(priv); }
        this.userNameToPrivilegesMap.put(userName, privSet);
        this.userNames.add(userName);
        Collections.sort(this.userNames);
        setNew(userName, true);
    }

    /**
     * Drops the first list occurrence, the new flag and the privilege set; a pending password
     * change for the user stays in its map.
     */
    synchronized void removeUser(String userName) {
        this.userNames.remove(userName);
        setNew(userName, false);
        this.userNameToPrivilegesMap.remove(userName);
    }

    public synchronized boolean isNew(String userName) {
        return this.newUsers.contains(userName);
    }

    synchronized void setNew(String userName, boolean isNew) {
        if (isNew) {
            this.newUsers.add(userName);
        } else {
            this.newUsers.remove(userName);
        }
    }

    public boolean isChangePrivileges() {
        return changePrivileges;
    }

    public String getCurrentUserName() {
        return currentUserName;
    }

    public String getPasswordLabel() {
        return passwordLabel;
    }

    /**
     * A user x gets the field name userName_x; the other *Param methods use the same scheme with
     * their own prefixes.
     */
    public String getUserNameParam(String userName) {
    	return new StringBuffer().append("userName_").append(userName).toString();
    }

    public String getDeleteUserParam(String userName) {
    	return new StringBuffer().append("delete_").append(userName).toString();
    }

    public String getNewPasswordParam(String userName) {
    	return new StringBuffer().append("newPassword_").append(userName).toString();
    }

    public String getConfirmPasswordParam(String userName) {
    	return new StringBuffer().append("confirmPassword_").append(userName).toString();
    }

    public String getTitle() {
    	return resourceManager.getString("standalone.title.user_admin");
    }

    public String getDeleteHeaderLabel() {
    	return resourceManager.getString("standalone.delete.header.label");
    }

    public String getUserNameHeaderLabel() {
    	return resourceManager.getString("standalone.userName.header.label");
    }

    public String getPrivilegesHeaderLabel() {
    	return resourceManager.getString("standalone.privileges.header.label");
    }

    public String getPasswordHeaderLabel() {
    	return resourceManager.getString("standalone.password.header.label");
    }

    public String getNewPasswordHeaderLabel() {
    	return resourceManager.getString("standalone.new_password.header.label");
    }

    public String getConfirmPasswordHeaderLabel() {
    	return resourceManager.getString("standalone.confirm_password.header.label");
    }

    public String getCreateUserButtonLabel() {
    	return resourceManager.getString("standalone.create_user.button.label");
    }

    public String getSaveButtonLabel() {
    	return resourceManager.getString("standalone.save.button.label");
    }

    public String getCancelButtonLabel() {
    	return resourceManager.getString("standalone.cancel.button.label");
    }

    public String getMainMenuButtonLabel() {
    	return resourceManager.getString("standalone.main_menu.button.label");
    }

    public String getMissingPasswordMessage() {
    	return resourceManager.getString("standalone.missing_password");
    }

    public String getCreateUserPrompt() {
    	return resourceManager.getString("standalone.create_user.prompt");
    }

    public String getCreateUserNameTakenMessageStart() {
    	return resourceManager.getString("standalone.create_user.name_taken.start");
    }

    public String getCreateUserNameTakenMessageEnd() {
    	return resourceManager.getString("standalone.create_user.name_taken.end");
    }

    public String getDeleteConfirmationMessageStart() {
    	return resourceManager.getString("standalone.delete.confirmation.message.start");
    }

    public String getDeleteConfirmationMessageEnd() {
    	return resourceManager.getString("standalone.delete.confirmation.message.end");
    }

    public String getPasswordConfirmationErrorMessageStart() {
    	return resourceManager.getString("standalone.password.confirmation_error.start");
    }

    public String getPasswordConfirmationErrorMessageEnd() {
    	return resourceManager.getString("standalone.password.confirmation_error.end");
    }

    public String getNewUserMissingPasswordErrorMessageStart() {
    	return resourceManager.getString("standalone.create_user.missing_password_error.start");
    }

    public String getNewUserMissingPasswordErrorMessageEnd() {
    	return resourceManager.getString("standalone.create_user.missing_password_error.end");
    }

    public String getUserNameInvalidMessage() {
    	return resourceManager.getString("standalone.create_user.invalid_username");
    }

    /**
     * Formats the message with the user name as its only argument.
     */
    public String getDeleteUserToolTip(String userName) {
    	return resourceManager.getFormattedString("standalone.delete.user.tooltip",
    			new String[] { userName });
    }

    /**
     * These status messages are package-private, so only classes in this package can fetch them.
     */
    String getErrorMessage() {
    	return resourceManager.getString("standalone.error");
    }

    String getInsufficientPrivilegesMessage() {
    	return resourceManager.getString("standalone.insufficient_privileges");
    }

    String getIncorrectPasswordMessage() {
    	return resourceManager.getString("standalone.incorrect_password");
    }

    String getSaveChangesSuccessMessage() {
    	return resourceManager.getString("standalone.save_changes.success");
    }

    String getSaveChangesFailureMessage() {
    	return resourceManager.getString("standalone.save_changes.failure");
    }

    String getDeleteUserSuccessMessage() {
    	return resourceManager.getString("standalone.delete_user.success");
    }
}
