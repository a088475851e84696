package com.melsaro.diagnostics.common.modules.webserver.handlers;

import com.melsaro.diagnostics.common.modules.webserver.AuthenticationThrottle;
import com.melsaro.diagnostics.common.util.PropertiesUtil;

import mercury.picocontainer.PicoContainer;

/**
 * A container component that builds the security handler of the web server in place of the
 * default SimpleSecurityHandler.
 */
public interface SecurityHandlerFactory {

    SimpleSecurityHandler createSecurityHandler(PropertiesUtil properties, boolean requiresAuthentication,
                                                int requiredPrivileges, PicoContainer pico,
                                                AuthenticationThrottle authenticationThrottle);
}
