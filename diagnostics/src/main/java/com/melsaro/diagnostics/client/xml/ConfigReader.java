package com.melsaro.diagnostics.client.xml;

import com.jidesoft.utils.SystemInfo;
import com.melsaro.diagnostics.common.io.INodeData;
import com.melsaro.diagnostics.common.logging.Loggers;
import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.io.xml.DomReader;

import java.io.ByteArrayInputStream;
import java.io.ObjectInputStream;
import java.util.HashMap;
import java.util.StringTokenizer;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Reads the client side xml or a sub section of it.
 */
public class ConfigReader {
    private Element configuration;

    private final XmlUtil xmlUtil;
    /**
     * Reads the Client configuration xml.  The config xml is passed into the constructor
     * as a string
     *
     * @param xmlUtil The XML utility used to set up XStream aliases
     * @param xml The client configuration
     */
    public ConfigReader(XmlUtil xmlUtil, String xml) {
        this.xmlUtil = xmlUtil;
        try {
            DocumentBuilderFactory factory = createDocumentBuilderFactory();
            factory.setExpandEntityReferences(false);
            factory.setValidating(false);
            // Keep external entities and DTDs from being loaded
            try {
                factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
                factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            } catch (ParserConfigurationException e) {
                // the factory does not support these features
            }
            DocumentBuilder builder = factory.newDocumentBuilder();
            ByteArrayInputStream stream = new ByteArrayInputStream(xml.getBytes("UTF-8")); //NON-NLS-1$
            Document document = builder.parse(stream);

            this.configuration = (Element) (document.getElementsByTagName("Client")).item(0); //NON-NLS-1$
        } catch (Exception e) {
            Loggers.USER_INTERFACE.severe("Unable to parse XML:\n\n" + xml + "\n\n", e); //NON-NLS-1$
        }
    }

    /**
     * Reads a particular section of the Client configuration xml.
     *
     * @param xmlUtil The XML utility used to set up XStream aliases
     * @param featureRoot The DOM node containing the xml for the feature of interest
     */
    public ConfigReader(XmlUtil xmlUtil, Element featureRoot) {
        this.xmlUtil = xmlUtil;
        this.configuration = featureRoot;
    }

    /**
     * Given a target class id, return the feature meta name for it.
     *
     * @param target -
     *            target id of the feature
     *
     * @return the meta name for the feature corrsponding to the target.
     */
    public String getFeatureMetaNameForTarget(String target) {
        final Element featureElement = getFeatureForTarget(target);

        return (featureElement.getAttribute(XmlUtil.NAME_ATTRIB));
    }

    /**
     * Given a target, return the priority of its feature.
     * @param target
     * @return The priority.  0 = low
     */
    public int getFeaturePriority(String target) {
        final Element featureElement = getFeatureForTarget(target);

        String priorityString = featureElement.getAttribute(XmlUtil.PRIOIRTY_ATTRIB);

        int priority;
        if (null == priorityString || 0 == priorityString.trim().length()) {
        	priority = 0;
        } else {
            priority = Integer.parseInt(priorityString);
        }
        return priority;
    }

    /**
     * Given a target, return the Title for that feature
     *
     * @param target -
     *            target id of the feature
     *
     * @return The name of the feature's first Title element
     */
    public String getFeatureTitleForTarget(String target) {
        final Element featureElement = getFeatureForTarget(target);

        return getAttributeValueForElementAndTag(featureElement,XmlUtil.TITLE_TAG,XmlUtil.NAME_ATTRIB)[0];
    }

    /**
     * Given a target class id, return state class name
     *
     * @param target - target id of the feature
     *
     * @return The state class name
     */
    public String getFeatureStateMetaName(String target) {
        final Element featureElement = getFeatureForTarget(target);

        Element stateTag = (Element) featureElement.getElementsByTagName(XmlUtil.STATE_TAG).item(0);
        Element stateClass = (Element)stateTag.getFirstChild().getNextSibling();
        return stateClass.getTagName();
    }

    /**
    * Return the State element of the feature, which contains the actual state
    * @param target
    * @return
    */
    public Element getFeatureStateRootElement(String target) {
        final Element featureElement = getFeatureForTarget(target);
        return (Element) featureElement.getElementsByTagName(XmlUtil.STATE_TAG).item(0);
    }

    /**
     * Given a target, returns the DataHandle value that represents the parameters to get
     * the NodeData for that particular feature.
     *
     * @param target
     *
     * @return The DataHandle value
     */
    public String getFeatureDataHandle(String target) {
        final Element featureElement = getFeatureForTarget(target);

        return getCDataOrAttributeValueForElement(featureElement,XmlUtil.DATA_HANDLE_TAG,null);
    }

    /**
     * Given a target, returns the default NodeData handle expression if any is specified.
     *
     * @param target
     * @return The default NodeData query expression if specified, or null.
     */
    public String getFeatureDefaultDataHandle(String target) {
        String query = null;
        final Element featureElement = getFeatureForTarget(target);

        NodeList dataHandleList = featureElement.getElementsByTagName(XmlUtil.DEFAULT_DATA_HANDLE_TAG);

        if (null != dataHandleList && dataHandleList.getLength() > 0) {
	        Element dataHandle = (Element) dataHandleList.item(0);
	
	        query = dataHandle.getAttribute(XmlUtil.QUERY_ATTRB);
        }

        return query;
    }

    /**
     * Given a target, returns the default NodeData handle action params if any is specified.
     *
     * @param target
     * @return The default NodeData action params specified, or null.
     */
    public String getFeatureDefaultDataHandleActionParams(String target) {
        String params = null;
        final Element featureElement = getFeatureForTarget(target);

        NodeList dataHandleList = featureElement.getElementsByTagName(XmlUtil.DEFAULT_DATA_HANDLE_TAG);

        if (null != dataHandleList && dataHandleList.getLength() > 0) {
	        Element dataHandle = (Element) dataHandleList.item(0);
	
	        params = dataHandle.getAttribute(XmlUtil.ACTION_PARAMS_ATTRIB);
        }

        return params;
    }


    /**
     * Given a target, returns returns an array for ids for controls assoicated with the NodeData
     * created by the handle
     *
     * @param target
     *
     * @return This will array of ids.
     */
    public String[] getControlIdsForTarget(String target) {
        Element feature = getFeatureForTarget(target);

        return getControlIdsForFeature(feature);
    }

    /**
     * Gets the associated view classes for the specified feature.
     *
     * @param target The
     *            target the feature is bound to.
     *
     * @return An array of class names for the associated views; if no views are found
     *         then a String[0] is returned.
     */
    public String[] getAvailableViewTypesForFeature(String target) {
        final Element feature = getFeatureForTarget(target);
        final Element viewsElem = (Element) feature.getElementsByTagName(XmlUtil.VIEWS_TAG).item(0);
        if (viewsElem != null) {
            return getAttributeValueForElementAndTag(viewsElem, XmlUtil.VIEW_TAG, XmlUtil.TYPE_ATTRIB);
        } else {
            return new String[0]; // no view type references means no views
        }
    }

    /**
     * Retrieves the ID's of the controls referenced by a single view.
     *
     * @param target The
     *            target the feature is bound to.
     * @param viewType The class of the desired view.
     *
     * @return An array of control ID's; if no controls are found then a String array of
     *         size 0 is returned.
     */
    public String[] getViewControlRefIdsForTarget(String target, String viewType) {
        final Element feature = getFeatureForTarget(target);
        final Element viewsElem = (Element) feature.getElementsByTagName(XmlUtil.VIEWS_TAG).item(0);
        final Element viewElem = getChildElementWithTagAndValue(viewsElem, XmlUtil.VIEW_TAG, XmlUtil.TYPE_ATTRIB, viewType);
        if (viewElem != null) {
            final Element controlsElem = (Element) viewElem.getElementsByTagName(XmlUtil.CONTROLS_TAG).item(0);
            return getAttributeValueForElementAndTag(controlsElem, XmlUtil.CONTROL_TAG, XmlUtil.REFID_ATTRIB);
        } else {
            return new String[0];
        }
    }

    /**
    * Given a control ref id, returns the control class name to instantiate.
    * @param target
    * @param controlId
    * @return The class name, or null if no control with that id exists
    */
    public String getControlClassNameForId(String target,String controlId) {
        Element control = getControlForId(target,controlId);
        if (control != null) {
            return control.getAttribute(XmlUtil.NAME_ATTRIB);
        } else {
            return null;
        }
    }

    public String getViewMetaNameForTarget(String target, String viewType) {
        Element feature = getFeatureForTarget(target);
        Element view = getChildElementWithTagAndValue(feature, XmlUtil.VIEW_TAG, XmlUtil.TYPE_ATTRIB, viewType);
        if (view != null) {
            return view.getAttribute(XmlUtil.NAME_ATTRIB);
        }
        return null;
    }

    public String getViewMetaNameForControl(String target, String controlId) {
        Element feature = getFeatureForTarget(target);
        Element control = getChildElementWithTagAndValue(feature, XmlUtil.CONTROL_TAG, XmlUtil.ID_ATTRIB, controlId);
        String[] attribValues = getAttributeValueForElementAndTag(control, XmlUtil.VIEW_TAG, XmlUtil.NAME_ATTRIB);
        if (attribValues.length > 0)
            return attribValues[0];
        else return null;
    }

    /**
     * Return the NodeData of the control to show in the PropertyNode view
     * @param target
     * @param controlId
     * @return The NodeData, or null if the control has no single ControlNodeData element
     */
    public INodeData getNodeDataForControl(String target, String controlId) {
        Element control = getControlForId(target,controlId);
        if (null != control) {
            NodeList nodeList = control.getElementsByTagName(XmlUtil.NODE_DATA_TAG);
            if ((null != nodeList) && (1 == nodeList.getLength())) {
                return createNodeDataForElement((Element)nodeList.item(0));
            }
            return null;
        } else {
            throw new IllegalStateException("A \"" + XmlUtil.CONTROL_TAG +
                    "\" element was not found for the control with ID " + controlId);
        }
    }

    /**
     * Takes in a DOM representation of a NodeData an turns it into an object.
     * @param element
     * @return The NodeData, or null if it could not be read
     */
    public INodeData createNodeDataForElement(Element element) {
        try {
            XStream xstream = new XStream();
            xmlUtil.initializeXStream(xstream);

            DomReader intime = new DomReader(element);
            ObjectInputStream in = xstream.createObjectInputStream(intime);
            return (INodeData) in.readObject();
        } catch (Exception e) {
            Loggers.USER_INTERFACE.severe("Unable to read node data from state element: " + element.toString(),e);
            return null;
        }
    }

    public String getFilterMetaNameForControl(String target, String controlId) {
        Element feature = getFeatureForTarget(target);
        Element control = getChildElementWithTagAndValue(feature, XmlUtil.CONTROL_TAG, XmlUtil.ID_ATTRIB, controlId);
        String[] attribValues = getAttributeValueForElementAndTag(control, XmlUtil.FILTER_TAG, XmlUtil.NAME_ATTRIB);
        if (attribValues.length > 0)
            return attribValues[0];
        else return null;
    }

    public HashMap<String,String> getControlPropertiesForId(String target, String controlId, String flavor) {
        HashMap<String,String> paramMap = null;
        Element control = getControlForId(target, controlId);
        if (control != null) {
            paramMap = createPropertiesForElement(control,flavor);
        }
        return paramMap;
    }

    public HashMap<String,String> createPropertiesForElement(Element screenElement,String flavor) {
        HashMap<String,String> paramMap = new HashMap<String,String>();
        NodeList paramList = screenElement.getElementsByTagName(XmlUtil.PARAM_TAG);
        if ("".equals(flavor)) {
            flavor = XmlUtil.XML_STANDALONE_FLAVOR;
        }
        for (int i=0; i < paramList.getLength(); ++i) {
            Element param = (Element) paramList.item(i);
            String paramFlavors = param.getAttribute(XmlUtil.FLAVOR_ATTRIB);
            String name = param.getAttribute(XmlUtil.NAME_ATTRIB);
            String value = getCDataOrAttributeValueForElement(param,XmlUtil.VALUE_TAG,XmlUtil.VALUE_ATTRIB);

            // If the parameter specifies a flavor(s), ensure the parameter's flavor matches
            // the flavor passed in.  If it does not, exclude it.
            if (!paramFlavors.equals("")) { // the Param has certain flavor values   //NON-NLS-1$
                StringTokenizer st = new StringTokenizer(paramFlavors,",");   //NON-NLS-1$
                while (st.hasMoreTokens()) {
                    if (st.nextToken().equals(flavor)) {
                        // Match!
                        paramMap.put(name, value);
                        // Move on to next Param
                        break;
                    }
                }
            } else { // no flavor specifier, so it's included
                paramMap.put(name,value);
            }
        }
        // Ensure every Param name has a value for the flavor
        for (int i=0; i < paramList.getLength(); ++i) {
            final Element param = (Element) paramList.item(i);
            final String name = param.getAttribute(XmlUtil.NAME_ATTRIB);
            if (! paramMap.containsKey(name)) {
                throw new IllegalArgumentException("No flavor matching '" + flavor + "' specified for parameter '" + name + "'");
            }
        }
        return paramMap;
    }

    /**
     * Extracts a value from XML: the trimmed value of the second child node of the first
     * child element with the given tag, or otherwise the value of the given attribute
     * of the element.
     * @param element
     * @param tag - tag of the inner element to search for
     * @param attrib - attribute to fall back on, or null
     * @return the value
     */
    public String getCDataOrAttributeValueForElement(Element element, String tag, String attrib) {
        String value = null;
        NodeList nodeList = element.getElementsByTagName(tag);

        if ((nodeList != null) && (nodeList.getLength() > 0)) {
            Element childElement = (Element) nodeList.item(0);
            NodeList children = childElement.getChildNodes();
            if ((null != children) && (children.getLength() > 1)) {
                Node valueNode = children.item(1); // it's the second child
                value = valueNode.getNodeValue();
                value = value.trim();
            }
        }
        if ((null == value) && (null != attrib)) {
            value = element.getAttribute(attrib);
        }
        return value;
    }

    public String getControlPropertiesMetaNameForId(String target, String controlId) {
        String returnString = null;
        Element control = getControlForId(target, controlId);
        if (control != null) {
            Element props = (Element) control.getElementsByTagName(XmlUtil.PROPERTIES_TAG).item(0);
            returnString = props.getAttribute(XmlUtil.NAME_ATTRIB);
        }
        return returnString;
    }

    /**
    * Given a target, return's the DOM element for the Client xml element corresponding to the target.
    * @param target
    * @return The Feature element that supports the specified target, or
    * the configuration root element if its id matches the target.
    */
    public Element getFeatureForTarget(String target) {
        String targetName = target.toString();

        String featureName = configuration.getAttribute(XmlUtil.ID_ATTRIB);
        if (targetName.equals(featureName)) { return configuration; }

        NodeList featureList = configuration.getElementsByTagName(XmlUtil.FEATURE_TAG);

        Element returnFeature = null;
        int count = featureList.getLength();
        for (int i = 0; i < count; i++) {
            Element feature = (Element) featureList.item(i);

            featureName = feature.getAttribute(XmlUtil.ID_ATTRIB);

            if (targetName.equals(featureName)) {
                returnFeature = feature;

                break;
            }
        }

        if (null == returnFeature) {
            throw new IllegalStateException("Unable to find feature corresponding to target " + target + " in client xml");
        }

        return returnFeature;
    }

    /**
     * Get the root DOM Element for any widgets.
     *
     * @return the element.
     */
    public Element getScreenRoot() {
        NodeList screenList = configuration.getElementsByTagName(XmlUtil.SCREEN_TAG);

        // There should only be one
        return (Element) screenList.item(0);
    }

    private Element getControlForId(String target,String controlId) {
        Element feature = getFeatureForTarget(target);
        Element controls = (Element) feature.getElementsByTagName(XmlUtil.CONTROLS_TAG).item(0);

        return getChildElementWithTagAndValue(controls, XmlUtil.CONTROL_TAG, XmlUtil.ID_ATTRIB, controlId);
    }

    /**
     * Retrieves the first child element with a matching tag name and matching value for
     * the given attribute name.
     *
     * @param parentElement
     * @param tag The child element tag name to search for
     * @param attribName The attribute name that must match the "value" parameter
     * @param attribValue The value to match
     * @return The first element matching the criteria, or null if no matches are found.
     */
    private Element getChildElementWithTagAndValue(Element parentElement, String tag, String attribName, String attribValue) {
        final NodeList nodeList = parentElement.getElementsByTagName(tag);

        if (nodeList != null) {
            for (int i = 0; i < nodeList.getLength(); i++) {
                Element child = (Element) nodeList.item(i);
                String value = child.getAttribute(attribName);

                if (attribValue.equals(value)) {
                    return child;
                }
            }
        }

        return null;
    }

    private String[] getControlIdsForFeature(Element feature) {
        NodeList controls = feature.getElementsByTagName(XmlUtil.CONTROLS_TAG);

        return getAttributeValueForElementAndTag((Element)controls.item(0), XmlUtil.CONTROL_TAG, XmlUtil.ID_ATTRIB);
    }

    /**
     * Returns a String array of attribute values for the attributes of the child elements with the
     * specified tag name contained in an element.

     * @param element The parent element to examine
     * @param tagName The tag name of the child elements to examine
     * @param attrib The attribute whose values will be returned
     * @return The String array of values that the attributes for the child elements
     * have.
     */
    private String[] getAttributeValueForElementAndTag(Element element, String tagName, String attrib) {
        NodeList nodeList = element.getElementsByTagName(tagName);
        int listSize = nodeList.getLength();
        String[] attribValueArray = new String[listSize];
        for (int i = 0; i < listSize; i++) {
            Element childElement = (Element) nodeList.item(i);
            String attribValue = childElement.getAttribute(attrib);
            attribValueArray[i] = attribValue;
        }
        return attribValueArray;
    }

    private static DocumentBuilderFactory createDocumentBuilderFactory() {
        DocumentBuilderFactory factory = null;
        try {
            if (SystemInfo.isJdk6Above()) { // Java 1.6 or above
               factory = null;
            } else if (SystemInfo.isJdk15Above()) {
                Class factoryClass = Class.forName("com.sun.org.apache.xerces.internal.jaxp.DocumentBuilderFactoryImpl");
                factory = (DocumentBuilderFactory) factoryClass.newInstance();
            } else if (SystemInfo.isJdk142Above()) {
                Class factoryClass = Class.forName("org.apache.crimson.jaxp.DocumentBuilderFactoryImpl");
                factory = (DocumentBuilderFactory) factoryClass.newInstance();
            }
        } catch (Exception e) {
            factory = null;
        }

        if (null == factory) {
          factory = DocumentBuilderFactory.newInstance();
        }
        return factory;
    }
}
