package com.melsaro.diagnostics.common.modules.scheduler;

import com.melsaro.diagnostics.common.logging.Logger;
import com.melsaro.diagnostics.common.modules.webserver.AbstractWebServerModule;
import com.melsaro.diagnostics.common.util.HtmlHelper;
import com.melsaro.diagnostics.common.util.InfrequentLogger;
import com.melsaro.diagnostics.common.util.StringHelper;

import java.io.IOException;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.handler.AbstractHandler;

/**
 * Shows every infrequent logger: how many messages it was given, since when, when it last wrote
 * and after what time it writes again.
 */
public final class LoggedStatus_jsp extends AbstractHandler {
	@Override
	public void handle(String target, Request request, HttpServletRequest httpServletRequest, HttpServletResponse response)
			throws IOException, ServletException {

		StringBuilder sb = new StringBuilder(8000);
		sb.append(HtmlHelper.startHtml());

		Map<String, Logger> loggers = InfrequentLogger.getAllLoggers();
		if (loggers.isEmpty()) {
			sb.append("\r\n  <b>Nothing was logged.</b>\r\n");
		} else {
			sb.append(HtmlHelper.startTablePane("Infrequent loggers",
					new String[] {"Message", "Calls", "First call", "Last logged", "Logged again after"}));
			for (Map.Entry<String, Logger> entry : loggers.entrySet()) {
				if (!(entry.getValue() instanceof InfrequentLogger.LoggerImpl)) {
					continue;
				}
				InfrequentLogger.LoggerImpl logger = (InfrequentLogger.LoggerImpl) entry.getValue();
				sb.append(HtmlHelper.addRow(new Object[] {StringHelper.sanitize(entry.getKey(), false), logger.getNumberOfCalls(),
						logger.getTimeSinceFirst(), logger.getLastMessageTime(), logger.loggedAgainString()}));
			}
			sb.append(HtmlHelper.endTablePane());
		}

		sb.append(HtmlHelper.endHtml());
		AbstractWebServerModule.sendHTMLResponse(HttpServletResponse.SC_OK, sb.toString(), request, response);
	}
}
