/*
 * Defines the host-dependent services the client relies on: a parent window, opening a URL outside
 * the client, the server address and a status message display.
 */
package com.melsaro.diagnostics.client.application.navigation;

import com.melsaro.diagnostics.client.application.ApplicationElement;

import java.awt.Frame;
import java.net.URL;

/**
 * Wraps environment specific functionality
 *
 */

public interface ExternalEnvironment
    extends ApplicationElement
{

    public Frame getFrame();

    public void visitExternalURL(String url);
    
    public URL getServerURL();
    
   	public void showStatus(String status);

}
