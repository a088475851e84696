/*
 * Runs the profiler as a standalone window. createApplication supplies a ProfilerApplication, and
 * getExternalEnvironment ties the environment to this frame and the system browser. main
 * initializes the frame and has the default solution prompt for a connection before showing it.
 * openInFrame instead opens a given profiler URL in the background and handles window closing
 * itself, stopping and disposing the application before disposing the frame. Both entry points
 * call init before fetching the navigator from the application.
 */
package com.melsaro.diagnostics.client.application.profiler;

import com.melsaro.diagnostics.client.application.Application;
import com.melsaro.diagnostics.client.application.FramedApp;
import com.melsaro.diagnostics.client.application.navigation.ApplicationNavigator;
import com.melsaro.diagnostics.client.application.navigation.ExternalEnvironment;
import com.melsaro.diagnostics.client.solution.ConnectionSettings;
import com.melsaro.diagnostics.client.solution.Solution;
import com.melsaro.diagnostics.client.util.BrowserLauncher;
import com.melsaro.diagnostics.common.logging.DefaultLogFactory;
import com.melsaro.diagnostics.common.logging.LoggerManager;

import java.awt.Dimension;
import java.awt.Frame;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.net.URL;

import javax.swing.WindowConstants;

public class AppCriticApp extends FramedApp
{
	public AppCriticApp()
	{
		super("Contoso Diagnostics Profiler");
	}

	protected Application createApplication()
	{
		return new ProfilerApplication();
	}

	protected ExternalEnvironment getExternalEnvironment()
	{
		return new ExternalEnvironment()
		{
			public Frame getFrame()
			{
				return AppCriticApp.this;
			}

			public void visitExternalURL(String url)
			{
				BrowserLauncher.launchBrowser(url);
			}

			public URL getServerURL()
			{
				throw new UnsupportedOperationException();
			}

			public void showStatus(String status)
			{}
		};
	}

	public Dimension getInitialSize()
	{
		return new Dimension(800, 640);
	}

	public static void openInFrame(URL profilerURL)
	{
		final AppCriticApp app = new AppCriticApp()
		{
			{
				addWindowListener(new WindowAdapter()
				{
					public void windowClosing(final WindowEvent e)
					{
						// Hiding first keeps the window off screen during shutdown; the
						// application is stopped before it is disposed, and the frame is disposed
						// last.
						setVisible(false);
						final Application application = getApplication();
						application.stop();
						application.dispose();
						dispose();
						super.windowClosing(e);
					}
				});
			}

			protected void build()
			{
				super.build();
				// Applied after super.build so that this setting is the one in effect; closing
				// then does nothing on its own and the window listener above performs the whole
				// shutdown.
				setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE); // We handle the close, ourselves.
			}
		};
		app.init();
		final ApplicationNavigator navigator = app.getApplication().getComponentInstance(ApplicationNavigator.class);
		final Solution solution = navigator.getDefaultSolution();
		// The window is shown only after loading of the URL has been started.
		solution.openInBackground(profilerURL);
		app.setVisible(true);
	}

	public static void main(String[] args) throws Exception
	{
		LoggerManager.installLogFactory(new DefaultLogFactory(3));
		final AppCriticApp app = new AppCriticApp();
		app.init();
		final ApplicationNavigator navigator = app.getApplication().getComponentInstance(ApplicationNavigator.class);
		final Solution solution = navigator.getDefaultSolution();
	    solution.promptForConnection(null, new ConnectionSettings());
		app.setVisible(true);
	}
}
