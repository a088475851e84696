/*
 * Holds one user's last validation result for PasswordManagerWebImpl: the password, the serialized
 * response carrying privilege and role strings, and access timestamps. As a Runnable it hands
 * itself back to the manager's rerunValidation, so it can be scheduled for repeated revalidation.
 */
package com.melsaro.diagnostics.common.modules.auth.passwords;

class PasswordCacheEntry implements Runnable {
  final String username;
  final PasswordManagerWebImpl manager;
  PasswordSerializedResponse passwordResponse = null;
  String password = null;
  long lastValidateAttempt;
  long lastAccessTime;
  
  public PasswordCacheEntry(PasswordManagerWebImpl manager, String username) {
    this.manager = manager;
    this.username = username;
  }
  
  public void run() {
    manager.rerunValidation(this);
  }
  
  /**
   * Refreshes lastAccessTime even on a mismatch; a null password never matches.
   */
  boolean passwordMatches(String password) {
    lastAccessTime = System.currentTimeMillis();
    return password != null && password.equals(this.password);
  }
  
  String getPrivilegesString() {
    if (passwordResponse == null)
      throw new IllegalStateException("getPrivilegesString called before successful authentication");

    return passwordResponse.privilegeString;
  }

  String getRoleString() {
    if (passwordResponse == null)
      throw new IllegalStateException("getRoleString called before successful authentication");

    return passwordResponse.roleString;
  }


  @Override
  public String toString() {
    // Reports the milliseconds elapsed since the last passwordMatches call.
    return "Revalidate password for " + username + " (lastaccess " + (System.currentTimeMillis() - lastAccessTime) + "ms ago)";
  }
}
