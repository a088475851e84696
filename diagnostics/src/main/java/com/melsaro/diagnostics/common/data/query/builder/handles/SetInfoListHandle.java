/*
 * Extends set_info with an optional deletion flag. Its own parameter string is the set_info string
 * plus nii_del=true when delete is set, and getExtraParams appends it after the result of
 * SetInfoHandle.getExtraParams.
 */
package com.melsaro.diagnostics.common.data.query.builder.handles;

/**
 * Set-info data handle that can additionally mark the entry for deletion.
 */

public class SetInfoListHandle extends SetInfoHandle {

    /**
     * Hides the superclass field of the same name; this class reads only its own copy.
     */
    private final String niiParams;

    public SetInfoListHandle(EnterpriseServerDataHandle parentHandle, String key, String value, boolean global,
        boolean canCreate, boolean delete) {
        super(parentHandle, key, value, global, canCreate);
        niiParams = buildParameters(key, value, global, canCreate, delete);
    }

    public static String buildParameters(String key, String value, boolean global, boolean canCreate, boolean delete) {
        StringBuffer niiStr = new StringBuffer();
        niiStr.append(SetInfoHandle.buildParameters(key, value, global, canCreate));
        // With delete false the result equals SetInfoHandle.buildParameters exactly; nii_del=false
        // is never written.
        if (delete) {
            niiStr.append('&').append("nii_del").append('=').append("true");
        }
        return niiStr.toString();
    }

    @Override
    protected String getExtraParams() {
        String superParams = super.getExtraParams();
        if (superParams != null) {
            return superParams + "&" + niiParams;
        } else {
            return niiParams;
        }
    }
}
