/*
 * Web server module that starts itself: after normal post-initialization it spawns a thread that
 * waits for the module loader to finish, then starts the server.
 */
package com.melsaro.diagnostics.common.modules.webserver;

import com.melsaro.diagnostics.common.util.DiagProperties;

public class AutostartJettyWebServer extends JettyWebServer
{

	public AutostartJettyWebServer(DiagProperties diagProperties)
	{
		super(diagProperties);
	}

	@Override
	public void postInitialize()
	{
		super.postInitialize();
		// The separate thread keeps postInitialize from blocking on the loader's wait.
		new Thread(new Runnable()
		{
			public void run()
			{
				getModuleLoader().waitUntilInitialized();
				AutostartJettyWebServer.this.start();
			}

		}).start();
	}
}
