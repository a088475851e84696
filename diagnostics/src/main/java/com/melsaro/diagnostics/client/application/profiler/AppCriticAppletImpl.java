/*
 * Hosts the profiler inside an applet: it creates a ProfilerApplication, registers the session
 * with it before handing it back, and routes the base URL and status messages through the
 * enclosing applet.
 */
package com.melsaro.diagnostics.client.application.profiler;

import com.melsaro.diagnostics.client.application.AppletAppImpl;
import com.melsaro.diagnostics.client.application.Application;

import java.net.URL;

import javax.swing.JApplet;

public class AppCriticAppletImpl extends AppletAppImpl
{
	public AppCriticAppletImpl(final JApplet applet)
	{
		super(applet);
	}

	protected Application createApplication()
	{
		final Application application =  new ProfilerApplication();

		registerSessionWithApplication(application);

		return application;
	}

	protected URL getBaseURL()
	{
		return applet.getDocumentBase();
	}


	public void showStatus(String status)
	{
		applet.getAppletContext().showStatus(status);
	}
}
