/*
 * Looks up a service of type S by a key of type K.
 */
package com.melsaro.diagnostics.common.design;

public interface ServiceMap <S, K> {
	public S getService(K key);
}
