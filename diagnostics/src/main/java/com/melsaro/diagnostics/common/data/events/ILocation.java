/*
 * Describes one call-site location as a set of int ids, tokens and line numbers for the callee,
 * the caller, the layer and the file. Eight of the setters return the location itself, so several
 * fields can be set in one chained expression.
 */
package com.melsaro.diagnostics.common.data.events;

public interface ILocation {

    int getId();

    int getCalleeClassNameToken();

    int getCalleeMethodNameToken();

    int getLayerToken();

    int getCallerClassNameId();

    int getCallerMethodNameId();

    int getCallerLineNumber();

    int getLayerTypeId();

    ILocation setId(int id);

    ILocation setCalleeClassNameToken(int calleeClassNameToken);

    ILocation setCalleeMethodNameToken(int calleeMethodNameToken);

    ILocation setLayerToken(int layerToken);

    ILocation setCallerClassNameId(int callerClassNameId);

    ILocation setCallerMethodNameId(int callerMethodNameId);

    ILocation setCallerLineNumber(int callerLineNumber);

    ILocation setLayerTypeId(int layerTypeId);

    /**
     * Get file name id.
     *
     * @return file name id
     */
    int getFileNameId();

    /**
     * Unlike the other setters, this one and setMethodLineNumber return nothing, so they cannot
     * appear inside a chain of setter calls.
     */
    void setFileNameId(int fileNameId);

    /**
     * Get method line number.
     *
     * @return method line number
     */
    int getMethodLineNumber();

    void setMethodLineNumber(int methodLineNumber);

}
