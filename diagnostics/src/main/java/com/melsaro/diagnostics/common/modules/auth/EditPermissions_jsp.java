/*
 * Serves a page for editing permission properties. It needs a UserAdminModel in the session and
 * the "change" role, and it checks that the requested probe group belongs to the server before it
 * reads or writes anything. A first visit loads the stored text into a form. A submitted text is
 * parsed as Properties and validated. If every entry passes, the posted text is stored and the
 * browser goes back to the main page; otherwise the errors are listed above the form, which is
 * refilled with the rejected text. Both forms post back to this page, and redirectToMain carries
 * the integration parameter through the round trip.
 */
package com.melsaro.diagnostics.common.modules.auth;

import com.melsaro.diagnostics.common.modules.security.PermissionsManager;
import com.melsaro.diagnostics.common.modules.security.SessionData;
import com.melsaro.diagnostics.common.util.HtmlHelper;
import com.melsaro.diagnostics.common.util.StringHelper;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;
import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspFactory;
import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.PageContext;
import javax.servlet.jsp.SkipPageException;

import org.apache.jasper.runtime.HttpJspBase;
import org.apache.jasper.runtime.JspSourceDependent;

public final class EditPermissions_jsp extends HttpJspBase
    implements JspSourceDependent {


  /**
   * Sends the browser back to the main page of the current directory and keeps integration in the
   * query. For example, integration "bac" gives ".?integration=bac", and null gives plain ".".
   * Callers return right after calling it, and the redirect only works while the response is not
   * yet committed.
   */
  private void redirectToMain(String integration, HttpServletResponse response) throws IOException {
    if (integration == null) {
      response.sendRedirect(".");
    } else {
      response.sendRedirect(".?integration="+integration);
    }

  }
  /**
   * Never assigned in this class, so getDependants returns null.
   */
  private static List _jspx_dependants;

  public Object getDependants() {
    return _jspx_dependants;
  }

  /**
   * Handles every request method the same way. It sets UTF-8 HTML output and gets a session-backed
   * page context with an 8192-byte auto-flushing buffer, then writes the page. Any Throwable other
   * than SkipPageException clears the buffer and goes to handlePageException, and the finally
   * block releases the page context on every exit.
   */
  public void _jspService(HttpServletRequest request, HttpServletResponse response)
        throws IOException, ServletException {

    JspFactory _jspxFactory = null;
    PageContext pageContext = null;
    HttpSession session = null;
    ServletContext application = null;
    ServletConfig config = null;
    JspWriter out = null;
    Object page = this;
    JspWriter _jspx_out = null;
    PageContext _jspx_page_context = null;


    try {
      _jspxFactory = JspFactory.getDefaultFactory();
      response.setContentType("text/html;charset=UTF-8");
      pageContext = _jspxFactory.getPageContext(this, request, response,
      			null, true, 8192, true);
      _jspx_page_context = pageContext;
      application = pageContext.getServletContext();
      config = pageContext.getServletConfig();
      session = pageContext.getSession();
      out = pageContext.getOut();
      _jspx_out = out;

      out.write("\n\n\n\n\n\n\n\n\n\n\n\n");

    // The session model supplies every text on the page and the PermissionsManager; if it is
    // missing, the page throws, and the catch block below hands the JspException to
    // handlePageException.
    UserAdminModel model = (UserAdminModel)session.getAttribute("model");
    String[] messages = (String[])request.getAttribute("messages");
    if (model == null) {
      throw new JspException("model reference in session is null!");
    }

    // The prefix from HtmlHelper.getReverseProxyPrefix goes in front of every /standalone
    // stylesheet and image URL below.
    String urlPrefix = HtmlHelper.getReverseProxyPrefix(request);

      out.write("\n<html>\n  <head>\n    <META http-equiv=\"Content-Type\" content=\"text/html;charset=UTF-8\">\n    <link rel=\"stylesheet\" href=\"");
      out.print(urlPrefix);
      out.write("/standalone/style.css\"/>\n  \t<link rel=\"stylesheet\" href=\"");
      out.print(urlPrefix);
      out.write("/standalone/masthead.css\"/>\n    <style>\n      .TableBG    { font-size: 10px; background-color: #eeeefc }\n      .TableSepRow { background-color: #fff; height: 1px }\n      button { color: #293f6f; font-weight: bold; font-size: 10px; font-family: Verdana, Arial; background-color: #d4d9e2; text-align: center; vertical-align: middle; border-width: 2px; border-color: #eee #54658c #54658c #eee; height: 22px; cursor: pointer  }\n      button.default  { width: 70px }\n      button.action  { font-size: 9px; line-height: 9px; vertical-align: baseline; border-width: 1px; height: 18px }\n      button.action.wide  { width: 150px }\n      tr { vertical-align:middle; }\n      td { color: black; font-size: 10px; vertical-align:middle; font-family: Verdana, Arial }\n      ul { color: black; font-size: 10px; font-family: Verdana, Arial }\n      a  { color: #669 }\n      ul { color: #000; font-size: 10px; font-family: Verdana, Arial; list-style-type: disc; margin-bottom: 0 }\n      li { position: relative; left: -23px }\n      h1 { color: black; font-size: 20px; font-family: Helvetica, Arial, SunSans-Regular, sans-serif; font-weight: normal; text-align: left; letter-spacing: 1px; height: 25px; vertical-align: middle; margin-top: 0px; margin-bottom: 0px; border-bottom: 1px solid #8e001d }\n");

      out.write("      h2 /* replacing Header_second ? */    { color: #8e001d; font-size: 12px; font-weight: normal; text-align: left; margin-top: 0; margin-bottom: 0; height: 20px; vertical-align: middle; border-bottom: 2px dotted #b6bbc1 }\n      h3 /* replacing Pane Header ? */ { color: white; font-weight: bold; font-size: 11px; line-height: 20px; font-family: Verdana, Arial; background-color: #7f8ca9; margin-top: 0px; margin-bottom: 0px; padding: 0px 10px }\n      h5 { font-size: larger; font-weight: bold; margin-top: 0; margin-bottom: 0 }\n      h6 /* replacing header_group ? */   { font-weight: bold; margin-top: 0px; margin-bottom: 0px }\n      input  { font-size: 9.5px; font-family: Verdana, Arial; height: 18px }\n      button      { color: #485464; font-size: 10px; font-family: Verdana, Arial; font-weight: bold; background-repeat: repeat-x; cursor: pointer; height: 23px; vertical-align: middle; border-style: solid; border-width: 1px; border-color: #eceeef #485464 #485464 #eceeef }\n      body { font-family: Verdana, Arial; background-color: white; margin: 0; scrollbar-arrow-color: #485464; scrollbar-base-color: #A3A9B1; scrollbar-darkshadow-color: #A3A9B1; scrollbar-face-color: #C8CBD0; scrollbar-highlight-color: #ffffff; scrollbar-shadow-color: #ffffff; scrollbar-track-color: #DADDE0  ; word-break: keep-all }\n");

      out.write("      p { color: black; font-size: 10px; line-height: 14px; font-family: Verdana, Arial }\n      .sp_10px_row { HEIGHT: 10px}      .EndPage { BORDER-TOP: #95001d 1px solid; FONT-SIZE: 9px; COLOR: #485464; LINE-HEIGHT: 12px }\n    </style>\n  </head>\n<body class = \"top\" >\n\n");


             // integration is read once and reused: "bac" suppresses the masthead, and any
             // non-null value is echoed into both forms and passed to redirectToMain.
             String integration = request.getParameter("integration");
             if (!"bac".equals(integration)) {
             
      out.write("\n<table class=\"width_full\" border=\"0\" cellspacing=\"0\" cellpadding=\"0\">\n      <tr>\n<td class=\"topmasthead\">\n          <table class=\"masthead\" border=\"0\" cellspacing=\"0\" cellpadding=\"0\">\n            <tr>\n              <td class=\"logo\" valign=\"top\"><img src=\"");
      out.print(urlPrefix);
      out.write("/standalone/hp_logo.gif\" alt=\"\" border=\"0\"><img src=\"");
      out.print(urlPrefix);
      out.write("/standalone/application_name.png\" alt=\"\" border=\"0\"/>\n              <td class=\"app_picture\"><img src=\"");
      out.print(urlPrefix);
      out.write("/standalone/dot_trans.gif\" alt=\"\" height=\"25\" width=\"300\" border=\"0\"/>\n              <td>\n                <table class=\"width_full\" border=\"0\" cellspacing=\"0\" cellpadding=\"0\">\n                  <tr>\n                    <td class=\"align_left_links\" nowrap></td>\n                  </tr>\n                </table>\n              </td>\n            </tr>\n          </table>\n        </td>\n</tr>\n    </table>\n");

             }
             
      out.write("\n\n");
       // Without the "change" role the response gets status 403 with a short notice, and the
       // method returns before the cancel, lookup or save steps.
       if (!request.isUserInRole("change")) { 
          response.setStatus(HttpServletResponse.SC_FORBIDDEN);

       
      out.write("\n    <p>");
      out.write("model.getNotEnoughPerms()</p>\n");
 return; 
}

       // The cancel form posts only cancelAction and integration, so cancelling leaves without
       // loading or storing any permissions.
       if (request.getParameter("cancelAction") != null) { 
          redirectToMain(integration, response);
          return;
       } 

       // customer scopes every PermissionsManager lookup and store on this page.
       String customer = model.getCustomerName();
       PermissionsManager permissionsManager = model.getPermissionsManager();
       
        String probegroup = request.getParameter("probegroup");
        String server = request.getParameter("server");

       // Let's check just in case if probe group exists and belongs to server
       boolean validProbeGroup = probegroup == null || "_template".equals(probegroup);
       // Any name other than null or "_template" must equal, case-sensitively, one of the server's
       // probe group names; "grpA" is rejected if only "GrpA" is listed.
       if (!validProbeGroup) {
        for(String pgName: permissionsManager.getAllProbeGroupsInServer(customer, server)) {
            if (pgName.equals(probegroup)) {
                validProbeGroup = true;
            }
        }
       }

       // An unknown group gets status 403 and the model's notice, so no properties are read or
       // written for it.
       if (!validProbeGroup) {
           response.setStatus(HttpServletResponse.SC_FORBIDDEN);

        
      out.write("\n  <p>");
      out.print(model.getNoKnownProbeGroups());
      out.write("</p>\n");
 return; 
}

       // A missing contents parameter means a first visit, and the current properties are loaded
       // for display. A present one, even empty, is a save attempt.
       String contents = request.getParameter("contents");
       if (contents == null) {
            contents = model.getPermissionsManager().getProperties(server, customer, probegroup);
       } else {
        // The parsed Properties serve only for validation; the raw contents string, not pu, is
        // what storeProperties receives below.
        Properties pu = new Properties();
        pu.load(new ByteArrayInputStream(contents.getBytes()));

        // Let's validate properties before store
        boolean save = true;
        // First pass: every value that isValidPrivilegeString rejects is listed with its key and
        // value, both passed through StringHelper.sanitize before output.
        for(Object entryObj: pu.entrySet()) {
            Map.Entry me = (Map.Entry) entryObj;
            if (!SessionData.isValidPrivilegeString((String)me.getValue())) {
                if (save) {
                    
      out.write("<p/><br/><br/><br/><h2>");
      out.print(model.getNotSavedErrors());
      out.write("</h2><ul>");

                }
                save = false; // There are some errors
                
      out.write("<li><b>");
      out.print(model.getInvalidPrivs());
      out.write(' ');
      out.print(StringHelper.sanitize((String) me.getKey()));
      out.write(':');
      out.write(' ');
      out.write('\'');
      out.print(StringHelper.sanitize((String) me.getValue()));
      out.write("'</b></li>");

            }
        }
        // Second pass skips values the first pass already reported and checks the combination. For
        // example, a mask with CHANGE_PRIV and VIEW_PRIV but no EXECUTE_PRIV makes the EXECUTE
        // test true, so its key is listed.
        for(Map.Entry entry: pu.entrySet()) {
            if (!SessionData.isValidPrivilegeString((String) entry.getValue())) {
                continue;
            }
            int privs = SessionData.getPrivilegeMaskFromString((String) entry.getValue());
            // change is only accepted together with both view and execute
            if (((privs & SessionData.CHANGE_PRIV) == SessionData.CHANGE_PRIV) &&
                (((privs & SessionData.VIEW_PRIV) != SessionData.VIEW_PRIV) ||
                    ((privs & SessionData.EXECUTE_PRIV) != SessionData.EXECUTE_PRIV))) {
                    if (save) {
                        
      out.write("<p/><br/><br/><br/><h2>");
      out.print(model.getNotSavedErrors());
      out.write("</h2><ul>");

                    }
                    save = false; // There are some errors
                    
      out.write("<li><b>");
      out.print(model.getUserRolePerm());
      out.write(' ');
      out.print(StringHelper.sanitize((String) entry.getKey()));
      out.write("</b></li>");

            }
        }

        // Only a submission with no errors is stored, and the redirect follows at once, so the
        // error list and form are not rendered after a save.
        if (save) {
        model.getPermissionsManager().storeProperties(server, customer, probegroup, contents);

          redirectToMain(integration, response);
          return;
        }
            
      // Reached only after a failed check. It closes the list opened by the first error, then
      // shows the valid privileges, using mask -1, which has every bit set.
      out.write("</ul><br><br>\n        <i><h4>");
      out.print(model.getValidPrivs());
      out.write(' ');
      out.print(SessionData.getPrivilegeStringFromMask(-1));
      out.write("</h4></i>\n        <br/><br/><br/>\n        ");

       }

        String editingDisplayName;
        // The heading depends on which of server and probegroup are present. A server without a
        // probe group throws IllegalArgumentException, which the catch block passes to
        // handlePageException.
        if (server == null && probegroup == null) {
            editingDisplayName = model.getEditingEnterprisePermsTitle();
        } else if (server == null) {
            editingDisplayName = model.getEditingPerms4ProbesTitle(probegroup);
        } else if (probegroup == null) {
            throw new IllegalArgumentException(server);
        } else if ("_server".equals(probegroup)) {
            editingDisplayName = model.getEditingDataStored(server);
        } else if ("_template".equals(probegroup)) {
            editingDisplayName = model.getEditingTmplPermsConnected2Title(server);
        } else {
            editingDisplayName = model.getEditingPermsConnected2Title(server, probegroup);
        }
       
      out.write("\n\n\n<table width=100% border=\"0\" cellspacing=\"0\" cellpadding=\"0\" bgcolor=\"#ddddee\">\n  <tr>\n    <td class=\"PaneHeader\">");
      out.print(model.getPerms4());
      out.write(' ');
      out.print(model.getCustomerName());
      out.write("</td>\n  </tr>\n  <tr><td>&nbsp;</td></tr>\n  <tr>\n    <td >\n      <h3>");
      out.print(editingDisplayName);
      out.write("</h3>\n      <form action=\"EditPermissions.jsp\" method=\"POST\">\n\n        ");
 // The hidden fields return integration, server and probegroup on save, each only when present and
 // each through StringHelper.sanitize, so the next POST targets the same permission set.
 if (integration != null) { 
      out.write("\n          <input type=\"hidden\" name=\"integration\" value=\"");
      out.print(StringHelper.sanitize(integration));
      out.write("\"/>\n        ");
 }             
      out.write("\n\n        ");
 if (server != null) { 
      out.write("\n          <input type=\"hidden\" name=\"server\" value=\"");
      out.print(StringHelper.sanitize(server));
      out.write("\"/>\n        ");
 }             
      out.write("\n\n        ");
 if (probegroup != null) {  
      out.write("\n        <input type=\"hidden\" name=\"probegroup\" value=\"");
      out.print(StringHelper.sanitize(probegroup));
      out.write("\"/>\n        ");
 }                              
      out.write("\n\n        <textarea cols=65 rows=20 name=\"contents\">");
      // Shows either the stored text or, after a failed check, the text just submitted so it can
      // be corrected; null loaded contents show as an empty box.
      out.print(contents == null ? "" : StringHelper.sanitizeHTMLTextArea(contents));
      out.write("</textarea>\n\n        <br>\n        <button type=\"submit\">");
      out.print(model.getSaveButtonLabel());
      out.write("</button>\n      </form>\n      <form action=\"EditPermissions.jsp\" method=\"POST\">\n        ");
 // The cancel form carries only integration, which is all redirectToMain needs.
 if (integration != null) {  
      out.write("\n          <input type=\"hidden\" name=\"integration\" value=\"");
      out.print(StringHelper.sanitize(integration));
      out.write("\"/>\n        ");
 }                             
      out.write("\n        <button type=\"submit\" name=\"cancelAction\">");
      out.print(model.getCancelButtonLabel());
      out.write("</button>\n      </form>\n    </td>\n  </tr>\n</table>\n</body>\n</html>\n");
    } catch (Throwable t) {
      // SkipPageException ends the page quietly. Anything else first clears the buffered, unsent
      // output before handlePageException runs.
      if (!(t instanceof SkipPageException)){
        out = _jspx_out;
        if (out != null && out.getBufferSize() != 0)
          out.clearBuffer();
        if (_jspx_page_context != null) _jspx_page_context.handlePageException(t);
      }
    } finally {
      // Runs on every exit, including the early returns, and releases the page context obtained at
      // the start.
      if (_jspxFactory != null) _jspxFactory.releasePageContext(_jspx_page_context);
    }
  }
}
