/*
 * Shows and processes the form that edits one customer's permissions text, which may be scoped to
 * a server and probe group. Each request writes the page head, plus a masthead unless integration
 * is "bac". It then checks the "change" role, a cancel request, and that the probe group exists
 * for the server. Without a contents parameter the stored text is loaded from the
 * PermissionsManager. With one, the text is parsed as Properties and checked in two passes, and
 * only an error-free text is stored before redirecting back. A UserAdminModel must already be in
 * the session under "model", since it supplies the customer, the manager and the labels.
 */
package com.melsaro.diagnostics.common.modules.auth;

import com.melsaro.diagnostics.common.modules.security.PermissionsManager;
import com.melsaro.diagnostics.common.modules.security.SessionData;
import com.melsaro.diagnostics.common.util.HtmlHelper;
import com.melsaro.diagnostics.common.util.StringHelper;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.handler.AbstractHandler;

public final class EditPermissions_jsp extends AbstractHandler {

    /**
     * Sends the browser to "." relative to the current path. The integration value is carried
     * along as a query parameter so it survives the round trip.
     */
    private void redirectToMain(String integration, HttpServletResponse response)
        throws IOException {
      if (integration == null) {
        response.sendRedirect(".");
      } else {
        response.sendRedirect(".?integration=" + integration);
      }
    }

  public EditPermissions_jsp() {
    super();
  }

  public void handle(String target, Request baseRequest, HttpServletRequest request, HttpServletResponse response) throws IOException,
            ServletException {

    // The content type is set before getWriter is called, so the writer is created with UTF-8
    // encoding.
    response.setContentType("text/html;charset=UTF-8");
    HttpSession session = request.getSession();
    PrintWriter out = null;
    out = response.getWriter();
    out.write("\r\n\r\n\r\n\r\n\r\n\r\n\r\n\r\n\r\n\r\n\r\n\r\n");

        // The model comes from the session, not the request, so this handler only works after some
        // other page has stored a UserAdminModel under "model".
        UserAdminModel model = (UserAdminModel) session.getAttribute("model");
        String messages[] = (String[]) baseRequest.getAttribute("messages");
    
    // A missing model fails the request with a ServletException, after the leading blank lines
    // have already been written.
    if (model == null) throw new ServletException("model reference in session is null!");

    // Every stylesheet and image link below is prefixed with the value HtmlHelper returns for this
    // request.
    String urlPrefix = HtmlHelper.getReverseProxyPrefix(baseRequest);
    
    out.write("\r\n<html>\r\n  <head>\r\n    <META http-equiv=\"Content-Type\" content=\"text/html;charset=UTF-8\">\r\n    <link rel=\"stylesheet\" href=\"");
    out.print(urlPrefix);
    out.write("/standalone/style.css\"/>\r\n  \t<link rel=\"stylesheet\" href=\"");
    out.print(urlPrefix);
    out.write("/standalone/masthead.css\"/>\r\n    <style>\r\n      .TableBG    { font-size: 10px; background-color: #eeeefc }\r\n      .TableSepRow { background-color: #fff; height: 1px }\r\n      button { color: #293f6f; font-weight: bold; font-size: 10px; font-family: Verdana, Arial; background-color: #d4d9e2; text-align: center; vertical-align: middle; border-width: 2px; border-color: #eee #54658c #54658c #eee; height: 22px; cursor: pointer  }\r\n      button.default  { width: 70px }\r\n      button.action  { font-size: 9px; line-height: 9px; vertical-align: baseline; border-width: 1px; height: 18px }\r\n      button.action.wide  { width: 150px }\r\n      tr { vertical-align:middle; }\r\n      td { color: black; font-size: 10px; vertical-align:middle; font-family: Verdana, Arial }\r\n      ul { color: black; font-size: 10px; font-family: Verdana, Arial }\r\n      a  { color: #669 }\r\n      ul { color: #000; font-size: 10px; font-family: Verdana, Arial; list-style-type: disc; margin-bottom: 0 }\r\n      li { position: relative; left: -23px }\r\n      h1 { color: black; font-size: 20px; font-family: Helvetica, Arial, SunSans-Regular, sans-serif; font-weight: normal; text-align: left; letter-spacing: 1px; height: 25px; vertical-align: middle; margin-top: 0px; margin-bottom: 0px; border-bottom: 1px solid #8e001d }\r\n");

      out.write("      h2 /* replacing Header_second ? */    { color: #8e001d; font-size: 12px; font-weight: normal; text-align: left; margin-top: 0; margin-bottom: 0; height: 20px; vertical-align: middle; border-bottom: 2px dotted #b6bbc1 }\r\n      h3 /* replacing Pane Header ? */ { color: white; font-weight: bold; font-size: 11px; line-height: 20px; font-family: Verdana, Arial; background-color: #7f8ca9; margin-top: 0px; margin-bottom: 0px; padding: 0px 10px }\r\n      h5 { font-size: larger; font-weight: bold; margin-top: 0; margin-bottom: 0 }\r\n      h6 /* replacing header_group ? */   { font-weight: bold; margin-top: 0px; margin-bottom: 0px }\r\n      input  { font-size: 9.5px; font-family: Verdana, Arial; height: 18px }\r\n      button      { color: #485464; font-size: 10px; font-family: Verdana, Arial; font-weight: bold; background-repeat: repeat-x; cursor: pointer; height: 23px; vertical-align: middle; border-style: solid; border-width: 1px; border-color: #eceeef #485464 #485464 #eceeef }\r\n     ");

      out.write(" body { font-family: Verdana, Arial; background-color: white; margin: 0; scrollbar-arrow-color: #485464; scrollbar-base-color: #A3A9B1; scrollbar-darkshadow-color: #A3A9B1; scrollbar-face-color: #C8CBD0; scrollbar-highlight-color: #ffffff; scrollbar-shadow-color: #ffffff; scrollbar-track-color: #DADDE0  ; word-break: keep-all }\r\n      p { color: black; font-size: 10px; line-height: 14px; font-family: Verdana, Arial }\r\n      .sp_10px_row { HEIGHT: 10px}      .EndPage { BORDER-TOP: #95001d 1px solid; FONT-SIZE: 9px; COLOR: #485464; LINE-HEIGHT: 12px }\r\n    </style>\r\n  </head>\r\n<body class = \"top\" >\r\n\r\n");

        String integration = baseRequest.getParameter("integration");

      // Calling equals on the literal means a null integration also prints the masthead. Only the
      // exact value "bac" suppresses it.
      if (!"bac".equals(integration)) {
      out.write("\r\n<table class=\"width_full\" border=\"0\" cellspacing=\"0\" cellpadding=\"0\">\r\n      <tr>\r\n<td class=\"topmasthead\">\r\n          <table class=\"masthead\" border=\"0\" cellspacing=\"0\" cellpadding=\"0\">\r\n            <tr>\r\n              <td class=\"logo\" valign=\"top\"><img src=\"");
      out.print(urlPrefix);
      out.write("/standalone/hp_logo.gif\" alt=\"\" border=\"0\"><img src=\"");
      out.print(urlPrefix);
      out.write("/standalone/application_name.png\" alt=\"\" border=\"0\"/>\r\n              <td class=\"app_picture\"><img src=\"");
      out.print(urlPrefix);
      out.write("/standalone/dot_trans.gif\" alt=\"\" height=\"25\" width=\"300\" border=\"0\"/>\r\n              <td>\r\n                <table class=\"width_full\" border=\"0\" cellspacing=\"0\" cellpadding=\"0\">\r\n                  <tr>\r\n                    <td class=\"align_left_links\" nowrap></td>\r\n                  </tr>\r\n                </table>\r\n              </td>\r\n            </tr>\r\n          </table>\r\n        </td>\r\n</tr>\r\n    </table>\r\n");
      }
      out.write("\r\n\r\n");

  // The role check runs after the page head is written. A user without the "change" role therefore
  // gets a 403 status and a short paragraph in place of the editor.
  if (!baseRequest.isUserInRole("change")) {
    response.setStatus(403);
            out.write("\r\n    <p>");
            out.write("model.getNotEnoughPerms()</p>\r\n");
    return;
  }

  // The cancel form posts only cancelAction and integration. This check therefore comes before any
  // probe group validation or parsing, and it just returns to the main page.
  if (baseRequest.getParameter("cancelAction") != null) {
    redirectToMain(integration, response);
    return;
  }

  String customer = model.getCustomerName();
  PermissionsManager permissionsManager = model.getPermissionsManager();

  // Both parameters may be null. With neither, the enterprise-wide text is edited; with only a
  // probe group, probe permissions are edited, as the title selection below shows.
  String probegroup = baseRequest.getParameter("probegroup");
  String server= baseRequest.getParameter("server");

  // Ensure that it's a valid probegroup:
  boolean validProbeGroup = false;
  // A null probe group and "_template" are accepted without any lookup. Any other name must appear
  // in the list the PermissionsManager returns for this customer and server.
  if (probegroup == null || "_template".equals(probegroup))
    validProbeGroup = true;
  else {
    Iterator itr = permissionsManager.getAllProbeGroupsInServer(customer,server).iterator();
  
    while (itr.hasNext()) {
      String pgName = (String) itr.next();
      if (pgName.equals(probegroup)) validProbeGroup = true;
    }
  
  }
  
  // An unknown probe group gets a 403 and the model's message, so nothing is loaded or stored for
  // names outside the server's list.
  if (!validProbeGroup) {
    response.setStatus(403);
      out.write("\r\n  <p>");
      out.print(model.getNoKnownProbeGroups());
      out.write("</p>\r\n");
    return;
  }

  String contents = baseRequest.getParameter("contents");

  // A missing contents parameter marks the first view. A submitted one, even an empty string, goes
  // through validation.
  if (contents == null) {
  
    // First time viewing: load the stored permissions
    contents = model.getPermissionsManager().getProperties(server,customer,probegroup);
  }
  else {
  
    // Submitted contents; let's verify them:
    Properties privileges = new Properties();
    // The submitted text is parsed as a properties file, so each key maps to one privilege string.
    // A key given twice keeps only its last value.
    privileges.load(new ByteArrayInputStream(contents.getBytes()));
    
    // save turns false on the first error. It also ensures the error heading and the opening list
    // tag are printed only once across both passes.
    boolean save = true;

    // Let's check to make sure that each value is a valid role.
    for (Iterator itr = privileges.entrySet().iterator(); itr.hasNext();) {
    
      Map.Entry entry = (Map.Entry) itr.next();
      
      // First pass: each value that isValidPrivilegeString rejects is listed with its key. Both
      // key and value are passed through StringHelper.sanitize because they come from the request.
      if (!SessionData.isValidPrivilegeString((String) entry.getValue())) {

        if (save) {
          // We only want to print the header if there are any improper security roles:
          out.write("<p/><br/><br/><br/><h2>");
          out.print(model.getNotSavedErrors());
          out.write("</h2><ul>");
        }
        
        save = false;
      
        out.write("<li><b>");
        out.print(model.getInvalidPrivs());
        out.write(32);
        out.print(StringHelper.sanitize((String) entry.getKey()));
        out.write(": '");
        out.print(StringHelper.sanitize((String) entry.getValue()));
        out.write("'</b></li>");
      }
    }
    
    // Now check for bad privilege combinations
    for (Iterator itr = privileges.entrySet().iterator(); itr.hasNext();) {
    
      Map.Entry entry = (Map.Entry) itr.next();

      // The second pass skips values already reported as invalid, so no entry is listed twice. The
      // remaining values are converted to bit masks.
      if (SessionData.isValidPrivilegeString((String) entry.getValue())) {
      
        // Valid permissions are now tested
        int privs = SessionData.getPrivilegeMaskFromString((String) entry.getValue());
        // Example: mask 7 (4+2+1) passes, while mask 6 (4+2) fails because 6 & 1 is 0. A mask
        // without bit 4, such as 3, is not checked.
        if ((privs & 4) == 4) {

          // A mask with privilege 4 must also carry privileges 1 and 2:
          if ((privs & 1) != 1
              || (privs & 2) != 2
          ) {
            if (save) {
              out.write("<p/><br/><br/><br/><h2>");
              out.print(model.getNotSavedErrors());
              out.write("</h2><ul>");
            }
            save = false;
          
            out.write("<li><b>");
            out.print(model.getUserRolePerm());
            out.write(32);
            out.print(StringHelper.sanitize((String) entry.getKey()));
            out.write("</b></li>");
          }
        }
      }
    }

    // Save if legal:
    if (save) {
    
        // Storing happens only when neither pass found an error. The raw submitted string is
        // stored, not the parsed Properties, so its comments and line order are kept.
        model.getPermissionsManager().storeProperties(server,customer,probegroup,contents);

        redirectToMain(integration, response);
        return;
      }
    
      // On errors the list is closed, and the code falls through to re-render the form with the
      // submitted text so it can be corrected.
      out.write("</ul><br><br>\r\n        <i><h4>");
      out.print(model.getValidPrivs());
      out.write(32);
      // A mask of -1 has every bit set, so this prints the string for all privileges as the list
      // of allowed values.
      out.print(SessionData.getPrivilegeStringFromMask(-1));
      out.write("</h4></i>\r\n        <br/><br/><br/>\r\n        ");
        
  } // if ( contents == null ) ... else ...
  
  String editingDisplayName;
  // The title depends on which scope parameters are present. A server without a probe group throws
  // IllegalArgumentException after part of the page is written. "_server" reaches its branch only
  // if the manager listed it among the server's probe groups.
  if (server == null && probegroup == null)
  editingDisplayName = model.getEditingEnterprisePermsTitle();
  else if (server == null)
    editingDisplayName = model.getEditingPerms4ProbesTitle(probegroup);
  else if (probegroup == null)
    throw new IllegalArgumentException(server);
  else if ("_server".equals(probegroup))
    editingDisplayName = model.getEditingDataStored(server);
  else if ("_template".equals(probegroup))
    editingDisplayName = model.getEditingTmplPermsConnected2Title(server);
  else
    editingDisplayName = model.getEditingPermsConnected2Title(server,probegroup);

      out.write("\r\n\r\n\r\n<table width=100% border=\"0\" cellspacing=\"0\" cellpadding=\"0\" bgcolor=\"#ddddee\">\r\n  <tr>\r\n    <td class=\"PaneHeader\">");
      out.print(model.getPerms4());
      out.write(32);
      out.print(model.getCustomerName());
      out.write("</td>\r\n  </tr>\r\n  <tr><td>&nbsp;</td></tr>\r\n  <tr>\r\n    <td >\r\n      <h3>");
      out.print(editingDisplayName);
      // The form posts back to this handler, with integration, server and probegroup as hidden
      // fields that are written only when present. A null parameter therefore stays null on
      // resubmission, and the next request validates against the same scope.
      out.write("</h3>\r\n      <form action=\"EditPermissions.jsp\" method=\"POST\">\r\n\r\n        ");
      if (integration != null) {
      out.write("\r\n          <input type=\"hidden\" name=\"integration\" value=\"");
      out.print(StringHelper.sanitize(integration));
      out.write("\"/>\r\n        ");
      }
      out.write("\r\n\r\n        ");
      if (server != null) {
      out.write("\r\n          <input type=\"hidden\" name=\"server\" value=\"");
      out.print(StringHelper.sanitize(server));
      out.write("\"/>\r\n        ");
      }
      out.write("\r\n\r\n        ");
      if (probegroup!= null) {
      out.write("\r\n        <input type=\"hidden\" name=\"probegroup\" value=\"");
      out.print(StringHelper.sanitize(probegroup));
      out.write("\"/>\r\n        ");
      }
      out.write("\r\n\r\n        <textarea cols=65 rows=20 name=\"contents\">");
      // contents is null here only if the PermissionsManager returned null on first view.
      // Otherwise it is passed through sanitizeHTMLTextArea before being placed in the textarea.
      out.print(contents == null? "": StringHelper.sanitizeHTMLTextArea(contents));
      out.write("</textarea>\r\n\r\n        <br>\r\n        <button type=\"submit\">");
      out.print(model.getSaveButtonLabel());
      // The cancel form carries no contents, server or probegroup. Its submission therefore stops
      // at the cancelAction check and redirects.
      out.write("</button>\r\n      </form>\r\n      <form action=\"EditPermissions.jsp\" method=\"POST\">\r\n        ");
      if (integration != null) {
      out.write("\r\n          <input type=\"hidden\" name=\"integration\" value=\"");
      out.print(StringHelper.sanitize(integration));
      out.write("\"/>\r\n        ");
      }
      out.write("\r\n        <button type=\"submit\" name=\"cancelAction\">");
      out.print(model.getCancelButtonLabel());
      out.write("</button>\r\n      </form>\r\n    </td>\r\n  </tr>\r\n</table>\r\n</body>\r\n</html>\r\n");
  }
}
