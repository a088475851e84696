package com.melsaro.opal.capture;

import com.melsaro.diagnostics.common.loader.ModuleLoader;
import com.melsaro.diagnostics.common.modules.auth.passwords.PasswordManagerFileImpl;
import com.melsaro.diagnostics.common.modules.security.PermissionsManager;
import com.melsaro.diagnostics.common.modules.security.UserInfo;
import com.melsaro.diagnostics.common.util.PropertiesUtil;

import java.io.IOException;

/**
 * The users of the probe's web server: the password file <code>etc/.htaccess</code> (setting
 * <code>SimpleSecurity.password</code> of the web server names another), which the probe's
 * <code>security -admin</code> tool writes. A user's privileges are those of the user's line,
 * whatever the customer, server or probe group asked about; users are managed in the file.
 */
public class ProbeUserFile extends PasswordManagerFileImpl implements PermissionsManager {

    public ProbeUserFile(ModuleLoader loader, PropertiesUtil properties) {
        super(loader, properties);
    }

    public String getPrivilegesString(String customer, String diagServer, String probegroup, UserInfo userInfo) {
        return getPrivilegesString(userInfo.getUsername());
    }

    public int getPrivilegeMask(String customer, String diagServer, String probegroup, UserInfo userInfo) {
        return getPrivilegeMask(userInfo.getUsername());
    }

    public void setLocalPermission(String user, String permissions, String customerName) throws IOException {
        throw new UnsupportedOperationException();
    }

    public void deleteUser(String user, String customerName) throws IOException {
        throw new UnsupportedOperationException();
    }
}
