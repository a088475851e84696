/*
 * Renders a message page for the session's UserAdminModel. It writes a masthead, a title, one row
 * per entry of the String[] request attribute "messages", and a submit button that posts the form
 * to the encoded URL "/". The model must be in the session under "model"; otherwise a JspException
 * stops the page before the html tag is written. On load, script tries to focus the first form
 * element, which here is the submit button. Errors other than SkipPageException clear buffered
 * output and go to the page context's handler, and the page context is released in finally.
 */
package com.melsaro.diagnostics.common.modules.auth;

import com.melsaro.diagnostics.common.util.HtmlHelper;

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
 * A servlet page on Jasper's HttpJspBase; its whole output is produced by _jspService.
 */
public final class ReturnToMainMenu_jsp extends HttpJspBase
        implements JspSourceDependent {

    private static List dependants;
    /**
     * Required by JspSourceDependent; hands back the static dependants list as it stands.
     */
    public Object getDependants() {
        return dependants;
    }


    //
    //  This is the main entry point

    public void _jspService(HttpServletRequest request, HttpServletResponse response)
            throws IOException, ServletException {

        // Declared null outside the try so the catch and finally blocks can check how far setup
        // got.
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
            // Set before the writer is obtained so the UTF-8 charset takes effect for the whole
            // page.
            response.setContentType("text/html;charset=UTF-8");
            // The arguments mean: no error page URL, a session is required, an 8192-byte buffer,
            // and autoflush on.
            pageContext = _jspxFactory.getPageContext(this, request, response,
                    null, true, 8192, true);
            _jspx_page_context = pageContext;
            application = pageContext.getServletContext();
            config = pageContext.getServletConfig();
            // Requiring a session in getPageContext makes this non-null for the model lookup
            // below.
            session = pageContext.getSession();
            out = pageContext.getOut();
            _jspx_out = out;

            out.write("\n\n\n\n    ");

    // This Java code gets compiled into the servlet

	UserAdminModel model = (UserAdminModel)session.getAttribute("model");
  // Messages come from the request, not the session, so each request supplies its own list; the
  // loop below writes them in array order.
  String[] messages = 
  (String[])request.getAttribute("messages");
    // A missing model aborts the page; the JspException goes to the catch block, which clears the
    // buffer and calls handlePageException.
    if (model == null)
      throw new javax.servlet.jsp.JspException("model reference in session is null!");

  // The prefix is put in front of every static path; with "/diag" the stylesheet link becomes
  // "/diag/standalone/style.css".
  String urlPrefix =  com.melsaro.diagnostics.common.util.HtmlHelper.getReverseProxyPrefix(request);

            out.write("\n<html>\n  <head>\n    <meta http-equiv=\"content-type\" content=\"text/html; charset=UTF-8\">\n    <link rel=\"stylesheet\" href=\"");
            out.print(urlPrefix);
            out.write("/standalone/style.css\"/>\n  \t<link rel=\"stylesheet\" href=\"");
            out.print(urlPrefix);
            out.write("/standalone/masthead.css\"/>\n    <style>\n      .TableBG    { font-size: 10px; background-color: #eeeefc }\n      .TableSepRow { background-color: #fff; height: 1px }\n      button { color: #293f6f; font-weight: bold; font-size: 10px; font-family: Verdana, Arial; background-color: #d4d9e2; text-align: center; vertical-align: middle; border-width: 2px; border-color: #eee #54658c #54658c #eee; height: 22px; cursor: pointer  }\n      button.default  { width: 70px }\n      button.action  { font-size: 9px; line-height: 9px; vertical-align: baseline; border-width: 1px; height: 18px }\n      button.action.wide  { width: 150px }\n      tr { vertical-align:middle; }\n      td { color: black; font-size: 10px; vertical-align:middle; font-family: Verdana, Arial }\n      ul { color: black; font-size: 10px; font-family: Verdana, Arial }\n      a  { color: #669 }\n      ul { color: #000; font-size: 10px; font-family: Verdana, Arial; list-style-type: disc; margin-bottom: 0 }\n      li { position: relative; left: -23px }\n      h1 { color: black; font-size: 20px; font-family: Helvetica, Arial, SunSans-Regular, sans-serif; font-weight: normal; text-align: left; letter-spacing: 1px; height: 25px; vertical-align: middle; margin-top: 0px; margin-bottom: 0px; border-bottom: 1px solid #8e001d }\n");
            out.write("      h2 /* replacing Header_second ? */    { color: #8e001d; font-size: 12px; font-weight: normal; text-align: left; margin-top: 0; margin-bottom: 0; height: 20px; vertical-align: middle; border-bottom: 2px dotted #b6bbc1 }\n      h3 /* replacing Pane Header ? */ { color: white; font-weight: bold; font-size: 11px; line-height: 20px; font-family: Verdana, Arial; background-color: #7f8ca9; margin-top: 0px; margin-bottom: 0px; padding: 0px 10px }\n      h5 { font-size: larger; font-weight: bold; margin-top: 0; margin-bottom: 0 }\n      h6 /* replacing header_group ? */   { font-weight: bold; margin-top: 0px; margin-bottom: 0px }\n      input  { font-size: 9.5px; font-family: Verdana, Arial; height: 18px }\n      button      { color: #485464; font-size: 10px; font-family: Verdana, Arial; font-weight: bold; background-repeat: repeat-x; cursor: pointer; height: 23px; vertical-align: middle; border-style: solid; border-width: 1px; border-color: #eceeef #485464 #485464 #eceeef }\n      body { font-family: Verdana, Arial; background-color: white; margin: 0; scrollbar-arrow-color: #485464; scrollbar-base-color: #A3A9B1; scrollbar-darkshadow-color: #A3A9B1; scrollbar-face-color: #C8CBD0; scrollbar-highlight-color: #ffffff; scrollbar-shadow-color: #ffffff; scrollbar-track-color: #DADDE0  ; word-break: keep-all }\n");
            // The onload script wraps focus() in try/catch so a page without form elements raises
            // no script error; here the first element is the submit input.
            out.write("      p { color: black; font-size: 10px; line-height: 14px; font-family: Verdana, Arial }\n      .sp_10px_row { HEIGHT: 10px}      .EndPage { BORDER-TOP: #95001d 1px solid; FONT-SIZE: 9px; COLOR: #485464; LINE-HEIGHT: 12px }\n    </style>\n  </head>\n  <body class = \"top\"  onload=\"javascript:try{document.forms[0].elements[0].focus();}catch(e){}\">\n    <form method=POST action=\"");
            // The form posts to "/" passed through encodeURL, so a session id can be added for
            // clients without cookies.
            out.print(response.encodeURL("/"));
            out.write("\" >\n      <table class=\"width_full\" border=\"0\" cellspacing=\"0\" cellpadding=\"0\">\n            <tr>\n      <td class=\"topmasthead\">\n                <table class=\"masthead\" border=\"0\" cellspacing=\"0\" cellpadding=\"0\">\n                  <tr>\n                    <td class=\"logo\" valign=\"top\"><img src=\"");
            out.print(urlPrefix);
            out.write("/standalone/hp_logo.gif\" alt=\"\" border=\"0\"><img src=\"");
            out.print(urlPrefix);
            out.write("/standalone/application_name.png\" alt=\"\" border=\"0\"/>\n                    <td class=\"app_picture\"><img src=\"");
            out.print(urlPrefix);
            out.write("/standalone/dot_trans.gif\" alt=\"\" height=\"25\" width=\"300\" border=\"0\"/>\n                    <td>\n                      <table class=\"width_full\" border=\"0\" cellspacing=\"0\" cellpadding=\"0\">\n                        <tr>\n                          <td class=\"align_left_links\" nowrap></td>\n                        </tr>\n                      </table>\n                    </td>\n                  </tr>\n                </table>\n              </td>\n      </tr>\n          </table>\n      <table width=\"100%\" border=\"0\" cellspacing=\"0\" cellpadding=\"0\" bgcolor=\"#ddddee\">\n        <tr>\n          <td class=\"PaneHeader\">");
            // The header text is the model's title, written as is.
            out.print(model.getTitle());
            out.write("</td>\n        </tr>\n        <tr>\n          <td>\n            <table class=\"TableBG\" width=\"100%\" border=\"0\" cellspacing=\"0\" cellpadding=\"4\" bgcolor=\"white\">\n              <tr align=\"left\" height=\"1\">\n                <th nowrap height=\"1\"></th>\n              </tr>\n            ");

    // Writes one table row per message in array order; an empty array leaves only the one-pixel
    // header row.
    for (int i=0; i < messages.length; i++) {

            out.write("\n              <tr align=\"left\" height=\"16\">\n                <td colspan=2>");
            // Each message is printed as given, in a cell spanning two columns.
            out.print(messages[i]);
            out.write("</td>\n              </tr>\n            ");
}

            out.write("\n            </table>\n            <br><br>\n            <input type='submit' value=\"");
            // The button label comes from the model and sits inside a double-quoted value
            // attribute.
            out.print(model.getMainMenuButtonLabel());
            out.write("\">\n          </td>\n        </tr>\n      </table>\n    </form>\n  </body>\n</html>\n");
        } catch (Throwable t) {
            // A SkipPageException ends the page silently. Other errors restore the original
            // writer, drop unsent buffered output when buffering is on, and go to
            // handlePageException.
            if (!(t instanceof SkipPageException)){
                out = _jspx_out;
                if (out != null && out.getBufferSize() != 0)
                    out.clearBuffer();
                if (_jspx_page_context != null)
                    _jspx_page_context.handlePageException(t);
            }
        } finally {
            // Always returns the page context to the factory, also after an exception, provided
            // the factory was obtained.
            if (_jspxFactory != null) _jspxFactory.releasePageContext(_jspx_page_context);
        }

    }
}
