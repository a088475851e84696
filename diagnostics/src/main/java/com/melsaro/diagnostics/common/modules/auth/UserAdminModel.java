/*
 * Holds the in-memory state behind a user administration page: the user list, each user's
 * privilege names, role strings, pending password changes and which users were added in this
 * session, plus localized labels and request parameter names. The constructor loads users from the
 * PasswordManager only when that manager is authoritative. It lists every user, sorted, when
 * privileges may be changed, and otherwise only the current principal. It reads role strings
 * outside the simple permission model and decodes each user's privilege bit mask into names. Later
 * calls edit these collections, and the synchronized methods share the object's lock for
 * privilege, password-change and new-user state.
 */
package com.melsaro.diagnostics.common.modules.auth;

import com.melsaro.diagnostics.common.modules.auth.permissions.PermissionsFilter;
import com.melsaro.diagnostics.common.modules.security.PasswordManager;
import com.melsaro.diagnostics.common.modules.security.PermissionsManager;
import com.melsaro.diagnostics.common.modules.security.SessionData;
import com.melsaro.diagnostics.common.modules.webserver.handlers.UserPrincipalImpl;
import com.melsaro.diagnostics.common.util.resource.IResourceManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class UserAdminModel {
    public static final String MERCURY_USER = "mercury";

    /**
     * When true, every user known to the password manager is listed and the password label names
     * the current principal; when false, only the principal is listed.
     */
    private final boolean changePrivileges;
    /**
     * Five privilege names in bit order starting at VIEW_PRIV, so index i belongs to bit VIEW_PRIV
     * shifted left i times; unmodifiable once built.
     */
    private final List<String> privileges;
    /**
     * Kept sorted after the constructor's bulk load and after each addUser; removeUser only
     * deletes, which keeps the order intact.
     */
    private final List<String> userNames = new LinkedList<String>();
    /**
     * Each listed user gets a set here in the constructor or in addUser; userHasPrivilege and
     * setUserPrivilege use the set directly, so they need the user to have an entry.
     */
    private final Map<String, Set<String>> userNameToPrivilegesMap = new HashMap<String, Set<String>>();
    private final Map<String, PasswordChange> userNameToPasswordChangeMap = new HashMap<String, PasswordChange>();
    /**
     * Filled only outside the simple permission model, and only for users whose role string is
     * non-null, or later through setRoleString.
     */
    private final Map<String, String> userNameToRolesMap = new HashMap<String, String>();
    /**
     * Names added through addUser that have not yet been cleared by setNew(name, false) or
     * removeUser.
     */
    private final Set<String> newUsers = new HashSet<String>();
    private final String passwordLabel;
    private final IResourceManager resourceManager;
    private final UserPrincipalImpl principal;
    private final PermissionsManager permissionsManager;
    private final PermissionsFilter filter;
    /**
     * Volatile, so a write from one thread is visible to reads from other threads without taking
     * the object's lock.
     */
    volatile boolean preserve;
    private final boolean useSimplePermissionModel;
    private final PasswordManager passwordManager;

    UserAdminModel(PasswordManager passMan,
                   PermissionsManager permissionsMan,
                   PermissionsFilter filter,
                   UserPrincipalImpl principal,
                   boolean changePrivileges,
                   IResourceManager resourceManager) {
        this.resourceManager = resourceManager;
        this.changePrivileges = changePrivileges;
        this.principal = principal;
        this.permissionsManager = permissionsMan;
        this.filter = filter;
        this.passwordManager = passMan;
        // Read once here; getPrivileges and isSimplePermissionModel both answer from this cached
        // flag.
        useSimplePermissionModel = passMan.implementsSimplePermissionModel();

        // Build the list of privileges, one per bit of the privilege mask

        List<String> privilegeList = new ArrayList<String>(5);
        // The mask doubles on each pass, so the third name (i = 2) comes from VIEW_PRIV shifted
        // left twice; the decoding loop below relies on this same sequence.
        for (int i = 0, mask = SessionData.VIEW_PRIV; i < 5; i++, mask<<=1) {
            String priv = SessionData.getPrivilegeStringFromMask(mask);
            privilegeList.add(priv);
        }
        privileges = Collections.unmodifiableList(privilegeList);

        // With a non-authoritative manager userNames stays empty, so the role and privilege loops
        // below do nothing and getUserNames returns an empty list.
        if(passwordManager.isAuthoritative()) {
            if (changePrivileges) {
                userNames.addAll(passMan.getUserNames());
                // Natural String order, which is case-sensitive, so uppercase names sort before
                // lowercase ones.
                Collections.sort(userNames);
            } else {
                userNames.add(principal.getName());
            }
        }

        if(!isSimplePermissionModel()) {
            for (String userName : userNames) {
                String roleString = passwordManager.getRoleString(userName);
                // Null role strings are not stored, so getRoleString later returns "" for such
                // users.
                if (roleString != null) {
                    userNameToRolesMap.put(userName, roleString);
                }
            }
        }

        for (String userName : userNames) {
            Set<String> privSet = new HashSet<String>();
            userNameToPrivilegesMap.put(userName, privSet);

            // Every listed user gets a set, even an empty one, before its bits are read, so later
            // lookups by a loaded name find an entry.
            int userPrivMask = permissionsMan.getPrivilegeMask(userName);

            // bitMask walks the same values as the constructor's list-building loop, so each name
            // is tested against its own bit; a mask with the first and third bits set yields
            // privileges.get(0) and privileges.get(2).
            int bitMask = SessionData.VIEW_PRIV;
            for (String priv : privileges) {
                if ((userPrivMask & bitMask) > 0) {
                    privSet.add(priv);
                }
                bitMask <<= 1;
            }
        }

        if (changePrivileges) {
            // The label is formatted with the principal's name as its single argument.
            passwordLabel = resourceManager.getFormattedString("standalone.password_user.field.label", new String[]{principal.getName()});
        } else {
            passwordLabel = resourceManager.getString("standalone.password.field.label");
        }
    }
    public boolean isSimplePermissionModel() {
        return useSimplePermissionModel;
    }

    /**
     * Callers get the privilege names only under the simple permission model; otherwise they get a
     * new empty list.
     */
    public List<String> getPrivileges() {
        if(useSimplePermissionModel) {
            return privileges;
        } else {
            return new ArrayList<String>(0);
        }
    }

    /**
     * The resource key is the fixed prefix followed by the raw privilege name.
     */
    public String getLocalizedPrivilege(String priv){
        return resourceManager.getString("standalone.privileges." + priv);
    }

    /**
     * A read-only view of the live list, so later addUser and removeUser calls show through it.
     */
    public List<String> getUserNames() {
        return Collections.unmodifiableList(userNames);
    }
    /**
     * Returns "" both for an unknown user and for a user with no stored role string.
     */
    public String getRoleString(String username){
        String roles = userNameToRolesMap.get(username);
        if(roles != null){
            return roles;
        }
        return "";
    }
    /**
     * A null name or role string is ignored without any change.
     */
    public void setRoleString(String username, String roles){

        if(username == null || roles == null){
            return;
        }
        userNameToRolesMap.put(username, roles);
    }

    /**
     * Starts from the ordered privilege list and keeps only names in the user's set, so the result
     * follows bit order rather than HashSet order. An unknown user yields an empty list, and names
     * in the set that are not among the five privileges are dropped. The returned list is a new,
     * mutable copy.
     */
    synchronized List<String> getUserPrivileges(String userName) {
        List<String> userPrivileges = new LinkedList<String>(privileges);

        Set<String> userPrivSet = userNameToPrivilegesMap.get(userName);
        if (userPrivSet == null) {
            userPrivSet = Collections.emptySet();
        }

        userPrivileges.retainAll(userPrivSet);

        return userPrivileges;
    }

    /**
     * Throws NullPointerException for a user with no privilege set, since the map lookup is used
     * directly.
     */
    public synchronized  boolean userHasPrivilege(String userName, String privilege){
        return userNameToPrivilegesMap.get(userName).contains(privilege);
    }

    /**
     * Needs an existing set for userName; a granted name outside the privilege list is stored but
     * filtered out by getUserPrivileges.
     */
    synchronized void setUserPrivilege(String userName, String privilege, boolean grant) {
        Set<String> userPrivileges = userNameToPrivilegesMap.get(userName);
        if (grant) {
            userPrivileges.add(privilege);
        } else {
            userPrivileges.remove(privilege);
        }
    }

    /**
     * Returns null when no change is pending for the user.
     */
    synchronized PasswordChange getPasswordChange(String userName) {
        return userNameToPasswordChangeMap.get(userName);
    }

    /**
     * Returns "" rather than null when no change is pending, so a form can render it directly.
     */
    public synchronized String getNewPassword(String userName) {
        PasswordChange passwordChange = userNameToPasswordChangeMap.get(userName);
        if (passwordChange == null) {
            return "";
        } else {
            return passwordChange.newPassword;
        }
    }

    public synchronized String getConfirmPassword(String userName) {
        PasswordChange passwordChange = userNameToPasswordChangeMap.get(userName);
        if (passwordChange == null) {
            return "";
        } else {
            return passwordChange.confirmPassword;
        }
    }

    /**
     * Replaces any earlier pending change; the PasswordChange constructor throws
     * NullPointerException if either value is null.
     */
    synchronized void setPasswordChange(String userName, String newPassword, String confirmPassword) {
        userNameToPasswordChangeMap.put(userName, new PasswordChange(newPassword, confirmPassword));
    }

    synchronized void removePasswordChange(String userName) {
        userNameToPasswordChangeMap.remove(userName);
    }

    /**
     * A null userPrivs array makes Collections.addAll throw before anything is stored. Adding a
     * name already present replaces its privilege set but appends a second entry to userNames,
     * because the name list does not check for duplicates.
     */
    synchronized void addUser(String userName, String[] userPrivs) {
        Set<String> privSet = new HashSet<String>();
        Collections.addAll(privSet, userPrivs);
        userNameToPrivilegesMap.put(userName, privSet);
        userNames.add(userName);
        Collections.sort(userNames);
        setNew(userName, true);
    }

    /**
     * List.remove drops only the first matching entry; pending password changes and role strings
     * for the user are left in their maps.
     */
    synchronized void removeUser(String userName) {
        userNames.remove(userName);
        setNew(userName, false);
        userNameToPrivilegesMap.remove(userName);
    }

    public synchronized boolean isNew(String userName) {
        return newUsers.contains(userName);
    }

    synchronized void setNew(String userName, boolean isNew) {
        if (isNew) {
            newUsers.add(userName);
        } else {
            newUsers.remove(userName);
        }
    }

    public boolean isChangePrivileges() {
        return changePrivileges;
    }

    public String getCurrentUserName() {
        return principal.getName();
    }

    public String getPasswordLabel() {
        return passwordLabel;
    }

    /**
     * Request parameter names are a fixed prefix plus the raw user name, so each row of the form
     * gets distinct parameters; the same scheme is used by the four methods below.
     */
    public String getUserNameParam(String userName) {
        return "userName_" + userName;
    }

    public String getDeleteUserParam(String userName) {
        return "delete_" + userName;
    }

    public String getNewPasswordParam(String userName) {
        return "newPassword_" + userName;
    }
    public String getConfirmPasswordParam(String userName) {
        return "confirmPassword_" + userName;
    }
    public String getRoleParam(String userName) {
        return "roles_" + userName;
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

    public String getRolesHeaderLabel(){
        return resourceManager.getString("standalone.roles.header.label");
    }

    public String getRolesTooltip() {
        return resourceManager.getString("standalone.roles.tooltip");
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
     * Accepts only printable ASCII, codes 32 through 126. An empty string passes because the loop
     * never runs, a tab or any non-ASCII character fails, and null throws instead of returning
     * false.
     */
    boolean isValidPassword(String pwd) {
        if (pwd == null) {
            throw new IllegalArgumentException("Null value passed for pwd");
        }

        for (int i = 0; i < pwd.length(); i++) {
            char ch = pwd.charAt(i);
            if (ch < 32 || ch > 126) return false;
        }

        return true;

    }

    /**
     * The user name is the single format argument of the tooltip text.
     */
    public String getDeleteUserToolTip(String userName) {
        return resourceManager.getFormattedString("standalone.delete.user.tooltip", new String[]{userName});
    }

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

    /**
     * Reads the customer name from the session data attached to the principal given at
     * construction.
     */
    public String getCustomerName() {
        return principal.getSessionData().getCustomerName();
    }

    public PermissionsManager getPermissionsManager(){
        return permissionsManager;
    }

    /**
     * The displayed server name is the filter's default server id.
     */
    public String getDiagnosticsServerName() {
        return filter.getDefaultServerId();
    }

    public PasswordManager getPasswordManager() {
        return passwordManager;
    }

    /**
     * Immutable pair of the entered password and its confirmation; the outer class creates it
     * through the private constructor, which rejects null for either value.
     */
    static class PasswordChange {
        final String newPassword;
        final String confirmPassword;

        private PasswordChange(String newPassword, String confirmPassword) {
            if (newPassword == null || confirmPassword == null) {
                throw new NullPointerException();
            }
            this.newPassword = newPassword;
            this.confirmPassword = confirmPassword;

        }
    }

    public String getNotSavedErrors(){
        return  resourceManager.getString("permissions.not.saved.errors");
    }

    public String getInvalidPrivs(){
        return  resourceManager.getString("permissions.invalid.privs");
    }

    public String getEnterprisePerms(){
        return  resourceManager.getString("permissions.enterprise.perms");
    }

    public String getEditingEnterprisePermsTitle(){
        return  resourceManager.getString("permissions.editing.enterprise.perms.title");
    }
    /**
     * The probe group is the only format argument.
     */
    public String getEditingPerms4ProbesTitle(String probegroup){
        return   resourceManager.getFormattedString("permissions.editing.perms4probes.title", new String[]{probegroup});
    }

    public String getPerms4(){
        return   resourceManager.getString("permissions.perms4");
    }

    /**
     * The server is the only format argument.
     */
    public String getEditingDataStored(String server){
        return  resourceManager.getFormattedString("permissions.editing.data.stored.title", new String[]{server});
    }

    /**
     * Arguments are passed in the order server, then probe group.
     */
    public String getEditingPermsConnected2Title(String server, String probegroup){
        return  resourceManager.getFormattedString("permissions.editing.user.in.probegroup.title", new String[]{server,probegroup});
    }

     public String getUserRolePerm(){
        return  resourceManager.getString("permissions.user.role.perm");
    }

    public String getValidPrivs(){
        return  resourceManager.getString("permissions.user.role.perm");
    }

    /**
     * The server is the only format argument of this title.
     */
    public String getEditingTmplPermsConnected2Title(String server){
        return  resourceManager.getFormattedString("permissions.editing.tmpl.perms.title", new String[]{server});
    }

    public String getNotEnoughPerms(){
        return  resourceManager.getString("permissions.not.enough.perms");
    }

    /**
     * The password-encryption labels below come from the encrypt.password key group rather than
     * the permissions group.
     */
    public String getEnterPassword(){
        return  resourceManager.getString("encrypt.password.enter.password");
    }

    public String getReenterPassword(){
        return  resourceManager.getString("encrypt.password.reenter.password");
    }

    public String getEncryptPsw(){
        return  resourceManager.getString("encrypt.password.encrypt.password");
    }

    public String getCopyEncryptPSW(){
        return  resourceManager.getString("encrypt.password.copy.encrypt.password");
    }

    public String getUserAdmin(){
        return  resourceManager.getString("permissions.user.admin");
    }

     public String getCRUDUser(){
        return  resourceManager.getString("permissions.crud.users");
    }

     public String getCRUDPerms(){
        return  resourceManager.getString("permissions.crud.perms");
    }

     public String getCRUDPermsTmpl(){
        return  resourceManager.getString("permissions.crud.perms.tmpl");
    }

    public String getCRUDPermsDesc(){
        return  resourceManager.getString("permissions.crud.perms.desc");
    }

    public String getCntlOverProbesConn2(){
        return  resourceManager.getString("permissions.cntl.over.probes.conn2");
    }

    public String getEditUserOnProbesNotListed(){
        return  resourceManager.getString("permissions.cntl.edit.user.on.probes.not.listed");
    }

     /**
      * Same argument order as the title above: server first, then probe group.
      */
     public String getEditUserInProbeGroup(String server, String probegroup){
        return  resourceManager.getFormattedString("permissions.edits.user.in.probegroup", new String[]{server,probegroup});
    }

     /**
      * The probe group name is the single format argument of the button label.
      */
     public String getEditVariableProbeGroupButtonLabel(String probeGroup){
        return  resourceManager.getFormattedString("permissions.edit.variable.probegroup", new String[]{probeGroup});
    }

    public String getNoKnownProbeGroups(){
        return  resourceManager.getString("permissions.no.known.probegroup");
    }

    public String getEncryptIntDiagPswLink(){
        return  resourceManager.getString("permissions.encrypt.internal.diag.psw.link");
    }

    public String getEncryptIntDiagPswLinkDesc(){
        return  resourceManager.getString("permissions.encrypt.internal.diag.psw.link.desc");
    }

    /**
     * Message keys for the encryption form come from the password.encrypt group.
     */
    public String getMustEnterPassword(){
        return  resourceManager.getString("password.encrypt.must.enter.password");
    }

    public String getPasswordsDontMatch(){
        return  resourceManager.getString("password.encrypt.passwords.dont.match");
    }


}
