/*
 * Handle for the set_info action. The constructor builds on the parent handle and precomputes a
 * key/value parameter string, which getExtraParams appends after whatever extra parameters the
 * superclass produces. The path is taken unchanged from the parent.
 */
package com.melsaro.diagnostics.common.data.query.builder.handles;

import com.melsaro.diagnostics.common.io.INodeData;
import com.melsaro.diagnostics.common.util.StringHelper;

/**
 * Data handle for the set_info action; the key/value parameters are appended to the extra parameters.
 */

public class SetInfoHandle extends EnterpriseServerDataHandle<INodeData> {

    /**
     * Computed once in the constructor and appended on every getExtraParams call.
     */
    private final String niiParams;

    public SetInfoHandle(EnterpriseServerDataHandle parentHandle, String key, String value, boolean global,
        boolean canCreate) {
        super(parentHandle);
        niiParams = buildParameters(key, value, global, canCreate);
    }

    /**
     * Only key and value are UTF-8 encoded; the flags are written as literal true/false, giving
     * nii_name=<key>&nii_value=<value>&global=true&canCreate=false for global true and canCreate
     * false.
     */
    public static String buildParameters(String key, String value, boolean global, boolean canCreate) {
        StringBuffer niiStr = new StringBuffer();
        niiStr.append("nii_name").append('=').append(StringHelper.encodeUtf8(key));
        niiStr.append('&').append("nii_value").append('=').append(StringHelper.encodeUtf8(value));
        niiStr.append('&').append("global").append('=').append((global) ? "true" : "false");
        niiStr.append('&').append("canCreate").append('=').append((canCreate) ? "true" : "false");
        return niiStr.toString();
    }

    @Override
    protected String buildPath() {
        return getPath();
    }

    @Override
    protected void validateForAllProbeGroups(String queryString) {
        throw new UnsupportedOperationException();
    }

    @Override
    protected String getAction() {
        return "set_info";
    }

    @Override
    protected String getExtraParams() {
        // A null superclass result yields only the set_info parameters; otherwise the two are
        // joined with '&'.
        String superParams = super.getExtraParams();
        if (superParams != null) {
            return superParams + "&" + niiParams;
        } else {
            return niiParams;
        }
    }
}
