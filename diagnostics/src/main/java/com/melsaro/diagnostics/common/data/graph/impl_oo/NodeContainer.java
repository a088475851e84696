/*
 * Declares a public class with no fields or methods, only Java's implicit no-argument constructor.
 */
package com.melsaro.diagnostics.common.data.graph.impl_oo;

public class NodeContainer {
}
