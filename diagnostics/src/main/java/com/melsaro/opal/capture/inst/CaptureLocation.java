package com.melsaro.opal.capture.inst;

import com.melsaro.opal.capture.proxy.Location;

/**
 * The location of one woven method: the class, the method and the layer the points file gives it.
 * Woven code finds its location by id through {@link #get(int)}, so redefined classes need no new
 * fields.
 */
public class CaptureLocation extends Location {

    /** Internal name of this class, for the calls woven into instrumented methods. */
    public static final String INTERNAL_NAME = "com/melsaro/opal/capture/inst/CaptureLocation";
    public static final String GET_METHOD = "get";
    public static final String GET_SIG = "(I)" + Location.SIG;

    /** Locations indexed by id; replaced as a whole when it grows, so readers need no lock. */
    private static volatile CaptureLocation[] locations = new CaptureLocation[64];

    private final String className;
    private final String methodName;
    private final String methodDescriptor;
    private final String layer;
    /** Whether this is a JDBC execute method, whose calls are also timed by their SQL. */
    private final boolean sqlExecution;

    private CaptureLocation(String className, String methodName, String methodDescriptor, String layer, boolean sqlExecution) {
        this.className = className;
        this.methodName = methodName;
        this.methodDescriptor = methodDescriptor;
        this.layer = layer;
        this.sqlExecution = sqlExecution;
        setActive(true);
    }

    /**
     * Creates and registers the location of a method being woven, telling whether it is a JDBC
     * execute method.
     */
    public static synchronized CaptureLocation register(String className, String methodName, String methodDescriptor, String layer,
                                                        boolean sqlExecution) {
        CaptureLocation location = new CaptureLocation(className, methodName, methodDescriptor, layer, sqlExecution);
        CaptureLocation[] current = locations;
        if (location.id >= current.length) {
            CaptureLocation[] grown = new CaptureLocation[Math.max(current.length * 2, location.id + 1)];
            System.arraycopy(current, 0, grown, 0, current.length);
            current = grown;
        }
        current[location.id] = location;
        locations = current;
        return location;
    }

    /**
     * Called by woven code: the location registered under the given id, or null.
     */
    public static Location get(int id) {
        CaptureLocation[] current = locations;
        return (id >= 0 && id < current.length) ? current[id] : null;
    }

    public String getClassName() {
        return className;
    }

    public String getMethodName() {
        return methodName;
    }

    public String getMethodDescriptor() {
        return methodDescriptor;
    }

    public String getLayer() {
        return layer;
    }

    public boolean isSQLExecution() {
        return sqlExecution;
    }

    public String toString() {
        return className + "." + methodName + methodDescriptor + super.toString();
    }
}
