/*
 * Declares a single check of whether execution is inside a fragment.
 */
package com.melsaro.opal.capture.proxy;

public interface IThreadLocalContext {
    public boolean insideFragment();
}
