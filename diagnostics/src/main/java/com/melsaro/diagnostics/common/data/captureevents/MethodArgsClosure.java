/*
 * Declares a package-private class with no fields and an empty, public no-argument constructor.
 */
package com.melsaro.diagnostics.common.data.captureevents;

class MethodArgsClosure {
    public MethodArgsClosure() {}
}
