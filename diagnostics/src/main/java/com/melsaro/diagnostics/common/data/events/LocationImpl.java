/*
 * Stores one location as ten public, mutable int fields that are read and written through the
 * interface's getters and setters. The chainable setters are declared to return this concrete
 * type, so a chain of calls keeps access to LocationImpl members. Equality and hashing both use
 * the same eight fields and leave out the file name id and the method line number. Two instances
 * that differ only in those two values therefore match as keys in hash-based collections.
 */
package com.melsaro.diagnostics.common.data.events;

public class LocationImpl implements ILocation {

    /**
     * The fields are public and not validated, so a direct write has the same effect as a setter
     * and any int value is stored, including zero and negatives. Because equals and hashCode read
     * eight of these fields, changing one of them while the object is a key in a hash-based map or
     * set leaves it in the wrong bucket.
     */
    public int id;
    public int calleeClassNameToken;
    public int calleeMethodNameToken;
    public int layerToken;
    public int callerClassNameId;
    public int callerMethodNameId;
    public int callerLineNumber;
    public int layerTypeId;
    public int fileNameId;
    public int methodLineNumber;

    @Override
    public int getId() {
        return id;
    }

    /**
     * Returns this after the write, so a location can be built in one expression, as in new
     * LocationImpl().setId(1).setLayerToken(2).
     */
    @Override
    public LocationImpl setId(int id) {
        this.id = id;
        return this;
    }

    @Override
    public int getCalleeClassNameToken() {
        return calleeClassNameToken;
    }

    @Override
    public LocationImpl setCalleeClassNameToken(int calleeClassNameToken) {
        this.calleeClassNameToken = calleeClassNameToken;
        return this;
    }

    @Override
    public int getCalleeMethodNameToken() {
        return calleeMethodNameToken;
    }

    @Override
    public LocationImpl setCalleeMethodNameToken(int calleeMethodNameToken) {
        this.calleeMethodNameToken = calleeMethodNameToken;
        return this;
    }

    @Override
    public int getLayerToken() {
        return layerToken;
    }

    @Override
    public LocationImpl setLayerToken(int layerToken) {
        this.layerToken = layerToken;
        return this;
    }

    @Override
    public int getFileNameId() {
        return fileNameId;
    }

    /**
     * Returns void because the interface declares it that way, so this call must be its own
     * statement and cannot be part of a setter chain.
     */
    @Override
    public void setFileNameId(int fileNameId) {
        this.fileNameId = fileNameId;
    }

    @Override
    public int getMethodLineNumber() {
        return methodLineNumber;
    }

    @Override
    public void setMethodLineNumber(int methodLineNumber) {
        this.methodLineNumber = methodLineNumber;
    }

    @Override
    public int getCallerClassNameId() {
        return callerClassNameId;
    }

    @Override
    public LocationImpl setCallerClassNameId(int callerClassNameId) {
        this.callerClassNameId = callerClassNameId;
        return this;
    }

    @Override
    public int getCallerMethodNameId() {
        return callerMethodNameId;
    }

    @Override
    public LocationImpl setCallerMethodNameId(int callerMethodNameId) {
        this.callerMethodNameId = callerMethodNameId;
        return this;
    }

    @Override
    public int getCallerLineNumber() {
        return callerLineNumber;
    }

    @Override
    public LocationImpl setCallerLineNumber(int callerLineNumber) {
        this.callerLineNumber = callerLineNumber;
        return this;
    }

    @Override
    public int getLayerTypeId() {
        return layerTypeId;
    }

    @Override
    public LocationImpl setLayerTypeId(int layerTypeId) {
        this.layerTypeId = layerTypeId;
        return this;
    }

    /**
     * Compares eight fields in turn and returns false at the first difference. The fileNameId and
     * methodLineNumber fields are never compared.
     */
    @Override
    public boolean equals(final Object o) {
        if (this == o)
            return true;
        // Because the classes must match exactly, an instance of a subclass is never equal to a
        // plain LocationImpl, even when every field value is the same.
        if (o == null || getClass() != o.getClass())
            return false;

        LocationImpl location = (LocationImpl) o;

        if (this.getId() != location.getId())
            return false;
        if (this.getCalleeClassNameToken() != location.getCalleeClassNameToken())
            return false;
        if (this.getCalleeMethodNameToken() != location.getCalleeMethodNameToken())
            return false;
        if (this.getLayerToken() != location.getLayerToken())
            return false;
        if (this.getCallerClassNameId() != location.getCallerClassNameId())
            return false;
        if (this.getCallerMethodNameId() != location.getCallerMethodNameId())
            return false;
        if (this.getCallerLineNumber() != location.getCallerLineNumber())
            return false;
        return this.getLayerTypeId() == location.getLayerTypeId();
    }

    /**
     * Folds the same eight fields that equals compares, in the same order, with the multiplier 31,
     * so equal objects always get equal hashes. The int arithmetic wraps silently: with id 1 and
     * every other field 0, the result is 31^7 = 27512614111, which wraps to 1742810335.
     */
    @Override
    public int hashCode() {
        int result = this.getId();
        result = 31 * result + this.getCalleeClassNameToken();
        result = 31 * result + this.getCalleeMethodNameToken();
        result = 31 * result + this.getLayerToken();
        result = 31 * result + this.getCallerClassNameId();
        result = 31 * result + this.getCallerMethodNameId();
        result = 31 * result + this.getCallerLineNumber();
        result = 31 * result + this.getLayerTypeId();
        return result;
    }

}
