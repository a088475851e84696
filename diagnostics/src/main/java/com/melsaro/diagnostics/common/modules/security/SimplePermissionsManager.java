package com.melsaro.diagnostics.common.modules.security;

/**
 * Privileges per user name, as comma-separated text or as a bit mask.
 */
public interface SimplePermissionsManager {
   // returns just the list of privileges
   public String getPrivilegesString(String userName);

   // returns the user's privileges in a compact bit mask format
   public int getPrivilegeMask(String userName);
}
