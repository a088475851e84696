/*
 * Specializes ObjectNumberedEncoder for call-profile objects and sets its own packet size cap. It
 * supplies the Thrift_CallProfile technology, a name, the CALL_PROFILE_THRIFT_NUMBERED encoding
 * and version 16.
 */
package com.melsaro.diagnostics.common.stream.thrift;

import com.melsaro.diagnostics.common.serialization.SerializationTechnology;
import com.melsaro.diagnostics.common.serialization.SerializerFactoryMap;
import com.melsaro.diagnostics.common.stream.StreamEncoder;
import com.melsaro.diagnostics.common.stream.StreamEncoding;
import com.melsaro.diagnostics.common.util.PropertiesUtil;

import java.io.OutputStream;

public class CallProfileNumberedEncoder extends ObjectNumberedEncoder implements StreamEncoder {

	public static Byte HANDLED_SERIALIZATION_VERSION = 16;

	public CallProfileNumberedEncoder(SerializerFactoryMap serializerFactoryMap, OutputStream outputStream, PropertiesUtil properties) {
		super(serializerFactoryMap, outputStream, properties);
		// Caps the configured call_profile.packet.size at 1000, with 250 as the fallback argument.
		// For example, 5000 becomes 1000 and 300 stays 300. This line runs after super, so it
		// replaces any value the base constructor set.
		this.maxPacketSize = Math.min( properties.getProperty("call_profile.packet.size", 250) , 1000);
	}

	@Override
	public SerializationTechnology getObjectSerializationTechnology() {
		return SerializationTechnology.Thrift_CallProfile;
	}

	@Override
	protected String getEncoderName() {
		return "CallProfilesNumberedEncoder";
	}

	@Override
	public StreamEncoding getStreamEncoding() {
		return StreamEncoding.CALL_PROFILE_THRIFT_NUMBERED;
	}

	@Override
	public Byte getHandledSerializeVersion() {
		return HANDLED_SERIALIZATION_VERSION;
	}
	
}
