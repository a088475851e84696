/*
 * Specializes ObjectNumberedEncoder for log messages. The base class does the encoding, and this
 * subclass supplies the Thrift_LogMessage technology, a name, the LOG_MESSAGE_THRIFT_NUMBERED
 * encoding, version 16 and a packet size cap.
 */
package com.melsaro.diagnostics.common.stream.thrift;

import com.melsaro.diagnostics.common.serialization.SerializationTechnology;
import com.melsaro.diagnostics.common.serialization.SerializerFactoryMap;
import com.melsaro.diagnostics.common.stream.StreamEncoding;
import com.melsaro.diagnostics.common.util.PropertiesUtil;

import java.io.OutputStream;

/*****************************************************************************************
 * <p>
 * Encoder for LogMessage objects with numbering. Numbering helps to refer by LogMessage
 * across packets.
 * </p>
 * <p/>
 *****************************************************************************************/
public class LogMessagesNumberedEncoder extends ObjectNumberedEncoder {

	/**
	 * This is the same value, 16, as the decoder for this stream encoding reports.
	 */
	public static Byte HANDLED_SERIALIZATION_VERSION = 16;
	
	public LogMessagesNumberedEncoder(SerializerFactoryMap serializerFactoryMap, OutputStream outputStream, PropertiesUtil properties) {
		super(serializerFactoryMap, outputStream, properties);
		// Reads log_trace.packet.size with 250 as the fallback argument and caps it at 1000. For
		// example, 1500 becomes 1000 and 200 stays 200. This line runs after super, so it
		// overwrites any value the base constructor set.
		this.maxPacketSize = Math.min( properties.getProperty("log_trace.packet.size", 250),  1000);
	}

	@Override
	public SerializationTechnology getObjectSerializationTechnology() {
		return SerializationTechnology.Thrift_LogMessage;
	}

	@Override
	protected String getEncoderName() {
		return "LogMessagesNumberedEncoder";
	}

	@Override
	public StreamEncoding getStreamEncoding() {
		return StreamEncoding.LOG_MESSAGE_THRIFT_NUMBERED;
	}

	@Override
	public Byte getHandledSerializeVersion() {
		return HANDLED_SERIALIZATION_VERSION;
	}
	
}
