/*
 * Answers an HTTP time query with one text line, "0=" followed by the server delta held by the
 * TargetTimeDeltaUpdate singleton. handle reads the delta, writes the line into an in-memory
 * buffer, and sends it through AbstractWebServerModule.sendTextResponse. Exceptions while building
 * or sending the body are logged, not rethrown.
 */
package com.melsaro.diagnostics.probeservice.timequery;

import com.melsaro.diagnostics.common.logging.Loggers;
import com.melsaro.diagnostics.common.modules.webserver.AbstractWebServerModule;
import com.melsaro.diagnostics.probe.enterprise.TargetTimeDeltaUpdate;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.handler.AbstractHandler;

public class TimeQueryHandler extends AbstractHandler {

    private static final long serialVersionUID = -6852069118995145811L;

    @Override
    public void handle(String pathInContext, Request baseRequest,
            HttpServletRequest request, HttpServletResponse response)
            throws IOException, ServletException {
        long serverDelta = getServerDelta();
        Loggers.TIME_SYNC.debug("Handle TimeQuery: serverDelta = " + serverDelta);

        // Declared outside the try so the finally block can close whichever of the two was
        // created.
        ByteArrayOutputStream bas = null;
        PrintWriter writer = null;
        try {
            bas = new ByteArrayOutputStream();
            writer = new PrintWriter(bas);

            writer.println("0=" + serverDelta);
            // The PrintWriter has no autoflush, so without this flush the line could still sit in
            // its buffer and the body read next would be empty.
            writer.flush();

            // Decodes the buffer with the platform default charset.
            String body = bas.toString();
            AbstractWebServerModule.sendTextResponse(body, baseRequest, response);
        } catch (Exception ex) {
            Loggers.TIME_SYNC.severe("Exception while handling TimeQuery: serverDelta = " + serverDelta, ex);
        } finally {
            if (writer != null) {
                writer.close();
            }
            if (bas != null) {
                bas.close();
            }
        }
    }


    private static final long getServerDelta() {
        TargetTimeDeltaUpdate ttdu = TargetTimeDeltaUpdate.getInstance();
        // When no instance exists the delta is 0, so the response reads "0=0".
        return (ttdu == null ? 0 : ttdu.getServerDelta());
    }

}
