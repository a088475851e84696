package com.melsaro.diagnostics.common.modules.webserver.handlers;

/**
 * What a path or module asks of a request: whether the user must log in, and which privileges
 * (a SessionData privilege mask) the user must hold.
 */
public class SecurityRequirements {

    private final int privileges;
    private final boolean requiresAuthentication;

    public SecurityRequirements(int privileges, boolean requiresAuthentication) {
        this.privileges = privileges;
        this.requiresAuthentication = requiresAuthentication;
    }

    public int getPrivileges() {
        return privileges;
    }

    public boolean isRequiresAuthentication() {
        return requiresAuthentication;
    }

    @Override
    public String toString() {
        return "SecurityRequirements[privileges=" + privileges + ", authentication=" + requiresAuthentication + "]";
    }
}
