/*
 * Read access to a captured call profile's flags and tree, plus a sent marker that managers check
 * and set.
 */
package com.melsaro.neptune.capture.callprofile;

import com.melsaro.diagnostics.common.data.graph.impl_oo.InstanceTreeNode;

public interface ICallProfileRawData {

    boolean isCrossVM();

    int getHttpResponseCode();

    boolean isColoredByMobile();

    boolean isSynthetic();

    boolean isMarkedAsSent();

    InstanceTreeNode getTree();

    void markAsSent();

    Long getSrId();
}
