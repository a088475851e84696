/*
 * Declares an empty package-private class with no fields or methods.
 */
package com.melsaro.diagnostics.client.component.control;

class ChartControlClosure {
}
