/*
 * An empty package-private class with no fields or methods.
 */
package com.melsaro.diagnostics.client.solution;

class SolutionStateClosure {
}
