package com.melsaro.diagnostics.common.util;

import java.text.MessageFormat;
import java.util.Locale;

import javax.servlet.http.HttpServletRequest;

/**
 * Provides methods for transforming text into HTML.
 *
 */
public class HtmlHelper {

	/**
	 * Every constant is assigned in the static block below; START_HTML, then optionally
	 * ANTI_CLICK_JACKING, then START_HTML_2 form the head and masthead in that order.
	 */
	private static final String END_HTML;
	private static final String START_HTML;
	private static final String ANTI_CLICK_JACKING;
	private static final String START_HTML_2;

	private static final String START_TEXT_TABLE;

	private static final String START_TABLE_PANE;
	private static final String START_TABLE;


	private static final String START_TABLE_HEADER_ROW;

	private static final String START_TABLE_HEADER_ROW_GAP;


	private static final String START_TABLE_ROW_GAP;

	private static final String START_TABLE_ROW;

	private static final String START_TABLE_ROW_PLAIN;

	private static final String END_ROW;

	private static final String START_TABLE_HEADER;

	private static final String START_TABLE_HEADER_GAP;

	private static final String END_TABLE_HEADER;

	private static final String END_TABLE;

	private static final String START_TABLE_DATA_BEGIN;
	
	private static final String START_TABLE_DATA_END;

	private static final String START_TABLE_DATA_GAP;

	private static final String START_TABLE_DATA_PANE;

	private static final String START_TABLE_DATA_PLAIN;

	private static final String END_TABLE_DATA;

	static {
		START_HTML = "<html>\n  <head>\n";

		// Hides the body until the script confirms the page is the top window; if framed, it
		// navigates the top window to this page instead.
		ANTI_CLICK_JACKING = "\t<style id=\"antiClickjack\">body{display:none !important;}</style>"
		+ "\t<script type=\"text/javascript\">\n"
		+ "\t\tif (self === top) {\n"
		+ "\t\t\tvar antiClickjack = document.getElementById(\"antiClickjack\");\n"
		+ "\t\t\tantiClickjack.parentNode.removeChild(antiClickjack);\n"
		+ "\t\t} else {\n"
		+ "\t\t\ttop.location = self.location;\n"
		+ "\t\t}\n"
		+ "\t</script>";

		START_HTML_2 =
			"    <meta http-equiv=\"content-type\" content=\"text/html; charset=UTF-8\">\n" +
			"    <link rel=\"stylesheet\" href=\"/standalone/masthead.css\">\n" +
			"    <link rel=\"stylesheet\" href=\"/standalone/helper.css\">\n" +
			"  </head>\n" +
			"<body class=\"top\" onload=\"javascript:try{document.forms[0].elements[0].focus();}catch(e){}\">\n" +
			"<table class=\"masthead\" class=\"width_full\" border=\"0\" cellspacing=\"0\" cellpadding=\"0\">\n" +
			"  <tr>\n" +
			"    <td class=\"topmasthead\">\n" +
			"      <table class=\"masthead\" border=\"0\" cellspacing=\"0\" cellpadding=\"0\">\n" +
			"        <tr>\n" +
			"          <td class=\"logo\" valign=\"top\"><img src=\"/standalone/hp_logo.gif\" alt=\"\" border=\"0\"><img src=\"/standalone/application_name.png\" alt=\"\" border=\"0\"></td>\n" +
			"          <td class=\"app_picture\"><img src=\"/standalone/dot_trans.gif\" alt=\"\" height=\"25\" width=\"300\" border=\"0\"></td>\n" +
			"          <td>\n" +
			"            <table class=\"width_full\" border=\"0\" cellspacing=\"0\" cellpadding=\"0\">\n" +
			"              <tr>\n" +
			"                <td class=\"align_left_links\" nowrap></td>\n" +
			"              </tr>\n" +
			"            </table>\n" +
			"          </td>\n" +
			"        </tr>\n" +
			"      </table>\n" +
			"    </td>\n" +
			"  </tr>\n" +
			"</table>\n";



		// Passed through MessageFormat with the name plate as {0}, so any literal single quote or
		// brace added here would be treated as format syntax.
		END_HTML =
			"    <TABLE cellSpacing=0 cellPadding=0 width=\"100%\">\n" +
			"      <TBODY>\n" +
			"        <TR>\n" +
			"          <TD class=sp_10px_row></TD>\n" +
			"          <TD class=sp_10px_row align=right></TD></TR>\n" +
			"        <TR>\n" +
			"          <TD class=EndPage align=left>\n" +
			"            {0}\n" +
			"          </TD>\n" +
			"        </TR>\n" +
			"      </TBODY>\n" +
			"    </TABLE>\n" +
			"  </BODY>\n" +
			"</HTML>";

		START_TABLE =
			"<table class=\"TableBG\" width=\"100%\" border=\"0\" cellspacing=\"0\" " +
			"cellpadding=\"4\" bgcolor=\"white\">\n";

		START_TABLE_PANE =
			"<table width=\"100%\" border=\"0\" cellspacing=\"0\" " +
			"cellpadding=\"0\" bgcolor=\"#ddddee\">\n";

		START_TEXT_TABLE =
			"<table class=\"text\" width=\"100%\" border=\"0\" cellspacing=\"0\" " +
			"cellpadding=\"0\">\n";

		END_TABLE = "</table>\n\n";

		START_TABLE_HEADER_ROW = "<tr align=\"left\" height=\"16\">\n";

		START_TABLE_HEADER_ROW_GAP =
			"<tr align=\"left\" height=\"1\">\n";

		START_TABLE_ROW_GAP = "<tr>\n";

		START_TABLE_ROW = "<tr height=\"16\">\n";

		START_TABLE_ROW_PLAIN = "<tr>\n";

		END_ROW = "</tr>\n";

		START_TABLE_HEADER_GAP = "<th nowrap height=\"1\">\n";

		START_TABLE_HEADER = "<th nowrap height=\"16\">\n";

		END_TABLE_HEADER = "</th>\n";

		START_TABLE_DATA_GAP = "<td class=\"TableSepRow\" nowrap>\n";

		START_TABLE_DATA_BEGIN = "<td height=\"16\" ";
		START_TABLE_DATA_END = ">\n";

		START_TABLE_DATA_PANE = "<td class=\"PaneHeader\">\n";

		START_TABLE_DATA_PLAIN = "<td>\n";

		END_TABLE_DATA = "</td>\n";
	}



	/**
	 * Shared by all callers; while null, every name plate is the empty string.
	 */
	private static ComponentInfo componentInfo = null;

	/**
	 *  Sets the name plate information.
	 */
	public static void setComponentInfo(ComponentInfo componentInfo) {
		HtmlHelper.componentInfo = componentInfo;
	}

	/**
	 *  Retrieves the localized name plate.
	 */
	public static String getNamePlate() {
		return getNamePlate(Locale.getDefault());
	}

	/**
	 *  Retrieves the localized name plate.
	 */
	public static String getNamePlate(Locale locale) {
		if(null != componentInfo) {
			return componentInfo.getText(locale);
		} else {
			return "";
		}
	}

	/**
	 *  Returns the localized end of an HTML page.
	 */
	public static String endHtml() {
		return endHtml(Locale.getDefault());
	}

	/**
	 *  Returns the localized end of an HTML page.
	 */
	public static String endHtml(Locale locale) {
		// The name plate text is inserted as is, with no HTML encoding.
		return MessageFormat.format(END_HTML, getNamePlate(locale));
	}	
	
	/**
	 *   Returns the end of an HTML page without the name plate.
	 */
	public static String endHtmlNoDetails() {
		return MessageFormat.format(END_HTML, "");
	}

	/**
	 *  Returns the start of an HTML page.
	 */
	@Deprecated
	public static String startHtml() {
		return START_HTML + START_HTML_2;
	}

	/**
	 * Returns the start of an HTML page.
	 * @param title Title of page.
	 */
	@Deprecated
	public static String startHtml( String title ) {
		// The title is inserted without encoding; pass it through encode() first if it may hold
		// markup characters.
		return START_HTML + "<title>" + title + "</title>\n" + START_HTML_2;
	}

	/**
	 * Returns the start of an HTML page with resource paths relative to the request.
	 * @param request The Servlet request.
	 */
	public static String startHtml( HttpServletRequest request, boolean addAntiClickJackingCode ) {
		return startHtmlForReverseProxy(request.getRequestURI(), addAntiClickJackingCode);
	}

	/**
	 * Returns the start of an HTML page with resource paths relative to the request.
	 * @param request The Servlet request.
	 */
	public static String startHtml( HttpServletRequest request ) {
		return startHtmlForReverseProxy(request.getRequestURI());
	}

	/**
	 * Returns the start of an HTML page with resource paths relative to the request.
	 * @param title Title of page.
	 * @param request The Servlet request.
	 */
	public static String startHtml( String title, HttpServletRequest request ) {
		return startHtmlForReverseProxy(title, request.getRequestURI());
	}

	public static String getReverseProxyPrefix( HttpServletRequest request ) {
		return getReverseProxyPrefix(request.getRequestURI());
	}

	/**
	 * Adds a title to the table pane.
	 * @param header The title.
	 */
	public static String startTablePane( String header ) {
		// Leaves an outer row and cell open; endTablePane() closes the inner table and this outer
		// table in turn.
		StringBuilder html = new StringBuilder( START_TABLE_PANE );
		html.append( START_TABLE_ROW_PLAIN );
		html.append( START_TABLE_DATA_PANE );
		html.append( header );
		html.append( END_TABLE_DATA );
		html.append( START_TABLE_ROW_PLAIN );
		html.append( START_TABLE_DATA_PLAIN );
		return html.toString();
	}

	/**
	 * Adds a title to the table pane, and the headers for a table.
	 * @param header The title.
	 * @param columnHeaders The table headers.
	 */
	public static String startTablePane( String header, String[] columnHeaders ) {
		// The inner table opens inside the cell left open by startTablePane(header).
		StringBuilder html = new StringBuilder( startTablePane( header ) );
		html.append( startTable( columnHeaders ) );
		return html.toString();
	}

	/**
	 * Adds a specific number of columns on the table.
	 * @param columnHeaders The table headers.
	 */
	public static String startTable( String[] columnHeaders ) {
		StringBuilder html = new StringBuilder( START_TABLE );
		// A one-pixel-high header row with one empty cell per column comes before the real header
		// row.
		html.append( START_TABLE_HEADER_ROW_GAP );
		int numColumns = columnHeaders.length;
		for( int col = 0; col < numColumns; col++ ) {
			html.append( START_TABLE_HEADER_GAP );
			html.append( END_TABLE_HEADER );
		}
		html.append( END_ROW );
		html.append( START_TABLE_HEADER_ROW );
		for( int col = 0; col < numColumns; col++ ) {
			html.append( START_TABLE_HEADER );
			html.append( columnHeaders[col] );
			html.append( END_TABLE_HEADER );
		}
		html.append( END_ROW );
		return html.toString();
	}

	/**
	 * Transforms text into HTML for a table.
	 */
	public static String startTable() {
		return START_TABLE;
	}

	/**
	 *  Transforms text into a row for a HTML table.
	 */
	public static String addRow(Object[] rowData) {
		return addRow(rowData, null, null, null);
	}

	/**
	 *  Transforms text into a row for a HTML table.
	 */
	public static String addRow(Object[] rowData, boolean useGapRow) {
		return addRow(rowData, null, null, null, useGapRow);
	}

	/**
	 *  Transforms text into a row for a HTML table.
	 */
	public static String addRow(Object[] rowData, String[] widths,
		String[] alignments, boolean[] nowraps)
	{
		return addRow(rowData, widths, alignments, nowraps, true);
	}

	/**
	 *  Transforms text into a row for a HTML table.
	 */
	public static String addRow(Object[] rowData, String[] widths,
		String[] alignments, boolean[] nowraps, boolean useGapRow)
	{
		// Each call emits two rows: a separator row (empty unless useGapRow) followed by the data
		// row.
		StringBuilder html = new StringBuilder(START_TABLE_ROW_GAP);
		// widths, alignments and nowraps, when not null, must have at least rowData.length entries
		// or indexing fails.
		int numColumns = rowData.length;
		if(useGapRow) {
			for(int col = 0; col < numColumns; col++) {
				html.append(START_TABLE_DATA_GAP);
				html.append(END_TABLE_DATA);
			}
		}
		html.append(END_ROW);
		html.append(START_TABLE_ROW);
		for(int col = 0; col < numColumns; col++) {
			String startTableData = START_TABLE_DATA_BEGIN;
			if(null != widths) {
				startTableData = startTableData +  " width=\"" + widths[col] + "\"";
			}
			if(null != alignments) {
				startTableData = startTableData +  " align=\"" + alignments[col] + "\"";
			}
			if(null != nowraps && nowraps[col] ) {
				startTableData = startTableData + " nowrap";
			}
			startTableData = startTableData + START_TABLE_DATA_END;
			html.append( startTableData );
			// Values are appended through toString() without encoding; a null element prints as
			// "null".
			html.append( rowData[col] );
			html.append( END_TABLE_DATA );
		}
		html.append(END_ROW);
		return html.toString();
	}

	/**
	 * Ends the transformation of text into HTML for a table.
	 */
	public static String endTable() {
		return END_TABLE;
	}

	/**
	 * Ends the transformation of text into HTML for a table pane.
	 */
	public static String endTablePane() {
		// Two END_TABLEs close both tables opened by startTablePane(header, columnHeaders); the
		// row and cell tags of the outer pane are left unclosed.
		StringBuilder html = new StringBuilder();
		html.append( endTable() );
		html.append( endTable() );
		return html.toString();
	}

	private HtmlHelper() {}

	// Returns the given text in HTML 'encoded' format.
	// replaces ampersands and angle brackets.
	public static String encode(String text) {
		String result;
		result = text;
		// The ampersand must be replaced first, otherwise the entities made for the angle brackets
		// would be escaped again.
		result = result.replaceAll("&", "&amp;");
		result = result.replaceAll("<", "&lt;");
		result = result.replaceAll(">", "&gt;");
		return result;
	}

	private static String startHtmlForReverseProxy( String requestURI, boolean addAntiClickJackingCode ) {
		if(addAntiClickJackingCode) {
			// Every "/standalone" path in the head is rewritten relative to the request, so pages
			// still find their resources when served under a different root.
			return START_HTML + ANTI_CLICK_JACKING + START_HTML_2.replace( "/standalone", convertURIForReverseProxy( "/standalone", requestURI ) );
		}
		return START_HTML + START_HTML_2.replace( "/standalone", convertURIForReverseProxy( "/standalone", requestURI ) );
	}
	
	private static String startHtmlForReverseProxy( String requestURI ) {
		return startHtmlForReverseProxy(requestURI, false);
	}

	private static String startHtmlForReverseProxy( String title, String requestURI ) {
		return START_HTML + "<title>" + title + "</title>\n" + START_HTML_2.replace( "/standalone", convertURIForReverseProxy( "/standalone", requestURI ) );
	}

	private static String convertURIForReverseProxy( String absoluteURI, String requestURI ) {
		StringBuilder sb = new StringBuilder();
		sb.append( getReverseProxyPrefix( requestURI ) );
		sb.append( absoluteURI );
		return sb.toString();
	}

	// Builds a relative "../.." prefix leading from the request's directory back to the root.
	private static String getReverseProxyPrefix( String requestURI ) {
		// Example: "/a/b/page" splits into ["", "a", "b", "page"], giving 3, then 2 after the
		// decrement for no trailing slash, so the prefix is "../..".
		int level = (requestURI.split("/").length - 1);

		// A path without a trailing slash ends in a file name, which is not a directory level to
		// climb.
		if ( !requestURI.endsWith( "/" ) ) {
			level--;
		}

		StringBuilder sb = new StringBuilder();
		for ( int i=0; i < level; i++ ) {
			if ( i > 0 ) {
				sb.append( "/" );
			}
			sb.append( ".." );
		}

		return sb.toString();
	}

}
