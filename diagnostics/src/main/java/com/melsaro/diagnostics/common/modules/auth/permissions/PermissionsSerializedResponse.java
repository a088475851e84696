/*
 * A serializable permission answer for one user: a privilege string whose presence alone marks
 * authorization, with text forms for logs and for XML.
 */
package com.melsaro.diagnostics.common.modules.auth.permissions;

import java.io.Serializable;

public class PermissionsSerializedResponse implements Serializable {
    static final long serialVersionUID = 6193994379368305089L;
    final String username;
    final String privilegeString;

    public PermissionsSerializedResponse(String username, String privilegeString) {
        this.username = username;
        this.privilegeString = privilegeString;
    }

    /**
     * No privilege string.
     */
    public PermissionsSerializedResponse(String username) {
        this(username, null);
    }

    /**
     * Any non-null privilege string, even an empty one, counts as authorized.
     */
    public boolean isAuthorized() {
        return privilegeString != null;
    }

    @Override
    public String toString() {
        // Null fields print as the word null here, unlike in toXML.
        return "{Permissions name='" + username + "', privs='" + privilegeString + "'}";
    }

    /**
     * Null fields become empty attribute values, so bob with read gives <permissions
     * privileges='read' username='bob'/> followed by a newline.
     */
    public String toXML() {
        final StringBuilder sb = new StringBuilder();
        sb.append("<permissions");
        sb.append(" privileges=");
        sb.append('\'');
        sb.append(privilegeString != null ? privilegeString : "");
        sb.append('\'');
        sb.append(" username=");
        sb.append('\'');
        sb.append(username != null ? username : "");
        sb.append('\'');
        sb.append("/>\n");

        return sb.toString();
    }
}
