/*
 * Declares a package-private class with no fields, methods or behaviour.
 */
package com.melsaro.diagnostics.common.data.graph.node;

class NodeDataFieldMatcher$1 {
}
