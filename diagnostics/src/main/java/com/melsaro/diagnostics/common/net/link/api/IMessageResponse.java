package com.melsaro.diagnostics.common.net.link.api;

/**
 * This specifies the interface for all messages sent through ILinks that can
 * have return information.
 */
public interface IMessageResponse extends IMessage {
    /**
     * Returns the bytes returned by this message.
     */
    public byte[] getReturnedData();

    /**
     * Sets the bytes returned by this message.
     */
    public void setReturnedData(byte[] returnData);

    /**
     * Returns true if this message returned to success (i.e, if it executed
     * normally) or false.
     */
    public boolean wasSuccessful();

    /**
     * Sets the success of the message request.
     */
    public void setSuccessful(boolean success);
}
