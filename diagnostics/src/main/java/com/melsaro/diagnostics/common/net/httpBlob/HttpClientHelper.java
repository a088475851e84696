/*
 * Sends HTTP requests for the diagnostics client and turns the responses into streams, byte arrays
 * or deserialized objects. The public connectTo overloads fill in defaults and funnel into the
 * retrying URL variant. Those defaults are the form content type, five attempts and no explicit
 * authorization. The retrying variant adds Basic credentials from the URL's user info, then calls
 * the private URLConnection variant. That variant sets headers, writes any body, checks the status
 * code and maps failures to specific exceptions. getResult and getXMLResult read the returned
 * stream, and getResult uses the Content-Type header collected during the call to choose between
 * Java deserialization and raw bytes.
 */
package com.melsaro.diagnostics.common.net.httpBlob;

import com.melsaro.diagnostics.common.io.NodeDataFactory;
import com.melsaro.diagnostics.common.logging.LoggerManager;
import com.melsaro.diagnostics.common.net.InternalCommSecurityManager;
import com.melsaro.diagnostics.common.net.SerializedDataTransporter;
import com.melsaro.diagnostics.common.util.StringByteEncoder;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;

public class HttpClientHelper {

	/**
	 * Default Content-Type for String bodies, which the String overloads and the URLConnection
	 * getResult send as UTF-8 bytes.
	 */
	public static final String MIME_UTF8_WWW_FORM = "application/x-www-form-urlencoded; charset=utf-8";

    // get uses POST too.
    public static final int METHOD_GET_OR_POST = 1, METHOD_PUT = 2;

    /**
     * Complete Authorization header value, sent as is on every HTTP request that has no explicit
     * authorization; null when the system property is absent or empty.
     */
    private static final String forceCredentials;
    static {
        String creds;
        try {
            // An unset property returns null, so length() throws and the catch leaves creds null,
            // the same result as an empty value.
            creds = System.getProperty("mercury.http_authorization");
            if (creds.length() == 0)
                creds = null;
        } catch (Exception e) {
            creds = null;
        }
        forceCredentials = creds;
    }

    public enum HttpContentType {
        JSON,
        XML,
        JAVA_OBJECT,
        UNKNOWN;

        // Maps the HTTP Content-Type header onto a coarse content kind.
        public static HttpContentType getContentType(Map<String, List<String>> responseHeaders) {
            final List<String> list = responseHeaders.get("Content-Type");
            if (list != null) {
            	// An exact match for the serialized-object type is checked across all values
            	// before any JSON or XML prefix, so it wins regardless of the order of the values.
            	if (list.contains("application/x-java-serialized-object")) {
            		return JAVA_OBJECT;
            	}
                for (String type : list) {
                    // The prefixes include the semicolon, so "application/json; charset=utf-8"
                    // matches, while a bare "application/json" falls through to UNKNOWN.
                    if (type.startsWith("application/json;"))
                        return JSON;
                    if (type.startsWith("text/xml;"))
                        return XML;
                }
            }
            return UNKNOWN;
        }
    }

    /**
     * Only static members are used; no instances are made.
     */
    private HttpClientHelper() {
        super();
    }

    public static InputStream connectTo(final URL url, Map<String, List<String>> responseHeaders) throws IOException {
        return connectTo(url, null, null, responseHeaders);
    }

    public static InputStream connectTo(final URL url, final String body, final String ifModifiedSince, Map<String, List<String>> responseHeaders) throws IOException {
        return connectTo(METHOD_GET_OR_POST, url, body, ifModifiedSince, responseHeaders);
    }

    public static InputStream connectTo(final int method, final URL url, final String body, final String ifModifiedSince, Map<String, List<String>> responseHeaders) throws IOException {
        return connectTo(method, url, body, ifModifiedSince, responseHeaders, DEFAULT_MAX_ATTEMPTS);
    }

    public static InputStream connectTo(final int method, final URL url, final String body, final String ifModifiedSince, Map<String, List<String>> responseHeaders, final int maxAttempts) throws IOException {
        // The String body is sent as UTF-8 bytes and labelled as a form-encoded body.
        byte[] bytes = StringByteEncoder.getUtf8Bytes(body);
        return connectTo(method, url, bytes, MIME_UTF8_WWW_FORM, ifModifiedSince, responseHeaders, maxAttempts);
    }

    public static InputStream connectTo(final int method, final URL url, final byte[] bytes, final String contentType, final String ifModifiedSince, Map<String, List<String>> responseHeaders) throws IOException {
        return connectTo(method, url, bytes, contentType, ifModifiedSince, responseHeaders, DEFAULT_MAX_ATTEMPTS);
    }

    public static InputStream connectTo(final int method, final URL url, final byte[] bytes, final String contentType, final String ifModifiedSince, Map<String, List<String>> responseHeaders, final int maxAttempts) throws IOException {
        return connectTo(method, url, bytes, contentType, ifModifiedSince, responseHeaders, maxAttempts, null);
    }

    /**
     * Number of attempts used by every overload that takes no maxAttempts.
     */
    private static final int DEFAULT_MAX_ATTEMPTS = 5;
    private static final long initialSleepTime = 500;

    public static InputStream connectTo(final int method, final URL url, final byte[] bytes, final String contentType, final String ifModifiedSince, Map<String, List<String>> responseHeaders, final int maxAttempts, String authorization) throws IOException {

        // if this fails for whatever reason, retry up to maxAttempts times,
        // waiting an exponentially growing period between attempts.
        IOException ioe = null;
        for (int i = 0; i < maxAttempts; i++) {
            try {
                // Each attempt opens a new connection and applies the credentials to it again.
                URLConnection con = url.openConnection();

                String ui = url.getUserInfo();

                if (ui != null && ui.length() != 0) {
                    // Splits at the first colon, so the password may contain colons. User info
                    // without a colon, or ending in one, gets no Basic header, while ":pw" gives
                    // an empty user name.
                    int split = ui.indexOf(":");
                    if (split != -1 && split != (ui.length() - 1)) {
                        String user = ui.substring(0, split);
                        String password = ui.substring(split + 1);
                        try {
                            // the user info is percent-encoded, as ConnectionSettings builds it; a '+' stays a '+'
                            user = URLDecoder.decode(user.replace("+", "%2B"), StandardCharsets.UTF_8);
                            password = URLDecoder.decode(password.replace("+", "%2B"), StandardCharsets.UTF_8);
                        } catch (IllegalArgumentException e) {
                            // a user info that is not percent-encoded is taken as it is
                        }
                        // The inner call replaces this Basic header when an explicit authorization
                        // or the system property is present, because setRequestProperty overwrites
                        // the same key.
                        if (con instanceof HttpURLConnection) {
                            String credentials = InternalCommSecurityManager.getEncodedCredentials(user, password);
                            con.setRequestProperty("Authorization", "Basic " + credentials);
                        }
                    }
                }

                // Returns on the first attempt that does not throw an IOException. Runtime
                // exceptions, such as the IllegalArgumentException for a PUT without a body, leave
                // the loop at once.
                return connectTo(method, con, bytes, contentType, ifModifiedSince, responseHeaders, authorization);
            } catch (IOException e) {
                ioe = e;

                // not-found responses are retried without waiting
                if (!(e instanceof HttpNotFoundException) && i < (maxAttempts - 1)) {
                    try {
                        // With the base of 500 ms the waits are 500, 1000, 2000 and 4000 ms for
                        // five attempts, 7.5 s in total, with no wait after the last attempt.
                        Thread.sleep(initialSleepTime * (long) Math.pow(2.0, i));
                    } catch (InterruptedException ie) {
                        // do nothing.
                    }
                }
            }
        }

        // Rethrows the exception from the last attempt.
        throw ioe;
    }

    /**
     * Returns null for a 304 and for a non-HTTP connection, and getResult and getXMLResult pass
     * that null on. A 2xx response comes back as a buffered stream, gunzipped when needed, and the
     * response headers are copied only in that case.
     */
    private static InputStream connectTo(final int method, final URLConnection urlConnection, final byte[] bytes, final String contentType, final String ifModifiedSince, Map<String, List<String>> responseHeaders, String authorization) throws IOException {
        if (urlConnection instanceof HttpURLConnection) {
            HttpURLConnection httpConnect = (HttpURLConnection) urlConnection;

            // allow http compression
            httpConnect.setRequestProperty("Accept-Encoding", "gzip");

            // an explicit authorization wins over the one configured by system property
            if (authorization != null) {
                httpConnect.setRequestProperty("Authorization", authorization);
            } else if (forceCredentials != null) {
                // taken from the mercury.http_authorization system property
                httpConnect.setRequestProperty("Authorization", forceCredentials);
            }

            if (null != ifModifiedSince && 0 != ifModifiedSince.trim().length()) {
                httpConnect.setRequestProperty("If-Modified-Since", ifModifiedSince);
            }

            // always send the CSRF header
            httpConnect.setRequestProperty("X-CSRF-HPMEAP", "Diag Client");

            // Disables the protocol cache so each call reaches the server.
            httpConnect.setUseCaches(false);

            if (method == METHOD_PUT) {
                httpConnect.setRequestMethod("PUT");
                // A PUT needs a body, and this IllegalArgumentException is not an IOException, so
                // the retry loop does not catch it.
                if (bytes == null)
                    throw new IllegalArgumentException();
                if (contentType != null)
                    httpConnect.setRequestProperty("Content-Type", contentType);
                // Content-Length is the byte count of the body, not its character count.
                httpConnect.setRequestProperty("Content-Length", String.valueOf(bytes.length));
                httpConnect.setDoOutput(true);
                OutputStream out = httpConnect.getOutputStream();
                out.write(bytes);
                out.close();
            } else if (bytes != null) { // METHOD_GET_OR_POST
                httpConnect.setRequestMethod("POST");
                if (contentType != null)
                    httpConnect.setRequestProperty("Content-Type", contentType);
                httpConnect.setRequestProperty("Content-Length", String.valueOf(bytes.length));
                httpConnect.setDoOutput(true);
                OutputStream out = httpConnect.getOutputStream();
                out.write(bytes);
                out.close();
            }

            // getResponseCode sends the request if writing the body has not already done so, and
            // waits for the status line.
            final int rc = httpConnect.getResponseCode();
            // handle HTTP Error codes
            // 2xx == OK
            // 404 == not found.
            if (200 <= rc && rc < 300) {
                InputStream is = new BufferedInputStream(httpConnect.getInputStream());
                String encoding = httpConnect.getHeaderField("Content-Encoding");
                // Decompression applies only when the server reports gzip, which the
                // Accept-Encoding header above allows.
                if ("gzip".equals(encoding))
                    is = new GZIPInputStream(is);
                if (responseHeaders != null)
                    responseHeaders.putAll(httpConnect.getHeaderFields());
                return is;
            } else {

                String moreErrorInfo = "";
                InputStream errorStream = httpConnect.getErrorStream();
                if (null != errorStream) {
                    // The error body is copied byte by byte and decoded as UTF-8, so the server's
                    // explanation ends up in the exception message.
                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    BufferedInputStream bufferedErrors = new BufferedInputStream(errorStream);
                    int read = bufferedErrors.read();
                    while (-1 != read) {
                        baos.write(read);
                        read = bufferedErrors.read();
                    }
                    errorStream.close();
                    moreErrorInfo = baos.toString("UTF-8");
                }
                if (rc == HttpURLConnection.HTTP_UNAUTHORIZED)
                    throw new HttpUnauthorizedException("Unauthorized (" + rc + " " + httpConnect.getResponseMessage() + ") for " + urlConnection.getURL() + ": " + moreErrorInfo);
                if (rc == HttpURLConnection.HTTP_FORBIDDEN)
                    throw new HttpForbiddenException("Forbidden (" + rc + " " + httpConnect.getResponseMessage() + ") for " + urlConnection.getURL() + ": " + moreErrorInfo);
                if (rc == 503)
                    throw new HttpServiceUnavailableException("Unavailable (" + rc + " " + httpConnect.getResponseMessage() + ") for " + urlConnection.getURL() + ": " + moreErrorInfo);
                if (rc == HttpURLConnection.HTTP_CONFLICT)
                    throw new HttpConflictException("Conflict (" + rc + " " + httpConnect.getResponseMessage() + ") for " + urlConnection.getURL() + ": " + moreErrorInfo);
                // A 304 is not an error: the copy the caller already holds, as named by
                // If-Modified-Since, is still current, and this is signalled by null.
                if (rc == HttpURLConnection.HTTP_NOT_MODIFIED)
                    return null;
                // Not-found gets its own exception type so that the retry loop skips the wait for
                // it.
                if (rc == HttpURLConnection.HTTP_NOT_FOUND) {
                    throw new HttpNotFoundException("Not Found (" + rc + " " + httpConnect.getResponseMessage() + ") for " + urlConnection.getURL() + ": " + moreErrorInfo);
                }
                // Any other status, for example 500, is logged as severe and thrown as a plain
                // IOException whose message gives only the URL path.
                String message = "Invalid HTTP response code connecting to '" + urlConnection.getURL().getPath() + "': " + rc + ": " + httpConnect.getResponseMessage() + ": " + moreErrorInfo;

                LoggerManager.severe(HttpClientHelper.class, message);
                throw new IOException(message);
            }
        }
        return null;
    }

    public static Object getResult(URL url, String body, String ifModifiedSince, Map<String, List<String>> responseHeaders, NodeDataFactory factory) throws IOException {
    	return getResult(url, body, ifModifiedSince, responseHeaders, factory, DEFAULT_MAX_ATTEMPTS);
    }

    public static Object getResult(URL url, String body, String ifModifiedSince, Map<String, List<String>> responseHeaders, NodeDataFactory factory, int maxAttempts) throws IOException {
        // A map is needed even when the caller passes none, because the Content-Type it collects
        // decides how the body is decoded.
        if (responseHeaders == null) {
            responseHeaders = new HashMap<String, List<String>>();
        }
        InputStream httpStream = connectTo(METHOD_GET_OR_POST, url, body, ifModifiedSince, responseHeaders, maxAttempts);
        if (null == httpStream)
            return null;
        final List<String> list = responseHeaders.get("Content-Type");
        // Only an exact match for the serialized-object type is deserialized; anything else, JSON
        // and XML included, comes back as a byte array.
        if (list != null && list.contains("application/x-java-serialized-object")) {
        	return parseInputStream(httpStream, factory);
    	} else {
    		return readInputStreamBytes(httpStream);
    	}
    }
    
    /**
     * PUTs the bytes with no Content-Type header and the default number of attempts.
     */
    public static void doPut(URL url, byte[] content, String ifModifiedSince, Map<String, List<String>> responseHeaders) throws IOException {
        if (responseHeaders == null) {
            responseHeaders = new HashMap<String, List<String>>();
        }
        connectTo(METHOD_PUT, url, content, null, ifModifiedSince, responseHeaders);
    }

    public static byte[] getXMLResult(URL url, String body, String ifModifiedSince, Map<String, List<String>> responseHeaders) throws IOException {
    	// Unlike getResult, a null map here means that response headers are not collected.
    	InputStream httpStream = connectTo(url, body, ifModifiedSince, responseHeaders);
    	if (null == httpStream)
    		return null;
    	return readBytes(httpStream);
    }

    private static byte[] readBytes(InputStream is) throws IOException {
    	// Copies the stream in 8 KB chunks until read returns -1.
    	ByteArrayOutputStream returnData = new ByteArrayOutputStream(8192);
    	byte[] buffer = new byte[8192];
    	int i;
    	for (;;) {
    		i = is.read(buffer, 0, buffer.length);
    		if (i < 0)
    			break;
    		returnData.write(buffer, 0, i);
    	}
    	return returnData.toByteArray();
    }

    /**
     * Uses the given connection once: no retries, no credentials from user info and no
     * If-Modified-Since.
     */
    public static Object getResult(URLConnection conn, String body, Map<String, List<String>> responseHeaders, NodeDataFactory factory) throws IOException {
        if (responseHeaders == null) {
            responseHeaders = new HashMap<String, List<String>>();
        }
        byte[] bytes = StringByteEncoder.getUtf8Bytes(body);
        InputStream httpStream = connectTo(METHOD_GET_OR_POST, conn, bytes, MIME_UTF8_WWW_FORM, null, responseHeaders, null);
        if (null == httpStream) {
            return null;
        }

        final List<String> list = responseHeaders.get("Content-Type");
        if (list != null && list.contains("application/x-java-serialized-object")) {
        	return parseInputStream(httpStream, factory);
    	} else {
    		return readInputStreamBytes(httpStream);
    	}
    }

	/**
	 * With a factory, deserialized node data is merged into the factory's shared instances, and in
	 * both cases the filter limits which classes may be read. A missing class is rethrown as an
	 * IOException with the original exception as its cause, and both streams are closed whatever
	 * happens.
	 */
	private static Object parseInputStream(InputStream httpStream, NodeDataFactory factory) throws IOException {
		Object result = null;
		ObjectInputStream ois = null;
		if (null != factory)
		    ois = new InterningObjectInputStream(httpStream, factory);
		else
		    ois = new ObjectInputStream(httpStream);
		ois.setObjectInputFilter(SerializedDataTransporter.PRODUCT_CLASSES_AND_THROWABLES);
		try {
		    result = ois.readObject();
		} catch (IOException e) {
		    throw e;
		} catch (ClassNotFoundException e) {
		    IOException ioe = new IOException(e.toString());
		    ioe.initCause(e);
			throw ioe;
		} catch (RuntimeException e) {
		    throw e;
		} finally {
		    ois.close();
		    httpStream.close();
		}	
		return result;
	}

	public static byte[] readInputStreamBytes(InputStream httpStream) throws IOException {
		// Starts empty, so an empty response yields a zero-length array.
		byte[] resultBytes = new byte[0];
		int numResultBytes = 0;
		try {
		    int i;
		    byte[] bytes = new byte[ 50 * 1024 ];
		    while ( (i = httpStream.read(bytes)) != -1) {
		    	// Each chunk grows the result by copying into a new array: reads of 51200 and then
		    	// 1000 bytes give arrays of 51200 and then 52200 bytes.
		    	byte[] newResultBytes = new byte[numResultBytes+i];
		    	System.arraycopy(resultBytes, 0, newResultBytes, 0, numResultBytes);
		    	System.arraycopy(bytes,  0,  newResultBytes, numResultBytes, i);
		    	resultBytes = newResultBytes;
		    	numResultBytes += i;
		    }
		} finally {
		    // The stream is closed even when a read fails.
		    httpStream.close();
		}
		return resultBytes;
	}


}
