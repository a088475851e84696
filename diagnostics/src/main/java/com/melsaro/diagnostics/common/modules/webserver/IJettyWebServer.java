/*
 * Contract for the embedded web server module: starting it, querying its secure and insecure ports
 * by index and its protocol, and waiting or scheduling work until it is initialized.
 */
package com.melsaro.diagnostics.common.modules.webserver;

import com.melsaro.diagnostics.common.loader.IModule;

public interface IJettyWebServer extends IModule
{
	void start();
	int getPort();
	int getPort(int index);
	int getInSecurePort();
	int getInSecurePort(int index);
	String getProtocol();
	void setAdditionalListenerCount(int count);
	void waitUntilInitialized(long timeout);
	void whenInitialized(long timeout, Runnable whenInitialized);
	boolean isStarted();
}
