/*
 * Carries out a run or delete request on scheduled tasks and reports the outcome as an HTML page.
 * The handler picks each open InfrequentEventScheduler whose toString equals the scheduler
 * parameter. It then matches that scheduler's active tasks by description when a taskname
 * parameter is present, and by the numeric id parameter otherwise. A run request flags the task
 * and wakes its scheduler, and a delete request removes the task. In id mode each hit redirects to
 * ViewTasks.jsp, whose Run Now and Delete links send these id requests.
 */
package com.melsaro.diagnostics.common.modules.scheduler;

import com.melsaro.diagnostics.common.modules.webserver.AbstractWebServerModule;
import com.melsaro.diagnostics.common.util.HtmlHelper;
import com.melsaro.diagnostics.common.util.InfrequentEventScheduler;
import com.melsaro.diagnostics.common.util.StringHelper;

import java.io.IOException;
import java.util.Collection;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.handler.AbstractHandler;

public final class RunNow_jsp extends AbstractHandler {
	@Override
	public void handle(String target, Request request, HttpServletRequest httpServletRequest, HttpServletResponse response)
			throws IOException, ServletException {

		// The whole page is assembled in memory and sent once at the end with status 200; 32000 is
		// only the starting capacity.
		StringBuilder sb = new StringBuilder(32000);

sb.append("\r\n\r\n\r\n\r\n\r\n\r\n");
Collection<InfrequentEventScheduler> openSchedulers = InfrequentEventScheduler.getOpenSchedulers();
sb.append("\r\n\r\n<html xmlns:fo=\"http://www.w3.org/1999/XSL/Format\">\r\n\r\n<head>\r\n  <meta http-equiv=\"content-type\" content=\"text/html;charset=UTF-8\">\r\n  <link rel=\"stylesheet\" href=\"");
sb.append(com.melsaro.diagnostics.common.util.HtmlHelper.getReverseProxyPrefix(request));sb.append("/standalone/masthead.css\"/>\r\n  <link rel=\"stylesheet\" href=\"");
sb.append(com.melsaro.diagnostics.common.util.HtmlHelper.getReverseProxyPrefix(request));sb.append("/standalone/helper.css\"/>\r\n</head>\r\n\r\n<body class = \"top\" onload=\"javascript:try{document.forms[0].elements[0].focus();}catch(e){}\">\r\n\r\n  <table class=\"width_full\" border=\"0\" cellspacing=\"0\" cellpadding=\"0\">\r\n    <tr>\r\n      <td class=\"topmasthead\">\r\n        <table class=\"masthead\" border=\"0\" cellspacing=\"0\" cellpadding=\"0\">\r\n          <tr>\r\n            <td class=\"logo\" valign=\"top\"><img src=\"");
sb.append(com.melsaro.diagnostics.common.util.HtmlHelper.getReverseProxyPrefix(request));sb.append("/standalone/hp_logo.gif\" alt=\"\" border=\"0\"><img src=\"");
sb.append(com.melsaro.diagnostics.common.util.HtmlHelper.getReverseProxyPrefix(request));sb.append("/standalone/application_name.png\" alt=\"\" border=\"0\"/>\r\n            <td class=\"app_picture\"><img src=\"");
sb.append(com.melsaro.diagnostics.common.util.HtmlHelper.getReverseProxyPrefix(request));sb.append("/standalone/dot_trans.gif\" alt=\"\" height=\"25\" width=\"300\" border=\"0\"/>\r\n            <td>\r\n              <table class=\"width_full\" border=\"0\" cellspacing=\"0\" cellpadding=\"0\">\r\n                <tr>\r\n                  <td class=\"align_left_links\" nowrap/>\r\n                </tr>\r\n              </table>\r\n            </td>\r\n          </tr>\r\n        </table>\r\n      </td>\r\n    </tr>\r\n  </table>\r\n\r\n");

// With no open schedulers, no request parameter is read and nothing is run or removed.
if (openSchedulers == null || openSchedulers.isEmpty()) {

sb.append("\r\n  <b>There are no active schedulers.</b>\r\n");

} else {
  String name    = request.getParameter("scheduler");
  String taskname= request.getParameter("taskname");
  String idString= request.getParameter("id");
  boolean found  = false;

  // The loop does not stop at the first match, so every scheduler with the requested name, and
  // every matching task within it, is acted on.
  for (InfrequentEventScheduler ies: openSchedulers) {
    String iesName = ies.toString();
    if (!iesName.equals(name))
      continue;

    // In name mode, all tasks with the given description are acted on, and the outcome is printed
    // on this page instead of redirecting.
    if (taskname != null) {
      List<InfrequentEventScheduler.VisibleEvent> tasks = ies.getCopyOfActiveEvents();
      for (InfrequentEventScheduler.VisibleEvent task: tasks) {
        if (!taskname.equals(task.getDescription()))
          continue;
        found = true;
        String action = request.getParameter("action");
        if ("delete".equals(action)) {
          ies.removeEvent(task);

sb.append("\r\n<b>Action ");
sb.append(action);
sb.append(' ');
sb.append(name);
sb.append(' ');
sb.append(taskname);
sb.append(" </b>\r\n");

        } else
        if ("run".equals(action)) {
          // The task is flagged before the scheduler is woken, so the wakeup comes only after the
          // run request is recorded.
          task.requestImmediateRun();
          ies.wakeup();

sb.append("\r\n<b>Action ");
sb.append(action);
sb.append(' ');
sb.append(name);
sb.append(' ');
sb.append(taskname);
sb.append(" </b>\r\n");

        } else {

// An unknown action still sets found, so the not-found message is not added on top of this one.
sb.append("\r\n  <b>Action ");
sb.append(StringHelper.sanitize(action));
sb.append(" not recognized</b>\r\n");

        }
      } // end for
      // This skips id mode for this scheduler, so a request that carries both taskname and id is
      // handled by description only.
      continue;
    } // end name mode

    // Id mode needs id to be a decimal integer, because Integer.parseInt throws
    // NumberFormatException otherwise; for example, "42" selects the task whose getUniqueishId is
    // 42.
    int id = Integer.parseInt(idString);
    List<InfrequentEventScheduler.VisibleEvent> tasks = ies.getCopyOfActiveEvents();
    for (InfrequentEventScheduler.VisibleEvent task: tasks) {
      int taskId = task.getUniqueishId();
      if (taskId != id)
        continue;
      found = true;
      String action = request.getParameter("action");
      if ("delete".equals(action)) {
        ies.removeEvent(task);
        // The redirect is relative, so from /RunNow.jsp it lands on the sibling ViewTasks.jsp with
        // the scheduler name as its only parameter.
        response.sendRedirect("ViewTasks.jsp?scheduler=" + name);

      } else
      if ("run".equals(action)) {
        task.requestImmediateRun();
        ies.wakeup();
        response.sendRedirect("ViewTasks.jsp?scheduler=" + name);

      } else {

sb.append("\r\n  <b>Action ");
sb.append(StringHelper.sanitize(action));
sb.append(" not recognized</b>\r\n");

      }
    } // end for
  } // end for
  // found stays false when no scheduler has the given name, or when none of its tasks matches the
  // description or id.
  if (!found) {

sb.append("\r\n  <b>Scheduler/Task not found</b>\r\n");

  }
} // end valid mode.

sb.append("\r\n\r\n  <br>\r\n\r\n  <table cellSpacing=0 cellPadding=0 width=\"100%\">\r\n    <tbody>\r\n      <tr>\r\n        <td class=sp_10px_row/>\r\n        <td class=sp_10px_row align=right/>\r\n      </tr>\r\n      <tr>\r\n        <td class=EndPage align=left>");
sb.append(HtmlHelper.getNamePlate());sb.append("</td>\r\n      </tr>\r\n    </tbody>\r\n  </table>\r\n</body>\r\n\r\n</html>\r\n\r\n");


		AbstractWebServerModule.sendHTMLResponse(HttpServletResponse.SC_OK, sb.toString(), request, response);
	}
}
