package com.melsaro.diagnostics.common.data;

import java.util.Iterator;

/**
 * Key/value attributes kept per fragment. The constants below are the keys callers are meant to
 * use.
 */
public interface FragmentLocalStorage {
    public static final String WS_SOAP_PAYLOAD = "WS_SOAP_payload";
    public static final String WS_SOAP_FAULT_CODE = "WS_SOAP_fault_code";
    public static final String WS_SOAP_FAULT_REASON = "WS_SOAP_fault_reason";
    public static final String WS_SOAP_FAULT_DETAIL = "WS_SOAP_fault_detail";
    public static final String WS_CONSUMER_ID = "WS_consumer_id";
    public static final String HTTP_RESPONSE_CODE = "HTTP_status_code";
    public static final String HTTP_STATUS_DESC = "HTTP_status_desc";
    /**
     * The stored key string is "HTTP_URL0", which differs from the constant's name; the value is
     * matched by this string.
     */
    public static final String HTTP_ORIG_URL = "HTTP_URL0";
    public static final String HTTP_ORIG_QUERY = "HTTP_query";

    public static final String WS_INBOUND_SERVICE_NAME = "WS_inbound_service_name";
    public static final String WS_INBOUND_OPERATION_NAME = "WS_inbound_operation_name";
    public static final String WS_INBOUND_TARGET_NAMESPACE = "WS_inbound_target_namespace";
    public static final String WS_INBOUND_PORT_NAME = "WS_inbound_port_name";

    public static final String TCP_SERVER_PORT = "tcp_server_port";
    
    public static final String CM_SR_ID = "cm_sr_id";
    
    /**
     * Unlike the other keys, this string is upper case. Keys are plain strings, so the case must
     * match exactly.
     */
    public static final String CM_INST_ID = "CM_INST_ID";
    
    /**
     * Sets a key/value pair on the fragment-local code. Note that the
     * probe will only collect an attribute once (and only for case where
     * there is a rule to collect the attribute); any attributes set on
     * the fragment-local store after the initial collection call will not
     * have any effect.
     *
     * @param key uste one of the pubic statics defined in this interface
     * @param value the string collected from the inspection of the payload
     */
    void setFragmentLocalValue(String key,String value);
    /**
     * Lookup by one of the keys above; the value may be set by setFragmentLocalValue.
     */
    public String getFragmentLocalValue(String key);

    /**
     * Returns an iterator over the fragment-local attribute names.
     * Call <code>getFragmentLocalValue</code> on each String in the
     * iterator to get the value of each key/value pair.
     *
     *
     * @return an <code>iterator</code> that steps over all attributes in the fragment-local storage.
     */
    public Iterator<String> getFragmentAttributeKeyIterator();

}
