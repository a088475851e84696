/*
 * Base for the probe's Jetty handlers. handle marks each request handled and answers 503 while no
 * data source is set. Otherwise it records the request time, starts capture if needed, and passes
 * the request to the subclass's _handle with a flag read from the xml parameter. Subclasses read
 * from the shared IAppCriticData and reply through sendDataResponse or sendXmlResponse. These
 * write either a serialized Java object or XML headed by an encoding declaration, using one static
 * XStream shared by every handler.
 */
package com.melsaro.appcritic.web;

import EDU.oswego.cs.dl.util.concurrent.ConcurrentReaderHashMap;

import com.melsaro.diagnostics.common.data.graph.impl_oo.WritableReader;
import com.melsaro.diagnostics.common.io.IWritable;
import com.melsaro.diagnostics.common.logging.LoggerManager;
import com.melsaro.diagnostics.common.modules.webserver.AbstractWebServerModule;
import com.melsaro.diagnostics.common.util.MutableLong;
import com.melsaro.diagnostics.common.util.StringBufferOutputStream;
import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.converters.basic.AbstractSingleValueConverter;
import com.thoughtworks.xstream.converters.collections.MapConverter;

import java.io.IOException;
import java.io.Serializable;
import java.util.Collection;
import java.util.ConcurrentModificationException;
import java.util.Iterator;
import java.util.Properties;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.handler.AbstractHandler;

public abstract class AbstractHttpRequestHandler extends AbstractHandler {
    /**
     * Not final, because setProfileSource can swap the source or set it to null after
     * construction; handle checks for null on every request.
     */
    protected IAppCriticData appCriticData;
    protected final AbstractWebServerModule webserverModule;
    /**
     * Built once when the class loads and shared by all subclasses, so no handler should change
     * its settings.
     */
    protected static final XStream xstream = newXStream();
    private static final String XML_HEADER="<?xml version=\"1.0\" encoding=\"utf-8\"?>\n";

    public AbstractHttpRequestHandler(IAppCriticData appCriticData, AbstractWebServerModule webserverModule) {
        this.appCriticData = appCriticData;
        this.webserverModule = webserverModule;
    }

    /**
     * An XStream that writes the maps of the profile data (the node data's information maps, the
     * properties) entry by entry and the exception counts by their value, without reflection into
     * java.util and java.lang (closed on Java 17).
     */
    protected static XStream newXStream() {
        XStream xstream = new XStream();
        // Without this converter, a ConcurrentReaderHashMap would be written field by field
        // through reflection; with it, each entry becomes a key/value pair.
        xstream.registerConverter(new MapConverter(xstream.getMapper(), ConcurrentReaderHashMap.class));
        xstream.registerConverter(new MapConverter(xstream.getMapper(), Properties.class));
        // Writes a MutableLong as its toString text and reads it back by parsing that text as a
        // long, so "42" becomes new MutableLong(42).
        xstream.registerConverter(new AbstractSingleValueConverter() {
            public boolean canConvert(Class type) {
                return MutableLong.class == type;
            }

            public Object fromString(String value) {
                return new MutableLong(Long.parseLong(value));
            }
        });
        return xstream;
    }

    /**
     * The next request sees the new source; null makes handle answer 503 until a source is set
     * again.
     */
    public void setProfileSource(IAppCriticData appCriticData) {
        this.appCriticData = appCriticData;
    }

    public void handle(String pathInContext, Request request, HttpServletRequest servletRequest, HttpServletResponse response)
            throws IOException, ServletException {
        // Set before any check, so Jetty treats the request as answered even on the 503 path.
        request.setHandled(true);
        if (null == appCriticData) {
            AbstractWebServerModule.sendHTMLResponse(503, "No IAppCriticData", request, response);
            return;
        }

        // Both calls run before dispatch, so every handler served while a source is set counts as
        // a request and can trigger capture.
        appCriticData.updateLastRequestTime();
        appCriticData.startCaptureIfNeeded();
        boolean xmlOutput = isRequestingXmlOutput(request);

        try {
            // The path-parameter argument is always null from here.
            _handle(pathInContext, null, request, response, xmlOutput);
        } catch (ConcurrentModificationException cme) {
            // Only logged, not rethrown, so a collection changed during serialization does not
            // surface as an error to Jetty.
            LoggerManager.warning(AbstractHttpRequestHandler.class, "Transient error serializing data", cme);
        }
    }

    /**
     * Boolean.valueOf accepts only "true" in any case, so "TRUE" gives XML, while "1", "yes" or a
     * missing parameter give the binary form.
     */
    protected boolean isRequestingXmlOutput(Request request) {
        boolean xmlOutput = false;
        String xmlParam = request.getParameter("xml");
        if (xmlParam != null) {
            if (Boolean.valueOf(xmlParam)) {
                xmlOutput = true;
            }
        }
        return xmlOutput;
    }

    protected abstract void _handle(String pathInContext, String pathParams, Request request, HttpServletResponse response, boolean xmlOutput)
            throws ServletException, IOException;

    protected void sendDataResponse(boolean xmlOutput, Serializable s, Request request, HttpServletResponse response) throws IOException {
        if (xmlOutput) {
            sendXmlResponse(xstream, s, request, response);
        } else {
            // The non-XML reply is the Java-serialized object itself, which the server module may
            // compress.
            AbstractWebServerModule.sendCompressibleSerializedObjectResponse(s, request, response);
        }
    }
    
    /**
     * Wraps the records in a collection element, writing each one as a "record" element through
     * WritableReader. At the first element that is not IWritable, it writes an exception element
     * naming that class and stops. For example, [a, b, "x"] gives two records and then the
     * exception element. The closing tag is still written after that stop.
     */
    protected void sendXmlResponse(Collection collection, Request request, HttpServletResponse response) throws IOException {
        StringBufferOutputStream metrics = new StringBufferOutputStream(XML_HEADER);
        IWritable.DataOut output = new IWritable.DataOut.Impl(metrics, null, true);
        try {
        metrics.writeUTF("<collection>");
        for (Iterator i = collection.iterator(); i.hasNext();) {
            Object o = i.next();
            if (!(o instanceof IWritable)) {
                metrics.writeUTF("<exception>" + o.getClass().getName() + " is not an instance of IWritable" + "</exception>");
                break;
            }
            IWritable record = (IWritable) o;
            WritableReader.write(output, record, "record");
        }

        metrics.writeUTF("</collection>");
        } catch (IOException ioe) {
            // On an IOException, the closing tag is skipped and the exception text is appended,
            // and the partial XML is still sent below.
            metrics.writeUTF(ioe.toString());
        }
        AbstractWebServerModule.sendXMLResponse(metrics.toString(), request, response);
    }
    
    /**
     * Takes the XStream as a parameter so a caller can pass an instance configured differently
     * from the shared one.
     */
    protected void sendXmlResponse(XStream xstream, Serializable s, Request request, HttpServletResponse response) throws IOException {
        StringBuffer output = new StringBuffer(XML_HEADER);
        
        output.append(xstream.toXML(s));
        
        AbstractWebServerModule.sendXMLResponse(output.toString(), request, response);
    }
}
