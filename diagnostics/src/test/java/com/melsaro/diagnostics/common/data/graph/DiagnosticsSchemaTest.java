package com.melsaro.diagnostics.common.data.graph;

import com.melsaro.diagnostics.common.data.graph.impl_oo.AggregateTreeNode;
import com.melsaro.diagnostics.common.data.graph.node.OnlineCacheData;
import com.melsaro.diagnostics.common.data.graph.node.SyntheticLevel;
import com.melsaro.diagnostics.common.data.graph.node.ThreadData;

import java.util.HashMap;

import org.junit.Test;

/**
 * The schema check: the node schema and the uniqueness of the well-known names.
 */
public class DiagnosticsSchemaTest {

    @Test
    public void schemaPassesValidation() {
        DiagnosticsSchema.runValidation();
    }

    @Test(expected = IllegalStateException.class)
    public void unrelatedTypesSharingAnIdentifierAreRejected() throws Exception {
        // thread data and synthetic levels both use identifier 1
        AggregateTreeNode root = new AggregateTreeNode(new OnlineCacheData("test"), null);
        root.addChildNodes(new AggregateTreeNode(new ThreadData(7), null),
                new AggregateTreeNode(new SyntheticLevel("trees"), null));
        DiagnosticsSchema.checkNodeDataTypeSchemaSafety(new HashMap<Long, Class>(), root);
    }
}
