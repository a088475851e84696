/*
 * Callback that MiniWebServer calls to produce response bodies. The bytes it returns become the
 * body unchanged, and any Throwable it throws is logged and turned into a 400 answer.
 */
package mic.webserver.http;

import java.util.Properties;

/**
 * Supplies response data for GET requests and handles data sent with POST requests.
 */
public interface NetDataHandler{
    public static final int BEAN_LIST = 0;
    public static final int BEAN_JAR = 1;  
    public static final int BEAN_DESC = 2;
    public static final int METRIC_LIST = 10;
    public static final int METRIC_DATA = 11;
    public static final int METRIC_POST = 12;
    public static final int METRIC_SHUT_DOWN = 13;
    public static final int PROBE_FILTER = 20;
    public static final int PROBE_COLLECT = 21;
    public static final int PROBE_ENCODING = 22;
    public static final int PROBE_DATA_COMM = 23;
    public static final int PROBE_CURRENT_TIME = 24;
    public static final int PROBE_RESET = 25;
    public static final int NOTIFY_MASTER_PROBE = 26;
   
    /**
     * Receives the GET query parameters.
     */
    byte[] retrieveResponseData(Properties props) throws Throwable;
    
    /**
     * Receives the POST query parameters and the raw request body bytes.
     */
    byte[] postRequestData(Properties props, byte[] source) throws Throwable;           
}
