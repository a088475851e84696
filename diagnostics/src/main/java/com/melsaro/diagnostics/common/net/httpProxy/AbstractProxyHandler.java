package com.melsaro.diagnostics.common.net.httpProxy;

import com.melsaro.diagnostics.common.io.ByteBufferManager;
import com.melsaro.diagnostics.common.io.StreamCopier;
import com.melsaro.diagnostics.common.modules.webserver.AbstractWebServerModule;
import com.melsaro.diagnostics.common.net.httpProxy.rserver.HasState;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.SocketException;
import java.net.URL;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.handler.AbstractHandler;

/**
 * Base for Jetty handlers that serve requests under the path prefix rawPath by passing them on and
 * streaming the reply back to the client.
 */
public abstract class AbstractProxyHandler extends AbstractHandler {
	private static final int CHUNK_SIZE = 64 * 1024;
	protected final String rawPath;

	protected AbstractProxyHandler(String prefix) {
		rawPath = prefix;
	}

	@SuppressWarnings("Duplicates")
	protected HttpCommand createCommand(Request httpRequest, HttpServletResponse httpResponse) throws ServletException, IOException {
		// A null, empty or whitespace-only query string is dropped, so "/p/x?" is forwarded as
		// "/p/x" while "/p/x?a=1" keeps its parameters.
		String uri = httpRequest.getRequestURI();
		if (httpRequest.getQueryString() != null && httpRequest.getQueryString().trim().length() > 0) {
			uri = uri + "?" + httpRequest.getQueryString();
		}
		// Null means either that the URI is outside rawPath or that a 301 response has already
		// been sent, so callers must not write to the response after a null.
		if ((uri != null) && uri.startsWith(rawPath)) {
			String query = uri.substring(rawPath.length());
			// With rawPath "/p", a request for exactly "/p" gets a 301 to "/p/" instead of being
			// forwarded with an empty query.
			if (query.length() == 0) {
				// Redirect to directory.
				httpResponse.setHeader("Location", httpRequest.getRequestURL().append("/").toString());
				AbstractWebServerModule.sendResponse(301, "Trailing / required", httpRequest, httpResponse);
				return null;
			}
			// The whole request body is read into memory before the command is built.
			byte[] requestBody = readFully(httpRequest);
			HashMap<String, String> fields = getFieldsFromRequest(httpRequest);
			return new HttpCommand(query, httpRequest.getMethod(), requestBody, fields);
		} else {
			return null;
		}
	}

	@SuppressWarnings({"CallToThreadDumpStack", "Duplicates"})
	protected void processReply(Request httpRequest, HttpServletResponse httpResponse, HttpCommand rc, HttpResultHeader rr, String path, HasState describer, InputStream is) throws IOException {
		Map<String, List<String>> headers = rr.getResponseHeaders();
		describer.setCurrentState("Proxy: Handler starting");
		if (headers != null) {
			headers = new HashMap<>(headers); // Make a copy, so the source is not modified.
		}
		switch (rr.getResponseCode()) {
			case HttpServletResponse.SC_MOVED_PERMANENTLY:
			case HttpServletResponse.SC_MOVED_TEMPORARILY:
			case HttpServletResponse.SC_SEE_OTHER:
				// Adjust redirection instructions to be relative to current path
				if (headers != null) {
					List<String> locations = headers.get("Location");
					if (locations != null && !locations.isEmpty()) {
						// Assume one entry.
						String redirectTo = locations.get(0);
						// A relative Location is resolved against the command's query on a
						// placeholder base URL, and only the file part (path plus query) is kept.
						// A result whose file is not absolute ends the exchange with a 500.
						URL redirUrl = new URL(new URL("http", "127.0.0.1", 80, rc.getQuery()), redirectTo);
						locations = new LinkedList<>();
						String file = redirUrl.getFile();
						if (!file.startsWith("/")) {
							AbstractWebServerModule.sendTextResponse(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, ("Redirection resulted in relative file: " + file), httpRequest, httpResponse);
							httpRequest.setHandled(true);
							return;
						} else {
							// Prefixing with path sends the client's redirect back through this
							// handler's prefix rather than to the remote side's own paths.
							String redirQuery = (path + file);
							locations.add(redirQuery);
							headers.put("Location", locations);
						}
					}
				}
				break;
			default:
		}

		// Add headers. Values are presented as a list of 0 or more values.
		if (headers != null) {
			Iterator<Map.Entry<String, List<String>>> it = headers.entrySet().iterator();
			while (it.hasNext()) {
				Map.Entry<String, List<String>> me = it.next();
				String key = me.getKey();
				List<String> values = me.getValue();
				if (key != null && values != null && !values.isEmpty()) {
					// A single value goes through setHeader, which replaces any header of that
					// name already set. Several values go through addHeader so that all of them
					// are sent. A lone null value is skipped.
					if (values.size() == 1) {
						// One value for the key is fine, use the normal method to add the header.
						String headerVal = values.get(0);
						if (null == headerVal) {
							continue;
						}
						httpResponse.setHeader(me.getKey(), headerVal);
					} else {
						for (String value : values) {
							// One of many values, use the add method to add the header.
							httpResponse.addHeader(me.getKey(), value);
						}
					}
				}
			}
		}
		// Status and headers must be set before the body is copied, because writing the body
		// commits the response.
		httpResponse.setStatus(rr.getResponseCode());
		describer.setCurrentState("Proxy: Getting stream");
		OutputStream os = httpResponse.getOutputStream();
		describer.setCurrentState("Proxy: Copying stream");
		try {
			try {
				// The body is copied in 64 KB chunks (64 * 1024 = 65536 bytes). An EOF or a socket
				// error ends the copy quietly, and the request is still marked handled.
				StreamCopier.copy(is, os, CHUNK_SIZE);
			} catch (EOFException e) {
				// ignore
			} catch (SocketException e) {
				// ignore - this is the run-of-the-mill exception when the receiving side shuts down prematurely.
			}
			describer.setCurrentState("Proxy: Committing stream");
			httpRequest.setHandled(true);
			describer.setCurrentState("Proxy: Handler complete");
		} catch (RuntimeException t) {
			throw t;
		} catch (Error e) {
			throw e;
		} finally {
			os.close();
		}
		httpRequest.setHandled(true);
	}

	/**
	 * An empty body gives a zero-length array. The request stream is closed afterwards.
	 */
	protected static byte[] readFully(Request request) throws IOException {
		InputStream is = request.getInputStream();
		ByteArrayOutputStream baos = new ByteArrayOutputStream(8 * 1024);
		ByteBufferManager.copyStream(is, baos);
		is.close();
		return baos.toByteArray();
	}

	/**
	 * Collects the headers of the incoming request that are passed on to the remote side.
	 *
	 * @param originatingRequest
	 *        The request from which headers should be picked up.
	 *
	 * @return List of fields to pass from the incoming request to the remote side.
	 */
	@SuppressWarnings("unchecked")
	public static HashMap<String, String> getFieldsFromRequest(Request originatingRequest) {
		HashMap<String, String> fields = new HashMap<>();
		Enumeration e = originatingRequest.getHeaderNames();
		while (e.hasMoreElements()) {
			String name = (String) e.nextElement();
			String value = originatingRequest.getHeader(name);
			// The name match is case-sensitive, and the remote address is appended after a colon.
			// For headers with several values, getHeader yields only the first.
			if (name.equals("X-Forwarded-For")) {
				value = value + ":" + originatingRequest.getRemoteAddr();
			}
			// Connection is a hop-by-hop header in HTTP, so it is not passed on. Its name is
			// matched ignoring case.
			if ("Connection".equalsIgnoreCase(name)) {
				continue;
			}
			fields.put(name, value);
		}
		return fields;
	}
}
