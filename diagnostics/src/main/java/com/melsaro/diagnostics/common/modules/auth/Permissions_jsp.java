/*
 * Renders an HTML page of permission-editing entry points for the customer held in the session's
 * UserAdminModel, and fails with a JspException when that model is absent. After the head and
 * styles it writes an optional masthead and an enterprise section. It then writes one section per
 * server, holding a template button and one button per probe group, a notice when no server
 * qualifies, and a password-encryption link. Labels come from model getters, while server and
 * probe-group names come from the model's PermissionsManager. The integration request parameter
 * decides whether the masthead and enterprise section appear, and it is forwarded as a hidden
 * field in each EditPermissions form.
 */
package com.melsaro.diagnostics.common.modules.auth;

import com.melsaro.diagnostics.common.modules.security.PermissionsManager;
import com.melsaro.diagnostics.common.util.HtmlHelper;
import com.melsaro.diagnostics.common.util.StringHelper;

import java.io.IOException;
import java.util.List;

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

/**
 * A servlet page built on Jasper's HttpJspBase; all request handling happens in _jspService, and
 * no per-request state is kept in fields.
 */
public final class Permissions_jsp extends HttpJspBase
        implements JspSourceDependent {

    private static List dependants;
    /**
     * Required by JspSourceDependent; returns the static dependants list as it stands, so callers
     * see whatever that field holds.
     */
    public Object getDependants() {
        return dependants;
    }


    //
    //  This is the main entry point

    public void _jspService(HttpServletRequest request, HttpServletResponse response)
            throws IOException, ServletException {

        // These locals start as null outside the try so the catch and finally blocks can test them
        // even when setup fails before they are assigned.
        JspFactory _jspxFactory = null;
        PageContext pageContext = null;

        HttpSession session = null;
        ServletContext application = null;
        ServletConfig config = null;
        JspWriter out = null;
        Object page = this;
        // A second reference to the original writer, which the catch block puts back into out
        // before clearing the buffer.
        JspWriter _jspx_out = null;
        PageContext _jspx_page_context = null;


        try {
            _jspxFactory = JspFactory.getDefaultFactory();
            // The charset is set before the page context fetches the writer, because the response
            // encoding is fixed once a writer is obtained; the page is therefore written as UTF-8.
            response.setContentType("text/html;charset=UTF-8");
            // The arguments mean: no error page URL, a session is required, an 8192-byte output
            // buffer, and autoflush when that buffer fills.
            pageContext = _jspxFactory.getPageContext(this, request, response,
                    null, true, 8192, true);
            _jspx_page_context = pageContext;
            application = pageContext.getServletContext();
            config = pageContext.getServletConfig();
            // Because the page context was asked to require a session, this is expected to be
            // non-null, which the getAttribute call below relies on.
            session = pageContext.getSession();
            out = pageContext.getOut();
            _jspx_out = out;

            out.write("\n\n\n\n\n\n\n\n");

    // This Java code gets compiled into the servlet

    UserAdminModel model = (UserAdminModel)session.getAttribute("model");
  String[] messages = 
  (String[])request.getAttribute("messages");
    // Everything below reads from the model, so a missing session attribute "model" stops the page
    // here. The JspException is caught below, the buffer is cleared and handlePageException takes
    // over.
    if (model == null)
      throw new javax.servlet.jsp.JspException("model reference in session is null!");

  // The prefix goes in front of every static resource path; with a prefix of "/diag" the first
  // stylesheet becomes "/diag/standalone/style.css".
  String urlPrefix =  com.melsaro.diagnostics.common.util.HtmlHelper.getReverseProxyPrefix(request);

            // The head is static text apart from the two stylesheet links built from urlPrefix; no
            // model data appears before the body tag.
            out.write("\n<html>\n  <head>\n    <META http-equiv=\"Content-Type\" content=\"text/html;charset=UTF-8\">\n    <link rel=\"stylesheet\" href=\"");
            out.print(urlPrefix);
            out.write("/standalone/style.css\"/>\n  \t<link rel=\"stylesheet\" href=\"");
            out.print(urlPrefix);
            out.write("/standalone/masthead.css\"/>\n    <style>\n      .TableBG    { font-size: 10px; background-color: #eeeefc }\n      .TableSepRow { background-color: #fff; height: 1px }\n      button { color: #293f6f; font-weight: bold; font-size: 10px; font-family: Verdana, Arial; background-color: #d4d9e2; text-align: center; vertical-align: middle; border-width: 2px; border-color: #eee #54658c #54658c #eee; height: 22px; cursor: pointer  }\n      button.default  { width: 70px }\n      button.action  { font-size: 9px; line-height: 9px; vertical-align: baseline; border-width: 1px; height: 18px }\n      button.action.wide  { width: 150px }\n      tr { vertical-align:middle; }\n      td { color: black; font-size: 10px; vertical-align:middle; font-family: Verdana, Arial }\n      ul { color: black; font-size: 10px; font-family: Verdana, Arial }\n      a  { color: #669 }\n      ul { color: #000; font-size: 10px; font-family: Verdana, Arial; list-style-type: disc; margin-bottom: 0 }\n      li { position: relative; left: -23px }\n      h1 { color: black; font-size: 20px; font-family: Helvetica, Arial, SunSans-Regular, sans-serif; font-weight: normal; text-align: left; letter-spacing: 1px; height: 25px; vertical-align: middle; margin-top: 0px; margin-bottom: 0px; border-bottom: 1px solid #8e001d }\n");
            out.write("      h2 /* replacing Header_second ? */    { color: #8e001d; font-size: 12px; font-weight: normal; text-align: left; margin-top: 0; margin-bottom: 0; height: 20px; vertical-align: middle; border-bottom: 2px dotted #b6bbc1 }\n      h3 /* replacing Pane Header ? */ { color: white; font-weight: bold; font-size: 11px; line-height: 20px; font-family: Verdana, Arial; background-color: #7f8ca9; margin-top: 0px; margin-bottom: 0px; padding: 0px 10px }\n      h5 { font-size: larger; font-weight: bold; margin-top: 0; margin-bottom: 0 }\n      h6 /* replacing header_group ? */   { font-weight: bold; margin-top: 0px; margin-bottom: 0px }\n      input  { font-size: 9.5px; font-family: Verdana, Arial; height: 18px }\n      button      { color: #485464; font-size: 10px; font-family: Verdana, Arial; font-weight: bold; background-repeat: repeat-x; cursor: pointer; height: 23px; vertical-align: middle; border-style: solid; border-width: 1px; border-color: #eceeef #485464 #485464 #eceeef }\n      body { font-family: Verdana, Arial; background-color: white; margin: 0; scrollbar-arrow-color: #485464; scrollbar-base-color: #A3A9B1; scrollbar-darkshadow-color: #A3A9B1; scrollbar-face-color: #C8CBD0; scrollbar-highlight-color: #ffffff; scrollbar-shadow-color: #ffffff; scrollbar-track-color: #DADDE0  ; word-break: keep-all }\n");
            out.write("      p { color: black; font-size: 10px; line-height: 14px; font-family: Verdana, Arial }\n      .sp_10px_row { HEIGHT: 10px}      .EndPage { BORDER-TOP: #95001d 1px solid; FONT-SIZE: 9px; COLOR: #485464; LINE-HEIGHT: 12px }\n    </style>\n  </head>\n<body class = \"top\" >\n\n");

// Read once and reused for both visibility tests and every hidden field; it is null when the
// parameter is absent.
final String integration = request.getParameter("integration");
// Putting the literal first makes the test null-tolerant: a missing parameter or any value other
// than exactly "bac" (case-sensitive) shows the masthead, while "bac" hides it.
if (!"bac".equals(integration))
{

            out.write("\n<table class=\"width_full\" border=\"0\" cellspacing=\"0\" cellpadding=\"0\">\n      <tr>\n<td class=\"topmasthead\">\n          <table class=\"masthead\" border=\"0\" cellspacing=\"0\" cellpadding=\"0\">\n            <tr>\n              <td class=\"logo\" valign=\"top\"><img src=\"");
            out.print(urlPrefix);
            out.write("/standalone/hp_logo.gif\" alt=\"\" border=\"0\"><img src=\"");
            out.print(urlPrefix);
            out.write("/standalone/application_name.png\" alt=\"\" border=\"0\"/>\n              <td class=\"app_picture\"><img src=\"");
            out.print(urlPrefix);
            out.write("/standalone/dot_trans.gif\" alt=\"\" height=\"25\" width=\"300\" border=\"0\"/>\n              <td>\n                <table class=\"width_full\" border=\"0\" cellspacing=\"0\" cellpadding=\"0\">\n                  <tr>\n                    <td class=\"align_left_links\" nowrap></td>\n                  </tr>\n                </table>\n              </td>\n            </tr>\n          </table>\n        </td>\n</tr>\n    </table>\n");

}

            out.write("\n\n<table width=\"100%\" border=\"0\" cellspacing=\"0\" cellpadding=\"0\" bgcolor=\"#ddddee\">\n  <tr>\n    <td class=\"PaneHeader\">");
            // The header text is the model's label, a space, then the customer name in single
            // quotes; a label of Permissions for and a customer acme give Permissions for 'acme'.
            out.print(model.getPerms4());
            out.write(' ');
            out.write('\'');
            out.print(model.getCustomerName());
            out.write("'</td>\n  </tr>\n  <tr><td>&nbsp;</td></tr>\n\n  ");

// This is the same test as the masthead: with integration equal to "bac", the enterprise section,
// including its UserAdmin and EditPermissions forms, is left out.
if (!"bac".equals(integration))
{

            out.write("\n    <tr>\n      <td>\n      <h3>");
            out.print(model.getEnterprisePerms());
            out.write("</h3>\n      <ul>\n        <table class=\"TableBG\" width=\"80%\" border=\"0\" cellspacing=\"0\" cellpadding=\"4\" bgcolor=\"white\">\n            <tr valign=\"middle\"><td>\n              <form action='");
            // encodeURL may append the session id when the client does not use cookies, so the
            // session-held model can still be found on the next page.
            out.print(response.encodeURL("UserAdmin.jsp"));
            out.write("'>\n              <button type=submit>");
            out.print(model.getUserAdmin());
            out.write("</button>\n              </form>\n            </td><td>");
            out.print(model.getCRUDUser());
            out.write("</td>\n            </tr>\n          <tr valign=\"middle\"><td>\n            <form action='");
            out.print(response.encodeURL("EditPermissions.jsp"));
            out.write("'>\n            ");
// The integration value travels to EditPermissions only when the parameter was sent; an absent
// parameter adds no hidden field. Its value passes through StringHelper.sanitize before landing in
// the attribute.
if (integration != null)
{

            out.write("\n              <input type=\"hidden\" name=\"integration\" value=\"");
            out.print(com.melsaro.diagnostics.common.util.StringHelper.sanitize(integration));
            out.write("\"/>\n            ");

}

            out.write("\n            <button type=submit>");
            out.print(model.getCRUDPerms());
            out.write("</button>\n            </form>\n          </td><td>");
            out.print(model.getCRUDPermsDesc());
            out.write("</td></tr>\n        </table>\n      </ul>\n    </td>\n    </tr>\n    <tr><td>&nbsp;</td></tr>\n  ");

}

    // iterate through all the servers and their probe groups for this customer
    PermissionsManager permissionsManager = model.getPermissionsManager();
    // The same customer name keys both the server lookup and the probe-group lookup inside the
    // loop.
    String customerName = model.getCustomerName();

    // Set only for servers that get a section, so it decides whether the no-probe-groups notice
    // appears after the loop.
    boolean atLeastOne = false;
        
    for( String serverName : permissionsManager.getAllServers(customerName) )
    {
        // The "_enterprise" entry gets no section and does not count; a customer whose only server
        // is "_enterprise" therefore sees the notice.
        if("_enterprise".equals(serverName)) {
            continue;
        }
        atLeastOne = true;
            
        
            out.write("\n    <tr>\n    <td>\n      <h3>");
            out.print(model.getCntlOverProbesConn2());
            out.write(' ');
            out.write('\'');
            out.print(serverName);
            // Each server section opens with a form for the server's template entry, whose hidden
            // fields name the server and the fixed probegroup "_template".
            out.write("':</h3>\n      <ul>\n        <table class=\"TableBG\" width=\"80%\" border=\"0\" cellspacing=\"0\" cellpadding=\"4\" bgcolor=\"white\">\n          <tr><td>\n            <form action='");
            out.print(response.encodeURL("EditPermissions.jsp"));
            out.write("'>\n            ");
if (integration != null)
{

            out.write("\n              <input type=\"hidden\" name=\"integration\" value=\"");
            out.print(com.melsaro.diagnostics.common.util.StringHelper.sanitize(integration));
            out.write("\"/>\n            ");

}

            out.write("\n            <input type=\"hidden\" name=\"server\" value=\"");
            out.print(serverName);
            out.write("\"/>\n            <input type=\"hidden\" name=\"probegroup\" value=\"");
            out.print("_template");
            out.write("\"/>\n            <button type='submit'>");
            out.print(model.getCRUDPermsTmpl());
            out.write("</button>\n            </form>\n          </td><td>");
            out.print(model.getEditUserOnProbesNotListed());
            out.write("</td></tr>\n      ");

            // Probe groups are fetched per server, so the PermissionsManager lookup repeats with
            // each server name.
            for( String probeGroup : permissionsManager.getAllProbeGroupsInServer(customerName, serverName) )
            {
                // The "_server" entry is skipped; for groups ["_server", "web"] only a web row is
                // written.
                if( "_server".equals(probeGroup)) {
                    continue;
                }

            out.write("\n          <tr><td>\n            <form action='");
            out.print(response.encodeURL("EditPermissions.jsp"));
            out.write("'>\n              ");
if (integration != null)
{

            out.write("\n                <input type=\"hidden\" name=\"integration\" value=\"");
            out.print(com.melsaro.diagnostics.common.util.StringHelper.sanitize(integration));
            out.write("\"/>\n              ");

}

            // Every row form sends both server and probegroup, which together identify the pair to
            // edit; only the integration field above is optional.
            out.write("\n            <input type=\"hidden\" name=\"server\" value=\"");
            out.print(serverName);
            out.write("\"/>\n            <input type=\"hidden\" name=\"probegroup\" value=\"");
            out.print(probeGroup);
            out.write("\"/>\n            <button type='submit'>");
            // The button label and the description beside it both come from the model, and the
            // description also takes the server name.
            out.print(model.getEditVariableProbeGroupButtonLabel(probeGroup) );
            out.write("</button>\n            </form>\n          </td><td>");
            out.print(model.getEditUserInProbeGroup(serverName, probeGroup) );
            out.write("</td>\n          </tr>\n\n          <tr><td>&nbsp;</td></tr>\n        ");
}

            // Closes the table and section of the current server; it runs once per non-skipped
            // server, matching the opening markup.
            out.write("\n        </table>\n      </ul>\n    </td>\n    </tr>\n     ");
}
// Reached with atLeastOne false when the server list is empty or holds only "_enterprise".
if (!atLeastOne)
{

            out.write("\n      <tr><td>\n          <center>");
            out.print(model.getNoKnownProbeGroups());
            out.write("</center>\n      </td></tr>\n      ");

}

            // Unlike the masthead and enterprise section, the encryption section is written
            // whatever the integration value.
            out.write("\n    <tr>\n      <td>\n      <h3>");
            out.print(model.getEncryptIntDiagPswLink());
            out.write("</h3>\n      <ul>\n        <table class=\"TableBG\" width=\"80%\" border=\"0\" cellspacing=\"0\" cellpadding=\"4\" bgcolor=\"white\">\n            <tr valign=\"middle\"><td>\n              <form action='");
            out.print(response.encodeURL("EncryptPassword.jsp"));
            out.write("'>\n              <button type=submit>");
            out.print(model.getEncryptPsw());
            out.write("</button>\n              </form>\n            </td><td>");
            out.print(model.getEncryptIntDiagPswLinkDesc());
            out.write("</td>\n            </tr>\n        </table>\n      </ul>\n      </td>\n    </tr>\n\n  <tr>\n    <td>\n      &nbsp;\n    </td>\n      </tr>\n </table>\n</body>\n</html>\n");
        } catch (Throwable t) {
            // A SkipPageException ends the page silently. Any other Throwable discards buffered,
            // unsent output and goes to handlePageException.
            if (!(t instanceof SkipPageException)){
                out = _jspx_out;
                // A buffer size of zero means output was never buffered, so there is nothing to
                // clear.
                if (out != null && out.getBufferSize() != 0)
                    out.clearBuffer();
                if (_jspx_page_context != null)
                    _jspx_page_context.handlePageException(t);
            }
        } finally {
            // Runs on every path once the factory was obtained, returning the page context even
            // after an error.
            if (_jspxFactory != null) _jspxFactory.releasePageContext(_jspx_page_context);
        }

    }
}
