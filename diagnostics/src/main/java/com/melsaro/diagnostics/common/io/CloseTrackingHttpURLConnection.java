/*
 * Wraps an existing HttpURLConnection so that the streams it hands out report when they are
 * closed, letting the finalizer log connections that were dropped while a stream was still open.
 * Request setup and response headers are forwarded to the wrapped connection. getInputStream,
 * getContent, getErrorStream and getOutputStream return delegating streams whose close sets one of
 * three shared flags. didLeak reads those flags together with the wrapped connection's doInput and
 * doOutput settings. A failed attempt to obtain a stream or the response code also sets the
 * matching flag, because no stream then exists for the caller to close.
 */
package com.melsaro.diagnostics.common.io;

import com.melsaro.diagnostics.common.logging.Loggers;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ProtocolException;
import java.security.Permission;
import java.util.List;
import java.util.Map;

/**
 * Wraps an HttpURLConnection and tracks whether its streams were closed,
 * logging a leak when the connection is finalized without being closed.
 */

public class CloseTrackingHttpURLConnection extends HttpURLConnection {

	// represents the actual connection we're wrapping
	private final HttpURLConnection toWrap;
	/**
	 * Stack trace captured at construction and passed with the leak log so it points to where the
	 * connection was made; null unless tracking is switched on.
	 */
	private final Exception createdBy;

	/**
	 * Set by the markClose hooks of the wrapper streams and by the failure paths below, and never
	 * reset, so once a matching stream has closed the connection stays counted as closed.
	 */
	boolean inputClosed, outputClosed, errorClosed;

	public CloseTrackingHttpURLConnection (HttpURLConnection toWrap) {
		super(toWrap.getURL());
		this.toWrap = toWrap;
		
		// Only create the stack trace if requested to do so.
		String trackExceptions = System.getProperties().getProperty("mercury.httpleaks.track.exceptions");
		// The Boolean constructor yields true only for the text true, ignoring case, so an absent
		// property (null) or any other value leaves tracking off.
		if (new Boolean(trackExceptions)) {
			createdBy = new Exception("connection created by");
		} else {
			createdBy = null;
		}
	}

	
	@Override
	public void finalize() throws Throwable {
		super.finalize();
		if(didLeak()) {
			// createdBy is null here unless the tracking property was set when the connection was
			// built.
			Loggers.COMMON.severe("http url connection being closed by finalizer...you MUST close connections properly or they will leak. URL: "  + getURL(), createdBy);
		}
	}

	@Override
	public void disconnect() {
		toWrap.disconnect();
	}
	
	@Override
	public boolean usingProxy() {
		// The wrapper does not support this and always throws.
		throw new UnsupportedOperationException();
	}
	
	@Override
	public void connect() throws IOException {
		throw new UnsupportedOperationException();
	}
	
	@Override
	public String getHeaderFieldKey(int n) {
		return toWrap.getHeaderFieldKey(n);
	}

	/**
	 * Streaming mode requests are accepted but not forwarded to the wrapped connection.
	 */
	@Override
	public void setFixedLengthStreamingMode(int contentLength){
	}

	@Override
	public void setChunkedStreamingMode(int chunklen) {
	}

	@Override
	public String getHeaderField(int n) {
		return toWrap.getHeaderField(n);
	}
	
	@Override
	public void setInstanceFollowRedirects(boolean followRedirects) {
		toWrap.setInstanceFollowRedirects(followRedirects);
	}
	
	@Override
	public boolean getInstanceFollowRedirects() {
		return toWrap.getInstanceFollowRedirects();
	}
	
	@Override
	public void setRequestMethod(String method) throws ProtocolException {
		toWrap.setRequestMethod(method);
	}
	
	@Override
	public String getRequestMethod() {
		return toWrap.getRequestMethod();
	}
	
	@Override
	public int getResponseCode() throws IOException {
		try {
			return toWrap.getResponseCode();
		} catch (IOException ioe) {
			inputClosed = true;
			throw ioe;
		} catch (RuntimeException re) {
			inputClosed = true;
			throw re;
		}
	}

	@Override
	public String getResponseMessage() throws IOException {
		return toWrap.getResponseMessage();
	}

	@Override
	public long getHeaderFieldDate(String name, long def) {
		return toWrap.getHeaderFieldDate(name, def);
	}
	
	@Override
	public Permission getPermission() throws IOException {
		return toWrap.getPermission();
	}

	/**
	 * Timeout values are neither stored nor forwarded; the matching getters below report -1
	 * regardless.
	 */
	@Override
	public void setConnectTimeout(int timeout) {
	}
	
	@Override
	public int getConnectTimeout() {
		return -1;
	}
	
	@Override
	public void setReadTimeout(int timeout) {
	}
	
	@Override
	public int getReadTimeout() {
		return -1;
	}
	
	@Override
	public int getContentLength() {
		return toWrap.getContentLength();
	}
		
	@Override
	public String getContentType() {
		return toWrap.getContentType();
	}

	@Override
	public String getContentEncoding() {
		return toWrap.getContentEncoding();
	}

	@Override
	public long getExpiration() {
		return toWrap.getExpiration();
	}

	@Override
	public long getDate() {
		return toWrap.getDate();
	}

	@Override
	public long getLastModified() {
		return toWrap.getLastModified();
	}

	@Override
	public String getHeaderField(String name) {
		return toWrap.getHeaderField(name);
	}

	@Override
	public Map<String, List<String>> getHeaderFields() {
		return toWrap.getHeaderFields();
	}

	@Override
	public int getHeaderFieldInt(String name, int def) {
		return toWrap.getHeaderFieldInt(name, def);
	}

	@Override
	public Object getContent() throws IOException {
		try {
			Object ret = toWrap.getContent();
			// Only stream content is wrapped; any other content object is returned unchanged and
			// leaves inputClosed as it was.
			if (ret instanceof InputStream) {
				ret = new CloseTrackingInputStream((InputStream) ret) {
					@Override
					void markClose() {
						inputClosed = true;
					}
				};
			}
			return ret;
		} catch (IOException ioe) {
			inputClosed = true;
			throw ioe;
		} catch (RuntimeException re) {
			inputClosed = true;
			throw re;
		}
	}
	
	@Override
	public Object getContent(Class[] classes) throws IOException {
		try {
			Object ret = toWrap.getContent(classes);
			if (ret instanceof InputStream) {
				ret = new CloseTrackingInputStream((InputStream) ret) {
					@Override
					void markClose() {
						inputClosed = true;
					}
				};
			}
			return ret;
		} catch (IOException ioe) {
			inputClosed = true;
			throw ioe;
		} catch (RuntimeException re) {
			inputClosed = true;
			throw re;
		}
	}

	@Override
	public InputStream getInputStream() throws IOException {
		try {
			InputStream is = toWrap.getInputStream();
			return new CloseTrackingInputStream(is) {
				@Override
				void markClose() {
					inputClosed = true;
				}
			};
		} catch (IOException ioe) {
			// No stream was handed out, so there is nothing for the caller to close and input
			// counts as closed.
			inputClosed = true;
			throw ioe;
		} catch (RuntimeException re) {
			inputClosed = true;
			throw re;
		}
	}

	@Override
	public InputStream getErrorStream() {
		InputStream is = toWrap.getErrorStream();
		// The error stream is wrapped only when the wrapped connection returns one; null is
		// passed through so callers can still check for it.
		if (is == null) {
			return null;
		}
		return new CloseTrackingInputStream(is) {
			@Override
			void markClose() {
				errorClosed = true;
			}
		};
	}

	@Override
	public OutputStream getOutputStream() throws IOException {
		try {
			// If toWrap.getOutputStream throws, no wrapper is built and the catch blocks mark
			// output as closed instead.
			OutputStream ret = new CloseTrackingOutputStream(toWrap.getOutputStream()) {
				@Override
				void markClose() {
					outputClosed = true;
				}
			};
			return ret;
		} catch (IOException ioe) {
			outputClosed = true;
			throw ioe;
		} catch (RuntimeException re) {
			outputClosed = true;
			throw re;
		}
	}
	
	@Override
	public String toString() {
		return "RemoteHttpComponent.HttpURLConnection wrapping " + toWrap.toString();
	}

	@Override
	public void setDoInput(boolean doinput) {
		toWrap.setDoInput(doinput);
	}
	
	@Override
	public boolean getDoInput() {
		return toWrap.getDoInput();
	}
	
	@Override
	public void setDoOutput(boolean dooutput) {
		toWrap.setDoOutput(dooutput);
	}

	@Override
	public boolean getDoOutput() {
		return toWrap.getDoOutput();
	}

	@Override
	public void setAllowUserInteraction(boolean allowuserinteraction) {
		toWrap.setAllowUserInteraction(allowuserinteraction);
	}
	
	@Override
	public boolean getAllowUserInteraction() {
		return toWrap.getAllowUserInteraction();
	}

	@Override
	public void setUseCaches(boolean usecaches) {
		toWrap.setUseCaches(usecaches);
	}

	@Override
	public boolean getUseCaches() {
		return toWrap.getUseCaches();
	}
	
	@Override
	public void setIfModifiedSince(long ifmodifiedsince) {
		toWrap.setIfModifiedSince(ifmodifiedsince);
	}
	
	@Override
	public long getIfModifiedSince() {
		return toWrap.getIfModifiedSince();
	}

	@Override
	public boolean getDefaultUseCaches() {
		return toWrap.getDefaultUseCaches();
	}
		
	@Override
	public void setDefaultUseCaches(boolean defaultusecaches) {
		toWrap.setDefaultUseCaches(defaultusecaches);
	}
	
	@Override
	public void setRequestProperty(String key, String value) {
		toWrap.setRequestProperty(key, value);
	}
	
	@Override
	public void addRequestProperty(String key, String value) {
		toWrap.addRequestProperty(key, value);
	}

	@Override
	public String getRequestProperty(String key) {
		return toWrap.getRequestProperty(key);
	}
	
	@Override
	public Map<String, List<String>> getRequestProperties() {
		return toWrap.getRequestProperties();
	}

	@Override
	public int hashCode() {
		return toWrap.hashCode();
	}

	@Override
	public boolean equals(Object obj) {
		// Equality and hash code both come from the wrapped connection rather than from this
		// wrapper.
		return toWrap.equals(obj);
	}
	
	public boolean didLeak() {
		// Example: for a plain GET, doInput is true and doOutput false, so closing either the
		// input or the error stream makes this false. For a request with doOutput true, the output
		// stream must also be closed; closing only the input stream still returns true.
		return ((toWrap.getDoOutput() && !outputClosed) || (toWrap.getDoInput() && !errorClosed && !inputClosed));
	}

	/**
	 * Forwards single-byte and array reads to the given stream. Each subclass picks the flag
	 * markClose sets, so one class serves both input and error streams.
	 */
	private static abstract class CloseTrackingInputStream extends InputStream {

		private InputStream stream;
		
		public CloseTrackingInputStream(InputStream is) {
			stream = is;
		}

    @Override
		public int read() throws IOException {
			return stream.read();
		}

    @Override
		public int read(byte[] b, int off, int len) throws IOException {
			return stream.read(b, off, len);
		}

    @Override
    public void close() throws IOException {
    	if (stream == null) {
    		return;
    	}
    	stream.close();
			// Dropping the reference makes a second close a no-op instead of closing twice;
			// markClose is reached only if the close succeeded.
			stream = null;
    	markClose();
    }

    /**
     * Runs at most once per wrapper, after the first close of the inner stream that does not
     * throw.
     */
    abstract void markClose();
	}

	/**
	 * Output counterpart of CloseTrackingInputStream: it forwards writes and records a successful
	 * close through markClose.
	 */
	private static abstract class CloseTrackingOutputStream extends OutputStream {

		private OutputStream stream;
		
		public CloseTrackingOutputStream(OutputStream is) {
			stream = is;
		}

    @Override
		public void write(int b) throws IOException {
			stream.write(b);
		}

    @Override
		public void write(byte[] b, int off, int len) throws IOException {
			stream.write(b, off, len);
		}

    @Override
    public void close() throws IOException {
    	if (stream == null) {
    		return;
    	}
    	stream.close();
			// Clearing the field turns later close calls into no-ops, and markClose runs only when
			// the inner close did not throw.
			stream = null;
    	markClose();
    }

    abstract void markClose();
	}
}
