/*
 * A call-graph diagram that passes false to the base setModified, whatever value the caller gives.
 */
package com.melsaro.diagnostics.client.feature.callgraph;

import com.melsaro.diagnostics.client.gui.diagram.CallGraphDiagram;

class PaperDiagram extends CallGraphDiagram {

    public void setModified(boolean v) {
        super.setModified(false);
    }
}
