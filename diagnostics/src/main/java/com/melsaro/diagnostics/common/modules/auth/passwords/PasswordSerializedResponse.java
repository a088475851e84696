/*
 * Carries the server's serializable answer to a password check: a username plus optional privilege
 * and role strings, where a present privilege string alone marks the user as authorized.
 */
package com.melsaro.diagnostics.common.modules.auth.passwords;

import java.io.Serializable;

public class PasswordSerializedResponse implements Serializable {
    static final long serialVersionUID = -9145165501588222265L;
    final String username;
    final String privilegeString;
    final String roleString;

    public PasswordSerializedResponse(String username, String privilegeString, String roleString) {
        this.username = username;
        this.privilegeString = privilegeString;
        this.roleString = roleString;
    }

    /**
     * No privilege or role string.
     */
    public PasswordSerializedResponse(String username) {
        this(username, null, null);
    }

    public String getRoleString() {
        return roleString;
    }

    /**
     * Any non-null privilege string counts as authorized, even an empty one; the role string plays
     * no part.
     */
    public boolean isAuthorized() {
        return privilegeString != null;
    }

    /**
     * Builds one XML element with single-quoted attributes, so an authorized user bob gives
     * <passwordResponse authorized='true' username='bob'/> followed by a newline. A null username
     * becomes empty.
     */
    public String toXML() {
        return "<passwordResponse" + " authorized=" + '\'' + (isAuthorized() ? "true" : "false") + '\'' + " username=" + '\''
               + (username != null ? username : "") + '\'' + "/>\n";
    }
}
