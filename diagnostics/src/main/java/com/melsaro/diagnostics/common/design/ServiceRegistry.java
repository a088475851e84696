/*
 * Accepts a service so an implementation can store it for later lookup.
 */
package com.melsaro.diagnostics.common.design;

public interface ServiceRegistry<S>{
	public void register(S s);
}
