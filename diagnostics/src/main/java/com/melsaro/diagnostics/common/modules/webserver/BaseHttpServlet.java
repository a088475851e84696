/*
 * Base servlet that gives subclasses helpers to look up modules in the pico container stored in
 * the servlet context, and to write responses. Text, HTML and XML bodies are encoded as UTF-8 and
 * sent with an explicit status and content length. IWritable objects are written as an
 * octet-stream through a WritableReader at a chosen target release. Serializable objects are sent
 * with Java serialization, optionally gzipped. sendForbidden builds a 403 page from the first
 * Accept-Language entry, a localized message and HTMLMessageFactory.
 */
package com.melsaro.diagnostics.common.modules.webserver;

import com.melsaro.diagnostics.common.data.graph.impl_oo.WritableReader;
import com.melsaro.diagnostics.common.data.graph.impl_oo.WritableTokenizer;
import com.melsaro.diagnostics.common.io.IWritable;
import com.melsaro.diagnostics.common.io.NodeDataFactory;
import com.melsaro.diagnostics.common.util.StringByteEncoder;
import com.melsaro.diagnostics.common.util.resource.IResourceManager;
import com.melsaro.diagnostics.common.util.resource.ResourceManager;
import com.melsaro.diagnostics.common.util.resource.ResourceManagerKey;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.util.zip.GZIPOutputStream;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import mercury.picocontainer.PicoContainer;

public class BaseHttpServlet extends HttpServlet
{
	private static final String TEXT_CONTENT_TYPE = "text/plain";
	private static final String HTML_CONTENT_TYPE = "text/HTML; charset=UTF-8";
	private static final String XML_CONTENT_TYPE = "application/xml";
	private static final String IWRITABLE_CONTENT_TYPE = "application/octet-stream";

	public static final String HTTP_ACCEPT_ENCODING = "Accept-Encoding";
	public static final String GZIP = "gzip";
	public static final String CONTENT_ENCODING = "Content-Encoding";
	public static final String CONTENT_TYPE = "Content-Type";

	public static final String MIME_JAVA_SERIALIZATION = "application/x-java-serialized-object";


	// Can potentially return null. Check for it.
	protected PicoContainer getPicoContainer()
	{
		PicoContainer pico = null;

		ServletContext context = getServletContext();
		if (context != null)
		{
			pico = (PicoContainer) context.getAttribute("pico");
		}

		return pico;
	}

	// Can potentially return null if pico is null. Check for it.
	protected Object getModule(Class<?> _class)
	{
		Object result = null;
		PicoContainer pico = getPicoContainer();
		if (pico != null)
		{
			// The result is returned as a plain Object, so the caller casts it to the wanted type.
			result = pico.getComponentInstanceOfType(_class);
		}

		return result;
	}

	protected final void sendTextResponse(String body, HttpServletResponse response) throws IOException
	{
		response.setContentType(TEXT_CONTENT_TYPE);
		sendResponse(HttpServletResponse.SC_OK, body, response);
	}

	protected final void sendTextResponse(int statusCode, String body, HttpServletResponse response) throws IOException
	{
		response.setContentType(TEXT_CONTENT_TYPE);
		sendResponse(statusCode, body, response);
	}

	protected final void sendHtmlResponse(String body, HttpServletResponse response) throws IOException
	{
		response.setContentType(HTML_CONTENT_TYPE);
		sendResponse(HttpServletResponse.SC_OK, body, response);
	}

	protected final void sendHtmlResponse(int statusCode, String body, HttpServletResponse response) throws IOException
	{
		response.setContentType(HTML_CONTENT_TYPE);
		sendResponse(statusCode, body, response);
	}

	protected final void sendXmlResponse(String body, HttpServletResponse response) throws IOException
	{
		response.setContentType(XML_CONTENT_TYPE);
		sendResponse(HttpServletResponse.SC_OK, body, response);
	}

	protected final void sendXmlResponse(int statusCode, String body, HttpServletResponse response) throws IOException
	{
		response.setContentType(XML_CONTENT_TYPE);
		sendResponse(statusCode, body, response);
	}

	protected final void sendIWritableResponse(IWritable object, HttpServletResponse response) throws IOException
	{
		sendIWritableResponse(object, (byte) 16, response);
	}

	protected final void sendIWritableResponse(IWritable object, byte release, HttpServletResponse response) throws IOException
	{
		response.setContentType(IWRITABLE_CONTENT_TYPE);
		response.setStatus(HttpServletResponse.SC_OK);
		// writeIWritableObject closes the output stream, so flushBuffer runs only once the body is
		// complete.
		writeIWritableObject(object, release, response.getOutputStream());
		response.flushBuffer();
	}

	public static String getDefaultLanguageFromRequest(HttpServletRequest request)
	{
		return extractDefaultLanguage(request.getHeader("Accept-Language"));
	}

	protected static String extractDefaultLanguage(String acceptLanguage)
	{
		if (acceptLanguage == null) {
			return null;
		}

		// Only the first comma-separated entry is kept, with any ;q= part left in. For example,
		// "en-US,en;q=0.9" gives "en-US", and "de;q=0.8" comes back whole.
		int commaIndex = acceptLanguage.indexOf(",");
		if (commaIndex == -1) {
			return acceptLanguage;
		}

		return acceptLanguage.substring(0, commaIndex);
	}

	public void sendForbidden(HttpServletRequest request, HttpServletResponse response) throws IOException
	{
		String language = getDefaultLanguageFromRequest(request);
		// The language is null when the header is absent, and it is passed on to the resource
		// lookup as is.
		IResourceManager resourceManager = ResourceManager.getResourceManager(ResourceManagerKey.class, language);
		String message = resourceManager.getString("privilege.error.message");
		sendHtmlResponse(HttpServletResponse.SC_FORBIDDEN, HTMLMessageFactory.getErrorHTML(message), response);
	}

	public static void sendSerializedObjectResponse(Serializable object, HttpServletResponse response) throws IOException
	{
		sendSerializedObjectResponse(object, response, false);
	}


	public static void sendCompressibleSerializedObjectResponse(Serializable object, HttpServletRequest request, HttpServletResponse response) throws IOException
	{
		// Compression is chosen from a request parameter named Accept-Encoding, not from the
		// header. Any value containing "gzip", such as "gzip, deflate", turns it on.
		String clientAccepts = request.getParameter(HTTP_ACCEPT_ENCODING);
		sendSerializedObjectResponse(object, response, (clientAccepts != null && clientAccepts.contains("gzip")));
	}

	public static void sendSerializedObjectResponse(Serializable object, HttpServletResponse response, boolean gzip) throws IOException
	{
		response.setHeader(CONTENT_TYPE, MIME_JAVA_SERIALIZATION);
		response.setStatus(HttpServletResponse.SC_OK);

		OutputStream os = response.getOutputStream();
		if (gzip)
		{
			// Content-Encoding is set before any body bytes are written. The raw stream is then
			// wrapped, so the serializer writes compressed bytes.
			response.setHeader(CONTENT_ENCODING, GZIP);
			os = new GZIPOutputStream(os);
		}
		// writeSerializedObject closes its stream, which for the gzip wrapper also writes the gzip
		// trailer, before the buffer is flushed.
		writeSerializedObject(object, os);
		response.flushBuffer();
	}

	private void writeIWritableObject(IWritable object, final byte release, OutputStream out) throws IOException
	{
		// The buffer batches the many small field writes. Closing dos flushes that buffer and also
		// closes the given response stream.
		DataOutputStream dos = new DataOutputStream(new BufferedOutputStream(out));
		// The anonymous DataOut reports the caller's release byte as its target release, and no
		// NodeDataFactory is supplied.
		IWritable.DataOut dataOut = new IWritable.DataOut.Impl(dos, (NodeDataFactory) null, new WritableTokenizer.Impl()) {
			@Override
			public byte getTargetRelease()
			{
				return release;
			}
		};
		new WritableReader(object).write(dataOut);
		dos.close();
	}

	private static void writeSerializedObject(Serializable object, OutputStream out) throws IOException
	{
		ObjectOutputStream oos = new ObjectOutputStream(out);
		oos.writeObject(object);
		oos.flush();
		oos.close();
	}

	private void sendResponse(int statusCode, String body, HttpServletResponse response) throws IOException
	{
		sendResponse(statusCode, StringByteEncoder.getUtf8Bytes(body), response);
	}

	private void sendResponse(int statusCode, byte[] body, HttpServletResponse response) throws IOException
	{
		response.setStatus(statusCode);

		// A null byte array gives an empty response with length 0 and nothing written.
		if (null == body)
		{
			response.setContentLength(0);
		}
		else
		{

			// The length is set from the encoded bytes, not the string's character count, so
			// multi-byte UTF-8 text is measured correctly.
			response.setContentLength(body.length);
			response.getOutputStream().write(body);
			// Closing the stream ends the response after its single write.
			response.getOutputStream().close();
		}
	}
}
