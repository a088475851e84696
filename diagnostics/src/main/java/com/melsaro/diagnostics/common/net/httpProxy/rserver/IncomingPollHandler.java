package com.melsaro.diagnostics.common.net.httpProxy.rserver;

import com.melsaro.diagnostics.common.logging.Loggers;
import com.melsaro.diagnostics.common.modules.webserver.AbstractWebServerModule;
import com.melsaro.diagnostics.common.net.httpProxy.CommandMessage;
import com.melsaro.diagnostics.common.util.HtmlHelper;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.handler.AbstractHandler;

public class IncomingPollHandler extends AbstractHandler {

    
    private final ReverseExecutionManager reverseExecutionManager;
    
    public IncomingPollHandler(ReverseExecutionManager rem) {
        this.reverseExecutionManager = rem;
    }

    /**
     * With oid present, the call blocks until a command is handed to this downloader. Without oid,
     * the test parameter decides between the manual test form and a 400.
     */
    public void handle(String target,
                       Request httpRequest,
                       HttpServletRequest httpServletRequest,
                       HttpServletResponse httpResponse) throws IOException, ServletException {
        boolean inTestMode = httpRequest.getParameter("test") != null;
        String oid = httpRequest.getParameter("oid");
        if (oid != null) {
            // remote wants a command

            String downloaderId = httpRequest.getParameter("d");
            if (downloaderId == null) {
                AbstractWebServerModule.sendTextResponse(HttpServletResponse.SC_BAD_REQUEST, "Missing d parameter", httpRequest, httpResponse);
                return;
            }
            
            
            // The caller's address is passed along with the ids so the waiting downloader can be
            // identified in listings.
            CommandMessage rc = reverseExecutionManager.waitForCommand(oid, downloaderId, httpRequest.getRemoteAddr());
            if (inTestMode) {
                sendTestPage(rc, httpRequest, httpResponse);
            } else {
                try {
                    sendJavaSerializedCommand(rc, httpRequest, httpResponse);
                } catch (IOException e) {
                    Loggers.RHTTP.warning(oid + " failed to receive command (command was dropped) " + rc + ": " + e);
                    return;
                }
            }
        } else {
            if (inTestMode) {
                sendOpeningTestPage(httpRequest, httpResponse);
            } else {
                AbstractWebServerModule.sendTextResponse(HttpServletResponse.SC_BAD_REQUEST, "Missing oid parameter", httpRequest, httpResponse);
            }
        }
    }

    private void sendTestPage(CommandMessage rc, Request httpRequest, HttpServletResponse httpResponse) throws IOException {
        StringBuffer html = new StringBuffer();
        html.append(HtmlHelper.startHtml(httpRequest));
        // The test page posts the typed reply back to the reply handler, keyed by the command's
        // unique id.
        html.append("    <form action='reply?replyId=" + rc.getUniqueId() + "&test=true' method='post'>\n" +
                "        <table>\n");
        html.append(
                "        <tr><td><textarea cols='40' rows='20' name=\"\"></textarea></td></tr>\n");
        html.append(
                "        </table>\n" +
                "        <input type='submit' value='Reply to " + rc.getUniqueId() + "'/>\n" +
                "    </form>");
        html.append(HtmlHelper.endHtml());
        AbstractWebServerModule.sendHTMLResponse(HttpServletResponse.SC_OK, html.toString(), httpRequest, httpResponse);
    }
     
    private void sendOpeningTestPage(Request httpRequest, HttpServletResponse httpResponse) throws IOException {
        StringBuffer html = new StringBuffer();
        html.append(HtmlHelper.startHtml(httpRequest)); 
        html.append("    <form action='in'>\n"+
                "        <table>\n"+
                "        <tr><td>Object ID:</td><td><input name=\"oid\"/></td></tr>\n"+
                "        <tr><td>Downloader ID:</td><td><input name=\"d\"/></td></tr>\n"+
                "        </table>\n"+
                "        <input type='submit' value='Wait for Incoming'/>\n"+
                "        <input type='hidden' name='test' value='true'/>\n"+
                "    </form>");
        html.append(HtmlHelper.endHtml()); 
        AbstractWebServerModule.sendHTMLResponse(HttpServletResponse.SC_OK, html.toString(), httpRequest, httpResponse);
    }
    
    private void sendJavaSerializedCommand(CommandMessage rc, Request httpRequest, HttpServletResponse httpResponse) throws IOException {
        byte[] bytes = AbstractWebServerModule.serializeObject(rc);
        httpResponse.setHeader("content-type", "application/x-java-serialized-object");
        // Status and length are set before the body is written; the HTTP status is the one carried
        // in the command.
        httpResponse.setStatus(rc.getResponseCode());
        httpResponse.setContentLength(bytes.length);
        httpResponse.getOutputStream().write(bytes);
        httpResponse.getOutputStream().flush();
        httpRequest.setHandled(true);
    }
    
}
