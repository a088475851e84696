package com.melsaro.diagnostics.common.net.httpProxy;

import org.mortbay.http.handler.ProxyHandler;
import org.mortbay.util.StringMap;

/**
 * <p> Subclass of Jetty's ProxyHandler that exposes its protected
 * _DontProxyHeaders map, the set of headers that are not passed through a proxy.
 *
 */
class BorrowingJettyCode extends ProxyHandler {
	/**
	 * One instance, created when the class loads, shared within this package.
	 */
	static final BorrowingJettyCode borrowingJettyCode = new BorrowingJettyCode();

	/**
	 * Returns the inherited field itself, not a copy.
	 */
	StringMap getDontProxyHeaders() {
		return _DontProxyHeaders;
	}
}
