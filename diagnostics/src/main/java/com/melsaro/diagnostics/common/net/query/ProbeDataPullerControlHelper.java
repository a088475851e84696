/*
 * Names shared by data-puller requests: the component name, context paths, action values, query
 * parameter names and the status code tied to an invalid token. The class only offers constants.
 */
package com.melsaro.diagnostics.common.net.query;

public class ProbeDataPullerControlHelper {
    /**
     * Private, so the class cannot be created and is used only through its constants.
     */
    private ProbeDataPullerControlHelper()
    {}

    /**
     * 409 is the standard HTTP Conflict status; here it marks a response about an invalid data
     * pulling token.
     */
    public static final int INVALID_TOKEN_RESPONSE_CODE = 409;

    //DataPuller component name
    public static final String COMPONENT_NAME = "datapull";

    //path components
    public static final String STATUS_CONTEXT = "/";
    /**
     * Sits beside STATUS_CONTEXT, which is the bare root "/".
     */
    public static final String REGISTRATION_CONTEXT = "/register";

    //parameter names
    public static final String ACTION_PARAM = "action";
    /**
     * These three strings are values for ACTION_PARAM, not parameter names.
     */
    public static final String ENABLE_TASK_ACTION = "enable";
    public static final String DISABLE_TASK_ACTION = "disable";
    public static final String DISPLAY_METRICS_ACTION = "displayMetrics";
    public static final String TASK_ID_PARAM = "taskId";
    public static final String PROBE_ID_PARAM = "probe_id";
    public static final String PROBE_TYPE_PARAM = "probe_type";
    public static final String PROBE_GROUP_PARAM = "probe_group";
    public static final String SYSTEM_GROUP_PARAM = "system_group";
    public static final String VERSION_PARAM = "version";
    public static final String TENANT_ID_PARAM = "tenant_id";
    public static final String REGISTERED_OID_PARAM = "registered_oid";
    public static final String HOST_NAME_PARAM = "host_name";
    public static final String VERIFY_PORT_PARAM = "verify_port";
    public static final String RUN_ID_PARAM = "run_id";
    public static final String CURRENT_TIME_PARAM = "current_time";
    public static final String DATA_PULLING_TOKEN_PARAM = "data_pulling_token";
    public static final String DELTA = "delta";
    public static final String DISABLE_PARAM = "disable";
    public static final String SERVICE_NAME_PARAM = "service_name";

}
