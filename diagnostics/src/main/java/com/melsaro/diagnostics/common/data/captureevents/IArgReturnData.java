/*
 * Defines a tagged value for a captured method argument or return value, and its binary form. A
 * StandardImpl keeps one active slot, chosen by the type byte: objectValue for TYPE_OBJECT,
 * stringValue for the two string tags, booleanValue for TYPE_BOOLEAN, and doubleValue for every
 * numeric tag. Each setter switches the tag and clears the other slots. StreamFormat writes the
 * tag byte and then a payload in that kind's native width, and read reverses this, asking the
 * CaptureEventStream to create the result objects. readList and writeList frame a sequence of
 * these values with an int count.
 */
package com.melsaro.diagnostics.common.data.captureevents;

import com.melsaro.diagnostics.common.logging.LoggerManager;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public interface IArgReturnData extends Streamable
{

	/**
	 * Tag written for an absent value. read returns null for it without creating an object.
	 */
	public static final byte TYPE_NULL = -1;
	public static final byte TYPE_OBJECT = 1;
    public static final byte TYPE_LONG_STRING = 19;
	public static final byte TYPE_STRING = 20;
	public static final byte TYPE_BYTE = 21;
	public static final byte TYPE_INT = 22;
	/**
	 * Chars share the int tag, so a char stored here comes back from getValue as an Integer.
	 */
	public static final byte TYPE_CHAR = TYPE_INT;
	public static final byte TYPE_LONG = 23;
	public static final byte TYPE_SHORT = 24;
	public static final byte TYPE_FLOAT = 25;
	public static final byte TYPE_DOUBLE = 26;
	public static final byte TYPE_BOOLEAN = 27;

	byte getObjectType();

	IObjectData getValueAsObject();

	String getValueAsString();

	boolean getValueAsBoolean();

	double getValueAsDouble();

	Object getValue();

	void setToObject(IObjectData objData);

	void setToString(String str);

	void setToBoolean(boolean value);

	void setToDouble(byte type, double value);

	public static class StandardImpl implements  IArgReturnData
	{
		/**
		 * Starts at TYPE_NULL, so a new instance gives null from getValue until one of the setTo
		 * methods runs.
		 */
		public byte objectType = -1;
		public IObjectData objectValue = null;
		public String stringValue = null;
		/**
		 * Holds every numeric kind (byte, short, int, long, float and double). getValue and write
		 * narrow it back according to objectType.
		 */
		public double doubleValue = -1;
		public boolean booleanValue = false;

		public StandardImpl() {
		}

		private	StandardImpl(byte type) {
			this.objectType = type;
		}

		public byte getObjectType() {
			return objectType;
		}

		public IObjectData getValueAsObject() {
			return objectValue;
		}

		public String getValueAsString() {
			return stringValue;
		}

		public boolean getValueAsBoolean() {
			return booleanValue;
		}

		public double getValueAsDouble() {
			return doubleValue;
		}

		public void setToObject(IObjectData val) {
			objectType = IArgReturnData.TYPE_OBJECT;
			objectValue = val;
			doubleValue = 0.0;
			stringValue = null;
			booleanValue = false;
		}

		public void setToString(String val) {
			objectType = IArgReturnData.TYPE_STRING;
			stringValue = val;
			doubleValue = 0.0;
			booleanValue = false;
			objectValue = null;
		}

		public void setToBoolean(final boolean val) {
			objectType = IArgReturnData.TYPE_BOOLEAN;
			booleanValue = val;
			doubleValue = 0.0;
			stringValue = null;
			objectValue = null;
		}

		/**
		 * The caller picks the numeric tag. The value is kept as a double and is cast to the tag's
		 * width only when it is read back or written. For example, setToDouble(TYPE_SHORT, 300)
		 * makes getValue return the Short 300.
		 */
		public void setToDouble(byte type, double val) {
			objectType = type;
			doubleValue = val;
			stringValue = null;
			booleanValue = false;
			objectValue = null;
		}

		public Format getStreamFormat() {
			return IArgReturnData.StreamFormat.INSTANCE;
		}

		public String toString()
		{
			return "IArgReturnData{" +
			       "objectType=" + objectType +
			     ", objectValue='" + objectValue + '\'' +
					", stringValue='" + stringValue + '\'' +
					", doubleValue=" + doubleValue +
					", booleanValue=" + booleanValue +
			     '}';

		}
		/**
		 * Boxes the active slot according to objectType. Tags it does not list, including
		 * TYPE_NULL, give null.
		 */
		public Object getValue() {
			switch (objectType) {
				case IArgReturnData.TYPE_BOOLEAN:
					return new Boolean(booleanValue);

				case IArgReturnData.TYPE_BYTE:
					return new Byte((byte) doubleValue);

				case IArgReturnData.TYPE_DOUBLE:
					return new Double(doubleValue);

				case IArgReturnData.TYPE_FLOAT:
					return new Float((float) doubleValue);

				case IArgReturnData.TYPE_INT:
					return new Integer((int) doubleValue);

				case IArgReturnData.TYPE_LONG:
					return new Long((long) doubleValue);

				case IArgReturnData.TYPE_OBJECT:
					return objectValue;

				case IArgReturnData.TYPE_SHORT:
					return new Short((short) doubleValue);

				case IArgReturnData.TYPE_LONG_STRING:
				case IArgReturnData.TYPE_STRING:
					return stringValue;


				case IArgReturnData.TYPE_NULL:
				default:
					return null;
			}

		}
	}

	public static class StreamFormat extends Streamable.Format
	{
		public static final StreamFormat INSTANCE = new StreamFormat();
		private StreamFormat()	{}

		/**
		 * Reads one tag byte and then the payload that write emits for that tag. It returns null
		 * both for TYPE_NULL and, after logging, for a tag it does not recognise. Example: the
		 * byte 22 followed by the int 7 gives an instance with objectType 22 and doubleValue 7.0,
		 * whose getValue is the Integer 7.
		 */
		protected IArgReturnData read(CaptureEventStream stream, DataInput in, int remoteVersion) throws IOException
		{
			byte type = in.readByte();
			if(IArgReturnData.TYPE_NULL == type) {
				return null;
			}

			// Created only after the null check, so a null entry allocates nothing.
			IArgReturnData ret = stream.newIArgReturnData();

			switch (type) {
				case TYPE_BOOLEAN:
					ret.setToBoolean(in.readBoolean());
					break;

				case TYPE_BYTE:
					// Numeric kinds are read in their native width, as write emits them.
					ret.setToDouble(type, in.readByte());
					break;

				case TYPE_DOUBLE:
					ret.setToDouble(type, in.readDouble());
					break;

				case TYPE_FLOAT:
					ret.setToDouble(type, in.readFloat());
					break;

				case TYPE_INT:
					ret.setToDouble(type, in.readInt());
					break;

				case TYPE_LONG:
					ret.setToDouble(type, in.readLong());
					break;

				case TYPE_OBJECT:
					// The stream creates the nested object data, and the object's own format fills
					// it from the same input.
					IObjectData obj = stream.newIObjectData();
					obj.getStreamFormat().readInto(obj, in, remoteVersion);
					ret.setToObject(obj);
					break;

				case TYPE_LONG_STRING:
					ret.setToString(readLongString(in));
					break;

				case TYPE_SHORT:
					ret.setToDouble(type, in.readShort());
					break;

				case TYPE_STRING:
					ret.setToString(readShortString(in));
					break;

				default:
					LoggerManager.log("com.melsaro.opal.capture.event", 1,
							"unknown arg return type: " + type, new Exception());
					ret = null;
			}

			return ret;
		}

		/**
		 * A null value is written as the single byte TYPE_NULL. Otherwise the tag byte comes first
		 * and the payload follows, so a reader can branch on the tag. A boolean takes 1 payload
		 * byte, an int 4, and a long or double 8.
		 */
		protected void write(Streamable streamable, DataOutput out) throws IOException
		{
			if(null == streamable) {
				out.writeByte(IArgReturnData.TYPE_NULL);
			}

			else {
				IArgReturnData argReturnData = (IArgReturnData) streamable;
				final byte type = argReturnData.getObjectType();

				out.writeByte(type);

				switch (type) {
					case TYPE_BOOLEAN:
						out.writeBoolean(argReturnData.getValueAsBoolean());
						break;

					case TYPE_BYTE:
						out.writeByte((byte) argReturnData.getValueAsDouble());
						break;

					case TYPE_DOUBLE :
						out.writeDouble(argReturnData.getValueAsDouble());
						break;

					case TYPE_FLOAT :
						out.writeFloat((float) argReturnData.getValueAsDouble());
						break;

					case TYPE_INT :
						out.writeInt((int) argReturnData.getValueAsDouble());
						break;

					case TYPE_LONG :
						out.writeLong((long) argReturnData.getValueAsDouble());
						break;

					case TYPE_SHORT :
						out.writeShort((short) argReturnData.getValueAsDouble());
						break;

					case TYPE_OBJECT:
						// Writes only the object id, the class name token and the class flag, in
						// that order.
						IObjectData obj = argReturnData.getValueAsObject();
						out.writeInt(obj.getObjectId());
						out.writeInt(obj.getClassNameToken());
						out.writeBoolean(obj.isClass());
						break;

					case TYPE_LONG_STRING :
						writeLongString(out, argReturnData.getValueAsString(),
					            Integer.MAX_VALUE);
						break;

					case TYPE_STRING :
						writeShortString(out, argReturnData.getValueAsString(),
						            Short.MAX_VALUE);
						break;

					case TYPE_NULL :
					default:
						LoggerManager.severe("com.melsaro.opal.capture.event", "unknown arg return type: " + type,
										new Exception());
						break;
				}
			}
		}

		/**
		 * Reads an int count and then that many values through read, keeping null entries in
		 * place. A negative count raises IOException before the list is created.
		 */
		IArgReturnData[] readList(CaptureEventStream captureEventStream, DataInput in, int remoteVersion)
						throws IOException
		{
			final int count = in.readInt();
			if(count < 0) {
				throw new IOException("invalid arg return list length: " + count);
			}
			final List list = new ArrayList();

			for(int i = 0; i < count; i++) {
				list.add(read(captureEventStream, in, remoteVersion));
			}

			return (IArgReturnData[]) list.toArray(new IArgReturnData[list.size()]);
		}

		/**
		 * Mirrors readList: writes list.length and then each entry. The list itself must not be
		 * null, but a null entry becomes a TYPE_NULL byte. Example: the two ints 1 and 2 produce
		 * the count 2 followed by two 5-byte entries.
		 */
		void writeList(IArgReturnData[] list, DataOutput out) throws IOException
		{
			out.writeInt(list.length);

			for(int i = 0; i < list.length; i++) {
				write(list[i], out);
			}
		}

	}

}
