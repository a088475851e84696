/*
 * Declares a package-private class with no fields or methods.
 */
package com.melsaro.diagnostics.common.data.graph;

class ITreeTraverserClosure
{
}
