/*
 * Renders an HTML table of the active tasks of one named scheduler, showing counts, timings, and
 * Run Now and Delete links. The scheduler parameter is first checked with
 * InfrequentEventScheduler.isInvalidScheduler and then matched against the toString of each open
 * scheduler. The matching scheduler's tasks are sorted with NEXT_RUN_COMPARATOR and written one
 * row each. Each link sends action, scheduler and the task's getUniqueishId to RunNow.jsp, which
 * acts on the task and redirects back here.
 */
package com.melsaro.diagnostics.common.modules.scheduler;

import com.melsaro.diagnostics.common.modules.webserver.AbstractWebServerModule;
import com.melsaro.diagnostics.common.util.HtmlHelper;
import com.melsaro.diagnostics.common.util.InfrequentEventScheduler;

import java.io.IOException;
import java.text.NumberFormat;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.handler.AbstractHandler;

public final class ViewTasks_jsp extends AbstractHandler {
	@Override
	public void handle(String target, Request request, HttpServletRequest httpServletRequest, HttpServletResponse response)
			throws IOException, ServletException {

		// The page is built fully in memory and sent once with status 200; 32000 is only the
		// initial capacity.
		StringBuilder sb = new StringBuilder(32000);

sb.append("\r\n\r\n\r\n\r\n\r\n");
Collection<InfrequentEventScheduler> openSchedulers = InfrequentEventScheduler.getOpenSchedulers();
sb.append("\r\n\r\n<html xmlns:fo=\"http://www.w3.org/1999/XSL/Format\">\r\n\r\n<head>\r\n  <meta http-equiv=\"content-type\" content=\"text/html;charset=UTF-8\">\r\n  <link rel=\"stylesheet\" href=\"");
sb.append(com.melsaro.diagnostics.common.util.HtmlHelper.getReverseProxyPrefix(request));sb.append("/standalone/masthead.css\"/>\r\n  <link rel=\"stylesheet\" href=\"");
sb.append(com.melsaro.diagnostics.common.util.HtmlHelper.getReverseProxyPrefix(request));sb.append("/standalone/helper.css\"/>\r\n</head>\r\n\r\n<body class = \"top\" onload=\"javascript:try{document.forms[0].elements[0].focus();}catch(e){}\">\r\n\r\n  <table class=\"width_full\" border=\"0\" cellspacing=\"0\" cellpadding=\"0\">\r\n    <tr>\r\n      <td class=\"topmasthead\">\r\n        <table class=\"masthead\" border=\"0\" cellspacing=\"0\" cellpadding=\"0\">\r\n          <tr>\r\n            <td class=\"logo\" valign=\"top\"><img src=\"");
sb.append(com.melsaro.diagnostics.common.util.HtmlHelper.getReverseProxyPrefix(request));sb.append("/standalone/hp_logo.gif\" alt=\"\" border=\"0\"><img src=\"");
sb.append(com.melsaro.diagnostics.common.util.HtmlHelper.getReverseProxyPrefix(request));sb.append("/standalone/application_name.png\" alt=\"\" border=\"0\"/>\r\n            <td class=\"app_picture\"><img src=\"");
sb.append(com.melsaro.diagnostics.common.util.HtmlHelper.getReverseProxyPrefix(request));sb.append("/standalone/dot_trans.gif\" alt=\"\" height=\"25\" width=\"300\" border=\"0\"/>\r\n            <td>\r\n              <table class=\"width_full\" border=\"0\" cellspacing=\"0\" cellpadding=\"0\">\r\n                <tr>\r\n                  <td class=\"align_left_links\" nowrap/>\r\n                </tr>\r\n              </table>\r\n            </td>\r\n          </tr>\r\n        </table>\r\n      </td>\r\n    </tr>\r\n  </table>\r\n\r\n");

  String name = request.getParameter("scheduler");
  // A null or empty scheduler collection and a name rejected by isInvalidScheduler share this one
  // message. A name that passes the check but matches no scheduler reaches the Scheduler not found
  // row instead.
  if (openSchedulers == null || openSchedulers.isEmpty() ||
    InfrequentEventScheduler.isInvalidScheduler(name)) {

sb.append("\r\n  <b>There are no active schedulers.</b>\r\n");

  } else {

sb.append("\r\n  <table width=\"100%\" border=\"0\" cellspacing=\"0\" cellpadding=\"0\" bgcolor=\"#ddddee\">\r\n    <tr>\r\n      <td class=\"PaneHeader\">");
sb.append(name);
// The header has nine columns, eight titled and one empty, which matches the colspan=9 on each
// separator row.
sb.append(" Scheduler</td>\r\n    </tr>\r\n    <tr>\r\n      <td>\r\n        <table class=\"TableBG\" width=\"100%\" border=\"0\" cellspacing=\"0\" cellpadding=\"4\" bgcolor=\"white\">\r\n\r\n          <tr align=\"left\" height=\"16\">\r\n            <th>Task</th>\r\n            <th>Count &nbsp;&nbsp;</th>\r\n            <th>Avg duration &nbsp;&nbsp;</th>\r\n            <th>Frequency &nbsp;&nbsp;</th>\r\n            <th>Time since &nbsp;&nbsp;</th>\r\n            <th>Last duration &nbsp;&nbsp;</th>\r\n            <th>Time until &nbsp;&nbsp;</th>\r\n            <th>Actions</th>\r\n            <th/>\r\n          </tr>\r\n");

    boolean found = false;
    for (InfrequentEventScheduler ies : openSchedulers) {
      String iesName = ies.toString();
      if (!iesName.equals(name))
        continue;
      // Every open scheduler with the requested name contributes rows, and all of them appear
      // under the one header.
      found = true;
      List<InfrequentEventScheduler.VisibleEvent> tasks = ies.getCopyOfActiveEvents();
      Collections.sort(tasks, InfrequentEventScheduler.NEXT_RUN_COMPARATOR);
      for (InfrequentEventScheduler.VisibleEvent task : tasks) {
        int id = task.getUniqueishId();

sb.append("\r\n          <tr><td colspan=9 class=\"TableSepRow\" nowrap/></tr>\r\n\r\n          <tr>\r\n            <td>");
sb.append(task.getDescription());sb.append("</td>\r\n            <td>");
// NumberFormat.getIntegerInstance uses the default locale, so grouping follows the server's
// locale; for example, 12345 shows as 12,345 in a US locale.
sb.append(NumberFormat.getIntegerInstance().format(task.getCountExecutions()));sb.append("</td>\r\n            <td>");
// The average is total duration over execution count; for example, 1,500 ms over 4 runs shows 375
// ms. A zero count prints 0 instead of dividing.
sb.append(task.getCountExecutions() != 0 ? NumberFormat.getIntegerInstance().format(task.getTotalDuration() / task.getCountExecutions()) : "0");sb.append(" ms</td>\r\n            <td>");
// The interval is shown in whole seconds; for example, 90,000 ms between calls shows as 90 s.
sb.append(NumberFormat.getIntegerInstance().format(task.getMillisBetweenCalls() / 1000));sb.append(" s</td>\r\n            <td>");
// This is the time since the last run started, measured in ms from the moment the page is built.
sb.append(NumberFormat.getIntegerInstance().format(System.currentTimeMillis() - task.getLastRunStarted()));sb.append(" ms</td>\r\n            <td>");
sb.append(NumberFormat.getIntegerInstance().format(task.getLastRunDuration()));sb.append(" ms</td>\r\n            <td>");
// A next run of -1 is shown as ASAP. Otherwise the remaining time is the next run minus now, which
// turns negative once the scheduled time has passed.
if (task.getNextRun() == -1) {

sb.append("ASAP");

        } else {

sb.append(NumberFormat.getIntegerInstance().format(task.getNextRun() - System.currentTimeMillis()));
sb.append(" ms");

        }
sb.append("\r\n            </td>\r\n            <td><a href=\"RunNow.jsp?action=run&scheduler=");
// RunNow.jsp reads action, scheduler and id, and without a taskname parameter it matches the task
// by this id.
sb.append(name);sb.append("&id=");
sb.append(id);sb.append("\">Run Now</a></td>\r\n            <td><a href=\"RunNow.jsp?action=delete&scheduler=");
sb.append(name);sb.append("&id=");
sb.append(id);sb.append("\">Delete</a></td>\r\n          </tr>\r\n");

      }
    }

    // found is false only when no open scheduler's toString equals the requested name.
    if (!found) {

sb.append("\r\n          <tr><td>Scheduler not found</td></tr>\r\n");

    }

  }

sb.append("\r\n        </table>\r\n      </td>\r\n    </tr>\r\n  </table>\r\n\r\n  <br>\r\n\r\n  <table cellSpacing=0 cellPadding=0 width=\"100%\">\r\n    <tbody>\r\n      <tr>\r\n        <td class=sp_10px_row/>\r\n        <td class=sp_10px_row align=right/>\r\n      </tr>\r\n      <tr>\r\n        <td class=EndPage align=left>");
sb.append(HtmlHelper.getNamePlate());sb.append("</td>\r\n      </tr>\r\n    </tbody>\r\n  </table>\r\n</body>\r\n\r\n</html>\r\n");


		AbstractWebServerModule.sendHTMLResponse(HttpServletResponse.SC_OK, sb.toString(), request, response);
	}
}
