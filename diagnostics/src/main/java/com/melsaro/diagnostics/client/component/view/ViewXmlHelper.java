/*
 * Builds one tab-indented, self-closing View element whose name attribute holds the given view
 * name, escaping markup characters so the value cannot end its double-quoted attribute early.
 */
package com.melsaro.diagnostics.client.component.view;

public class ViewXmlHelper {

  public static String toXML(String viewName) {
    StringBuffer xml = new StringBuffer();
    xml.append("\t<");
    xml.append("View");
    xml.append(" ");
    xml.append("name");
    xml.append("=\"");
    appendEscaped(xml, viewName);
    xml.append("\"/>\n");

    return xml.toString();
  }

  // escapes characters that would break the attribute value
  private static void appendEscaped(StringBuffer xml, String value) {
    if (null == value) {
      xml.append(value);
      return;
    }
    for (int i = 0; i < value.length(); i++) {
      char c = value.charAt(i);
      // Single quotes pass through unchanged because the attribute is delimited by double quotes;
      // for example a<b"c becomes a&lt;b&quot;c.
      switch (c) {
        case '&': xml.append("&amp;"); break;
        case '<': xml.append("&lt;"); break;
        case '>': xml.append("&gt;"); break;
        case '"': xml.append("&quot;"); break;
        default: xml.append(c);
      }
    }
  }

}
