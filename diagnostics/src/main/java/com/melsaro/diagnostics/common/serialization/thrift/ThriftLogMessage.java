/*
 * Converts a LogMessage to and from a Thrift struct with sixteen numbered fields, using whatever
 * TProtocol the caller supplies. write first runs validate, so a message missing a required field
 * is rejected before anything is written, then emits each non-null field in ascending ID order and
 * ends with a STOP marker. read walks field headers until STOP. It rejects IDs outside 1 to 16 and
 * repeated IDs, skips values whose wire type differs from the expected one, and finally applies
 * the same validate to the filled object. The counter helpers read and write a bare 16-bit value
 * outside any struct.
 */
package com.melsaro.diagnostics.common.serialization.thrift;

import com.melsaro.diagnostics.common.data.LogMessage;
import com.melsaro.diagnostics.common.data.SeverityDTO;
import com.melsaro.diagnostics.common.logging.Loggers;
import com.melsaro.diagnostics.common.util.InfrequentLogger;

import java.util.Arrays;

import org.apache.thrift.TException;
import org.apache.thrift.protocol.TField;
import org.apache.thrift.protocol.TProtocol;
import org.apache.thrift.protocol.TProtocolException;
import org.apache.thrift.protocol.TProtocolUtil;
import org.apache.thrift.protocol.TStruct;
import org.apache.thrift.protocol.TType;

/**
 * ThriftLogMessage{@link LogMessage} Thrift Serialization Adapter - Allows a {@link LogMessage} object 
 * to be read from and written to a {@link TProtocol}
 */
public class ThriftLogMessage
{
	
	
  /**
   * Struct name passed to writeStructBegin; read never compares names and dispatches on each
   * field's ID and type only.
   */
  private static final TStruct STRUCT_DESC                        = new TStruct("com.melsaro.diagnostics.common.data.LogMessage");
  /**
   * Each descriptor pairs a wire ID with the Thrift type that the matching case in read expects.
   * If an ID or type here changes without the same change in read, the reader skips that field or
   * stores it under the wrong setter.
   */
  private static final TField  INSTANCE_ID_FIELD_DESC             = new TField("instanceID",               TType.STRING,  (short)1);
  private static final TField  MESSAGE_FIELD_DESC                 = new TField("message",                  TType.STRING,  (short)2);
  private static final TField  SEVERITY_FIELD_DESC                = new TField("severity",                 TType.STRUCT,  (short)3);
  private static final TField  SERVICE_REQUEST_FIELD_DESC         = new TField("serviceRequest",           TType.STRING,  (short)4);
  private static final TField  CORRELATION_TOKEN_FIELD_DESC       = new TField("correlationToken",         TType.STRING,  (short)5);
  private static final TField  TIMESTAMP_FIELD_DESC               = new TField("timestamp",                TType.I64,     (short)6);
  private static final TField  STACK_FIELD_DESC                   = new TField("stack",                    TType.STRING,  (short)7);
  private static final TField  LOGGER_NAME_FIELD_DESC             = new TField("loggerName",               TType.STRING,  (short)8);
  private static final TField  APPENDER_NAME_FIELD_DESC           = new TField("appenderName",             TType.STRING,  (short)9);
  private static final TField  METHOD_ORDER_DESC                  = new TField("methodOrder",              TType.I32,     (short)10);
  private static final TField  METHOD_ORDER_ID_DESC               = new TField("methodOrderID",            TType.STRING,  (short)11);
  private static final TField  INSTRUMENTATION_LOCATION_ID_DESC   = new TField("instrumentationLocationID",TType.I32,     (short)12);
  private static final TField  INSTRUMENTATION_CLASS_DESC         = new TField("instrumentationClass",     TType.STRING,  (short)13);
  private static final TField  INSTRUMENTATION_METHOD_DESC        = new TField("instrumentationMethod",    TType.STRING,  (short)14);
  private static final TField  INSTRUMENTATION_LINE_NUMBER_DESC   = new TField("instrumentationLineNumber",TType.I32,     (short)15);
  /**
   * ID 16 is the highest in use and equals MAX_EXPECTED_FIELDS, which both sizes the reader's
   * seen-array and bounds its ID check. A field 17 would be rejected as unrecognized unless that
   * constant is raised.
   */
  private static final TField  PROBE_ID_FIELD_DESC                = new TField("probeID",                  TType.I64,     (short)16);

  /**
   * Number of fields expected to read
   */
  private static final int MAX_EXPECTED_FIELDS = 16;
  
  

	/**
	 * Rejects field IDs outside the known range and fields that were already read,
	 * otherwise marks the field ID as read
	 */
	private static void validateValueWasNotAlreadySet(Boolean[] alreadyReadValues, int id)
	throws TException
	{
		// Valid IDs are 1 through 16, so id - 1 is always a legal index into the 16-slot array; an
		// ID of 0 or 17 ends the read here instead of indexing -1 or 16.
		if((id > MAX_EXPECTED_FIELDS) || (id <= 0))
		{
			// The whole read stops on one bad ID, because the reader has no way to tell whether
			// the rest of the input is still aligned.
			String message = "ThriftLogMessage - We received a field with an unrecognized ID - stopping to read the Object";
			InfrequentLogger.getInfrequentLogger(Loggers.SERIALIZATION, message, null, InfrequentLogger.HOURLY).severe(message);
			throw new TProtocolException(message);
		}
		
		// A repeated ID is treated as bad input rather than letting the later value overwrite the
		// earlier one. For example, a second field 3 finds slot 2 already true and throws.
		if(alreadyReadValues[id - 1])
		{
			String message = "ThriftLogMessage - The field with the following ID (" + id + ") was set more than once - stopping to read the Object";
			InfrequentLogger.getInfrequentLogger(Loggers.SERIALIZATION, message, null, InfrequentLogger.HOURLY).severe(message);
			throw new TProtocolException(message);
		}

		// The slot is marked before the caller checks the wire type, so a field that is skipped
		// for a wrong type still counts as read, and a later correctly typed field with the same
		// ID is refused.
		alreadyReadValues[id - 1] = true;
	}
	
	
  /**
   * Reads data from the {@link TProtocol} of a {@link LogMessage} and fill in the {@link LogMessage}
   * @param inProtocol
   * The TProtocol deserializer that will read the data
   * @param logMessage
   * The {@link LogMessage} that will be filled in with data readed from the {@link TProtocol}
   * @throws TException
   */
  public static void read(
                          TProtocol    inProtocol,
                          LogMessage   logMessage
                          )
                          throws TException 
  {
	// keep an array of boolean that states if we read already a value for a given field ID
	Boolean[] alreadyReadValues = new Boolean[MAX_EXPECTED_FIELDS];
	// The array holds boxed Boolean values whose slots start as null; filling it with FALSE
	// prevents the unboxing test in validateValueWasNotAlreadySet from throwing a
	// NullPointerException.
	Arrays.fill(alreadyReadValues, Boolean.FALSE);
	  
    TField           schemeField = null;
    // readStructBegin, readFieldEnd and readStructEnd mirror the writer's writeStructBegin,
    // writeFieldEnd and writeStructEnd, so a protocol that tracks nesting or field IDs stays in
    // step with what was written.
    inProtocol.readStructBegin();
    
    while (true)
    {
	  // Each pass consumes one field header. The loop exits only on STOP or through an exception.
	  schemeField = inProtocol.readFieldBegin();
      
      // STOP is tested before ID validation because the STOP header carries no ID in the 1 to 16
      // range and would otherwise be rejected as unrecognized.
      if (schemeField.type == TType.STOP)
      { 
        break;
      }

      // Validation runs before dispatch, so an unknown or repeated ID aborts the read with a
      // TProtocolException; logMessage keeps whatever values earlier fields had already set.
      validateValueWasNotAlreadySet(alreadyReadValues, schemeField.id);
 
      switch (schemeField.id)
      {
        
        case 1: // INSTANCE_ID
          
        // When a known ID arrives with an unexpected wire type, the value is skipped and the
        // setter is not called. If that field is required, validate later fails because the value
        // is still null.
        if (schemeField.type == TType.STRING) 
        {
        	logMessage.setInstanceID(inProtocol.readString());
        } 
        else 
        {
            // TProtocolUtil.skip consumes the entire value of the given type, including nested
            // structs or containers, so the next readFieldBegin starts at the following field
            // header.
            TProtocolUtil.skip(inProtocol, schemeField.type);
        }
        
          break;
          

        case 2: // MESSAGE
            
        if (schemeField.type == TType.STRING) 
        {
        	logMessage.setMessage(inProtocol.readString());
        } 
        else 
        {
            TProtocolUtil.skip(inProtocol, schemeField.type);
        }
        
          break;
          
          
        case 3: // SEVERITY
            
        if (schemeField.type == TType.STRUCT) 
        {
        	// ThriftLogMessageSeverity.read decodes the nested struct into a fresh SeverityDTO,
        	// and its return value is what gets stored as the severity.
        	logMessage.setSeverity(ThriftLogMessageSeverity.read(inProtocol,new SeverityDTO()));
        } 
        else 
        {
            TProtocolUtil.skip(inProtocol, schemeField.type);
        }
        
          break;
          
          
        case 4: // SERVICE_REQUEST
            
        if (schemeField.type == TType.STRING) 
        {
        	logMessage.setServiceRequest(inProtocol.readString());
        } 
        else 
        {
            TProtocolUtil.skip(inProtocol, schemeField.type);
        }
        
          break;
          
          
        case 5: // CORRELATION_TOKEN
            
        if (schemeField.type == TType.STRING) 
        {
        	logMessage.setCorrelationToken(inProtocol.readString());
        } 
        else 
        {
            TProtocolUtil.skip(inProtocol, schemeField.type);
        }
        
          break;
          
          
        case 6: // TIMESTAMP
            
        if (schemeField.type == TType.I64) 
        {
        	// The timestamp must arrive as I64 to match TIMESTAMP_FIELD_DESC. A sender that writes
        	// it as I32 has it skipped rather than widened, and validate then rejects the message
        	// for a missing timestamp.
        	logMessage.setLogMessageTimestamp(inProtocol.readI64());
        } 
        else 
        {
            TProtocolUtil.skip(inProtocol, schemeField.type);
        }
        
          break;
          
          
        case 7: // STACK
            
        if (schemeField.type == TType.STRING) 
        {
        	logMessage.setStack(inProtocol.readString());
        } 
        else 
        {
            TProtocolUtil.skip(inProtocol, schemeField.type);
        }
        
          break;
          
          
        case 8: // LOGGER_NAME
            
        if (schemeField.type == TType.STRING) 
        {
        	logMessage.setLoggerName(inProtocol.readString());
        } 
        else 
        {
            TProtocolUtil.skip(inProtocol, schemeField.type);
        }
        
          break;
          
          
        case 9: // APPENDER_NAME
            
        if (schemeField.type == TType.STRING) 
        {
        	logMessage.setAppenderName(inProtocol.readString());
        } 
        else 
        {
            TProtocolUtil.skip(inProtocol, schemeField.type);
        }
        
          break;
          
          
        case 10: // METHOD_ORDER
            
        if (schemeField.type == TType.I32) 
        {
        	// methodOrder is required by validate, so an I32 mismatch here leads to a skip and
        	// then a failure after the struct has been read.
        	logMessage.setMethodOrder(inProtocol.readI32());
        } 
        else 
        {
            TProtocolUtil.skip(inProtocol, schemeField.type);
        }
        
        break;
        
        
      case 11: // METHOD_ORDER_ID
          
      if (schemeField.type == TType.STRING) 
      {
      	logMessage.setMethodOrderID(inProtocol.readString());
      } 
      else 
      {
          TProtocolUtil.skip(inProtocol, schemeField.type);
      }
      
        break;
        
        
      case 12: // INSTRUMENTATION_LOCATION_ID
          
      if (schemeField.type == TType.I32) 
      {
      	logMessage.setInstrumentationLocationId(inProtocol.readI32());
      } 
      else 
      {
          TProtocolUtil.skip(inProtocol, schemeField.type);
      }
      
        break;
        
        
      case 13: // INSTRUMENTATION_CLASS
          
      if (schemeField.type == TType.STRING) 
      {
      	logMessage.setInstrumentationClass(inProtocol.readString());
      } 
      else 
      {
          TProtocolUtil.skip(inProtocol, schemeField.type);
      }
      
        break;
        
        
      case 14: // INSTRUMENTATION_METHOD
          
      if (schemeField.type == TType.STRING) 
      {
      	logMessage.setInstrumentationMethod(inProtocol.readString());
      } 
      else 
      {
          TProtocolUtil.skip(inProtocol, schemeField.type);
      }
      
        break;
        
        
      case 15: // INSTRUMENTATION_LINE_NUMBER
          
      if (schemeField.type == TType.I32) 
      {
      	logMessage.setInstrumentationLineNumber(inProtocol.readI32());
      } 
      else 
      {
          TProtocolUtil.skip(inProtocol, schemeField.type);
      }
      
        break;
        
        
      case 16: // PROBE_ID
          
      if (schemeField.type == TType.I64) 
      {
      	// probeID is optional: validate does not check it, so input without field 16 reads
      	// successfully and this method never calls setProbeID.
      	logMessage.setProbeID(inProtocol.readI64());
      } 
      else 
      {
          TProtocolUtil.skip(inProtocol, schemeField.type);
      }
      
        break;
      
        
    default:
      	TProtocolUtil.skip(inProtocol, schemeField.type);
     }
      
      // Every field is closed here, skipped ones included, so each readFieldBegin is matched
      // before the next header is read.
      inProtocol.readFieldEnd();
    }
    
    // Reached only after STOP. The required-field checks run once the struct is fully consumed, so
    // even a rejected message leaves the protocol positioned after its end.
    inProtocol.readStructEnd();


    // check for the presence of the required fields
    validate(logMessage);
  }


  /* checks for the presence of mandatory fields  and the severity level*/
  private static void validate(
                              LogMessage logMessage
                              )
    throws TException 
  {
    // validate tests eight fields for null, in order: instanceID, message, serviceRequest,
    // timestamp, methodOrder, instrumentationLocationID, instrumentationClass and
    // instrumentationMethod. The first missing field throws and the rest go unchecked; an empty
    // string passes because only null is tested.
    if (logMessage.getInstanceID() == null)
    {
    	// The text embeds logMessage's string form, so what is logged and thrown depends on the
    	// LogMessage implementation's toString.
    	String message = "ThriftLogMessage - Struct: " + logMessage + "- Required field 'instanceID' was not found "; 
		InfrequentLogger.getInfrequentLogger(Loggers.SERIALIZATION, message, null, InfrequentLogger.HOURLY).severe(message);
		throw new TProtocolException(message);
    }
    if (logMessage.getMessage() == null)
    {
    	String message = "ThriftLogMessage - Struct: " + logMessage + "- Required field 'message' was not found "; 
		InfrequentLogger.getInfrequentLogger(Loggers.SERIALIZATION, message, null, InfrequentLogger.HOURLY).severe(message);
		throw new TProtocolException(message);
    }
    if (logMessage.getServiceRequest() == null)
    {
    	String message = "ThriftLogMessage - Struct: " + logMessage + "- Required field 'serviceRequest' was not found "; 
		InfrequentLogger.getInfrequentLogger(Loggers.SERIALIZATION, message, null, InfrequentLogger.HOURLY).severe(message);
		throw new TProtocolException(message);
    }
    if (logMessage.getLogMessageTimestamp() == null)
    {
    	String message = "ThriftLogMessage - Struct: " + logMessage + "- Required field 'timestamp' was not found "; 
		InfrequentLogger.getInfrequentLogger(Loggers.SERIALIZATION, message, null, InfrequentLogger.HOURLY).severe(message);
		throw new TProtocolException(message);

    }
    if (logMessage.getMethodOrder() == null)
    {
    	String message = "ThriftLogMessage - Struct: " + logMessage + "- Required field 'methodOrder' was not found "; 
		InfrequentLogger.getInfrequentLogger(Loggers.SERIALIZATION, message, null, InfrequentLogger.HOURLY).severe(message);
		throw new TProtocolException(message);
    }
    if (logMessage.getInstrumentationLocationId() == null)
    {
    	String message = "ThriftLogMessage - Struct: " + logMessage + "- Required field 'instrumentationLocationID' was not found "; 
		InfrequentLogger.getInfrequentLogger(Loggers.SERIALIZATION, message, null, InfrequentLogger.HOURLY).severe(message);
		throw new TProtocolException(message);
    }
    if (logMessage.getInstrumentationClass() == null)
    {
    	String message = "ThriftLogMessage - Struct: " + logMessage + "- Required field 'instrumentationClass' was not found "; 
		InfrequentLogger.getInfrequentLogger(Loggers.SERIALIZATION, message, null, InfrequentLogger.HOURLY).severe(message);
		throw new TProtocolException(message);
    }
    if (logMessage.getInstrumentationMethod() == null)
    {
    	String message = "ThriftLogMessage - Struct: " + logMessage + "- Required field 'instrumentationMethod' was not found "; 
		InfrequentLogger.getInfrequentLogger(Loggers.SERIALIZATION, message, null, InfrequentLogger.HOURLY).severe(message);
		throw new TProtocolException(message);
    }
    
    // Severity is checked last, so a message missing both a required field above and a valid
    // severity reports the missing field.
    ThriftLogMessageSeverity.validate(logMessage.getSeverity());
    
  }

  /**
   * Writes a serialized {@link LogMessage} into a {@link TProtocol}.
   * @param outProtocol 
   * 		The {@link TProtocol} into which the {@link LogMessage} will be serialized     
   * @param logMessage 
   * 		{@link LogMessage} to serialize
   * @throws TException
   * 		Exception thrown if any of the mandatory fields of the {@link LogMessage} is not set 
   * 		or an issue is encountered during the Serialization
   */
  public static void write(
                           TProtocol  outProtocol,  
                           LogMessage logMessage
                           )
                           throws TException 
  {
    // Validation runs before writeStructBegin, so an incomplete message throws without anything
    // reaching outProtocol; write and read enforce the same rules.
    validate(logMessage);

    // Fields follow in ascending ID order, 1 through 16, matching the descriptor table.
    outProtocol.writeStructBegin(STRUCT_DESC);
    
    // Each field is written only when non-null, so unset optional fields such as correlationToken,
    // stack or probeID are absent from the output and their setters are not called when the
    // message is read back.
    if (logMessage.getInstanceID() != null)
    {
      outProtocol.writeFieldBegin(INSTANCE_ID_FIELD_DESC);
      outProtocol.writeString(logMessage.getInstanceID());
      outProtocol.writeFieldEnd();
    }
    
    if (logMessage.getMessage() != null) 
    {
      outProtocol.writeFieldBegin(MESSAGE_FIELD_DESC);
      outProtocol.writeString(logMessage.getMessage());
      outProtocol.writeFieldEnd();
    }
    
    // Severity is written as a nested struct between this field's begin and end markers, which
    // matches the TType.STRUCT case in read.
    if (logMessage.getSeverity() != null)
    {
      outProtocol.writeFieldBegin(SEVERITY_FIELD_DESC);
      ThriftLogMessageSeverity.write(outProtocol,logMessage.getSeverity());
      outProtocol.writeFieldEnd();
    }
    
    if (logMessage.getServiceRequest() != null) 
    {
      outProtocol.writeFieldBegin(SERVICE_REQUEST_FIELD_DESC);
      outProtocol.writeString(logMessage.getServiceRequest());
      outProtocol.writeFieldEnd();
    }
    
    if (logMessage.getCorrelationToken() != null) 
    {
      outProtocol.writeFieldBegin(CORRELATION_TOKEN_FIELD_DESC);
      outProtocol.writeString(logMessage.getCorrelationToken());
      outProtocol.writeFieldEnd();
    }
    
    if (logMessage.getLogMessageTimestamp() != null) 
    {
      outProtocol.writeFieldBegin(TIMESTAMP_FIELD_DESC);
      outProtocol.writeI64(logMessage.getLogMessageTimestamp());
      outProtocol.writeFieldEnd();
    }
    
    if (logMessage.getStack() != null) 
    {
      outProtocol.writeFieldBegin(STACK_FIELD_DESC);
      outProtocol.writeString(logMessage.getStack());
      outProtocol.writeFieldEnd();
    }
    
    if (logMessage.getLoggerName() != null) 
    {
      outProtocol.writeFieldBegin(LOGGER_NAME_FIELD_DESC);
      outProtocol.writeString(logMessage.getLoggerName());
      outProtocol.writeFieldEnd();
    }
    
    if (logMessage.getAppenderName() != null) 
    {
      outProtocol.writeFieldBegin(APPENDER_NAME_FIELD_DESC);
      outProtocol.writeString(logMessage.getAppenderName());
      outProtocol.writeFieldEnd();
    }
    
    if (logMessage.getMethodOrder() != null) 
    {
      outProtocol.writeFieldBegin(METHOD_ORDER_DESC);
      outProtocol.writeI32(logMessage.getMethodOrder());
      outProtocol.writeFieldEnd();
    }
    
    if (logMessage.getMethodOrderID() != null) 
    {
      outProtocol.writeFieldBegin(METHOD_ORDER_ID_DESC);
      outProtocol.writeString(logMessage.getMethodOrderID());
      outProtocol.writeFieldEnd();
    }
    
    if (logMessage.getInstrumentationLocationId() != null) 
    {
      outProtocol.writeFieldBegin(INSTRUMENTATION_LOCATION_ID_DESC);
      outProtocol.writeI32(logMessage.getInstrumentationLocationId());
      outProtocol.writeFieldEnd();
    }
    
    if (logMessage.getInstrumentationClass() != null) 
    {
      outProtocol.writeFieldBegin(INSTRUMENTATION_CLASS_DESC);
      outProtocol.writeString(logMessage.getInstrumentationClass());
      outProtocol.writeFieldEnd();
    }
    
    if (logMessage.getInstrumentationMethod() != null) 
    {
      outProtocol.writeFieldBegin(INSTRUMENTATION_METHOD_DESC);
      outProtocol.writeString(logMessage.getInstrumentationMethod());
      outProtocol.writeFieldEnd();
    }
    
    if (logMessage.getInstrumentationLineNumber() != null) 
    {
      outProtocol.writeFieldBegin(INSTRUMENTATION_LINE_NUMBER_DESC);
      outProtocol.writeI32(logMessage.getInstrumentationLineNumber());
      outProtocol.writeFieldEnd();
    }
    
    if (logMessage.getProbeID() != null) 
    {
      outProtocol.writeFieldBegin(PROBE_ID_FIELD_DESC);
      outProtocol.writeI64(logMessage.getProbeID());
      outProtocol.writeFieldEnd();
    }
    
    
    // The STOP marker is the only thing that ends the reader's loop; without it the reader would
    // treat whatever follows as another field header.
    outProtocol.writeFieldStop();
    outProtocol.writeStructEnd();
  }

  
  /**
   * Reads a Log Message Counter
   * @param inProtocol
   * 		The {@link TProtocol} from which the Log Message Counter will be read
   * @return
   * 		The log message counter read from the {@link TProtocol}
   * @throws TException
   */
  public static Short readLogMessageCounter(TProtocol inProtocol)
                                            throws TException
  {
	  // The counter is a bare I16 with no field header, so it must be read at exactly the stream
	  // position where writeLogMessageCounter put it; no ID or type check applies.
	  return inProtocol.readI16();
  }

  
  /**
   * Writes a Log Message Counter
   * @param outProtocol
   * 		The {@link TProtocol} into which the Log Message Counter will be written
   * @param number
   * 		The log message counter
   * @throws TException
   */
  public static void writeLogMessageCounter(TProtocol outProtocol, Short number)
                                            throws TException
  {
	  // number is unboxed to a short here, so a null counter throws NullPointerException before
	  // anything is written.
	  outProtocol.writeI16(number);
  }

}
