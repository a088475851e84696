/*
 * Callback for INodeData info events, registered through DataSource.addListener.
 */
package com.melsaro.diagnostics.common.data.query.builder;

import com.melsaro.diagnostics.common.io.INodeData;

public interface InfoChangeListener {

    void infoChanged(INodeData infoEvent);

}
