/*
 * Encodes and decodes a LogMessage.Severity by hand with the Thrift protocol API: field 1 carries
 * the text as a string, and field 2 carries the value as a 16-bit integer. write emits only the
 * fields that are non-null and then a stop marker. read consumes fields until that marker,
 * matching each one on its id and type. validate is a separate check that the struct and both of
 * its fields are present. read does not call validate, so a caller that needs both fields must
 * call validate after reading.
 */
package com.melsaro.diagnostics.common.serialization.thrift;

import com.melsaro.diagnostics.common.data.LogMessage;
import com.melsaro.diagnostics.common.logging.Loggers;
import com.melsaro.diagnostics.common.util.InfrequentLogger;

import org.apache.thrift.TException;
import org.apache.thrift.protocol.TField;
import org.apache.thrift.protocol.TProtocol;
import org.apache.thrift.protocol.TProtocolException;
import org.apache.thrift.protocol.TProtocolUtil;
import org.apache.thrift.protocol.TStruct;
import org.apache.thrift.protocol.TType;

public class ThriftLogMessageSeverity {

    /**
     * These descriptors are used only by write; read matches incoming fields on id and type alone,
     * so the names given here play no part in decoding.
     */
    private static final TStruct STRUCT_DESC = new TStruct("com.melsaro.diagnostics.common.data.LogMessage.Severity");
    private static final TField TEXT_FIELD_DESC = new TField("instanceID", TType.STRING, (short)1);
    private static final TField VALUE_FIELD_DESC = new TField("message", TType.I16, (short)2);

    /**
     * Reads the fields of a severity struct into the given instance, skipping unknown or mistyped fields.
     */
    public static LogMessage.Severity read(TProtocol iprot, LogMessage.Severity struct) throws TException {
        // The caller's protocol must be positioned at the start of a severity struct; this reads
        // exactly that struct and nothing after its end.
        iprot.readStructBegin();
        while (true)
        {
            TField field = iprot.readFieldBegin();
            // The stop field written by write is the only way out of this loop.
            if (field.type == TType.STOP) {
                break;
            }
            // Matching uses both id and type: an id 1 field that is not a string, or an id 2 field
            // that is not I16, is skipped rather than assigned, and the instance keeps its earlier
            // value.
            switch (field.id) {
                case 1: // TEXT
                    if (field.type == TType.STRING) {
                        struct.setText(iprot.readString());
                    } else {
                        TProtocolUtil.skip(iprot, field.type);
                    }
                    break;
                case 2: // VALUE
                    if (field.type == TType.I16) {
                        struct.setValue(iprot.readI16());
                    } else {
                        TProtocolUtil.skip(iprot, field.type);
                    }
                    break;
                default:
                    // Unknown ids are skipped whole, so extra fields do not throw the reader out
                    // of step with the stream.
                    TProtocolUtil.skip(iprot, field.type);
            }
            // Field end is read for every field, including skipped ones, which keeps the
            // protocol's per-field state consistent.
            iprot.readFieldEnd();
        }
        iprot.readStructEnd();

        // Returns the same instance that was passed in, now filled; any field absent from the
        // input keeps whatever value the instance already held.
        return struct;
    }

    public static void write(TProtocol oprot, LogMessage.Severity struct) throws TException {
        oprot.writeStructBegin(STRUCT_DESC);
        // A null text or value is left out rather than written, so after a round trip the reader
        // sees that field as missing.
        if (struct.getText() != null) {
            oprot.writeFieldBegin(TEXT_FIELD_DESC);
            oprot.writeString(struct.getText());
            oprot.writeFieldEnd();
        }
        if (struct.getValue() != null) {
            oprot.writeFieldBegin(VALUE_FIELD_DESC);
            oprot.writeI16(struct.getValue());
            oprot.writeFieldEnd();
        }
        // Without this stop field, read would keep consuming bytes that belong to whatever follows
        // on the stream.
        oprot.writeFieldStop();
        oprot.writeStructEnd();
    }

    /**
     * Checks the struct, then its text, then its value, and throws on the first one missing. For
     * example, a severity with text set but a null value passes the first two checks and fails on
     * the third.
     */
    public static void validate(LogMessage.Severity struct) throws TException {
        if (struct == null) {
            String message = "ThriftLogMessageSeverity - Required field 'severity' was not found ";
            InfrequentLogger.getInfrequentLogger(Loggers.SERIALIZATION, message, null, InfrequentLogger.HOURLY).severe(message);
            throw new TProtocolException(message);
        }
        if (struct.getText() == null) {
            // Concatenating the struct into the message uses its toString.
            String message = "ThriftLogMessageSeverity - Struct: " + struct + "- Required field 'severity.text' was not found ";
            InfrequentLogger.getInfrequentLogger(Loggers.SERIALIZATION, message, null, InfrequentLogger.HOURLY).severe(message);
            throw new TProtocolException(message);
        }
        if (struct.getValue() == null) {
            String message = "ThriftLogMessageSeverity - Struct: " + struct + "- Required field 'severity.value' was not found ";
            InfrequentLogger.getInfrequentLogger(Loggers.SERIALIZATION, message, null, InfrequentLogger.HOURLY).severe(message);
            throw new TProtocolException(message);
        }
    }

}
