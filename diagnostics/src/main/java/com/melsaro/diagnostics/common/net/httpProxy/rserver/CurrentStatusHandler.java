package com.melsaro.diagnostics.common.net.httpProxy.rserver;

import com.melsaro.diagnostics.common.loader.ModuleLoader;
import com.melsaro.diagnostics.common.logging.Loggers;
import com.melsaro.diagnostics.common.modules.webserver.AbstractWebServerModule;
import com.melsaro.diagnostics.common.modules.webserver.handlers.SimpleSecurityHandler;
import com.melsaro.diagnostics.common.net.httpProxy.rclient.ReverseClient;
import com.melsaro.diagnostics.common.util.HtmlHelper;

import java.io.IOException;
import java.util.Iterator;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.handler.AbstractHandler;

public class CurrentStatusHandler extends AbstractHandler {

    
    /*
     * page showing stats such as how many connections are currently open, how many commands are queued, etc.
     */

    private final ReverseExecutionManager reverseExecutionManager;
    private final ReverseClient rClient;
    
    public CurrentStatusHandler(ReverseExecutionManager rem, ModuleLoader loader) {
        this.reverseExecutionManager = rem;
        // This can be null when no ReverseClient is loaded; listDownloaders then shows an empty
        // table.
        this.rClient = (ReverseClient) loader.getComponentInstanceOfType(ReverseClient.class );
    }

    public void handle(String target,
                       Request httpRequest,
                       HttpServletRequest httpServletRequest,
                       HttpServletResponse httpResponse) throws IOException, ServletException {
        // Only requests with the "change" privilege can see the status page; verifyPrivileges has
        // already answered the rest.
        if (!SimpleSecurityHandler.verifyPrivileges(httpRequest, httpResponse, "change")) return;
        this.listAvailable(httpRequest, httpResponse);
    }
    
    
    private static String[] COLUMN_WIDTHS = new String[] {"10%", "90%"};
    private static boolean[] WRAP_SECOND_COLUMN = new boolean[] {true, false};
    
    private void listAvailable(Request httpRequest, HttpServletResponse httpResponse) throws IOException {
        try {
            StringBuffer html = new StringBuffer();
            html.append(HtmlHelper.startHtml(httpRequest));
            this.listDownloaders(html);
            html.append("<br><p><br>");
            this.listUnassignedConnections(html);
            html.append("<br><p><br>");
            this.listOpenConnections(html);
            html.append("<br><p><br>");
            this.listUsedConnections(html);
            html.append("<br><p><br>");
            html.append(HtmlHelper.endHtml());
            AbstractWebServerModule.sendHTMLResponse(HttpServletResponse.SC_OK, html.toString(), httpRequest, httpResponse);
        } catch (RuntimeException re) {
            Loggers.WEBSERVER.severe("error listing remote rhttp sites", re);
        }
        
    }
    
    private void listUnassignedConnections(StringBuffer html) {
        html.append(HtmlHelper.startTablePane("Queued requests", new String[] {"Destination", "Description"}));
        for (Iterator<? extends KeyedDescribable> it = reverseExecutionManager.getUnassignedResponseWaiters().iterator(); it.hasNext();) {
            KeyedDescribable waiter = it.next();
            html.append(HtmlHelper.addRow(new String[] {escapeHtml(waiter.getKey().toString()), waiter.getDescription()}, COLUMN_WIDTHS, null, WRAP_SECOND_COLUMN));
        }
        html.append(HtmlHelper.endTablePane());
    }
    
    private void listDownloaders(StringBuffer html) {
        html.append(HtmlHelper.startTablePane("Downloaders", new String[] {"Status", "Description"}));
        if (rClient != null) {
        	for (Iterator<KeyedDescribable> it = rClient.getDownloaders().iterator(); it.hasNext();) {
        		KeyedDescribable kd = it.next();
        		if (kd == null) continue;
        		// Unlike the other tables, status comes first and the key second, and this text is
        		// not escaped.
        		html.append(HtmlHelper.addRow(new String[] {kd.getDescription(), kd.getKey().toString()}, COLUMN_WIDTHS, null, WRAP_SECOND_COLUMN));
        	}
        }
        html.append(HtmlHelper.endTablePane());
    }
    
    private void listUsedConnections(StringBuffer html) {
        html.append(HtmlHelper.startTablePane("Open (Processing) requests", new String[] {"Id", "Description"}));
        for (Iterator<? extends KeyedDescribable> it = reverseExecutionManager.getOpenResponseWaiters().iterator(); it.hasNext();) {
            KeyedDescribable waiter = it.next();
            html.append(HtmlHelper.addRow(new String[] {escapeHtml(waiter.getKey().toString()), waiter.getDescription()}, COLUMN_WIDTHS, null, WRAP_SECOND_COLUMN));
        }
        html.append(HtmlHelper.endTablePane());
    }
    
    private void listOpenConnections(StringBuffer html) {
        html.append(HtmlHelper.startTablePane("Available (Open and Unused) proxy connections", new String[] {"Destination", "Description"}));
        for (Iterator<? extends KeyedDescribable> it = reverseExecutionManager.getOpenCommandWaiters().iterator(); it.hasNext();) {
            KeyedDescribable waiter = it.next();
            String name = escapeHtml(waiter.getKey().toString());
            // The key is escaped once and used as both the link path and the link text under out/.
            html.append(HtmlHelper.addRow(new String[] {"<a href=\"out/" + name + "/\">" + name + "</a>", waiter.getDescription()}, COLUMN_WIDTHS, null, WRAP_SECOND_COLUMN));
        }
        html.append(HtmlHelper.endTablePane());
    }
    
    /**
     * Escapes the five HTML-significant characters, so text can go into element content or quoted
     * attributes. Returns null for null.
     */
    private static String escapeHtml(String s) {
        if (s == null) return null;
        StringBuilder sb = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
                case '&': sb.append("&amp;"); break;
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '"': sb.append("&quot;"); break;
                case '\'': sb.append("&#39;"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }
    
}
