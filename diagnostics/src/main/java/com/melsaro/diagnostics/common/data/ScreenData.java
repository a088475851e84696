/*
 * Wraps screen XML together with a modification time and extracts the text of its trend entries.
 * getTrendQueries parses the stored XML on every call. It selects each Trend text node under
 * Screen/Features/Feature/Controls/Control/Trends and joins the decoded values one per line.
 */
package com.melsaro.diagnostics.common.data;

import com.melsaro.diagnostics.common.logging.Loggers;
import com.melsaro.diagnostics.common.util.StringHelper;

import java.io.Serializable;
import java.io.StringReader;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class ScreenData implements Serializable {
    private String xml;
    /**
     * -1 when the caller supplied no time.
     */
    private long lastModified;

    public ScreenData(String xml, long lastModified) {
        this.xml = xml;
        this.lastModified = lastModified;
    }

    public ScreenData(String xml) {
        this(xml, -1);
    }

    public String getXML() {
        return xml;
    }

    public long getLastModified() {
        return lastModified;
    }

    public String getTrendQueries() {
        XPathFactory factory = XPathFactory.newInstance();
        XPath xpath = factory.newXPath();
        XPathExpression xpathExpression = null;
        StringBuilder ret = new StringBuilder();
        try {
            // If compiling this expression fails, parsing is skipped and the method returns an
            // empty string.
            xpathExpression = xpath.compile("//Screen/Features/Feature/Controls/Control/Trends/Trend/text()");
            try {
                // external entities and DTDs are not resolved in screen XML
                DocumentBuilderFactory builderFactory = DocumentBuilderFactory.newInstance();
                builderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
                builderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                builderFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
                Document document = builderFactory.newDocumentBuilder().parse(new InputSource(new StringReader(xml)));
                // Only text nodes are selected, so a Trend element with mixed content contributes
                // each of its direct text children as a separate line.
                NodeList result = (NodeList) xpathExpression.evaluate(document,
                        XPathConstants.NODESET);
                for (int i = 0; i < result.getLength(); i++) {
                    Node node = result.item(i);
                    String text =  node.getNodeValue();
                    if (text != null) {
                        // Each value passes through StringHelper.decodeUtf8 and is followed by a
                        // newline, so trends a and b yield a, newline, b, newline, with a trailing
                        // newline.
                        ret.append(StringHelper.decodeUtf8(text)).append("\n");
                    }
                }
            } catch (Exception e) {
                // A parse or decode failure is logged, and the text gathered so far is returned.
                // That text is empty when the XML itself cannot be parsed, and a null xml also
                // lands here through the StringReader constructor.
                Loggers.CUSTOM_VIEWS.warning("Custom screen XML is invalid Ex. Msg:" + e);
            }
        } catch (XPathExpressionException e) {
            Loggers.CUSTOM_VIEWS.warning("Custom screen XPath is invalid" + e);
        }
        return ret.toString();
    }

}
