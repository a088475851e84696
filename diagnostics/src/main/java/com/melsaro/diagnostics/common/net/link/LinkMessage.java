package com.melsaro.diagnostics.common.net.link;

import com.melsaro.diagnostics.common.net.link.api.ILink;
import com.melsaro.diagnostics.common.net.link.api.IMessageResponse;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * A message that invokes a named method on the receiving link.
 */
class LinkMessage extends Message
{
    /**
     * Called by handleRequest() as the link's method name with "_" prepended. It travels ahead of
     * the data on the wire.
     */
    private String methodName = null;

    /**
     * Cached after the first lookup of "[B", the JVM name for byte[]. Two threads racing here only
     * resolve the same class twice.
     */
    static private Class byteArrayClass = null;

    /**
     * Get the name of the called method
     * @return the name of the called method
     */
    public String getMethodName()
    {
        return methodName;
    }
    
    /**
     * Set the method name
     * @param aMethod the method name
     */
    public void setMethodName(final String aMethod)
    {
        methodName = aMethod;
    }
    
    /**
     * Get a human readable description of the message
     * @return a human readable description
     */
    public String toString()
    {
        return "LinkMessage: [" + getMessageId() + "] " + methodName + "()";
    }
    
    /**
     * Handle a remote request.  This obtains the method with the given name
     * from the provided link and invokes the method using the messages data.
     * An appropriate response message is returned.
     * @param link the link to use
     * @return the response message
     */
    public IMessageResponse handleRequest(final ILink link)
    {
        // The response copies this request's type and id and starts unsuccessful. It only becomes
        // successful when the invoked method returns normally.
        IMessageResponse resp = new ResponseMessage(this);
        resp.setSuccessful(false); // make it false to start

        byte[] returned = null;        
        
        try
        {
            // find the method corresponding to the messages
            Class[] sig = new Class[]
                 { 
                     byteArrayClass != null ? byteArrayClass : (byteArrayClass = tclass("[B")),
                 };
                 
            // Only a public method of the link named with a leading underscore and taking a single
            // byte[] can be reached. For "ping" the lookup is _ping(byte[]).
            final String callMethod = "_" + methodName;
            final Method m = link.getClass().getMethod(callMethod, sig);
            // A null return is sent as zero-length data. Runtime exceptions raised here propagate
            // to the caller instead of producing a response, including a ClassCastException when
            // the method does not return byte[].
            returned = (byte[])m.invoke(link, new Object[]{messageData});
            
            // initialize successful response
            resp.setReturnedData(returned);
            resp.setSuccessful(true);
        }
        catch (NoSuchMethodException nsme)
        {
            nsme.printStackTrace();
            // Each failure still yields a response, with empty data and the flag left false.
            resp.setReturnedData(new byte[0]); // zero data
        }
        catch (IllegalAccessException iae)
        {
            iae.printStackTrace();
            resp.setReturnedData(new byte[0]); // zero data
        }
        catch (InvocationTargetException ite)
        {
            // This wraps whatever the invoked method itself threw.
            ite.printStackTrace();
            resp.setReturnedData(new byte[0]); // zero data
        }
        return resp;
    }

    /**
     * Read this message from a DataInputStream
     * @param in the DataInputStream to read from
     * @throws IOException if something goes wrong
     */
    public void read(final DataInputStream in)
    throws IOException
    {
        // Field order must mirror write(): UTF method name, then length-prefixed data.
        methodName = in.readUTF();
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
        // writeUTF rejects names longer than 65535 encoded bytes.
        out.writeUTF(methodName);
        
        writeData(messageData, out);
    }

     static private Class tclass(final String className)
     {
        try
        {
           return Class.forName(className);
        }
        catch (final ClassNotFoundException e)
        {
           // Turns the checked exception into an Error, so callers need no handler.
           throw new NoClassDefFoundError(e.getMessage());
        }
     }
     
    /**
     * Construct a LinkMessage with the given method and data
     * @param aMessageData the message data
     * @param aMethod the method
     */
    public LinkMessage(final byte[] aMessageData, final String aMethod)
    {
        super(aMessageData);
        methodName = aMethod;
        // Messages built for sending carry type 1. The other constructor takes the type from its
        // caller.
        setMessageType((byte) 1);
    }
    
    /**
     * Construct a LinkMessage with the given type, state, and id
     * @param aMessageType the message type
     * @param aMessageState the message state
     * @param aMessageId the message id
     */
    public LinkMessage(final byte aMessageType, final byte aMessageState, final int aMessageId)
    {
        super(aMessageType, aMessageState, aMessageId);
    }

}
