/*
 * Sends an HttpCommand over an HttpURLConnection and hands the reply status, headers and body
 * stream to a result handler. Callers enter through a RemoteHttpComponent, which supplies the
 * connection, or through a base URL that the query is resolved against and checked. Both paths end
 * in the connection-level dispatch. When sending fails or the query is refused, handleError calls
 * the same handler with a status code and the error text as the body. The describer receives a
 * progress string at each stage, so it must not be null; use NO_OP_HAS_STATE when no progress is
 * wanted.
 */
package com.melsaro.diagnostics.common.net.httpProxy.rclient;

import com.melsaro.diagnostics.common.logging.Logger;
import com.melsaro.diagnostics.common.logging.Loggers;
import com.melsaro.diagnostics.common.net.httpProxy.HttpCommand;
import com.melsaro.diagnostics.common.net.httpProxy.HttpResultHeader;
import com.melsaro.diagnostics.common.net.httpProxy.UniquedMessage;
import com.melsaro.diagnostics.common.net.httpProxy.api.HttpResultHandler;
import com.melsaro.diagnostics.common.net.httpProxy.api.HttpResultSafeHandler;
import com.melsaro.diagnostics.common.net.httpProxy.rserver.HasState;
import com.melsaro.diagnostics.common.net.query.SimpleQuerySecurity;
import com.melsaro.diagnostics.common.net.registrar.RemoteHttpComponent;
import com.melsaro.diagnostics.common.util.Http15URLConnectionAttributes;
import com.melsaro.diagnostics.common.util.HttpURLConnectionAttributes;
import com.melsaro.diagnostics.common.util.HttpUrlConnectionHelper;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.Proxy;
import java.net.URL;
import java.util.List;
import java.util.Map;

public class HttpCommandExecutor
{
	/**
	 * Six mebibytes, 6 * 1024 * 1024 = 6,291,456 bytes; package-visible.
	 */
	static final int MAX_REPLY_CHUNK_BYTES = 6 * 1024 * 1024;

	/**
	 * A describer that discards every state update, for callers that need to pass one but do not
	 * track progress.
	 */
	public static final HasState NO_OP_HAS_STATE = new HasState()
	{
		@Override
		public void setCurrentState(String state)
		{
		}
	};

	public void dispatch(HttpCommand command, RemoteHttpComponent remote, Logger logger, HasState describer, HttpResultHandler handler) throws IOException
	{
		// Any IOException from obtaining the connection goes to the caller, not to the handler.
		HttpURLConnection urlConnection = remote.getConnection(command.getQuery(), null, false);
		dispatch(command, urlConnection, logger, describer, handler);
	}

	/**
	 * Variant for handlers that must not see checked exceptions: an IOException, including one
	 * thrown by the handler, is logged to the DHTTP logger and rethrown as IllegalStateException
	 * carrying only the exception's text.
	 */
	public void dispatch(HttpCommand command, URL target, Logger logger, HasState describer, HttpResultSafeHandler handler)
	{
		try
		{
			// The cast makes Java pick the private HttpResultHandler overload instead of calling
			// this method again.
			dispatch(command, target, logger, describer, (HttpResultHandler) handler);
		}
		catch (IOException e)
		{
			Loggers.DHTTP.severe(e, e);
			throw new IllegalStateException(e.toString());
		}
	}

	private void dispatch(HttpCommand command, URL target, Logger logger, HasState describer, HttpResultHandler handler) throws IOException
	{
		URL pathUrl;

		try
		{
			pathUrl = new URL(target, command.getQuery());
		}
		catch (MalformedURLException e)
		{
			// A query that cannot be resolved into a URL is answered with 403 through the handler,
			// not thrown.
			String errorMsg = "proxy security violation: Your query of '" + command.getQuery() + "' resulted in " + e;

			if (logger != null)
				logger.warning(errorMsg, e);

			handleError(logger, errorMsg, e, handler, command, HttpURLConnection.HTTP_FORBIDDEN, describer);
			return;
		}

		// The resolved URL must keep target's host and port (and the protocol check), so the query
		// can only pick a path on the same server.
		if (target.getHost().equals(pathUrl.getHost()) && target.getPort() == pathUrl.getPort() && target.getProtocol() == pathUrl.getProtocol())
		{
			HttpURLConnection httpConnect;

			try
			{
				// Proxy.NO_PROXY makes the request connect directly, ignoring JVM proxy settings;
				// a failure here is answered with 500.
				httpConnect = HttpUrlConnectionHelper.getURLConnection(pathUrl, Proxy.NO_PROXY, logger);
			}
			catch (IOException e)
			{
				String errorMsg = "proxy error connecting to " + pathUrl;
				handleError(logger, errorMsg, e, handler, command, HttpURLConnection.HTTP_INTERNAL_ERROR, describer);

				return;
			}

			// Timeouts are set before the request is sent so they bound the blocking reads below.
			HttpURLConnectionAttributes.setTimeouts(httpConnect);
			dispatch(command, httpConnect, logger, describer, handler);
		}
		else
		{
			String errorMsg = "proxy security violation: Only relative paths are allowed (your query of '" + command.getQuery() + "' parsed to '" + pathUrl + "' with doesn't match '" + target
					+ "')";
			handleError(logger, errorMsg, new IllegalArgumentException(), handler, command, HttpURLConnection.HTTP_FORBIDDEN, describer);
		}
	}

	/**
	 * Copies the command fields into request headers, writes the body if any, waits for the
	 * status, picks the normal or the error stream, then runs the handler and closes the stream.
	 */
	private void dispatch(HttpCommand command, HttpURLConnection httpConnect, Logger logger, HasState describer, HttpResultHandler handler) throws IOException
	{
		Map<String, String> fields = command.getFields();

		if (fields != null)
		{
			for (Map.Entry<String, String> me : fields.entrySet())
			{
				String key = me.getKey();
				httpConnect.setRequestProperty(key, me.getValue());
			}

			// A Cache-Control field that contains no-cache or no-store, for example "no-cache,
			// max-age=0", also turns off the connection's use of caches.
			String cache_control = fields.get("Cache-Control");

			if (cache_control != null && (cache_control.contains("no-cache") || cache_control.contains("no-store")))
				httpConnect.setUseCaches(false);
		}

		SimpleQuerySecurity.makeSecure(httpConnect);
		// Redirects are not followed, so a 302 reaches the handler with its own headers instead of
		// being chased.
		httpConnect.setInstanceFollowRedirects(false);
		httpConnect.setDoInput(true);

		int replyResponseCode; // 200 or 404 or 302, etc.
		Map<String, List<String>> headers;
		InputStream is = null; // good or error stream

		OutputStream os = null;

		try
		{
			if (command.getRequestMethod() != null)
				httpConnect.setRequestMethod(command.getRequestMethod());

			// A non-null body turns on output, even an empty array such as the one
			// ProbeDataCommandTask passes; the body is written and closed before the status is
			// read.
			if (command.getRequestBody() != null)
			{
				// request has a body to send
				httpConnect.setDoOutput(true);

				describer.setCurrentState("Writing command locally");

				os = httpConnect.getOutputStream();
				os.write(command.getRequestBody());
				os.flush();
				os.close();
			}

			describer.setCurrentState("DHTTP #" + command.getUniqueId() + " Waiting for start of local reply");
			// getResponseCode sends the request if it has not been sent yet and blocks until the
			// status line arrives.
			replyResponseCode = httpConnect.getResponseCode(); // blocks right now.

			describer.setCurrentState("DHTTP #" + command.getUniqueId() + " Reading headers from local reply");
			headers = Http15URLConnectionAttributes.getHeaderFields(httpConnect);

			// For error statuses getInputStream would throw, so the error stream is used instead;
			// it may be null when there is no body, and that case is handled below.
			if (!UniquedMessage.isErrorCode(replyResponseCode)) // example: 404.
				is = httpConnect.getInputStream();
			else
				is = httpConnect.getErrorStream();
		}
		catch (ConnectException ce)
		{
			// Refused or unreachable connections map to 503. This catch must come before the
			// IOException one because ConnectException is a subclass of it.
			String errorMsg = "DHTTP #" + command.getUniqueId() + " error connecting to " + httpConnect.getURL() + ": " + ce.getMessage();

			describer.setCurrentState(errorMsg);
			handleError(logger, errorMsg, ce, handler, command, HttpURLConnection.HTTP_UNAVAILABLE, describer);
			return;
		}
		catch (java.io.InterruptedIOException ste)
		{
			// Timeouts, since SocketTimeoutException is an InterruptedIOException, and interrupted
			// I/O map to 504.
			String errorMsg = "DHTTP #" + command.getUniqueId() + " http connection to " + httpConnect.getURL() + " interrupted: " + ste.getMessage();
			describer.setCurrentState(errorMsg);
			this.handleError(logger, errorMsg, ste, handler, command, HttpURLConnection.HTTP_GATEWAY_TIMEOUT, describer);
			return;
		}

		catch (IOException e)
		{
			// Any other I/O failure while sending or reading the status maps to 500.
			String errorMsg = "DHTTP #" + command.getUniqueId() + " http local error connecting to " + httpConnect.getURL() + "  Originial Exp. Msg:" + e.getMessage();

			describer.setCurrentState(errorMsg);
			this.handleError(logger, errorMsg, e, handler, command, HttpURLConnection.HTTP_INTERNAL_ERROR, describer);
			return;
		}
		finally
		{
			// Closing again after a successful close does no harm; this covers a write that threw
			// before os.close() ran.
			closeStream(os, logger);
		}

		HttpResultHeader result = new HttpResultHeader(replyResponseCode, headers, command);

		describer.setCurrentState("DHTTP #" + command.getUniqueId() + " Executing handler reply handler");

		// The handler never receives a null stream; an empty body becomes a zero-length stream.
		if (is == null)
			is = new ByteArrayInputStream(new byte[0]);

		try
		{
			handler.handle(result, describer, is);
		}
		catch (IOException e)
		{
			throw e;
		}
		finally
		{
			// The body is closed once the handler returns or throws, so the handler must consume
			// it before returning.
			closeStream(is, logger);
		}
	}

	private void handleError(Logger logger, String errorMsg, Throwable e, HttpResultHandler handler, HttpCommand command, int rc, HasState describer) throws IOException
	{
		if (logger != null && logger.isEnabledFor(5))
		{
			logger.debug(errorMsg, e);
		}

		// The error result has the status rc and no reply headers; the message is encoded with the
		// platform default charset.
		handler.handle(new HttpResultHeader(rc, command), describer, new ByteArrayInputStream(errorMsg.getBytes()));
	}

	/**
	 * Closes quietly: null is ignored and a close failure is only logged at debug.
	 */
	private void closeStream(InputStream is, Logger logger)
	{
		if (is == null)
			return;

		try
		{
			is.close();
		}
		catch (IOException e)
		{
			if (logger != null)
				logger.debug(e, e);
		}
	}

	/**
	 * Same quiet close for the request body stream.
	 */
	private void closeStream(OutputStream os, Logger logger)
	{
		if (os == null)
			return;

		try
		{
			os.close();
		}
		catch (IOException e)
		{
			if (logger != null)
				logger.debug(e, e);
		}
	}
}
