package com.melsaro.diagnostics.common.net.httpProxy.rserver;

import com.melsaro.diagnostics.common.io.StreamCopier;
import com.melsaro.diagnostics.common.modules.webserver.AbstractWebServerModule;
import com.melsaro.diagnostics.common.net.httpProxy.ResponseMessage;
import com.melsaro.diagnostics.common.util.PropertiesUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.util.zip.GZIPInputStream;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.handler.AbstractHandler;

public class ReplyHandler extends AbstractHandler {
    private final ReverseExecutionManager reverseExecutionManager;

    private final int maxRhttpContentSize;

    public ReplyHandler(ReverseExecutionManager rem, PropertiesUtil properties) {
        reverseExecutionManager = rem;

        //The largest buffer handled before failing the execution (2MB by default).
        //This only impacts replies sent via HTTP /reply as plain content.
        maxRhttpContentSize = properties.getProperty("max_buffered_rhttp_size", 2097152);
    }

    public void handle(String s, Request httpRequest, HttpServletRequest httpServletRequest, HttpServletResponse httpResponse) throws IOException, ServletException {
        final ResponseMessage rr;
        final String contentType = httpRequest.getContentType();

        if ((contentType != null) && (contentType.equalsIgnoreCase("application/x-java-serialized-object"))) {
            InputStream is = null;
            try {
                is = httpRequest.getInputStream();
                if ("gzip".equals(httpRequest.getHeader("Content-Encoding"))) is = new GZIPInputStream(is);

                //noinspection IOResourceOpenedButNotSafelyClosed
                ObjectInputStream ois = new ObjectInputStream(is);
                final ResponseMessage response = (ResponseMessage) ois.readObject();

                rr = reverseExecutionManager.processReply(response);
                is.skip(Long.MAX_VALUE);
            } catch (Exception e) {
                AbstractWebServerModule.sendTextResponse(HttpServletResponse.SC_BAD_REQUEST, "Invalid body: " + e, httpRequest, httpResponse);
                return;
            } finally {
                //noinspection ConstantConditions
                if (is != null) is.close();
            }
        } else {
            final String replyId = httpRequest.getParameter("replyId");
            if (replyId == null) {
                AbstractWebServerModule.sendTextResponse(HttpServletResponse.SC_BAD_REQUEST, "Missing replyId", httpRequest, httpResponse);
                return;
            }

            InputStream is = httpRequest.getInputStream();
            byte[] bytes = readInput(is);

            if (bytes == null) {
                AbstractWebServerModule.sendTextResponse(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "Content too large to buffer in RAM", httpRequest, httpResponse);
                return;
            }
            is.close();

            ResponseMessage response = new ResponseMessage(Long.parseLong(replyId), 200, new String(bytes));
            rr = reverseExecutionManager.processReply(response);
        }

        AbstractWebServerModule.sendTextResponse(rr.getResponseCode(), rr.toString(), httpRequest, httpResponse);
    }

    private byte[] readInput(InputStream is) throws IOException {
        //Keep reading up until the maximum content size
        ByteArrayOutputStream baos = new ByteArrayOutputStream(8192);
        if (StreamCopier.copy(is, baos, maxRhttpContentSize, new byte[4096]) == maxRhttpContentSize) return null;

        return baos.toByteArray();
    }
}
