package com.melsaro.diagnostics.common.net.link.api;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * <p>All objects sent through ILinks must implement this
 * interface. Every message must be able to write itself into raw bytes and be 
 * able to reconstruct itself from raw bytes. Every IMessage carries its
 * type (distinguishing between ILink and ILinkAgent messages) and its state.
 * 
 * @see com.melsaro.diagnostics.common.net.link.api.ILinkServer
 * @see com.melsaro.diagnostics.common.net.link.api.ILinkAgent
 */
public interface IMessage {
    /**
     * Type and state codes are written to the stream as single bytes, so both ends must agree on
     * these values and every value must fit in a signed byte.
     */
    public static final byte MSG_TYPE_LINK = 1;
    public static final byte MSG_TYPE_AGENT = 2;

    /**
     * ACK and PING are small codes kept apart from REQUEST and RESPONSE, so a reader can tell link
     * upkeep from agent traffic by the state byte alone.
     */
    public static final byte MSG_STATE_ACK = 1;
    public static final byte MSG_STATE_PING = 2;

    /**
     * REQUEST and RESPONSE share the state field with ACK and PING, so no new state may reuse any
     * of 1, 2, 10 or 11.
     */
    public static final byte MSG_STATE_REQUEST = 10;
    public static final byte MSG_STATE_RESPONSE = 11;

    /**
     * This specifies which of 2 types of messages can be passed through the
     * network stack.
     * <ul>
     *   <li>MSG_TYPE_LINK - ILink to ILinkServer messages</li>
     *   <li>MSG_TYPE_AGENT - ILinkAgent to ILinkAgent messages</li>
     * </ul>
     */
    public byte getMessageType();

    /**
     * This specifies the state of the message, e.g. if it is a request
     * (<code>MSG_STATE_REQUEST</code>) or a response (<code>MSG_STATE_RESPONSE</code>).
     */
    public byte getMessageState();
    
    /**
     * Returns the identifier for this message.
     */
    public int getMessageId();

    /**
     * Reads the message, including its type, state and id, from the stream.
     */
    public void read(DataInputStream in) throws IOException;
    
    /**
     * Writes the message, including its type, state and id, to the stream.
     */
    public void write(DataOutputStream out) throws IOException;
    
    /**
     * Returns the data carried by the message.
     * 
     * @return all the bytes loaded on the object (may be zero-length)
     */
    public byte[] getMessageData();

    /**
     * Handles the processing of this request, and returns a response.
     * 
     * @param link The link the request came in on.
     */
    public IMessageResponse handleRequest(ILink link);
}
