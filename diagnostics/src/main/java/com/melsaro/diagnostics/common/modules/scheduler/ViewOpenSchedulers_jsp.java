package com.melsaro.diagnostics.common.modules.scheduler;

import com.melsaro.diagnostics.common.modules.webserver.AbstractWebServerModule;
import com.melsaro.diagnostics.common.util.HtmlHelper;
import com.melsaro.diagnostics.common.util.InfrequentEventScheduler;
import com.melsaro.diagnostics.common.util.StringHelper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.handler.AbstractHandler;

/**
 * Lists the open schedulers with their number of active tasks; each links to its tasks
 * (ViewTasks.jsp).
 */
public final class ViewOpenSchedulers_jsp extends AbstractHandler {
	@Override
	public void handle(String target, Request request, HttpServletRequest httpServletRequest, HttpServletResponse response)
			throws IOException, ServletException {

		StringBuilder sb = new StringBuilder(8000);
		sb.append(HtmlHelper.startHtml());

		Collection<InfrequentEventScheduler> openSchedulers = InfrequentEventScheduler.getOpenSchedulers();
		if (openSchedulers == null || openSchedulers.isEmpty()) {
			sb.append("\r\n  <b>There are no active schedulers.</b>\r\n");
		} else {
			List<InfrequentEventScheduler> sorted = new ArrayList<InfrequentEventScheduler>(openSchedulers);
			Collections.sort(sorted);
			sb.append(HtmlHelper.startTablePane("Open schedulers", new String[] {"Scheduler", "Active tasks"}));
			for (InfrequentEventScheduler ies : sorted) {
				String name = ies.toString();
				String link = "<a href=\"ViewTasks.jsp?scheduler=" + StringHelper.sanitize(name) + "\">"
						+ StringHelper.sanitize(name, false) + "</a>";
				sb.append(HtmlHelper.addRow(new Object[] {link, Integer.toString(ies.getNumberOfActiveEvents())}));
			}
			sb.append(HtmlHelper.endTablePane());
		}

		sb.append(HtmlHelper.endHtml());
		AbstractWebServerModule.sendHTMLResponse(HttpServletResponse.SC_OK, sb.toString(), request, response);
	}
}
