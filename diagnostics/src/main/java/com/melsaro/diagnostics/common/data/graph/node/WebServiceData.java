package com.melsaro.diagnostics.common.data.graph.node;

import com.melsaro.diagnostics.common.data.captureevents.MethodArgs;
import com.melsaro.diagnostics.common.data.captureevents.TechnologyTypes;
import com.melsaro.diagnostics.common.data.graph.IQueryPathElement;
import com.melsaro.diagnostics.common.io.IWritable;
import com.melsaro.diagnostics.common.io.NodeDataFactory;
import com.melsaro.diagnostics.common.io.NodeIdentifier;
import com.melsaro.diagnostics.common.util.StringHelper;
import com.thoughtworks.xstream.io.HierarchicalStreamWriter;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

/**
 * A node to represent an aggregation of all web service calls of the same operation.
 */
public class WebServiceData extends FragmentData {
    static final long serialVersionUID = -5900687354597803806L;
    public final static String NAME_OPERATION_SEPARATOR = "::";
    public final static String UNKNOWN = "Unknown";
    public static final long identifier = 21575499776L;
    public static final String TYPE = TechnologyTypes.WEB_SERVICE.name;

    public static Map<String, QueryField> queryKeys = new HashMap<String, QueryField>();

    private static final NIIKey[] WS_NII_KEYS = new NIIKey[]{NIIKey.wsalias, NIIKey.messageProtocol, NIIKey.biz_txn_ids};

    static {
        queryKeys.putAll(FragmentData.queryKeys);
        // Name and operation take the extra argument 1, which namespace and port lack; the
        // FragmentData keys are put first, so these win on a name clash.
        queryKeys.put("web_service_name", new QueryField.IdentifyingQueryField<WebServiceData>("web_service_name", NodeIdentifier.WEB_SERVICE_NAME, 1));
        queryKeys.put("web_service_operation", new QueryField.IdentifyingQueryField<WebServiceData>("web_service_operation", NodeIdentifier.WEB_SERVICE_OPERATION, 1));
        queryKeys.put("web_service_namespace", new QueryField.IdentifyingQueryField<WebServiceData>("web_service_namespace", NodeIdentifier.WEB_SERVICE_NAMESPACE));
        queryKeys.put("web_service_port", new QueryField.IdentifyingQueryField<WebServiceData>("web_service_port", NodeIdentifier.WEB_SERVICE_PORT));
    }

    /**
     * An object instance to be used for metadata initialization.
     */
    public static final WebServiceData META = new WebServiceData("", "", "", MethodData.META, "", "", "", "", "") {
        @Override
        protected void getIdentifyingQueryProperties(Properties p) {
            // Unlike the other META objects, this one reports the type field as its identifying
            // query property.
            addQueryFieldToProperties(TYPE_QK, p);
        }
    };

    @Override
    public Map<String, QueryField> getQueryKeyMap() {
        return queryKeys;
    }

    public WebServiceData(String txnName, String endPoint, String txnApplicationName, MethodData profile, String tierName,
                          String wsName, String wsOperation, String wsNamespace, String wsPort) {
        super(txnName, endPoint, txnApplicationName, TechnologyTypes.WEB_SERVICE, tierName, profile,
                createNodeIdentifier(wsName, wsOperation, wsNamespace, wsPort));
    }

    public WebServiceData(String txnName, String endPoint, String txnApplicationName, MethodData profile, String tierName,
                          String encodedIdentifiers) {
        // The encoded form is parsed by MethodArgs, then goes through the same null defaults as
        // the explicit constructor.
        super(txnName, endPoint, txnApplicationName, TechnologyTypes.WEB_SERVICE, tierName, profile, createNodeIdentifier(encodedIdentifiers));
    }

    public WebServiceData(IWritable.DataIn input) throws IOException {
        super(input);
    }

    public WebServiceData(IQueryPathElement element) {
        super(element);
    }

    /**
     * Return the name of the web service node.  There is no setter method because
     * the name of the web service is built from the identifying data.
     *
     * @return The name of the web service node.
     */
    public String getWebServiceName() {
        return nodeIdentifier.getValue(NodeIdentifier.WEB_SERVICE_NAME);
    }

    /**
     * @return the port name of the web service node. Note that the return value could be null.
     */
    public String getWebServicePort() {
        // Namespace and port keep nulls when built, unlike name and operation.
        return nodeIdentifier.getValue(NodeIdentifier.WEB_SERVICE_PORT);
    }

    /**
     * Ensures that we don't return null or empty string for port name.
     *
     * @return String A string containing the port name to display.
     */
    public String getNormalizedWebServicePort() {
        String portName = getWebServicePort();
        // Null and empty both become "Unknown".
        if (null == portName || "".equals(portName)) {
            portName = UNKNOWN;
        }
        return portName;
    }

    /**
     * Return the operation used to invoke the web service associated with this node.
     *
     * @return The operation used to invoke the web service associated with this node.
     */
    public String getWebServiceOperation() {
        return nodeIdentifier.getValue(NodeIdentifier.WEB_SERVICE_OPERATION);
    }

    /**
     * Return the namespace for this web service node.
     *
     * @return The namespace for this web service node.
     */
    public String getWebServiceNamespace() {
        return nodeIdentifier.getValue(NodeIdentifier.WEB_SERVICE_NAMESPACE);
    }

    /**
     * Return the namespace for this web service node. Null will NOT be returned.
     *
     * @return The namespace for this web service node.
     */
    public String getNormalizedWebServiceNamespace() {
        String ns = getWebServiceNamespace();
        if (null == ns || "".equals(ns)) {
            ns = UNKNOWN;
        }
        return ns;
    }

    public String getDefaultDisplayName() {
        String wsalias = getInfo(NodeDataFactory.UNSPECIFIED_PATH_KEY_STRING, NIIKey.wsalias.toString());
        if (wsalias == null) return super.getDefaultDisplayName();
        // With an alias the display name is "alias::operation", for example "Quotes::getPrice";
        // without one the superclass name is used.
        return wsalias + NAME_OPERATION_SEPARATOR + getWebServiceOperation();
    }

    public void writeXML(HierarchicalStreamWriter writer) {
        super.writeXML(writer);
        if (null != getWebServiceName()) {
            writer.startNode("wsName");
            writer.setValue(getWebServiceName());
            writer.endNode();
        }
        if (null != getWebServiceOperation()) {
            writer.startNode("wsOp");
            writer.setValue(getWebServiceOperation());
            writer.endNode();
        }
        if (null != getWebServiceNamespace()) {
            writer.startNode("wsNamespace");
            writer.setValue(getWebServiceNamespace());
            writer.endNode();
        }
        if (null != getWebServicePort()) {
            writer.startNode("wsPort");
            writer.setValue(getWebServicePort());
            writer.endNode();
        }
    }

    static public NodeIdentifier createNodeIdentifier(String encodedIdentifiers) {
        MethodArgs.WebServiceDataInfo wsInfo = MethodArgs.getWebServiceInfo(null, encodedIdentifiers);
        return createNodeIdentifier(wsInfo.wsName, wsInfo.wsOperation, wsInfo.wsNamespace, wsInfo.wsPort);
    }

    static private NodeIdentifier createNodeIdentifier(String wsName, String wsOperation, String wsNamespace, String wsPort) {
        // Name and operation never stay null in the identifier and fall back to "Unknown";
        // namespace and port may be null.
        if (null == wsName)
            wsName = UNKNOWN;
        if (null == wsOperation)
            wsOperation = UNKNOWN;
        return new NodeIdentifier(identifier, new String[]{wsName, wsOperation, wsNamespace, wsPort});
    }

    @Override
    public long getIdentifier() {
        // Combines this class's bit with the fragment identifier so the node also matches as a
        // FragmentData.
        return identifier | super.getIdentifier();
    }

    @Override
    protected NIIKey[] getTypeSpecificNIIKeys() {
        return WS_NII_KEYS;
    }

    /**
     * Convenience method for checking a web service's message protocol.
     *
     * @return boolean isSOAP. If ws is SOAP protocol then return true. Default is true.
     */
    public boolean isSoapMessageProtocol() {
        boolean isSoap = true; //if null, assume SOAP
        String messageProtocol = getInfo(NodeDataFactory.UNSPECIFIED_PATH_KEY_STRING, NIIKey.messageProtocol.toString());
        // Only the exact value "XML" counts as non-SOAP; null, empty or any other value is treated
        // as SOAP.
        if (messageProtocol != null && messageProtocol.equals("XML")) {
            isSoap = false;
        }
        return isSoap;
    }

    public String getMessageProtocol() {
        String messageProtocol = getInfo(NodeDataFactory.UNSPECIFIED_PATH_KEY_STRING, NIIKey.messageProtocol.toString());
        // A null or empty protocol is reported as "SOAP", which matches isSoapMessageProtocol.
        return (StringHelper.isEmpty(messageProtocol)) ? "SOAP" : messageProtocol; //if empty, assume SOAP
    }

}
