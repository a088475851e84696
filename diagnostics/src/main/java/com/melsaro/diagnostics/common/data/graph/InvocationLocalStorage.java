package com.melsaro.diagnostics.common.data.graph;

import java.util.HashMap;
import java.util.Iterator;

/**
 * This interface declares methods to get and set data that is associated with an invocation which travels across
 * Threads and possible tags.
 */

public interface InvocationLocalStorage {

    /**
     * Attribute keys are short tokens ending in "+". The exact strings are shared with other
     * components, so changing one breaks lookups of stored values.
     */
    static final String FRAGMENT_STACK_TRACE_SAMPLING_ON = "sts+";
    static final String STACK_TRACE_SAMPLING_TREE_PREFIX = "stst+";
    static final String FRAGMENT_FIRST_EXCEPTION_KEY = "ffe+";
    static final String EXCEPTION_THROWN_TYPE = "etp+";
    static final String EXCEPTION_THROWN_STACK_TRACE = "est+";
    static final String EXCEPTION_THROWN_MESSAGE = "ems+";
    static final String EXCEPTION_THROWN_DETAIL = "exd+";

    static final String ARGUMENT_KEY = "arg+";
    static final String CALLER_ADDRESS_KEY = "cad+";
    static final String CALLER_PROBE_TARGET = "cpt+";

    static final String SOAP_FAULT_CODE = "sfc+";
    static final String SOAP_FAULT_REASON = "sfr+";
    static final String SOAP_FAULT_DETAIL = "sfd+";
    static final String SOAP_PAYLOAD = "spd+";

    static final String FRAGMENT_TXN_INSTANCE_ID = "ftii+";
    static final String FRAGMENT_TXN_ID = "fti+";
    static final String FRAGMENT_LOCATION_ID = "fli+";

    static final String JMS_REPLY_TO = "replyTo";

    static final String AUTO_DISPLAY_PREFIX = "display_";

    static final String HTTP_ORIGINAL_URI = "uri+";
    static final String HTTP_ORIGINAL_QUERY = "qry+";

    static final String EST_GC_IMPACT = "gci+";
    static final String EST_BLOCKED_TIME = "lck+";
    static final String EST_IO_TIME = "iot+";
    static final String EST_WAIT_TIME = "wtt+";

    /**
     * A key ending with this suffix marks a value that holds encoded bytes rather than plain text.
     */
    static final String BYTE_ARRAY_SUFFIX = "B_";

    /**
     * This resolves to "cst+B_", the base token with the byte-array suffix appended.
     */
    static final String COMPRESSED_EXCEPTION_STACK_TRACE = "cst+" + BYTE_ARRAY_SUFFIX;

    static final String IGNORED_EXCEPTIONS_COUNT = "iec+";
    static final String SQL_PARAMETERS = "sqlp+";
    static final String TARGET_URL = "targetURL";

    static final String CROSS_VM_ORIGIN = "xvmo+";

    static final String FRAGMENT_EXCEPTION_COUNT = "fexc+";

    static final String FRAGMENT_TECH_TYPE = "tectyp+";
    static final String FRAGMENT_STATUS = "status+";
    static final String FRAGMENT_STATUS_DETAIL = "desc+";

    static final String FRAGMENT_INSTANCE_ID = "instid+";
    static final String FRAGMENT_METHOD_ORDER_ID = "methid+";

    /**
     * Keys ending in LONG_SUFFIX ("_L") mark values that hold a long, so these two already carry
     * the suffix.
     */
    static final String PROBE_ID = "prbid+_L";
    static final String SR_ID = "srid+_L";

    static final String LONG_SUFFIX = "_L";

    static final String HOST_NAME = "hstnam+";

    /**
     * Gives human-readable names for a subset of keys. Keys without an entry make forKey return
     * null.
     */
    class Alias {
        /**
         * The map is mutable and static, filled once at class load, and shared by all callers.
         */
        static HashMap<String, String> keyAlias = new HashMap<String, String>();

        static {
            keyAlias.put(FRAGMENT_STACK_TRACE_SAMPLING_ON, "fragmentStackTraceSampling");
            keyAlias.put(FRAGMENT_FIRST_EXCEPTION_KEY, "fragmentFirstException");
            keyAlias.put(EXCEPTION_THROWN_TYPE, "exceptionType");
            keyAlias.put(EXCEPTION_THROWN_STACK_TRACE, "exceptionStackTrace");
            keyAlias.put(EXCEPTION_THROWN_DETAIL, "exceptionThrown");
            keyAlias.put(ARGUMENT_KEY, "arguments");
            keyAlias.put(CALLER_ADDRESS_KEY, "callerAddress");
            keyAlias.put(CALLER_PROBE_TARGET, "callerProbeTarget");
            keyAlias.put(SOAP_FAULT_CODE, "soapFaultCode");
            keyAlias.put(SOAP_FAULT_REASON, "soapFaultReason");
            keyAlias.put(SOAP_FAULT_DETAIL, "soapFaultDetail");
            keyAlias.put(SOAP_PAYLOAD, "soapPayload");
        }

        public static String forKey(String key) {
            return keyAlias.get(key);
        }
    }

    /**
     * Retrieve an iterator to all the attribute keys.
     *
     * @return an iterator to all the attribute keys.
     */
    Iterator<String> getInvAttributeKeyIterator();

    /**
     * Get the value for the corresponding attributeKey.
     *
     * @param attributeKey that we want a value.
     * @return The value of the corresponding attribute/
     */
    String getInvAttribute(String attributeKey);

    /**
     * Set the key value as an attribute  of the data flowing into
     * this object.
     *
     * @param attributeKey A predefined string that we use as the key.
     * @param value        the value to be stored.
     */
    void setInvAttribute(String attributeKey, String value);
}
