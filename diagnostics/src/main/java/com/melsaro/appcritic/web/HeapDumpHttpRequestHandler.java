/*
 * Streams per-class heap statistics straight into the response while HeapDumper walks the heap.
 * Each ClassStatistics goes through a MyVisitor filter on object count and byte size, which hands
 * what passes to a send method. In binary mode, send writes Java objects to one
 * ObjectOutputStream; in XML mode, it writes XStream elements into an open writer. Both forms end
 * with an EndOfListSentinel carrying the message returned by takeHeapDump, written after every
 * accepted class.
 */
package com.melsaro.appcritic.web;

import com.melsaro.appcritic.heapDump.HeapDumper;
import com.melsaro.appcritic.io.ClassStatistics;
import com.melsaro.appcritic.io.EndOfListSentinel;
import com.melsaro.diagnostics.common.logging.LoggerManager;
import com.melsaro.diagnostics.common.modules.security.SessionData;
import com.melsaro.diagnostics.common.modules.webserver.AbstractWebServerModule;

import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.PrintWriter;

import javax.servlet.ServletException;
import org.eclipse.jetty.server.Request;
import javax.servlet.http.HttpServletResponse;

/**
 * Streams per-class heap statistics, but only for callers holding the change privilege (CHANGE_PRIV).
 */
public class HeapDumpHttpRequestHandler extends AbstractHttpRequestHandler {

    public HeapDumpHttpRequestHandler(IAppCriticData appCriticData, AbstractWebServerModule webserverModule) {
        super(appCriticData, webserverModule);
    }

    /**
     * A missing value gives the default; a value that is not an integer, such as "abc", is logged
     * at debug level and also gives the default, while "250" gives 250.
     */
    private int getIntParameter(Request request, String param, int defaultValue) {
        String v = request.getParameter(param);
        if (v == null) return defaultValue;
        try {
            return Integer.parseInt(v);
        } catch (NumberFormatException e) {
            LoggerManager.debug(HeapDumpHttpRequestHandler.class, 
                    "Received bad value for parameter "+
                    param+": '"+v+"': "+e, e);
            return defaultValue;
        }
    }

    protected void _handle(String pathInContext, String pathParams, Request request, HttpServletResponse response, boolean xmlOutput)
            throws ServletException, IOException {
        if (webserverModule.getSecurityHandler().requirePrivileges(SessionData.CHANGE_PRIV, request, response)) {
            // get required minimum # of objects -- classes with this many or fewer will not be
            // included
            int minObjects = getIntParameter(request, "minObjects", -1);
            // get required minimum # of bytes -- classes with this many or fewer will not be
            // included
            int minBytes = getIntParameter(request, "minBytes", 1000);
            if (!xmlOutput) {
                response.setHeader("content-type", "application/x-java-serialized-object");
                // A single stream serves the whole dump, so every object is written in sequence,
                // followed by the sentinel as the last object.
                final ObjectOutputStream out = new ObjectOutputStream(response.getOutputStream());
                // minBytes is given to HeapDumper as well as to the visitor, and the visitor still
                // applies its own checks.
                String msg = HeapDumper.takeHeapDump(minBytes, new MyVisitor(minObjects, minBytes) {
                    protected void send(Object o) throws IOException {
                        out.writeObject(o);
                    }
                });
                out.writeObject(new EndOfListSentinel(msg));
                out.flush();
                out.close();
                // Commits whatever the response still holds once the object stream is closed.
                response.flushBuffer();
            } else {
                // This branch writes straight to the response rather than using sendXmlResponse,
                // which builds the whole document as one string first, so it sets the status,
                // content type and XML declaration itself.
                response.setStatus(200);
                response.setHeader("content-type", "text/xml");
                final PrintWriter pw = new PrintWriter(response.getOutputStream());
                pw.write("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n");
                pw.write("<AllClasses>\n");
                String msg = HeapDumper.takeHeapDump(minBytes, new MyVisitor(minObjects, minBytes) {
                    protected void send(Object o) throws IOException {
                        // Each accepted class becomes its own element inside AllClasses, written
                        // with the shared XStream.
                        xstream.toXML(o, pw);
                    }
                });
                xstream.toXML(new EndOfListSentinel(msg), pw);
                pw.write("</AllClasses>\n");
                pw.close();
            }
        }
    }

    /**
     * Holds the shared filter; each branch supplies only how an accepted entry is written.
     */
    private abstract static class MyVisitor implements ClassStatistics.Visitor {
        private final int minObjects;
        private final int minBytes;
        protected abstract void send(Object o) throws IOException;
        public MyVisitor(int minObjects, int minBytes) {
            this.minObjects = minObjects;
            this.minBytes = minBytes;
        }
        /**
         * A null entry and a filtered-out entry both return true. Only a failed send returns
         * false, after a warning is logged.
         */
        public boolean visit(ClassStatistics cs) {
            if (cs == null) return true;
            if (cs.getObjectCount() <= minObjects) return true;
            if (cs.getTotalSize() <= minBytes) return true;
            try {
                send(cs);
                return true;
            } catch (IOException e) {
                LoggerManager.warning(HeapDumpHttpRequestHandler.class, e, e);
                return false;
            }
        }
    }
}
