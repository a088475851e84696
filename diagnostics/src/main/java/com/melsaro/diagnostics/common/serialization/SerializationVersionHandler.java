package com.melsaro.diagnostics.common.serialization;

/**
 * Lets the right handler be chosen for a given serialize version byte.
 */
public interface SerializationVersionHandler {

	/**
	 * Gets the serialize version byte handled by an instance of
	 * {@link Serializer} or {@link Deserializer}.
	 * 
	 * @return A {@link Byte} representing the serialize version handled.
	 */
	Byte getHandledSerializeVersion();

}
