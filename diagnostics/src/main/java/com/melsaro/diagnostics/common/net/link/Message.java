package com.melsaro.diagnostics.common.net.link;

import com.melsaro.diagnostics.common.logging.LoggerManager;
import com.melsaro.diagnostics.common.net.link.api.ILink;
import com.melsaro.diagnostics.common.net.link.api.IMessage;
import com.melsaro.diagnostics.common.net.link.api.IMessageResponse;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;

/**
 * Provides the base implementation of all messages sent over Links.
 */
abstract class Message implements IMessage
{
    /**
     * One counter is shared by every message type.
     */
    private static int lastMessageId = 0;
    
    static protected synchronized int getNextMessageId()
    {
        // Ids stay in 1..Integer.MAX_VALUE-1. After 2147483646 the next call yields 1, so 0 and
        // negatives are never issued, but ids repeat after the wrap.
        lastMessageId++;
        if (lastMessageId >= Integer.MAX_VALUE)
        {
            lastMessageId = 1;
        }
        return lastMessageId;
    }
    
    private byte messageType;
    private byte messageState;
    /**
     * Every construction draws an id, even the three-argument constructor that then overwrites it.
     */
    private int messageId = getNextMessageId();
    protected byte[] messageData = null;

    /**
     * Get the type of this message
     * @return the type of this message
     */
    public byte getMessageType()
    {
        return messageType;
    }
    
    /**
     * Set the type of this message
     * @param aMessageType the type of this message
     */
    protected void setMessageType(final byte aMessageType)
    {
        messageType = aMessageType;
    }
    
    /**
     * Get the state of this message
     * @return the state of this message
     */
    public byte getMessageState()
    {
        return messageState;
    }
    
    /**
     * Get the id of this message
     * @return the id of this message
     */
    public int getMessageId()
    {
        return messageId;
    }
    
    /**
     * Get the data of this message
     * @return the data of this message
     */
    public byte[] getMessageData()
    {
        return messageData;
    }
    
    /**
     * Read this message from a DataInputStream
     * @param in the DataInputStream to read from
     * @throws IOException if something goes wrong
     */
    public abstract void read(final DataInputStream in)
    throws IOException;

    /**
     * Write this message to a DataOutputStream
     * @param out the DataOutputStream to write to
     * @throws IOException if something goes wrong
     */
    public abstract void write(final DataOutputStream out)
    throws IOException;
    
    /**
     * Handle a remote request.
     * @param link the link to use
     * @return the response message
     */
    public abstract IMessageResponse handleRequest(final ILink link);
    
    /**
     * Reads all of the data from a DataInput stream.
     * @param in the DataInputStream to read the data from
     * @throws IOException if something goes wrong
     * @return a byte array containing the data
     */
    protected byte[] readData(final DataInputStream in)
    throws IOException
    {
        // Wire format is a 4-byte signed length followed by that many bytes. A length of 0 yields
        // an empty array, never null.
        final int dataLength = in.readInt();
        if (dataLength < 0)
        {
            throw new IOException("Invalid data length: " + dataLength);
        }
        // the buffer grows as data arrives rather than trusting the declared length up front
        byte[] data = new byte[Math.min(dataLength, 8192)];
        int read = 0;
        while (read < dataLength)
        {
            if (read == data.length)
            {
                // Doubles in long so the product cannot overflow int, capped at the declared
                // length. For 20000 bytes the buffer grows 8192, 16384, 20000.
                final int newLength = (int)Math.min((long)dataLength, (long)data.length * 2);
                final byte[] grown = new byte[newLength];
                System.arraycopy(data, 0, grown, 0, read);
                data = grown;
            }
            // The grow step keeps the requested count above zero, so a 0 return is treated as an
            // error.
            final int amntRead = in.read(data, read, data.length - read);
            if (amntRead == 0)
            {
                throw new IOException("Read 0 bytes !!");
            }
            if (amntRead < 0)
            {
                throw new EOFException("End of stream reached: " + read
                        + " out of " + dataLength + " bytes read.");
            }
            read += amntRead;
        }
        return data;
    }
    
    /**
     * Writes a byte array to an output stream.
     * @param data the data to write
     * @param out the stream to write to
     * @throws IOException if something goes wrong
     * @return the number of bytes written
     */
    protected long writeData(final byte[] data, final DataOutputStream out)
    throws IOException
    {
        long wrote = 0;
        if (data == null)
        {
            // null is sent as length 0 and read back as an empty array, not null.
            out.writeInt(0);
        }
        else
        {
            out.writeInt(data.length);
            
            // Bytes written are measured as the change in the stream's own counter.
            int written = out.size();
            out.write(data, 0, data.length);
            wrote = out.size() - written;
            if (wrote != data.length)
            {
                LoggerManager.severe("com.melsaro.opal.common.link", "Error:  wrote " + wrote + " data instead of expected " + data.length);
            }
        }
        // The count excludes the 4-byte length prefix and is 0 for null data.
        return wrote;
    }

    /**
     * Constructs an undefined message.
     */
    public Message()
    {
    }
    
    /**
     * Constructs a message containing the given data
     * @param someMessageData the data to put in the message
     */
    public Message(final byte[] someMessageData)
    {
        this();
        
        messageData = someMessageData;
        // Newly built outgoing messages get state 10; responses use 11.
        messageState = 10;
    }
    
    /**
     * Constructs a message of the given type, state, and id
     * @param aMessageType the type
     * @param aMessageState the state
     * @param aMessageId the id
     */
    public Message(final byte aMessageType, final byte aMessageState, final int aMessageId)
    {
        this();
        
        messageType = aMessageType;
        messageState = aMessageState;
        messageId = aMessageId;
    }

}
