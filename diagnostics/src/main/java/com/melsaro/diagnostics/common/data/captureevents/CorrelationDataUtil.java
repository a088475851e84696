/*
 * Builds and parses a compact binary record holding a tier byte, an optional cross-tier token and
 * up to three optional strings. createData writes a magic byte and then the field block from
 * writeFieldData. createEncodedData encodes the same block with B64Code and puts a magic character
 * in front. getFields reads the magic byte, decodes the text form when needed and lets
 * getFieldsFromStream fill a Fields object; input without a known magic byte is kept whole as the
 * token.
 */
package com.melsaro.diagnostics.common.data.captureevents;

import com.melsaro.diagnostics.common.logging.Loggers;
import com.melsaro.diagnostics.common.util.B64Code;
import com.melsaro.diagnostics.common.util.InfrequentLogger;
import com.melsaro.diagnostics.common.util.StringByteEncoder;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;

public class CorrelationDataUtil {
	
	//The first byte of correlation data or the first byte of the encoded String plus the correlation data token
	public static final byte MAGIC_ENCODED 				= 0x40;
	/**
	 * The tagged values are chosen when a cross-tier token is present.
	 */
	public static final byte MAGIC_ENCODED_TAGGED 		= 0x21;
	public static final byte MAGIC_UNENCODED 			= 0x23;
	public static final byte MAGIC_UNENCODED_TAGGED 	= 0x22;
	/**
	 * Offsets into the unencoded byte form, valid only when a nonzero tier was written: byte 0 is
	 * magic, 1 the leading version byte, 2 the mask, 3 the tier, 4 and 5 the token length, and the
	 * token starts at 6.
	 */
	public static final byte TIER_INDEX = 3;
	public static final byte CORRELATION_TOKEN_START_INDEX = 6; 
	/**
	 * getFields puts this into Fields.version, with tier 0, for input not in the structured form,
	 * including empty, single-byte and failed input.
	 */
	public static final byte TIER_UNKNOWN = -1;
	
	public static final String CHARSET = "UTF-8"; 
	
	private static final byte[] EMPTY_DATA = new byte[0];
	
	/**
	 * Mask bits, one per optional field; their order matches the order in which the fields are
	 * written and read.
	 */
	private static final byte TIER_FIELD = 1;
	private static final byte CORRELATION_TOKEN_FIELD = 2;
	private static final byte CALLER_PROBE_TARGET_FIELD = 4 ;
	private static final byte BIZ_TXN_START_FIELDS = 8;
	private static final byte TOPOLOGY_FIELDS = 16;
	
	/**
	 * False for null, empty or one-byte data and for the two untagged magic values; tagged data
	 * and raw data with any other first byte both count as holding a token.
	 */
	public static boolean hasInstanceCorrelationToken( byte[] correlationData ) {
		if( null == correlationData ) {
			return false;
		}
		if( 1 >= correlationData.length ) {
			return false;
		}
		byte magicByte = correlationData[ 0 ];
		if ( magicByte == MAGIC_ENCODED || magicByte == MAGIC_UNENCODED ) {
			return false;
		}
	    return true;
	}
	
	/**
	 * Example: tier 2, token {1,2,3} and null strings give the bytes 0x22, 16, 3, 2, 0, 3, 1, 2,
	 * 3, where 3 is the mask with the tier and token bits set.
	 */
	public static byte[] createData( byte tier, byte[] crossTierToken, String callerProbeTarget, String bizTxnStartIdentifiers, String topologyIdentifiers  ) {
		ByteArrayOutputStream stream = new ByteArrayOutputStream();
		DataOutputStream dataOutput = new DataOutputStream( stream );
		try {
			if( null != crossTierToken ) {
				dataOutput.write( MAGIC_UNENCODED_TAGGED );
			} else {
				dataOutput.write( MAGIC_UNENCODED );
			}
			writeFieldData( tier, crossTierToken, callerProbeTarget, bizTxnStartIdentifiers, topologyIdentifiers, dataOutput );
		} catch( IOException e ) {
        	String message = "Unexpected exception creating correlation data";
			InfrequentLogger.getOnceAndOnlyOnceLogger( Loggers.COMMON, message ).severe( message,  e );
		}	
		return stream.toByteArray();		
	}
	
	/**
	 * Here the magic value is not inside the encoded block: the block is encoded alone and the
	 * magic byte is prepended as a char, so getFields can read it before decoding the rest.
	 */
	public static String createEncodedData( byte tier, byte[] crossTierToken, String callerProbeTarget, String bizTxnStartIdentifiers, String topologyIdentifiers  ) {
		ByteArrayOutputStream stream = new ByteArrayOutputStream();
		DataOutputStream dataOutput = new DataOutputStream( stream );
		try {
			writeFieldData( tier, crossTierToken, callerProbeTarget, bizTxnStartIdentifiers, topologyIdentifiers, dataOutput );
		} catch( IOException e ) {
        	String message = "Unexpected exception creating encoded correlation data";
			InfrequentLogger.getOnceAndOnlyOnceLogger( Loggers.COMMON, message ).severe( message,  e );
		}	
		byte[] tempData = stream.toByteArray();
		char[] encodedData = B64Code.encode( tempData );
		char[] correlationData = new char [ 1 + encodedData.length ];
		if( null != crossTierToken ) {
			correlationData[ 0 ] = (char)MAGIC_ENCODED_TAGGED;
		} else {
			correlationData[ 0 ] = (char)MAGIC_ENCODED;
		}
		System.arraycopy( encodedData, 0, correlationData, 1, encodedData.length );
		return new String( correlationData );
	}
	
	/**
	 * Turns text from createEncodedData into the bytes getFields expects; if UTF-8 is reported
	 * unsupported it warns once and uses the default charset.
	 */
	public static byte[] getBytesFromEncodedString( String correlationDataString ) {
		try {
			return correlationDataString.getBytes(CHARSET);
		} 
		catch (UnsupportedEncodingException e) {
			String message = "Character set [" + CHARSET + "] is not supported. Using the default character set instead. " +
					"This may affect Cross-VM and Topology functionallity.";
			InfrequentLogger.getOnceAndOnlyOnceLogger( Loggers.COMMON, message ).warning( message );
		}
		return correlationDataString.getBytes();
	}
	
	/**
	 * Writes a constant byte 16, which is read back as Fields.version, then the mask, then only
	 * the fields whose bits are set, in bit order. A tier of 0 counts as absent and is not
	 * written, so a reader sees tier 0 when the bit is clear.
	 */
	private static void writeFieldData( byte tier, byte[] crossTierToken, String callerProbeTarget, String bizTxnStartIdentifiers, String topologyIdentifiers, DataOutput dataOutput ) throws IOException {
		dataOutput.writeByte( TOPOLOGY_FIELDS );
		byte bitMask = 0;
		if( 0 != tier ) {
			bitMask |= TIER_FIELD;
		}
		if( null != crossTierToken ) {
			bitMask |= CORRELATION_TOKEN_FIELD;
		}
		if( null != callerProbeTarget ) {
			bitMask |= CALLER_PROBE_TARGET_FIELD;
		}
		if( null != bizTxnStartIdentifiers ) {
			bitMask |= BIZ_TXN_START_FIELDS;
		}
		if( null != topologyIdentifiers ) {
			bitMask |= TOPOLOGY_FIELDS;
		}
		
		dataOutput.writeByte( bitMask );
		if( 0 != tier ) {
			dataOutput.writeByte( tier );
		}
		if( null != crossTierToken ) {
			// The length goes out as 16 bits and is read back unsigned, so a token must be at most
			// 65535 bytes.
			dataOutput.writeShort( crossTierToken.length );
			dataOutput.write( crossTierToken );
		}
		if( null != callerProbeTarget ) {
			writeString( callerProbeTarget, dataOutput );
		}
		if( null != bizTxnStartIdentifiers ) {
			writeString( bizTxnStartIdentifiers, dataOutput );			
		}
		if( null != topologyIdentifiers ) {
			writeString( topologyIdentifiers, dataOutput );			
		}
	}
	
	/**
	 * The UTF-8 byte count, not the char count, must stay at or below 65535 for readString to read
	 * it back.
	 */
	private static void writeString( String s, DataOutput dataOutput ) throws IOException {
		byte[] stringInBytes = s.getBytes( CHARSET );
		dataOutput.writeShort( stringInBytes.length );
		dataOutput.write( stringInBytes );
	}
	
	public static Fields getFields( byte[] correlationData ) {
		if( null == correlationData ) {
			return null;
		}
		return getFields( correlationData, 0, correlationData.length );
	}
	
	/**
	 * Zero or negative length gives an empty token, and a single byte becomes the whole token.
	 * Only known magic bytes lead to field parsing.
	 */
	public static Fields getFields( byte[] bytes, int index, int length ) {
		if( null == bytes ) {
			return null;
		}
		if( 0 >= length ) {
			return new Fields( TIER_UNKNOWN, (byte)0, EMPTY_DATA, null, null, null );
		}
		
		if( 1 == length ) {
			byte[] singleByte = new byte[]{ bytes[ index ] };
			return new Fields( TIER_UNKNOWN, (byte)0, singleByte, null, null, null );
		}
		
		ByteArrayInputStream stream = new ByteArrayInputStream( bytes, index, length );
		DataInputStream dataInput = new DataInputStream( stream );
		
		try {
			byte magicByte = dataInput.readByte();
			if( magicByte == MAGIC_ENCODED || magicByte == MAGIC_ENCODED_TAGGED ) {
				// The bytes after the magic byte are text, so they are turned back into chars and
				// decoded into the block createEncodedData produced.
				byte[] encodedBytes = new byte[ length - 1 ];
				System.arraycopy( bytes, index + 1, encodedBytes, 0, length - 1 );
				String encodedString = new String( encodedBytes, "UTF-8" );
				char[] encodedChars = encodedString.toCharArray();
				byte[] decodedBytes = B64Code.decode( encodedChars );
				stream = new ByteArrayInputStream(decodedBytes);
				dataInput = new DataInputStream( stream );
				
				return getFieldsFromStream( dataInput );
			}
			
			// The magic byte is already consumed, so parsing starts at the version byte.
			if( magicByte == MAGIC_UNENCODED || magicByte == MAGIC_UNENCODED_TAGGED ) {
				return getFieldsFromStream( dataInput );
			}
				
			// An unknown first byte means raw data, copied whole into the token.
			byte[] correlationData = new byte[ length ];
			System.arraycopy( bytes, index, correlationData, 0, length );
			return new Fields( TIER_UNKNOWN, (byte)0, correlationData, null, null, null );
		} catch( IOException e ) {
			String message = "Unexpected exception decoding correlation data";
			InfrequentLogger.getOnceAndOnlyOnceLogger( Loggers.COMMON, message ).severe( message,  e );
		}
		
		return new Fields( TIER_UNKNOWN, (byte)0, null, null, null, null );
	}
	
	/**
	 * Reads in the order writeFieldData writes; a clear bit leaves the field at 0 or null.
	 */
	private static Fields getFieldsFromStream( DataInputStream input ) throws IOException {
		byte topologyFields = input.readByte();
		byte bitMask = input.readByte();
		byte tier = 0;
		if( ( bitMask & TIER_FIELD ) != 0 ) {
			tier = input.readByte();
		}
		byte[] crossTierToken = null;
		if( ( bitMask & CORRELATION_TOKEN_FIELD ) != 0 ) {
			int size = input.readUnsignedShort();
			crossTierToken = new byte[ size ];
			input.read( crossTierToken, 0, size );
		}
		String callerProbeTarget = null;
		if( ( bitMask & CALLER_PROBE_TARGET_FIELD ) != 0 ) {
			callerProbeTarget = readString( input );
		}
		String bizTxnStartIdentifiers = null;
		if( ( bitMask & BIZ_TXN_START_FIELDS ) != 0 ) {
			bizTxnStartIdentifiers = readString( input );
		}	
		String topologyIdentifiers = null;
		if( ( bitMask & TOPOLOGY_FIELDS ) != 0 ) {
			topologyIdentifiers = readString( input );
		}		
		return new Fields( topologyFields, tier, crossTierToken, callerProbeTarget, bizTxnStartIdentifiers, topologyIdentifiers );
	}
	
	private static String readString( DataInputStream input ) throws IOException {
		int stringLength = input.readUnsignedShort();
		byte[] stringInBytes = new byte[ stringLength ];
		input.read( stringInBytes, 0, stringLength );
		return new String( stringInBytes, CHARSET );		
	}
	
	/**
	 * Result of getFields; for structured input version holds the leading byte of the field block.
	 */
	public static class Fields {
		
		public final byte version;
		public final byte tier;
		public final byte[] crossTierToken;
		public final String callerProbeTarget;
		public final String bizTxnStartIdentifiers;
		public final String topologyIdentifiers;
		
		public Fields( byte version, byte tier, byte[] crossTierToken, String callerProbeTarget, String bizTxnStartIdentifiers, String topologyIdentifiers ) {
			this.version = version;
			this.tier = tier;
			this.crossTierToken = crossTierToken;
			this.callerProbeTarget = callerProbeTarget;
			this.bizTxnStartIdentifiers = bizTxnStartIdentifiers;
			this.topologyIdentifiers = topologyIdentifiers;
		}

		public String toString()
		{
			// The token is shown as a hex dump; null fields print as null.
			return "version: " + version +
			       " tier: " + tier +
			       " crossTierToken: " + ((null == crossTierToken) ? null : StringByteEncoder.hexDump(crossTierToken)) +
			       " callerProbeTarget: " + callerProbeTarget +
			       " bizTxnStartIdentifiers: " + ((null == bizTxnStartIdentifiers) ? null : bizTxnStartIdentifiers) +
			       " topologyIdentifiers: " + ((null == topologyIdentifiers) ? null : topologyIdentifiers);			
		}
	}
	
}
