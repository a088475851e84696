/*
 * Renders a user administration form as an HTML page from a UserAdminModel kept in the session,
 * plus optional String messages from the request. It writes a table with one row per user holding
 * a delete button, a role field, privilege checkboxes and a new/confirm password pair, then an
 * admin password field, submit buttons and inline JavaScript that checks the form in the browser.
 * The form posts to processUserAdmin; the script finds rows by matching field-name prefixes such
 * as userName_, delete_, newPassword_ and confirmPassword_. A single colspan value, computed once,
 * keeps every full-width header and separator row as wide as the user rows.
 */
package com.melsaro.diagnostics.common.modules.auth;

import com.melsaro.diagnostics.common.util.HtmlHelper;

import java.io.IOException;
import java.util.Iterator;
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
 * @noinspection deprecation
 */
public final class UserAdmin_jsp extends HttpJspBase
    implements JspSourceDependent {

  /**
   * Returned as-is by getDependants; nothing in this class assigns it.
   */
  private static List _jspx_dependants;

  public Object getDependants() {
    return _jspx_dependants;
  }

  /**
   * Converts the value with String.valueOf, so null becomes the text null, then replaces the five
   * HTML-special characters with entities and copies all others unchanged. Example: a<b"c becomes
   * a&lt;b&quot;c. Because both quote kinds are escaped, the result can go into attribute values
   * as well as cell text.
   */
  private static String escapeHtml(Object value) {
    String s = String.valueOf(value);
    // Initial capacity equals the input length; the buffer grows when entities make the output
    // longer.
    StringBuffer sb = new StringBuffer(s.length());
    for (int i = 0; i < s.length(); i++) {
      char c = s.charAt(i);
      switch (c) {
        case '&': sb.append("&amp;"); break;
        case '<': sb.append("&lt;"); break;
        case '>': sb.append("&gt;"); break;
        case '"': sb.append("&quot;"); break;
        case '\'': sb.append("&#39;"); break;
        default: sb.append(c);
      }
    }
    return sb.toString();
  }

  /**
   * Obtains a page context, writes the whole page through its buffered writer, routes any failure
   * to the page context's error handling and releases the context in every case.
   */
  public void _jspService(HttpServletRequest request, HttpServletResponse response)
        throws java.io.IOException, ServletException {

    JspFactory _jspxFactory = null;
    javax.servlet.jsp.PageContext pageContext = null;
    HttpSession session = null;
    ServletContext application = null;
    ServletConfig config = null;
    javax.servlet.jsp.JspWriter out = null;
    Object page = this;
    javax.servlet.jsp.JspWriter _jspx_out = null;
    PageContext _jspx_page_context = null;


    try {
      _jspxFactory = JspFactory.getDefaultFactory();
      // Set before the page context and its writer are obtained, since the response charset must
      // be fixed before a writer is created.
      response.setContentType("text/html;charset=UTF-8");
      // Arguments: no error page URL, a session is required, an 8192-character buffer and
      // autoflush enabled.
      pageContext = _jspxFactory.getPageContext(this, request, response,
      			null, true, 8192, true);
      _jspx_page_context = pageContext;
      application = pageContext.getServletContext();
      config = pageContext.getServletConfig();
      session = pageContext.getSession();
      out = pageContext.getOut();
      _jspx_out = out;

      out.write("\n\n\n\n  ");

    // The caller must store the model in the session under model before this page runs; messages
    // is an optional request attribute that must be a String[] if present.
    UserAdminModel model = (UserAdminModel) session.getAttribute("model");
    String[] messages = (String[]) request.getAttribute("messages");
    if (messages == null) {
      // An absent messages attribute becomes an empty array, so the message loop further down
      // writes no rows.
      messages = new String[0];
    }

    if (model == null) {
      // Thrown inside the try block, so it reaches the catch below, which clears buffered output
      // and hands it to handlePageException.
      throw new JspException("model reference in session is null!");
    }

    // The order of this list fixes the order of the privilege sub-headers and of the checkboxes in
    // every user row; each element is cast to String.
    List privileges = model.getPrivileges();

    // user name and the two password columns
    int colspan = 3 + privileges.size();

    // delete column
    if (model.isChangePrivileges()) {
      ++colspan;
    }

    // roles column
    if (!model.isSimplePermissionModel()) {
      // Example: two privileges with privilege changes allowed and a non-simple permission model
      // give 3 + 2 + 1 + 1 = 7 columns.
      ++colspan;
    }

    // Prepended to every static resource URL (stylesheets, images, the delete icon) so they
    // resolve under the same prefix as the request.
    String urlPrefix = HtmlHelper.getReverseProxyPrefix(request);

      out.write("\n<html>\n  <head>\n    <META http-equiv=\"Content-Type\" content=\"text/html;charset=UTF-8\">\n    <link rel=\"stylesheet\" href=\"");
      out.print( urlPrefix );
      out.write("/standalone/style.css\"/>\n  \t<link rel=\"stylesheet\" href=\"");
      out.print( urlPrefix );
      out.write("/standalone/masthead.css\"/>\n    <style>\n      .TableBG    { font-size: 10px; background-color: #eeeefc }\n      .TableSepRow { background-color: #fff; height: 1px }\n      button { color: #293f6f; font-weight: bold; font-size: 10px; font-family: Verdana, Arial; background-color: #d4d9e2; text-align: center; vertical-align: middle; border-width: 2px; border-color: #eee #54658c #54658c #eee; height: 22px; cursor: pointer  }\n      button.default  { width: 70px }\n      button.action  { font-size: 9px; line-height: 9px; vertical-align: baseline; border-width: 1px; height: 18px }\n      button.action.wide  { width: 150px }\n      tr { vertical-align:middle; }\n      td { color: black; font-size: 10px; vertical-align:middle; font-family: Verdana, Arial }\n      ul { color: black; font-size: 10px; font-family: Verdana, Arial }\n      a  { color: #669 }\n      ul { color: #000; font-size: 10px; font-family: Verdana, Arial; list-style-type: disc; margin-bottom: 0 }\n      li { position: relative; left: -23px }\n      h1 { color: black; font-size: 20px; font-family: Helvetica, Arial, SunSans-Regular, sans-serif; font-weight: normal; text-align: left; letter-spacing: 1px; height: 25px; vertical-align: middle; margin-top: 0px; margin-bottom: 0px; border-bottom: 1px solid #8e001d }\n");
      out.write("      h2 /* replacing Header_second ? */    { color: #8e001d; font-size: 12px; font-weight: normal; text-align: left; margin-top: 0; margin-bottom: 0; height: 20px; vertical-align: middle; border-bottom: 2px dotted #b6bbc1 }\n      h3 /* replacing Pane Header ? */ { color: white; font-weight: bold; font-size: 11px; line-height: 20px; font-family: Verdana, Arial; background-color: #7f8ca9; margin-top: 0px; margin-bottom: 0px; padding: 0px 10px }\n      h5 { font-size: larger; font-weight: bold; margin-top: 0; margin-bottom: 0 }\n      h6 /* replacing header_group ? */   { font-weight: bold; margin-top: 0px; margin-bottom: 0px }\n      input  { font-size: 9.5px; font-family: Verdana, Arial; height: 18px }\n      button      { color: #485464; font-size: 10px; font-family: Verdana, Arial; font-weight: bold; background-repeat: repeat-x; cursor: pointer; height: 23px; vertical-align: middle; border-style: solid; border-width: 1px; border-color: #eceeef #485464 #485464 #eceeef }\n      body { font-family: Verdana, Arial; background-color: white; margin: 0; scrollbar-arrow-color: #485464; scrollbar-base-color: #A3A9B1; scrollbar-darkshadow-color: #A3A9B1; scrollbar-face-color: #C8CBD0; scrollbar-highlight-color: #ffffff; scrollbar-shadow-color: #ffffff; scrollbar-track-color: #DADDE0  ; word-break: keep-all }\n");
      // On load the script focuses the element named save; the try/catch ignores a missing
      // element.
      out.write("      p { color: black; font-size: 10px; line-height: 14px; font-family: Verdana, Arial }\n      .sp_10px_row { HEIGHT: 10px}      .EndPage { BORDER-TOP: #95001d 1px solid; FONT-SIZE: 9px; COLOR: #485464; LINE-HEIGHT: 12px }\n    </style>\n  </head>\n<body class = \"top\"  onload=\"javascript:try{document.forms[0]['");
      out.print( "save" );
      out.write("'].focus();}catch(e){}\">\n  <form method=POST action=\"");
      // The relative action goes through encodeURL so the session id can be appended when cookies
      // are not used.
      out.print( response.encodeURL("processUserAdmin") );
      // Left empty here; createNewUser fills it with the prompted name before the createUser
      // submission.
      out.write("\" >\n    <input type=\"hidden\" name=\"");
      out.print( "newUserName" );
      out.write("\">\n    <table class=\"width_full\" border=\"0\" cellspacing=\"0\" cellpadding=\"0\">\n          <tr>\n    <td class=\"topmasthead\">\n              <table class=\"masthead\" border=\"0\" cellspacing=\"0\" cellpadding=\"0\">\n                <tr>\n                  <td class=\"logo\" valign=\"top\"><img src=\"");
      out.print( urlPrefix );
      out.write("/standalone/hp_logo.gif\" alt=\"\" border=\"0\"><img src=\"");
      out.print( urlPrefix );
      out.write("/standalone/application_name.png\" alt=\"\" border=\"0\"/>\n                  <td class=\"app_picture\"><img src=\"");
      out.print( urlPrefix );
      out.write("/standalone/dot_trans.gif\" alt=\"\" height=\"25\" width=\"300\" border=\"0\"/>\n                  <td>\n                    <table class=\"width_full\" border=\"0\" cellspacing=\"0\" cellpadding=\"0\">\n                      <tr>\n                        <td class=\"align_left_links\" nowrap></td>\n                      </tr>\n                    </table>\n                  </td>\n                </tr>\n              </table>\n            </td>\n    </tr>\n        </table>\n    <table width=\"100%\" border=\"0\" cellspacing=\"0\" cellpadding=\"0\" bgcolor=\"#ddddee\">\n      <tr>\n        <td class=\"PaneHeader\">");
      out.print( model.getTitle() );
      out.write("</td>\n      </tr>\n      <tr>\n        <td>\n          <table class=\"TableBG\" width=\"100%\" border=\"0\" cellspacing=\"0\" cellpadding=\"4\" bgcolor=\"white\">\n            <tr align=\"left\" height=\"1\">\n              <th colspan=\"");
      out.print( colspan );
      out.write("\" nowrap height=\"1\"></th>\n            </tr>\n            <tr align=\"left\" height=\"32\">\n              ");
// The header is two rows deep: delete, user name and roles headers use rowspan 3 to cover the
// group header row, the separator row and the sub-header row, while privileges and password get
// group headers spanning their sub-columns. Header order must match the cell order in each user
// row: delete, user name, roles, privileges, new password, confirm password.
if (model.isChangePrivileges()) { 
      out.write("\n              <th rowspan=\"3\" nowrap height=\"32\">");
      out.print( model.getDeleteHeaderLabel() );
      out.write("</th>\n              ");
 } 
      out.write("\n              <th rowspan=\"3\" nowrap height=\"32\">");
      out.print( model.getUserNameHeaderLabel() );
      out.write("</th>\n\n            ");
 if (!model.isSimplePermissionModel()) { 
      out.write("\n                <th rowspan=\"3\" nowrap height=\"32\">");
      out.print( model.getRolesHeaderLabel() );
      out.write("</th>\n              ");
 } 
      out.write("\n\n              ");
// Skipped when there are no privileges, so no group header with colspan 0 is written.
if (!privileges.isEmpty()) { 
      out.write("\n                <th colspan=\"");
      out.print( privileges.size() );
      out.write("\" nowrap height=\"16\" align=\"center\">");
      out.print( model.getPrivilegesHeaderLabel() );
      out.write("</th>\n              ");
 } 
      out.write("\n              <th colspan=\"2\" nowrap height=\"16\" align=\"center\">");
      out.print( model.getPasswordHeaderLabel() );
      out.write("</th>\n            </tr>\n            <tr>\n              <td colspan=\"");
      out.print( colspan );
      out.write("\" class=\"TableSepRow\" nowrap></td>\n            </tr>\n            <tr>\n              ");
 for (int i = 0; i < privileges.size(); i++) { 
      out.write("\n              <th nowrap height=\"16\" align=\"center\">");
      // One sub-header per privilege, labelled by the model's localized text for the privilege
      // string.
      out.print( model.getLocalizedPrivilege((String) privileges.get(i)) );
      out.write("</th>\n              ");
 } 
      out.write("\n              <th nowrap height=\"16\" align=\"center\">");
      out.print( model.getNewPasswordHeaderLabel() );
      out.write("\n              <th nowrap height=\"16\" align=\"center\">");
      out.print( model.getConfirmPasswordHeaderLabel() );
      out.write("\n            </tr>\n            <tr>\n              <td colspan=\"");
      out.print( colspan );
      out.write("\" class=\"TableSepRow\" nowrap></td>\n            </tr>\n              ");

                // One table row per user, in the iteration order of getUserNames.
                for (Iterator iter = model.getUserNames().iterator(); iter.hasNext();) {
                  String userName = (String) iter.next();
                  // A fixed reserved user name: it gets no delete button and its privilege
                  // checkboxes are always disabled.
                  boolean specialUser = "mercury".equals(userName);
                  // The signed-in user also gets no delete button but keeps editable privileges;
                  // getCurrentUserName must not return null, or equals throws
                  // NullPointerException.
                  boolean currentUser = model.getCurrentUserName().equals(userName);

                  // Checkboxes are disabled when privileges cannot be changed or the user is the
                  // reserved one; browsers do not submit disabled inputs.
                  String disabled = model.isChangePrivileges() && !specialUser ? "" : "disabled";
      out.write("\n            <tr>\n              <input type=\"hidden\" name=\"");
      // The value is the user's isNew flag as true or false; the script's getUserNameMap and
      // confirmDelete find these hidden fields by the userName_ name prefix.
      out.print( escapeHtml(model.getUserNameParam(userName)) );
      out.write("\"\n                     value=\"");
      out.print( model.isNew(userName) );
      out.write("\">\n              ");

                  // The delete cell is written only when the delete column exists, keeping the
                  // cell count equal to colspan; the reserved and current users get an empty cell
                  // instead of a button.
                  if (model.isChangePrivileges()) {
                    if (specialUser || currentUser) {
      out.write("\n              <td>&nbsp;</td>\n              ");

                    } else {
      // An image input submits its name when clicked; confirmDelete returning false cancels the
      // submission.
      out.write("\n              <td height=\"16\" align=\"left\"><input type=\"image\" src=\"");
      out.print(urlPrefix);
      out.write("/standalone/delete2.png\" name=\"");
      out.print( escapeHtml(model.getDeleteUserParam(userName)) );
      out.write("\"\n                  onClick=\"return confirmDelete(this)\" title=\"");
      out.print( escapeHtml(model.getDeleteUserToolTip(userName)) );
      out.write("\">\n              </td>\n              ");

                      } 
                  } 
      out.write("\n              <td height=\"16\" align=\"left\">");
      out.print( escapeHtml(userName) );
      out.write("</td>\n\n              ");
 // The roles cell exists only in the non-simple model: an editable text field when privileges can
 // change, otherwise read-only text.
 if (!model.isSimplePermissionModel()) { 
      out.write("\n                ");
 if (model.isChangePrivileges()) { 
      out.write("\n                  <td height=\"16\" align=\"left\"><input type=\"text\" name=\"");
      out.print( escapeHtml(model.getRoleParam(userName)) );
      out.write("\"\n                    value=\"");
      out.print( escapeHtml(model.getRoleString(userName)) );
      out.write("\" onKeyDown=\"submitOnEnter()\" title=\"");
      out.print( model.getRolesTooltip() );
      out.write("\" ></td>\n                ");
 } else { 
      out.write("\n                  <td height=\"16\" align=\"left\">");
      out.print( escapeHtml(model.getRoleString(userName)) );
      out.write("</td>\n                ");
 } 
      out.write("\n              ");
 } 
      out.write("\n\n              ");

                  // Each checkbox is named after the privilege and carries the user name as value,
                  // so a submission lists, per privilege name, the users whose boxes are checked.
                  for (int privilegeIndex = 0; privilegeIndex < privileges.size(); privilegeIndex++) {
                    String privilege = (String) privileges.get(privilegeIndex);
                    String privilegeSet = model.userHasPrivilege(userName, privilege) ? "checked" : "";
      out.write("\n              <td height=\"16\" align=\"center\"><input type=\"checkbox\" ");
      out.print( privilegeSet );
      out.write(' ');
      out.print( disabled );
      out.write(" name=\"");
      out.print( privilege );
      out.write("\" value=\"");
      out.print( escapeHtml(userName) );
      out.write("\" ></td>\n              ");
 } 
      // Both password fields are prefilled from the model's stored new and confirm values for this
      // user.
      out.write("\n              <td height=\"16\" align=\"center\"><input type=\"password\" name=\"");
      out.print( escapeHtml(model.getNewPasswordParam(userName)) );
      out.write("\"\n                  value=\"");
      out.print( escapeHtml(model.getNewPassword(userName)) );
      out.write("\" onKeyDown=\"submitOnEnter()\">\n              </td>\n              <td height=\"16\" align=\"center\"><input type=\"password\" name=\"");
      out.print( escapeHtml(model.getConfirmPasswordParam(userName)) );
      out.write("\"\n                  value=\"");
      out.print( escapeHtml(model.getConfirmPassword(userName)) );
      out.write("\" onKeyDown=\"submitOnEnter()\">\n              </td>\n            </tr>\n            ");

                // The separator row is written only between users, not after the last one.
                if (iter.hasNext()) {
            
      out.write("\n            <tr>\n              <td colspan=\"");
      out.print( colspan );
      out.write("\" class=\"TableSepRow\" nowrap></td>\n            </tr>\n            ");

                }
                } 
            
      // The admin password field named password is what verifyPassword checks before a save or
      // deletion of an existing user.
      out.write("\n          </table>\n          <br>\n          <table width=\"100%\">\n            <tr height=\"16\">\n              <td align=\"right\">");
      out.print( model.getPasswordLabel() );
      out.write("</td>\n              <td align=\"left\"><input type=\"password\" name=\"");
      out.print( "password" );
      out.write("\" onKeyDown=\"submitOnEnter()\"></td>\n            </tr>\n            ");
 // Each message is escaped and shown in its own centered row.
 for (int i = 0; i < messages.length; ++i) { 
      out.write("\n            <tr height=\"16\">\n                <td colspan=2 align=\"center\" style=\"color: #8e001d; font-style: italic\">");
      out.print( escapeHtml(messages[i]) );
      out.write("</td>\n            </tr>\n            ");
} 
      // Save runs verifyForm first; createUser is offered only when privileges can change; cancel
      // submits without any client check.
      out.write("\n          </table>\n          <br>\n          <input type=\"submit\" name=\"");
      out.print( "save" );
      out.write("\" value=\"");
      out.print( model.getSaveButtonLabel() );
      out.write("\" onClick=\"return verifyForm()\">\n          ");
 if (model.isChangePrivileges()) { 
      out.write("\n          <input type=\"submit\" name=\"");
      out.print( "createUser" );
      out.write("\" value=\"");
      out.print( model.getCreateUserButtonLabel() );
      out.write("\" onClick=\"return createNewUser()\">\n          ");
 } 
      out.write("\n          <input type=\"submit\" name=\"");
      out.print( "cancel" );
      out.write("\" value=\"");
      out.print( model.getCancelButtonLabel() );
      out.write("\">\n        </td>\n      </tr>\n    </table>\n  </form>\n</body>\n</html>\n\n<script language=\"JavaScript\">\n<!--\n\n");
      out.write("\nfunction confirmDelete(e)\n{\n\n");
      // confirmDelete takes the user name from the clicked button's name after the delete_ prefix;
      // a button name without that prefix cancels the click.
      out.write("\n  var deleteUserExp = /");
      out.print( "delete_" );
      out.write("(.*)/;\n  var result = e.name.match(deleteUserExp);\n\n");
      out.write("\n  if (result == null) {\n    return false;\n  }\n\n  var userToDelete = result[1];\n\n");
      out.write('\n');
      out.write("\n  var userElementName = \"");
      out.print( "userName_" );
      // A new user (hidden field true) can be deleted without the admin password; otherwise
      // verifyPassword must pass. The confirmation text is the model's start text, the user name
      // and the model's end text.
      out.write("\" + userToDelete;\n  var isNewUser = document.forms[0][userElementName].value;\n\n  if (isNewUser == \"true\" || verifyPassword()) {\n    return confirm(\"");
      out.print( model.getDeleteConfirmationMessageStart() );
      out.write("\" + userToDelete + \"");
      out.print( model.getDeleteConfirmationMessageEnd() );
      out.write("\");\n  }\n\n  return false;\n}\n\n");
      out.write("\nfunction verifyForm() {\n");
      // verifyForm checks the admin password first, then builds a map keyed by user name from the
      // userName_ fields and fills in each user's two password values.
      out.write("\n  if (!verifyPassword()) {\n    return false;\n  }\n\n");
      out.write("\n  var userNameMap = getUserNameMap();\n\n");
      out.write("\n  var newPwdExp = /");
      out.print( "newPassword_" );
      out.write("(.*)/;\n  var confirmPwdExp = /");
      out.print( "confirmPassword_" );
      out.write("(.*)/;\n\n");
      out.write("\n  var f = document.forms[0];\n  for (var i = 0; i < f.length; i++) {\n    var e = f.elements[i];\n    var newPwdResult = e.name.match(newPwdExp);\n\n    if (newPwdResult != null) {\n");
      // The lookup by the name suffix assumes every newPassword_ and confirmPassword_ field has a
      // matching userName_ field.
      out.write("\n      userNameMap[newPwdResult[1]].newPassword = e.value;\n    }\n\n    var confirmPwdResult = e.name.match(confirmPwdExp);\n    if (confirmPwdResult != null) {\n");
      out.write("\n      userNameMap[confirmPwdResult[1]].confirmPassword = e.value;\n    }\n  }\n\n");
      // Collects new users whose new password is empty; for alice and bob the list reads alice,
      // bob.
      out.write("\n  var newUserError = false;\n  var erroredNewUsers = \"\";\n  for (userName in userNameMap) {\n    var o = userNameMap[userName];\n\n    if (o.isNew == \"true\" && o.newPassword == \"\") {\n      if (newUserError) {\n        erroredNewUsers += \", \";\n      }\n\n      erroredNewUsers += userName;\n      newUserError = true;\n    }\n  }\n\n");
      // A row is checked only when at least one of its password fields is filled, and fails when
      // the two differ; both empty means no change and passes.
      out.write("\n  var passwordConfirmationError = false;\n  var erroredConfirmationUsers = \"\";\n  for (userName in userNameMap) {\n    var o = userNameMap[userName];\n\n    if (o.newPassword != \"\" || o.confirmPassword != \"\") {\n      if (o.newPassword != o.confirmPassword) {\n        if (passwordConfirmationError) {\n          erroredConfirmationUsers += \", \";\n        }\n\n        erroredConfirmationUsers += userName;\n        passwordConfirmationError = true;\n      }\n    }\n  }\n\n  if (newUserError || passwordConfirmationError) {\n\n    var message = \"\";\n    if (newUserError) {\n      message = message + \"");
      out.print( model.getNewUserMissingPasswordErrorMessageStart() );
      out.write("\" + erroredNewUsers + \"");
      out.print( model.getNewUserMissingPasswordErrorMessageEnd() );
      out.write("\" + \"\\n\";\n    }\n    if (passwordConfirmationError) {\n      message = message + \"");
      out.print( model.getPasswordConfirmationErrorMessageStart() );
      out.write("\" + erroredConfirmationUsers + \"");
      out.print( model.getPasswordConfirmationErrorMessageEnd() );
      out.write("\"\n    }\n\n");
      out.write("\n    alert(message);\n    return false;\n  }\n\n  return true;\n}\n\n\n");
      // createNewUser returns false when the prompt is cancelled or left empty, then rejects
      // invalid or already listed names, and otherwise stores the name in the hidden newUserName
      // field and lets the submission proceed.
      out.write("\nfunction createNewUser() {\n  newUserName = prompt(\"");
      out.print(model.getCreateUserPrompt());
      out.write("\", \"\");\n\n  if (newUserName == null || newUserName == \"\") {\n    return false;\n  }\n\n  ");
      out.write('\n');
      out.write(' ');
      out.write(' ');
      out.write("\n  if (!isValidUserName(newUserName)) {\n    alert(\"");
      out.print( model.getUserNameInvalidMessage() );
      out.write("\");\n    return false;\n  }\n\n  var userNameMap = getUserNameMap();\n  if (userNameMap[newUserName] != null) {\n    alert(\"");
      out.print( model.getCreateUserNameTakenMessageStart() );
      out.write("\" + newUserName + \"");
      out.print( model.getCreateUserNameTakenMessageEnd() );
      out.write("\");\n    return false;\n  }\n\n  document.forms[0][\"");
      out.print( "newUserName" );
      out.write("\"].value = newUserName;\n\n  return true;\n}\n\n\n\n");
      out.write("\nfunction isValidUserName(userName) {\n\n  for (var i = 0; i < userName.length; i++) {\n    var ch = userName.charAt(i);\n\n    ");
      // Only ASCII letters, digits, underscore, at sign, hyphen and period are allowed: j.doe@x
      // passes, while j doe fails on the space.
      out.write("\n    if (!((ch >= 'a' && ch <= 'z') ||\n        (ch >= 'A' && ch <= 'Z') ||\n        (ch >= '0' && ch <= '9') ||\n        (ch == '_') || \n        (ch == '@') ||\n        (ch == '-') || \n        (ch == '.'))) {\n      return false;\n    }\n  }\n\n  return true;\n}\n\n\n\n");
      out.write('\n');
      out.write('\n');
      // Builds an object keyed by the text after userName_ in each hidden field name, each entry
      // holding that field's isNew string.
      out.write("\nfunction getUserNameMap() {\n  var f = document.forms[0];\n  var userNameMap = new Object();\n\n  var userNameExp = /");
      out.print( "userName_" );
      out.write("(.*)/;\n  for (var i = 0; i < f.length; i++) {\n    var elem = f.elements[i];\n    var userNameResult = elem.name.match(userNameExp);\n    if (userNameResult != null) {\n      var o = new Object();\n      o.isNew = elem.value;\n      userNameMap[userNameResult[1]] = o;\n    }\n  }\n\n  return userNameMap;\n}\n\n");
      out.write('\n');
      out.write("\nfunction verifyPassword() {\n  var password = document.forms[0][\"");
      out.print( "password" );
      out.write("\"].value;\n  if (password == null || password == \"\") {\n    alert(\"");
      out.print( model.getMissingPasswordMessage() );
      out.write("\");\n    return false;\n  }\n  else {\n    return true;\n  }\n}\n\n");
      // When key code 13 (Enter) is pressed in a field, focus moves to the save button.
      out.write("\nfunction submitOnEnter() {\n  if(event.keyCode==13) {\n    var saveButton = document.forms[0].elements['");
      out.print( "save" );
      out.write("'];\n    saveButton.focus();\n  }\n}\n-->\n</script>\n\n\n");
    } catch (Throwable t) {
      // SkipPageException is ignored; any other failure clears buffered output, if any, and is
      // handed to handlePageException.
      if (!(t instanceof SkipPageException)){
        out = _jspx_out;
        if (out != null && out.getBufferSize() != 0)
          out.clearBuffer();
        if (_jspx_page_context != null) _jspx_page_context.handlePageException(t);
      }
    } finally {
      // The page context is released whether rendering succeeded or failed.
      if (_jspxFactory != null) _jspxFactory.releasePageContext(_jspx_page_context);
    }
  }
}
