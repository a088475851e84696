package com.melsaro.diagnostics.common.modules.webserver;

import com.melsaro.diagnostics.common.loader.AbstractModuleObject;
import com.melsaro.diagnostics.common.loader.ModuleLoader;
import com.melsaro.diagnostics.common.logging.Loggers;
import com.melsaro.diagnostics.common.modules.webserver.handlers.SecurityHandlerFactory;
import com.melsaro.diagnostics.common.modules.webserver.handlers.SecurityRequirements;
import com.melsaro.diagnostics.common.modules.webserver.handlers.SimpleSecurityHandler;
import com.melsaro.diagnostics.common.util.PropertiesUtil;
import com.melsaro.diagnostics.common.util.StringByteEncoder;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPOutputStream;

import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.http.MimeTypes;
import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.handler.AbstractHandler;
import org.eclipse.jetty.server.handler.ContextHandler;
import org.eclipse.jetty.server.handler.ContextHandlerCollection;
import org.eclipse.jetty.server.handler.HandlerList;
import org.eclipse.jetty.server.handler.ResourceHandler;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.util.security.Constraint;

/**
 * Base class for web server modules (Collectors, CentralServer, etc.)
 */
public abstract class AbstractWebServerModule extends AbstractModuleObject implements IPingableObject
{
    protected ContextHandlerCollection componentContext;

    /** Serialized java object (bytes) */
    public static final String MIME_JAVA_SERIALIZATION = "application/x-java-serialized-object";
    /** Binary (content type unrecognized) */
    public static final String MIME_BINARY = "application/octet-stream";

    protected SimpleSecurityHandler securityHandler;
    
    protected ServletContextHandler servletContext;

    /** The path under which this server wants to expose its specific resources. A leading slash is added if missing. */
    abstract public String getComponentName();

    public int getProperty(String propertyName, int defaultValue)
    {
        return defaultValue;
    }

    /** Get the servletContext associated with this component */
    public ServletContextHandler getServletContext()
    {
        return servletContext;
    }

    public void setServletContext(ServletContextHandler servletContext)
    {
        this.servletContext = servletContext;
    }

    /** Get text describing this component */
    public String getComponentDescription(String language)
    {
        return getComponentDescription();
    }

    /** Get text describing this component, in the default language */
    public String getComponentDescription()
    {
        return null;
    }

    /** Whether this component is generally of interest to customers */
    public boolean isCustomerFacing()
    {
        return false;
    }

    /** The default language is the first of  the comma separated list given in
     * the request's Accept-Language header. Returns null if no such header. */

    public static String getDefaultLanguageFromRequest(Request request)
    {


        // This returns null when the header is absent; the value may carry quality suffixes such
        // as "en;q=0.9", which are kept.
        String languages = request.getHeader("Accept-Language");
        return extractDefaultLanguage(languages);
    }

    protected static String extractDefaultLanguage(String languages)
    {
        if (languages == null) return null;

        int commaIndex = languages.indexOf(",");
        // Only the text before the first comma is kept, e.g. "fr,en" gives "fr".
        return (commaIndex == -1) ? languages
                : languages.substring(0, commaIndex);
    }

    /** Handlers defined by this component; a map of path value to AbstractHandler */
    protected abstract Map getHandlers();

    /** Optionally return a path to be used by an associated resource handler. */
    protected String getResourcePath()
    {
        return null;
    }

    public ContextHandlerCollection getComponentContext()
    {
        return componentContext;
    }

    /**
     * Each handler is registered in the shared path maps under the component path plus its own
     * key, and with the same security requirements as the module.
     */
    protected void setupHandlers(JettyWebServer jettyWebServer, Server webserver)
    {
        Map handlers = getHandlers();
        HashMap<String, AbstractHandler> path2Handler = jettyWebServer.getPath2Handler();
        HashMap<String, SecurityRequirements> path2SecurityReq = jettyWebServer.getPath2SecurityReq();
        componentContext = new ContextHandlerCollection();
        
        if (null != handlers) {
            
            for (Iterator it = handlers.keySet().iterator(); it.hasNext();)
            {
                Object path = it.next();
                // A blank component name is used as it is, so handler paths are then just the map
                // keys.
                String absoluteComponentNamePath =  (getComponentName().startsWith("/") ||
                         getComponentName().trim().length() == 0) ? getComponentName()
                        : "/" + getComponentName();
                path2Handler.put(absoluteComponentNamePath + path, (AbstractHandler)handlers.get(path));
                SecurityRequirements sq = new SecurityRequirements(requiredPrivileges(), requiresAuthentication());
                path2SecurityReq.put(absoluteComponentNamePath + path, sq);
                // the registrar is also reachable under the commander path
                if (getComponentName().equals("registrar"))
                {
                    absoluteComponentNamePath = "/commander/registrar";
                    path2Handler.put(absoluteComponentNamePath + path, (AbstractHandler)handlers.get(path));
                    path2SecurityReq.put(absoluteComponentNamePath + path, sq);
                }
            }
        }
    }

    protected void addResourceHandlers(JettyWebServer module, Server webserver)
    {
        String resourcePath = getResourcePath();
        addResourceHandler(resourcePath, webserver);
    }

    protected void addServlets(Server webserver)
    {
        
    }
    
    protected void addServlet(Server webserver, String url, Class servletClass, Constraint constraint)
    {
        addServlet(webserver, url, servletClass.getName(), constraint);
    }

    protected void addServlet(Server webserver, String url, String servletClass, Constraint constraint)
    {
        try
        {
            String absoluteComponentNamePath =  (getComponentName().startsWith("/") ||
            getComponentName().trim().length() == 0) ? getComponentName()
           : "/" + getComponentName();
           
            // Depends on setServletContext having been called first; otherwise the call throws and
            // is only logged as severe.
            servletContext.addServlet(servletClass, absoluteComponentNamePath + url);
            
            Loggers.WEBSERVER.info("Added servlet to context + URL:" + absoluteComponentNamePath + url + 
                    " servletClass=" + servletClass);
        }
        catch (Exception e)
        {
            Loggers.WEBSERVER.severe("Failed to add servlet to context:" + 
                    getComponentName() + " url=" + url + " servletClass=" + servletClass, e);
        }
    }

    
    protected static SimpleSecurityHandler getSecurityHandler(
    		ModuleLoader loader, PropertiesUtil props, boolean requiresAuthentication, int requiredProtection)
    {
		// The throttle is looked up and passed on to whichever handler gets built.
		AuthenticationThrottle authenticationThrottle = (AuthenticationThrottle) loader.getComponentInstanceOfType(AuthenticationThrottle.class);
		/* Default the security, but if there is a registered factory, use it instead... */
		SimpleSecurityHandler securityHandler;
		SecurityHandlerFactory protectionFactory = (SecurityHandlerFactory) loader.getComponentInstanceOfType(SecurityHandlerFactory.class);
		// A registered factory takes the place of the default SimpleSecurityHandler.
		if (protectionFactory != null)
		{
			securityHandler = protectionFactory.createSecurityHandler(
					props, requiresAuthentication, requiredProtection, loader, authenticationThrottle);
		}
		else
		{
			securityHandler = new SimpleSecurityHandler(props,
		            requiresAuthentication, requiredProtection, loader, authenticationThrottle);
		}
		return securityHandler;
    }

    /**
     * Add a resource handler from the given resource path
     * @param resourcePath  the path to the resources to be handled; nothing is added if null. */

    protected void addResourceHandler(String resourcePath, Server webserver)
    {
        if (null != resourcePath)
        {
            ResourceHandler rh = configureResourceHandler(resourcePath);

            // Assumes the server's top-level handler is a HandlerList; any other type causes a
            // ClassCastException.
            HandlerList handlerCollection = (HandlerList) webserver.getHandler();
            
            if ( isMappedResourceHandler() )
            {
                // The leading slash is added without checking, so a component name that already
                // starts with "/" gives "//name".
                ContextHandler ctx = new ContextHandler("/" + getComponentName());
                ctx.setHandler( rh );
                handlerCollection.addHandler( ctx );
            } else {
                handlerCollection.addHandler(rh);
            }

        }
    }

    /**
    * Configure the new ResourceHandler with the base resource and the mime types.
    * 
    * @param resourcePath the resource base
    * @return the configured handler
    */
    protected ResourceHandler configureResourceHandler(String resourcePath)
    {
       ResourceHandler rh = createResourceHandler();
       rh.setResourceBase(resourcePath);

       MimeTypes mimeTypes = new MimeTypes();

       // Add a bunch of mime types
       mimeTypes.addMimeMapping("xml", "text/xml");
       mimeTypes.addMimeMapping("xsl", "text/xml");
       mimeTypes.addMimeMapping("html", "text/html");
       mimeTypes.addMimeMapping("txt", "text/plain");
       mimeTypes.addMimeMapping("properties", "text/plain");
       mimeTypes.addMimeMapping("config", "text/plain");
       mimeTypes.addMimeMapping("log", "text/plain");
       mimeTypes.addMimeMapping("points", "text/plain");
       mimeTypes.addMimeMapping("default", "text/plain");
       mimeTypes.addMimeMapping("configuration", "text/plain");
       mimeTypes.addMimeMapping("jnlp", "application/x-java-jnlp-file");
       mimeTypes.addMimeMapping("bz2", "application/bzip2");
       // This is the fallback type for extensions not listed above.
       mimeTypes.addMimeMapping("*", "text/plain");

       rh.setMimeTypes(mimeTypes);
       return rh;
    }

    /**
* Create a default ResourceHandler. This method may be overriden in subclasses in
* order to customize the handler.
* @return A newly created {@link ResourceHandler} with the default properties.
*/
    protected ResourceHandler createResourceHandler() {
       return new ResourceHandler();
   }

    protected boolean isMappedResourceHandler()
    {
        return false;
    }

    /** Implement IPingableObject */
    public void ping()
    {
        // nothing to check for, but the fact that this was called is interesting in and of itself
    }

    /**
     * Send a 302 redirect to the specified location.
     * @param url the URL to redirect to
     * @param body the body of the response to send
     */
    public static void sendRedirect(final String url, final String body,
            final Request request, final HttpServletResponse response)
            throws IOException
    {
        response.setHeader("Location", url);
        sendResponse(HttpServletResponse.SC_MOVED_TEMPORARILY, body, request, response);
    }
    
    /**
    * Sends a 200 response, of the given text, and marks the request as
    * handled.
    */

    public static void sendTextResponse(final String body,
            final Request request, final HttpServletResponse response)
            throws IOException
    {
        response.setContentType("text/plain");
        sendResponse(body, request, response);
    }
    
    /**
     * Sends a response, of the given text, and marks the request as
     * handled.
     */

     public static void sendTextResponse(final int code, final String body,
             final Request request, final HttpServletResponse response)
             throws IOException
     {
         response.setContentType("text/plain");
         sendResponse(code, body, request, response);
     }

    /**
     * Sends a 200 response, of the given HTML body, and marks the request as
     * handled. No anti-Clickjacking header is added.
     *
     * @param body the body of the response to send
     */
    public static void sendHTMLResponse(final String body,
            final Request request, final HttpServletResponse response)
            throws IOException
    {
        sendHTMLResponse(HttpServletResponse.SC_OK, body, request, response);
    }

    /**
     * Sends a response of the given HTML body with the given status code, and marks the request as handled.
     * No anti-Clickjacking header is added.
     *
     * @param statusCode the HTTP status code to send
     * @param body the body of the response to send
     */
    public static void sendHTMLResponse(final int statusCode, final String body, final Request request,
                final HttpServletResponse response) throws IOException
    {
        sendHTMLResponse(statusCode, body, request, response, false);
    }
    
    /**
     * Sends a response of the given HTML body with the given status code, giving the option of adding an
     * anti-Clickjacking header.
     * 
     * @param statusCode
     * @param body
     * @param request
     * @param response
     * @param includeAntiClickJackingHeader
     * @throws IOException
     */
    public static void sendHTMLResponse(final int statusCode, final String body, final Request request,
            final HttpServletResponse response, final boolean includeAntiClickJackingHeader)
            throws IOException
    {
        response.setContentType("text/HTML; charset=UTF-8");
        if (includeAntiClickJackingHeader)
        {
            response.setHeader("X-Frame-Options", "SAMEORIGIN");
        }
        sendResponse(statusCode, body, request, response);
    }

    /**
     * This never compresses; see sendCompressibleSerializedObjectResponse.
     */
    public static void sendSerializedObjectResponse(Serializable object, final Request request, final HttpServletResponse response)
        throws IOException {
        sendSerializedObjectResponse(object, request, response, false);
    }

    /**
     * Conditionally compress a serialized object, depending on the request's Accept-Encoding header
     *
     * @param object The serailizable object
     * @param request The HTTP request
     * @param response The HTTP response
     * @throws IOException If writing to the response fails
     */
    public static void sendCompressibleSerializedObjectResponse(Serializable object, final Request request,
        final HttpServletResponse response) throws IOException
    {
        String acceptEncoding = request.getHeader("Accept-Encoding");
        // This is a plain substring test, so quality values such as "gzip;q=0" are still treated
        // as accepting gzip.
        boolean acceptsGzip = (acceptEncoding != null) && (acceptEncoding.indexOf("gzip") != -1);
        sendSerializedObjectResponse(object, request, response, acceptsGzip);
    }

    /**
     * Send an object as a serialized object, optionally with GZIP compression
     * @param object The serializable object
     * @param request The HTTP request
     * @param response The HTTP response
     * @param compress whether to compress the response.
     * @throws IOException If writing to the stream fails
     */
    public static void sendSerializedObjectResponse(Serializable object, Request request, HttpServletResponse response,
        boolean compress)
        throws IOException
    {
        response.setContentType(MIME_JAVA_SERIALIZATION);
        OutputStream os = response.getOutputStream();
        if (compress)
        {
            response.setHeader("Content-Encoding", "gzip");
            // The Content-Encoding header has to be set before writing starts, because headers can
            // no longer change once the body is committed.
            os = new GZIPOutputStream(os);
        }
        // Closing the object stream also finishes the GZIP trailer; without the close the
        // compressed body would be cut short.
        writeSerializedObject(object, os);
        // Indicate that this request has been handled.
        request.setHandled(true);
    }

    /**
     * Write an object to an output stream as JAVA object serialization encoding.
     * The given stream is closed afterwards.
     * @param object The serializable object
     * @param out The output stream to write
     * @throws IOException If writing to the stream fails
     */
    public static void writeSerializedObject(Serializable object, OutputStream out) throws IOException
    {
        ObjectOutputStream oos = null;
        try
        {
            oos = new ObjectOutputStream(out);
            oos.writeObject(object);
            oos.flush();
        }
        finally
        {
            if (oos != null)
            {
                // This closes the caller's stream too, which also closes the response output
                // stream.
                oos.close();
            }
        }
    }

    /**
     * Sends a 200 response, of the given XML text, and marks the request as
     * handled.
     */

    public static void sendXMLResponse(final String body,
            final Request request, final HttpServletResponse response)
            throws IOException
    {
        response.setContentType("text/xml");
        sendResponse(body, request, response);
    }

    public static void sendResponse(final String body, 
            final Request request, final HttpServletResponse response)
            throws IOException
    {
        sendResponse(HttpServletResponse.SC_OK, body, request, response);
    }

    public static void sendResponse(final int statusCode, final String body, 
            final Request request, final HttpServletResponse response)
            throws IOException
    {
        byte[] bytes = StringByteEncoder.getUtf8Bytes(body);
        sendResponse(statusCode, bytes, request, response);
    }

    public static void sendResponse(final byte[] bytes,
                final Request request, final HttpServletResponse response)
            throws IOException
    {
        sendResponse(HttpServletResponse.SC_OK, bytes, request, response);
    }


    public static void sendResponse(final int statusCode, final byte[] bytes,
        final Request request, final HttpServletResponse response)
        throws IOException
    {
        response.setStatus(statusCode);

        // A null body gives an empty response with Content-Length 0.
        if(null == bytes)
        {
            // not setting the content type here for a zero content length response.
            response.setContentLength(0);
        }
        else
        {
            // The content length is set before writing so the client knows exactly how many bytes
            // to expect.
            response.setContentLength(bytes.length);
            response.getOutputStream().write(bytes);
            response.getOutputStream().flush();
        }

        // Indicate that this request has been handled.
        request.setHandled(true);
    }

    public static void sendErrorResponse(final List errors,
            final Request request, final HttpServletResponse response)
            throws IOException
    {
        // Errors go out with status 200, so the client has to read the "failure" prefix to tell
        // them apart from success.
        sendErrorResponse(HttpServletResponse.SC_OK, errors, request, response);
    }

    public static void sendErrorResponse(final int responseCode, final List errors,
            final Request request, final HttpServletResponse response)
            throws IOException
    {
        StringBuilder buf = new StringBuilder("failure");
        Iterator iter = errors.iterator();
        // With one error or none the prefix is "failure:"; with several it is "failures:".
        if (errors.size() > 1)
            buf.append("s:");
        else
            buf.append(":");
        while (iter.hasNext())
        {
            Object error = iter.next();
            buf.append("\n\t");
            if (error instanceof Exception)
            {
                buf.append(((Exception)error).getMessage());
            }
            else
            {
                buf.append(error);
            }
        }
        sendTextResponse(responseCode, buf.toString(), request, response);
    }

    protected <T> T getModuleObject(Class<T> type)
    {
        return getModule().getObjectByType(type);
    }

    /**
     * The stream is never closed, but toByteArray still returns everything, since writeObject
     * output has been passed on to the byte buffer.
     */
    public static byte[] serializeObject(Serializable object)
        throws IOException
    {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        ObjectOutputStream oos = new ObjectOutputStream(baos);
        oos.writeObject(object);
        return baos.toByteArray();
    }

    public SimpleSecurityHandler getSecurityHandler()
    {
        return securityHandler;
    }

    protected abstract boolean requiresAuthentication();

    protected abstract int requiredPrivileges();

    /**
     * Requirements are registered per module only when authentication is required; otherwise no
     * entry is added.
     */
    protected void setupSecurityRequirements(JettyWebServer jettyWebServer,
                    Server webserver)
    {
        if (requiresAuthentication())
        {
            Map<String, SecurityRequirements> module2SecurityReq = jettyWebServer.getModule2SecurityReq();
            module2SecurityReq.put(getComponentName(), new SecurityRequirements(requiredPrivileges(), true));
        }
    }
}
