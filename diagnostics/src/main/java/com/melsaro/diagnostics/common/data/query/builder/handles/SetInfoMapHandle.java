/*
 * Set-info-map handle with no behaviour of its own: every argument passes straight to the list
 * variant, so it emits the same parameters, including nii_del when delete is set.
 */
package com.melsaro.diagnostics.common.data.query.builder.handles;

import com.melsaro.diagnostics.common.data.graph.query.InvalidQueryException;

public class SetInfoMapHandle extends SetInfoListHandle {

    public SetInfoMapHandle(EnterpriseServerDataHandle parentHandle, String key, String value, boolean global,
        boolean canCreate, boolean delete) throws InvalidQueryException {
        super(parentHandle, key, value, global, canCreate, delete);
    }
}
