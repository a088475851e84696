/*
 * Serves files and directories under a base resource over HTTP, replacing the Jetty resource
 * handler's request processing with its own method dispatch. handle URL-decodes the path and
 * resolves it through getResource, which first asks a per-file special handler and otherwise falls
 * back to the base resource. It then routes by HTTP method to the GET, PUT, DELETE, MOVE or
 * OPTIONS logic. GET can return a zip archive, an HTML directory listing, a serialized file-name
 * set for a customer subdirectory, or file bytes with byte-range and pre-compressed gzip support.
 * Conditional headers are checked before content is sent or changed.
 */
package com.melsaro.diagnostics.common.modules.webserver.handlers;

import com.melsaro.diagnostics.common.bootstrap.ServerId;
import com.melsaro.diagnostics.common.io.FileUtils;
import com.melsaro.diagnostics.common.logging.LoggerManager;
import com.melsaro.diagnostics.common.modules.webserver.AbstractWebServerModule;
import com.melsaro.diagnostics.common.util.HtmlHelper;
import com.melsaro.diagnostics.common.util.resource.IResourceManager;
import com.melsaro.diagnostics.common.util.resource.ResourceManager;
import com.melsaro.diagnostics.common.util.resource.ResourceManagerKey;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URLDecoder;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.zip.Deflater;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.io.Buffer;
import org.eclipse.jetty.server.InclusiveByteRange;
import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.handler.ResourceHandler;
import org.eclipse.jetty.util.IO;
import org.eclipse.jetty.util.MultiPartOutputStream;
import org.eclipse.jetty.util.StringUtil;
import org.eclipse.jetty.util.URIUtil;
import org.eclipse.jetty.util.resource.Resource;

/**
 * Configuration lives in plain fields set through the setters, so they should be set before
 * requests arrive; the special-file map is fixed at construction.
 */
public class RelativeResourceHandler extends ResourceHandler {

	/**
	 * When true and the request is HTTP/1.1 or later, responses advertise byte ranges; sendData
	 * reads Range headers only for those protocol versions, whatever this flag says.
	 */
	private boolean _acceptRanges = true;

	/**
	 * When false, which is the default, a welcome file is served in place through the superclass
	 * rather than by a client redirect.
	 */
	private boolean _redirectWelcomeFiles;

	private String[] _methods = null;

	/**
	 * Comma-joined form of _methods, sent as the Allow header on 405 and OPTIONS responses.
	 */
	private String _allowed;

	private boolean _dirAllowed = true;

	/**
	 * A value of zero or less, including the default -1, turns off serving of pre-compressed ".gz"
	 * variants.
	 */
	private int _minGzipLength = -1;

	/**
	 * Lookup set of allowed methods; each name maps to itself, so a non-null get means the method
	 * is allowed.
	 */
	private Map<String, String> _methodMap = new HashMap<String, String>();

	/**
	 * Files that are served through a dedicated handler instead of the base resource.
	 */
	private final Map<File, ISpecialFileHandler> specialContextMap;

	/** 
	 * Creates and initializes a new <code>RelativeResourceHandler</code> instance.
	 */
	public RelativeResourceHandler(Map<File, ISpecialFileHandler> specialMap) {
		// PUT, DELETE and MOVE have handlers but are left out here, so handle answers them with
		// 405 unless setAllowedMethods adds them.
		setAllowedMethods(new String[] { "GET", "POST", "HEAD", "OPTIONS", "TRACE" });
		specialContextMap = specialMap;
	}

	public String[] getAllowedMethods() {
		return _methods;
	}

	/**
	 * Replaces the whole allowed set and rebuilds both the lookup map and the header string; for
	 * example {"GET","POST"} gives "GET,POST". A null array throws before _allowed is updated.
	 */
	public void setAllowedMethods(String[] methods) {
		StringBuffer b = new StringBuffer();
		_methods = methods;
		_methodMap.clear();
		for (int i = 0; i < methods.length; i++) {
			_methodMap.put(methods[i], methods[i]);
			if (i > 0) {
				b.append(',');
			}
			b.append(methods[i]);
		}
		_allowed = b.toString();
	}

	public boolean isMethodAllowed(String method) {

		return _methodMap.get(method) != null;
	}

	public String getAllowedString() {

		return _allowed;
	}

	/**
	 * @return True if directories may be listed.
	 */
	public boolean isDirAllowed() {

		return _dirAllowed;
	}

	/** 
	 * @param dirAllowed If true, directories will be listed as html pages
	 */
	public void setDirAllowed(boolean dirAllowed) {

		_dirAllowed = dirAllowed;
	}

	/** 
	 * @return True if Range requests are supported.
	 */
	public boolean isAcceptRanges() {

		return _acceptRanges;
	}

	/** 
	 * @return True if redirects to welcome files are supported.
	 */
	public boolean getRedirectWelcome() {

		return _redirectWelcomeFiles;
	}

	/** 
	 * @param redirectWelcome True if redirects to welcome files are supported.
	 */
	public void setRedirectWelcome(boolean redirectWelcome) {

		_redirectWelcomeFiles = redirectWelcome;
	}

	/** 
	 * @param ar True if range requests are supported
	 */
	public void setAcceptRanges(boolean ar) {

		_acceptRanges = ar;
	}

	/** 
	 * @return The minimum resource length above which a gzipped variant is served.
	 */
	public int getMinGzipLength() {

		return _minGzipLength;
	}

	/** 
	 * @param minGzipLength The minimum resource length below which gzip compression
	 * will not happen.
	 */
	public void setMinGzipLength(int minGzipLength) {

		_minGzipLength = minGzipLength;
	}

	/**
	 * Gets the resource, preferring a registered special file handler over the base resource.
	 */
	@Override
	public Resource getResource(String pathInContext) throws MalformedURLException {

		Resource resource = null;
		try {
			// A registered special handler takes priority; the key is the base directory's file
			// joined with the raw context path, and File equality compares path strings, so map
			// keys must be built in the same form to match.
			Resource baseResource = getBaseResource();
			if (baseResource != null) {
				File baseFile = baseResource.getFile();
				File file = new File(baseFile, pathInContext);
				ISpecialFileHandler handler = specialContextMap.get(file);
				if (null != handler) {
					resource = handler.getResource(file);
				}
			}
		} catch (IOException ioe) {
			// ignore and get resource using the super class
		}
		// Covers a missing base resource, no registered handler, a handler that returned null, and
		// an IOException in the lookup above.
		if (null == resource) {
			resource = super.getResource(pathInContext);
		}
		return resource;
	}

	/**
	 * Dispatches the request to the handler for its HTTP method.
	 */
	@Override
	public void handle(String pathInContext, Request baseRequest, HttpServletRequest request,
			HttpServletResponse response) throws IOException, ServletException {

		// Paths are decoded once here, so every handler method and getResource receives the
		// decoded form, such as "/my logs" rather than "/my%20logs".
		pathInContext = URLDecoder.decode(pathInContext, "UTF-8");
		Resource resource = getResource(pathInContext);
		// The request is left unhandled so later handlers in the chain can still answer it.
		if (resource == null) {
			return;
		}
		if (!isMethodAllowed(request.getMethod())) {
			LoggerManager.debug(getClass(), "Method not allowed: " + request.getMethod());
			// A 405 with an Allow header is sent only for existing resources; otherwise the
			// request is left unhandled.
			if (resource.exists()) {
				setAllowHeader(response);
				response.sendError(HttpServletResponse.SC_METHOD_NOT_ALLOWED);
			}
			return;
		}
		try {
			LoggerManager.debug(getClass(), "PATH=" + pathInContext + " RESOURCE=" + resource);
			// see what kind of action the request wants
			String method = request.getMethod();
			// POST is served exactly like GET, so form posts to a file simply return its content.
			if ("GET".equals(method) || "HEAD".equals(method) || "POST".equals(method)) {
				handleGet(pathInContext, baseRequest, request, response, resource);
			} else if ("PUT".equals(method)) {
				handlePut(pathInContext, baseRequest, request, response, resource);
			} else if ("DELETE".equals(method)) {
				handleDelete(pathInContext, baseRequest, request, response, resource);
			} else if ("OPTIONS".equals(method)) {
				handleOptions(baseRequest, response, pathInContext);
			} else if ("MOVE".equals(method)) {
				handleMove(baseRequest, request, response, resource);
			} else {
				// Reachable only for methods added through setAllowedMethods that have no branch
				// above.
				LoggerManager.debug(getClass(), "Unknown action:" + method);
				// anything else...
				try {
					if (resource.exists()) {
						response.sendError(HttpServletResponse.SC_NOT_IMPLEMENTED);
					}
				} catch (Exception e) {
					// nop
				}
			}
		} catch (IllegalArgumentException e) {

		} finally {
			// Runs on every path out of the try, including the swallowed IllegalArgumentException,
			// so the resource is released even when a handler fails partway.
			if (resource != null) {
				resource.release();
			}
		}
	}

	public void handleGet(String pathInContext, Request baseRequest, HttpServletRequest request,
			HttpServletResponse response, Resource resource) throws IOException, ServletException {

		LoggerManager.debug(getClass(), "Looking for " + resource);
		String queryString = request.getQueryString();
		if (resource != null) {
			// check if the request wants a zip file
			if ("zip".equals(queryString)) {
				// strip the ".zip" suffix to get the resource to be zipped
				String realPathInContext = pathInContext.substring(0, pathInContext.length() - 4);
				// A query of exactly "zip" marks an archive request; the last four characters,
				// assumed to be ".zip", are cut off to find the real target, so "/logs.zip" zips
				// "/logs". This check runs before any existence test, because the ".zip" path
				// itself usually does not exist.
				sendZip(response, realPathInContext, getResource(realPathInContext));
			} else if (resource.exists()) {
				// check if we're dealing with a directory
				if (resource.isDirectory()) {
					// Only a null action leads to redirect, welcome or listing; "list" returns the
					// file-name set, and any other value leaves the request unhandled.
					String action = request.getParameter("action");
					String customer = request.getParameter("customer");
					if (null != customer) {
						customer = URLDecoder.decode(customer, "UTF-8");
					}

					if (action == null) {
						// A directory asked for without a trailing slash gets a 302 to the same
						// URL plus "/", with the query string kept, so relative links in the
						// listing resolve inside the directory.
						if (!pathInContext.endsWith("/") && !pathInContext.equals("/")) {
							LoggerManager.debug(getClass(), "Redirect to directory/");
							StringBuffer buf = request.getRequestURL();
							if (queryString != null && queryString.length() != 0) {
								buf.append('?');
								buf.append(queryString);
							}
							response.setHeader("Location", URIUtil.addPaths(buf.toString(), "/"));
							response.setStatus(HttpServletResponse.SC_MOVED_TEMPORARILY);
							baseRequest.setHandled(true);
							return;
						}

						// See if a welcome file exists
						Resource welcome = getWelcome(resource);
						if (welcome != null) {
							String welcomePath = welcome.getURI().getPath();
							// The welcome file's own name is taken from the last segment of its
							// URI and appended to the request path, giving for example "/docs/"
							// plus "index.html" = "/docs/index.html".
							welcomePath = URIUtil.addPaths(pathInContext, welcomePath.substring(welcomePath.lastIndexOf('/') + 1));
							// Forward to the index
							if (_redirectWelcomeFiles) {
								response.setContentLength(0);
								response.sendRedirect(URIUtil.encodePath(URIUtil.addPaths(baseRequest.getContextPath(), welcomePath)));
							} else {
								// Forwarding goes to the superclass handler, not this class's
								// handle, so the welcome file bypasses the special-file and method
								// logic here.
								super.handle(welcomePath, baseRequest, request, response);
							}
							return;
						}

						// see if there is any conditional header
						if (!passConditionalHeaders(baseRequest, request, response, resource)) {
							return;
						}
						// A parent link is shown for any path longer than "/", since only the root
						// has length 1.
						sendDirectory(baseRequest, request, response, resource, pathInContext.length() > 1);
					} else if (action.equals("list")) {
						handleListFiles(baseRequest, response, resource, customer);
					}
				} else if (resource.exists()) {
					if (!passConditionalHeaders(baseRequest, request, response, resource)) {
						return;
					}
					// just send the file
					sendData(baseRequest, request, response, pathInContext, resource, true);
				} else {
					LoggerManager.warning(getClass(), "Unknown file type");
				}
			}
		}
	}

	/**
	 * Returns true when the caller should go on; on false it has already set a 304 or sent a 412.
	 * HEAD requests skip all checks.
	 */
	private boolean passConditionalHeaders(Request baseRequest, HttpServletRequest request,
			HttpServletResponse response, Resource resource) throws IOException {

		if ("HEAD".equals(request.getMethod())) {
			return true;
		}

		long lastModified = resource.lastModified();
		long ifModifiedSince = -1l, ifUnmodifiedSince = -1l;
		try {
			// If there are exceptions parsing the date header, fall back to reading it as a number
			ifModifiedSince = request.getDateHeader("If-Modified-Since");
		} catch (IllegalArgumentException iae) {
			// When the date header cannot be parsed, the header is read as a raw millisecond
			// number, the same form this class writes in Last-Modified; a non-numeric value then
			// throws NumberFormatException to the caller.
			String ifModifiedSinceString = request.getHeader("If-Modified-Since");
			ifModifiedSince = ifModifiedSinceString == null ? -1 : Long.valueOf(ifModifiedSinceString).longValue();
		}
		if (ifModifiedSince != -1l && lastModified != -1l) {
			// An exact millisecond match with the stored time gives 304 straight away, before the
			// second-based check below.
			if (ifModifiedSince == lastModified) {
				response.setStatus(HttpServletResponse.SC_NOT_MODIFIED);
				baseRequest.setHandled(true);
				return false;
			}
		}
		try {
			ifUnmodifiedSince = request.getDateHeader("If-Unmodified-Since");
		} catch (IllegalArgumentException iae) {
			String ifUnmodifiedSinceString = request.getHeader("If-Unmodified-Since");
			ifUnmodifiedSince = ifUnmodifiedSinceString == null ? -1 : Long.valueOf(ifUnmodifiedSinceString)
					.longValue();
		}

		// if unmodified condition fails, send a precondition failed
		if (ifUnmodifiedSince > 0l && (lastModified / 1000l > ifUnmodifiedSince / 1000l)) {
			// Times are compared in whole seconds because HTTP dates carry no milliseconds; a
			// lastModified of 10999 ms against If-Unmodified-Since 10000 ms gives 10 > 10, false,
			// so content is still served.
			response.sendError(HttpServletResponse.SC_PRECONDITION_FAILED);
			return false;
		}

		// if local resource date less than or equal to if-modified-since, don't serve contents
		if (ifModifiedSince > 0l && (lastModified / 1000l <= ifModifiedSince / 1000l)) {
			// Reached when the resource is no newer, in whole seconds, than the client's copy; for
			// example 10999 ms against 10000 ms gives 10 <= 10, so 304 is returned with no body.
			response.setStatus(HttpServletResponse.SC_NOT_MODIFIED);
			baseRequest.setHandled(true);
			return false;
		}
		return true;
	}

	/**
	 * Allows transactions to PUT files.
	 */
	void handlePut(String pathInContext, Request baseRequest, HttpServletRequest request, HttpServletResponse response,
			Resource resource) throws IOException {

		LoggerManager.debug(getClass(), "PUT " + pathInContext + " in " + resource);
		// Conditional headers apply only to an existing target; a new file is created without
		// them.
		boolean exists = resource != null && resource.exists();
		if (exists) {
			if (!passConditionalHeaders(baseRequest, request, response, resource)) {
				return;
			}
		}

		// A trailing slash means a directory: missing directories are created with any missing
		// parents and answered with 201, and existing ones get 200.
		if (pathInContext.endsWith("/")) {
			if (!exists) {
				if (!resource.getFile().mkdirs()) {
					response.sendError(HttpServletResponse.SC_FORBIDDEN, "Directories could not be created");
				} else {
					baseRequest.setHandled(true);
					response.setStatus(HttpServletResponse.SC_CREATED);
				}
			} else {
				baseRequest.setHandled(true);
				response.setStatus(HttpServletResponse.SC_OK);
			}
		} else {
			try {
				// A known Content-Length limits the copy to that many bytes; a value of -1, when
				// the length is unknown, copies until the request stream ends.
				int toRead = request.getContentLength();
				InputStream in = request.getInputStream();
				OutputStream out = new FileOutputStream(resource.getFile());

				if (toRead >= 0) {
					IO.copy(in, out, toRead);
				} else {

					IO.copy(in, out);
				}
				out.close();

				baseRequest.setHandled(true);
				// 200 when an existing file was overwritten, 201 when it was created.
				response.setStatus(exists ? HttpServletResponse.SC_OK : HttpServletResponse.SC_CREATED);
			} catch (Exception ex) {
				// Any failure while opening or writing the file, including a missing parent
				// directory, becomes a 403 carrying the exception message.
				LoggerManager.warning(getClass(), "", ex);
				response.sendError(HttpServletResponse.SC_FORBIDDEN, ex.getMessage());
			}
		}
	}

	void handleDelete(String pathInContext, Request baseRequest, HttpServletRequest request,
			HttpServletResponse response, Resource resource) throws IOException {

		LoggerManager.debug(getClass(), "DELETE " + pathInContext + " from " + resource);
		boolean exists = resource.exists();
		// A missing resource is left unhandled instead of getting a 404, so a later handler can
		// respond.
		if (!exists || !passConditionalHeaders(baseRequest, request, response, resource)) {
			return;
		}

		try {
			// A false result from delete, for example for a non-empty directory, is reported as
			// 403; the request counts as handled either way.
			boolean success = resource.delete();
			if (success) {
				response.setStatus(HttpServletResponse.SC_NO_CONTENT);
			} else {
				response.sendError(HttpServletResponse.SC_FORBIDDEN);
			}

			baseRequest.setHandled(true);
		} catch (SecurityException sex) {
			LoggerManager.warning(getClass(), "", sex);
			response.sendError(HttpServletResponse.SC_FORBIDDEN, sex.getMessage());
		}
	}

	void handleMove(Request baseRequest, HttpServletRequest request, HttpServletResponse response, Resource resource)
			throws IOException {

		boolean exists = resource.exists();
		if (!exists || !passConditionalHeaders(baseRequest, request, response, resource)) {
			return;
		}

		// The target comes from the "New-uri" header; canonicalPath resolves "." and ".." segments
		// and gives null when ".." climbs above the root, which is rejected with 405.
		String newPath = URIUtil.canonicalPath(request.getHeader("New-uri"));
		if (newPath == null) {
			response.sendError(HttpServletResponse.SC_METHOD_NOT_ALLOWED, "Bad new uri");
			return;
		}

		String contextPath = baseRequest.getContextPath();
		// The new path must start with this context's path; that prefix is then removed to get a
		// path relative to the base resource, so with context "/diag" the URI "/diag/a/b.log"
		// becomes "/a/b.log".
		if (contextPath != null && !newPath.startsWith(contextPath)) {
			response.sendError(HttpServletResponse.SC_METHOD_NOT_ALLOWED, "Not in context");
			return;
		}

		try {
			String newInfo = newPath;
			if (contextPath != null) {
				newInfo = newInfo.substring(contextPath.length());
			}

			Resource newFile = getBaseResource().addPath(newInfo);
			LoggerManager.debug(this.getClass(), "Moving " + resource + " to " + newFile);
			// Success is reported as 204 without checking renameTo's return value; only exceptions
			// lead to the 405 below.
			resource.renameTo(newFile);

			response.setStatus(HttpServletResponse.SC_NO_CONTENT);
			baseRequest.setHandled(true);
		} catch (Exception ex) {
			LoggerManager.warning(this.getClass(), "", ex);
			setAllowHeader(response);
			response.sendError(HttpServletResponse.SC_METHOD_NOT_ALLOWED, "Error:" + ex);
		}
	}

	void handleOptions(Request baseRequest, HttpServletResponse response, String pathInContext) throws IOException {

		// "OPTIONS *" concerns the whole server, so it is left for other handlers; any other path
		// gets this handler's Allow list.
		if ("*".equals(pathInContext)) {
			return;
		}
		setAllowHeader(response);
		baseRequest.setHandled(true);
	}

	void setAllowHeader(HttpServletResponse response) {

		response.setHeader("Allow", getAllowedString());
	}

	public void writeHeaders(String pathInContext, Request baseRequest, HttpServletResponse response,
			Resource resource, long count) throws IOException {

		// The content type comes from the extension of the request path, not from the resource,
		// which matters when a ".gz" variant is sent.
		Object mime = getMimeTypes().getMimeByExtension(pathInContext);
		if (mime != null) {
			response.setContentType(mime.toString());
		}
		if (count != -1) {
			// A count equal to the full resource length is set as a header string, which keeps
			// lengths above the int range; partial counts, such as one range, go through the int
			// setter.
			if (count == resource.length()) {
				response.setHeader("Content-Length", String.valueOf(resource.length()));
			} else {
				response.setContentLength((int) count);
			}
		}
		// The value is the raw millisecond count, which passConditionalHeaders' numeric fallback
		// can read back.
		response.setHeader("Last-Modified", String.valueOf(resource.lastModified()));
		String protocol = baseRequest.getProtocol();
		// The version digit follows the "HTTP/1." prefix at index 7, so "HTTP/1.1" gives 1 and
		// "HTTP/1.0" gives 0; any protocol string shorter than eight characters throws here.
		int httpVersion = Integer.valueOf(protocol.substring(7));
		if (_acceptRanges && httpVersion > 0) {
			response.setHeader("Accept-Ranges", "bytes");
		}
	}

	/**
	 *  Generates a .zip file with the compressed resource(s) <pathInContext>.
	 *  If the <pathInContext> parameter is a file, we create a .zip file with the contents only
	 *  If it's a directory, we create a .zip with all subdirectories and files.
	 */
	public void sendZip(HttpServletResponse response, String pathInContext, Resource resource) throws IOException {
		// Paths of every non-directory file the visitor reports are collected first, so the
		// archive entries are written in that order.
		final ArrayList<String> filesToZip = new ArrayList<String>();

		// if it's a directory
		if (resource.getFile().isDirectory()) {
			FileUtils.find(resource.getFile(), new FileUtils.Visitor() {
				long length = 0;

				public void visit(File file) {
					if (!file.isDirectory()) {
						filesToZip.add(file.getPath());
					}
				}
			});
		} else {
			// file, just add it
			filesToZip.add(resource.getFile().getPath());
		}

		response.setContentType("application/zip");
		OutputStream out = null;
		// With nothing to zip, such as an empty directory, the response closes with no body but
		// still carries the zip content type.
		if (filesToZip.size() > 0) {
			// entry names are taken relative to the parent of the zipped resource
			int relativePathLength = resource.getFile().getPath().lastIndexOf(File.separator);
			// Two offsets into each collected path: one at the target's last separator, giving
			// entry names that start with the target's own name, and one where the context path
			// begins. With base "/srv/root" and target "/logs", the file "/srv/root/logs/a.log"
			// becomes entry "logs/a.log" and context path "/logs/a.log".
			int basePathLength = resource.getFile().getPath().length() - pathInContext.length();

			ZipOutputStream zipOut = new ZipOutputStream(response.getOutputStream());

			zipOut.setLevel(Deflater.DEFAULT_COMPRESSION);

			for (int i = 0; i < filesToZip.size(); i++) {
				String item = filesToZip.get(i);
				// Each file is re-resolved through getResource, so registered special handlers
				// also supply the bytes placed in the archive.
				Resource resItem = getResource(item.substring(basePathLength));

				ZipEntry zipEntry = new ZipEntry(item.substring(relativePathLength + 1));
				zipOut.putNextEntry(zipEntry);
				resItem.writeTo(zipOut, 0, resItem.length());
				zipOut.closeEntry();
				out = zipOut;
			}
		} else {
			out = response.getOutputStream();
		}
		out.close();
	}

	/**
	 * Sends the resource content, honouring Range headers and serving a gzipped
	 * variant when one exists and the client accepts it.
	 */
	public void sendData(Request baseRequest, HttpServletRequest request, HttpServletResponse response,
			String pathInContext, Resource resource, boolean writeHeaders) throws IOException {
		long resLength = resource.length();

		// see if there are any range headers
		String protocol = baseRequest.getProtocol();
		// Same version parse as writeHeaders; on HTTP/1.0 the Range headers are ignored and the
		// whole resource is sent.
		int httpVersion = Integer.valueOf(protocol.substring(7));
		Enumeration reqRanges = httpVersion > 0 ? request.getHeaders("Range") : null;
		if (writeHeaders && reqRanges != null && reqRanges.hasMoreElements()) {

			// Keeps only the ranges that fit inside resLength; a 1000-byte file asked for
			// "bytes=2000-" has none.
			List ranges = InclusiveByteRange.satisfiableRanges(reqRanges, resLength);
			LoggerManager.debug(getClass(), "ranges: " + reqRanges + " == " + ranges);

			// if there are no satisfiable ranges, send 416 response
			if (ranges == null || ranges.size() == 0) {
				// The 416 response still carries the whole resource as its body after the
				// Content-Range header.
				LoggerManager.debug(getClass(), "no satisfiable ranges");
				writeHeaders(pathInContext, baseRequest, response, resource, resLength);
				response.setStatus(HttpServletResponse.SC_REQUESTED_RANGE_NOT_SATISFIABLE);
				response.setHeader("Content-Range", InclusiveByteRange.to416HeaderRangeString(resLength));
				OutputStream out = response.getOutputStream();
				resource.writeTo(out, 0, resLength);
				baseRequest.setHandled(true);
				return;
			}

			// if there is only a single valid range (must be satisfiable 
			// since were here now), send that range with a 206 response
			if (ranges.size() == 1) {
				// One range is sent as a plain 206 body; for "bytes=100-199" on a 1000-byte file,
				// this sends 100 bytes starting at offset 100 with "Content-Range: bytes
				// 100-199/1000".
				InclusiveByteRange singleSatisfiableRange = (InclusiveByteRange) ranges.get(0);
				LoggerManager.debug(getClass(), "single satisfiable range: " + singleSatisfiableRange);
				long singleLength = singleSatisfiableRange.getSize(resLength);
				writeHeaders(pathInContext, baseRequest, response, resource, singleLength);
				response.setStatus(HttpServletResponse.SC_PARTIAL_CONTENT);
				response.setHeader("Content-Range", singleSatisfiableRange.toHeaderRangeString(resLength));
				OutputStream out = response.getOutputStream();
				resource.writeTo(out, singleSatisfiableRange.getFirst(resLength), singleLength);
				baseRequest.setHandled(true);
				return;
			}

			// multiple non-overlapping valid ranges we send multiple ranges with a 206 response
			Buffer mime = getMimeTypes().getMimeByExtension(pathInContext);
			String encoding = mime == null ? null : mime.toDetailString();
			OutputStream out = response.getOutputStream();
			MultiPartOutputStream multi = new MultiPartOutputStream(out);
			response.setStatus(HttpServletResponse.SC_PARTIAL_CONTENT);

			String ctp;
			// Clients that send the "Request-Range" header get the "x-byteranges" form of the
			// multipart type; the boundary comes from the multipart stream.
			if (request.getHeader("Request-Range") != null) {
				ctp = "multipart/x-byteranges; boundary=";
			} else {
				ctp = "multipart/byteranges; boundary=";
			}
			response.setContentType(ctp + multi.getBoundary());

			// A single input stream is read forward across parts; pos tracks how many bytes have
			// been consumed so each part only skips ahead.
			InputStream in = resource.getInputStream();
			long pos = 0;
			for (int i = 0; i < ranges.size(); i++) {
				InclusiveByteRange ibr = (InclusiveByteRange) ranges.get(i);

				String header = "Content-Range: " + ibr.toHeaderRangeString(resLength);

				LoggerManager.debug(getClass(), "multi range: " + encoding + " " + header);
				multi.startPart(encoding, new String[] { header });

				long start = ibr.getFirst(resLength);
				long size = ibr.getSize(resLength);
				if (in != null) {
					// A range that starts before the current position cannot be reached by
					// skipping, so the stream is reopened at zero. For example, after sending
					// 100-199 pos is 200, and a following range 0-49 forces a reopen.
					if (start < pos) {
						in.close();
						in = resource.getInputStream();
						pos = 0;
					}
					if (pos < start) {
						in.skip(start - pos);
						pos = start;
					}

					IO.copy(in, multi, size);
					pos += size;
				} else {
					// Resources with no input stream write each part by offset instead.
					resource.writeTo(multi, start, size);
				}
			}
			if (in != null) {
				in.close();
			}
			multi.close();
			baseRequest.setHandled(true);
			return;
		}

		Resource data = resource;
		// A gzip variant is tried only when this is enabled, the client sent Accept-Encoding, the
		// resource exceeds the minimum length and the request is not already for a ".gz" file.
		if (_minGzipLength > 0) {
			String accept = request.getHeader("Accept-Encoding");
			if (accept != null && resLength > _minGzipLength && !pathInContext.endsWith(".gz")) {

				Resource gz = getResource(pathInContext + ".gz");
				if (gz.exists() && accept.indexOf("gzip") >= 0) {
					LoggerManager.debug(getClass(), "gzip=" + gz);
					response.setHeader("Content-Encoding", "gzip");
					data = gz;
					// The length now comes from the ".gz" file, so writeHeaders sees a count
					// different from the original resource and sets it through the int setter. For
					// example, a 5000-byte "app.js" with a 1200-byte "app.js.gz" is sent as 1200
					// bytes, typed as JavaScript, with gzip encoding.
					resLength = data.length();
				}
			}
		}

		// no ranges, send entire content
		writeHeaders(pathInContext, baseRequest, response, resource, resLength);
		baseRequest.setHandled(true);
		OutputStream out = response.getOutputStream();
		data.writeTo(out, 0, resLength);
	}

	/**
	 * Get the contents of a directory as HTML.
	 * 
	 * @param resource The directory to list.
	 * @param base The base path shown in the title.
	 * @param parent True if a link to the parent directory should be included
	 * @param resourceManager Resource manager passed to the top and footer html
	 * @return String of HTML, or null if this is not a directory
	 * @throws IOException
	 */
	public String getListHTML(HttpServletRequest request, Resource resource, String base, boolean parent,
			IResourceManager resourceManager) throws IOException {

		// Null from this method makes sendDirectory answer with 403.
		if (!resource.isDirectory()) {
			return null;
		}
		String[] names = resource.list();
		if (names == null) {
			return null;
		}
		// Entries are listed by name in the natural String order, which is case-sensitive.
		Arrays.sort(names);

		String title = "Directory: " + base;

		// Get top html
		StringBuffer buf = new StringBuffer(4096);
		buf.append(HtmlHelper.startHtml(request));
		buf.append(getTopHtml(resourceManager));
		buf.append(HtmlHelper.startTablePane(title, new String[] { "Name", "Size", "Last Modified",
				"Zip and Download" }));

		// The parent link is the relative "../", so it depends on the trailing-slash redirect in
		// handleGet.
		if (parent) {
			buf.append(HtmlHelper.addRow(new String[] { "<A HREF=" + URIUtil.encodePath("../") + ">Parent Directory"
					+ "</A>", "", "", "" }));
		}

		// Add all files
		DateFormat dfmt = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.MEDIUM);
		for (int i = 0; i < names.length; i++) {
			// Encoding is needed because names can hold spaces or other characters that are not
			// allowed in a URL path.
			String encoded = URIUtil.encodePath(names[i]);

			Resource item = resource.addPath(encoded);

			String path = "<A HREF=\"";
			item.getName();

			// adjust real path name if we're dealing with directories
			if (item.isDirectory() && (!encoded.endsWith("/"))) {
				// Directory links get a trailing slash so following them does not trigger the
				// redirect in handleGet.
				encoded = URIUtil.addPaths(encoded, "/");
			}

			path = path + encoded;
			// Angle brackets are escaped so a file name cannot add markup to the page; other
			// characters are left as they are.
			String nameInHtml = StringUtil.replace(names[i], "<", "&lt;");
			nameInHtml = StringUtil.replace(nameInHtml, ">", "&gt;");

			// add a link to download a zipped file for log and etc directories, .log files
			// and anything under storage/
			String zipPath;
			// Zip links are offered for names that match this server index's "log" or "etc"
			// directories, for names containing ".log", for a "storage" directory, and for
			// anything listed under "/storage/".
			if (names[i].endsWith("log" + ServerId.getServerIndex() + "/")
					|| names[i].indexOf(".log") > -1
					|| names[i].endsWith("etc" + ServerId.getServerIndex() + "/")
					|| names[i].endsWith("storage/")
					|| base.indexOf("/storage/") > -1) {

				zipPath = path;
				if (zipPath.endsWith("/")) {
					zipPath = zipPath.substring(0, (zipPath.length() - 1));
				}
				String archiveName = nameInHtml;
				if (archiveName.endsWith("/")) {
					archiveName = archiveName.substring(0, (archiveName.length() - 1));
				}

				// The link points to the item's path with ".zip" added and a "zip" query, which
				// handleGet turns back into the original path; for example "logs1/" becomes
				// "logs1.zip?zip".
				zipPath = zipPath + ".zip?zip\">" + archiveName + ".zip</A>";
			} else {
				zipPath = "";
			}

			path = path + "\">" + nameInHtml + "</A>";

			// Directories show a marker in place of a size; files show their byte length.
			String sizeStr = item.isDirectory() ? "&lt;dir&gt;&nbsp;" : item.length() + " bytes&nbsp;";
			buf.append(HtmlHelper.addRow(new String[] { path, sizeStr, dfmt.format(new Date(item.lastModified())),
					zipPath }));
		}
		buf.append(HtmlHelper.endTablePane());

		// Get footer html
		buf.append(getFooterHtml(resourceManager));

		buf.append(HtmlHelper.endHtml());
		return buf.toString();

	}

	/**
	 * Empty hooks that add HTML above and below the table; subclasses can override them to use the
	 * language-specific resource manager passed in.
	 */
	public String getFooterHtml(IResourceManager resourceManager) {
		return "";
	}

	public String getTopHtml(IResourceManager resourceManager) {
		return "";
	}

	/** 
	 * @param parent True if the parent directory should be included
	 */
	void sendDirectory(Request baseRequest, HttpServletRequest request, HttpServletResponse response,
			Resource resource, boolean parent) throws IOException {

		// With listing turned off, 403 is sent before any other work, even though the request is
		// never marked handled here.
		if (!_dirAllowed) {
			response.sendError(HttpServletResponse.SC_FORBIDDEN);
			return;
		}

		baseRequest.setHandled(true);

		LoggerManager.debug(getClass(), "sendDirectory: " + resource);
		String base = URIUtil.addPaths(request.getContextPath(), "/");
		String language = AbstractWebServerModule.getDefaultLanguageFromRequest(baseRequest);
		// The resource manager is chosen by the request's default language and only reaches the
		// top and footer hooks.
		IResourceManager resourceManager = ResourceManager.getResourceManager(ResourceManagerKey.class, language);
		String dir = getListHTML(request, resource, base, parent, resourceManager);

		if (dir == null) {
			response.sendError(403, "No directory");
			return;
		}

		// The page is encoded before the headers are set so that Content-Length counts bytes, not
		// characters.
		byte[] data = dir.getBytes("UTF8");
		response.setContentType("text/html; charset=UTF8");
		response.setContentLength(data.length);
		response.setHeader("Last-Modified", String.valueOf(resource.lastModified()));

		// HEAD gets the same headers as GET, including Content-Length, but no body.
		if ("HEAD".equals(request.getMethod())) {
			baseRequest.setHandled(true);
			return;
		}
		response.getOutputStream().write(data, 0, data.length);
		baseRequest.setHandled(true);
	}

	private void handleListFiles(Request baseRequest, HttpServletResponse response, Resource resource, String customer)
			throws IOException {

		HashSet<String> files = listFiles(resource.getFile(), customer);

		// Null stands for an escape from the root, a directory that could not be created, or an
		// unreadable listing; all of these give 500.
		if (files == null) {
			response.sendError(500, "Error retrieving file list");
			return;
		}

		StringBuilder body = new StringBuilder();
		for (String file : files) {
			body.append(file).append("\n");
		}

		// The name set itself is serialized into the response; its order follows HashSet
		// iteration, not the sort done in listFiles.
		AbstractWebServerModule.sendCompressibleSerializedObjectResponse(files, baseRequest, response);
	}

	private HashSet<String> listFiles(File rootPath, String customer) {
		StringBuilder pathSuffix = new StringBuilder();

		// The customer value, already URL-decoded in handleGet, becomes a subdirectory of the
		// listed directory; a null or empty value lists the directory itself.
		if (null != customer) {
			pathSuffix.append(customer);
		}

		File path;
		if (pathSuffix.length() > 0) {
			path = new File(rootPath, pathSuffix.toString());
			// A customer value such as "../other" resolves outside the root and makes this return
			// null.
			if (!isWithinDirectory(rootPath, path)) {
				return null;
			}
		} else {
			path = rootPath;
		}

		// A missing customer directory is created with any missing parents, so a first request for
		// a new customer returns an empty set instead of an error.
		if (!path.exists()) {
			if (!path.mkdirs()) {
				return null;
			}
		}

		String[] files = path.list();
		if (null == files) {
			return null;
		}
		Arrays.sort(files);

		HashSet<String> set = new HashSet<String>();

		if (files != null) {
			for (int i = 0; i < files.length; i++) {
				set.add(files[i]);
			}
		}
		return set;
	}

	/**
	 * Paths are compared after canonicalization, which resolves ".." and symbolic links; any
	 * IOException counts as outside.
	 */
	private static boolean isWithinDirectory(File directory, File file) {
		try {
			String dirPath = directory.getCanonicalPath();
			String filePath = file.getCanonicalPath();
			// The separator in the prefix stops sibling names from matching: with root "/data/a",
			// "/data/ab" does not start with "/data/a/" and is rejected, while the root itself
			// matches through equality.
			String prefix = dirPath.endsWith(File.separator) ? dirPath : dirPath + File.separator;
			return filePath.equals(dirPath) || filePath.startsWith(prefix);
		} catch (IOException e) {
			return false;
		}
	}
}
