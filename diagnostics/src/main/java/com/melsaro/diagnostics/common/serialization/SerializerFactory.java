package com.melsaro.diagnostics.common.serialization;

import com.melsaro.diagnostics.common.design.AdapterFactory;

import java.io.OutputStream;

/**
 * {@link AdapterFactory} which creates {@link Serializer} using
 * {@link OutputStream} as input
 * 
 * 
 */
public interface SerializerFactory extends AdapterFactory<Serializer, OutputStream>, SerializationVersionHandler,
		SerializationTechnologySpecific {
}
