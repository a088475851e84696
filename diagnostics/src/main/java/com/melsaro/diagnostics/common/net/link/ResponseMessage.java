package com.melsaro.diagnostics.common.net.link;

import com.melsaro.diagnostics.common.net.link.api.ILink;
import com.melsaro.diagnostics.common.net.link.api.IMessage;
import com.melsaro.diagnostics.common.net.link.api.IMessageResponse;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Represents a response to a request message.
 */
class ResponseMessage extends Message implements IMessageResponse
{
    private IMessage message;
    /**
     * A response stays unsuccessful until explicitly set.
     */
    private boolean successful = false;

    /**
     * Get the data returned as a result of the call
     * @return the returned data
     */
    public byte[] getReturnedData()
    {
        // Returns the internal array itself, so changes made through it affect this message.
        return messageData; // return the data as is
    }
    

    /**
     * Set whether or not the call was successful i.e., no exception
     * @param s the value to set as the successful flag
     */
    public void setSuccessful(final boolean s)
    {
        successful = s;
    }
    
    
    /**
     * See if the the call was successful i.e., no exception
     * @return true if the call was successful
     */
    public boolean wasSuccessful()
    {
        return successful;
    }


    /**
     * Set the data returned as a result of the call
     * @param someReturnData the returned data
     */
    public void setReturnedData(final byte[] someReturnData)
    {
        messageData = someReturnData;
    }
    
 
    /**
     * Get a human readable description of the response
     * @return a human readable description
     */
    public String toString()
    {
        return "ResponseMessage for: " + this.getMessageId();
    }
    
    /**
     * Read this message from a DataInputStream
     * @param in the DataInputStream to read from
     * @throws IOException if something goes wrong
     */
    public void read(final DataInputStream in)
    throws IOException
    {
        // get the success flag
        successful = in.readBoolean();
        // Must mirror write(): success flag first, then length-prefixed data.
        messageData = readData(in);
    }
    
    /**
     * Write this message to a DataOutputStream
     * @param out the DataOutputStream to write to
     * @throws IOException if something goes wrong
     */
    public void write(final DataOutputStream out)
    throws IOException
    {
        // write the success flag
        out.writeBoolean(successful);
        writeData(messageData, out);
    }
    
    /**
     * Responses are not handled further; always returns null.
     * <p>
     * {@inheritDoc}
     */
    public IMessageResponse handleRequest(final ILink link)
    {
        // Returning null tells LinkThread to send nothing, so a response never triggers another
        // response.
        return null;
    }


    /**
     * Construct a ResponseMessage
     * @param type the type
     * @param state the state
     * @param id the id
     */
    public ResponseMessage(final byte type, final byte state, final int id)
    {
        super(type, state, id);
    }

    /**
     * Construct a ResponseMessage for a given message
     * @param aMessage the IMessage that this response is for
     */
    public ResponseMessage(final IMessage aMessage)
    {
        // Keeps the request's type and id, with state 11, instead of using a newly drawn id.
        super(aMessage.getMessageType(), (byte) 11, aMessage.getMessageId());
        message = aMessage;
    }

}
