/*
 * Builds URLs and connections for a remote component without the component's own path segment.
 * Both getComponentUrl overloads resolve to the parent's getComponentUrl(false). Both
 * getConnection overrides pass false for prependComponentToPath, whatever the caller asks for. The
 * parent's shorter getConnection and sendRequest overloads reach these overrides through dynamic
 * dispatch, so they get the same behaviour.
 */
package com.melsaro.diagnostics.common.net.registrar;

import java.io.IOException;
import java.net.HttpURLConnection;

import mercury.picocontainer.PicoContainer;

/**
 * Communication utilities for a {@link RemoteHttpComponent} but excluding the
 * name of the component. This class is used for underlying functionality of 
 * components that must be accessed by path, such as integration services, that
 * all have the integration name as the service path.
 */
public abstract class RemoteHttpComponentWithNoName extends RemoteHttpComponent {
	
	protected RemoteHttpComponentWithNoName(final PicoContainer pico,
	                                        final String baseUrl) {
		// The parent's two-argument constructor takes the URL first, unlike the others; each
		// parent constructor throws NullPointerException when pico is null.
		super(baseUrl, pico);
	}
	
	protected RemoteHttpComponentWithNoName(
		final PicoContainer pico,
		final ProxyData proxy,
		final String baseUrl) {
		super(pico, proxy, baseUrl);
	}
	
	protected RemoteHttpComponentWithNoName(final PicoContainer pico,
	                                        final String componentID,
	                                        final String lanID,
    	                                    final String objectName,
    	                                    final String objectHost,
    	                                    final int objectPort) {
		super(pico, componentID, lanID, objectName, objectHost, objectPort);
	}
	
	protected RemoteHttpComponentWithNoName(final PicoContainer pico,
	                                        final String componentID,
	                                        final String lanID,
    	                                    final String objectName,
    	                                    final String objectHost,
    	                                    final int objectPort,
    	                                    final String protocol) {
		super(pico, componentID, lanID, objectName, objectHost, objectPort,
			protocol);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String getComponentUrl() {
		return getComponentUrl(false);
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public String getComponentUrl(boolean prependComponentToPath) {
		// The argument is ignored, so callers asking for the prepended path still get the URL
		// without it.
		return super.getComponentUrl(false);
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public HttpURLConnection getConnection(final String path,
	                                          final String args,
	                                          final boolean prependComponentToPath,
	                                          final boolean allowReverseConnection)
		throws IOException {
		// The parent's four-argument version calls the five-argument overload, which dispatches to
		// the override below, so false holds along the whole chain.
		return super.getConnection(path, args, false, allowReverseConnection);
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public HttpURLConnection getConnection(String path,
                                              String args,
                                              boolean prependComponentToPath,
                                              boolean allowReverseConnection,
                                              String cookie)
		throws IOException {
		// With false, the reverse-connection branch appends no prepend path. The direct branch
		// calls getComponentUrl(false), which lands on the override above.
		return super
			.getConnection(path, args, false, allowReverseConnection, cookie);
	}
}
